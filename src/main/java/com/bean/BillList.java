/*
 * Bill list reply; a reply without a bills key leaves the initial empty list rather than null.
 */
package com.bean;

import java.util.ArrayList;

/**
 * The user's bills, newest first.
 */
public class BillList extends BaseBean {
	private ArrayList<Bill> bills = new ArrayList<Bill>();

	public ArrayList<Bill> getBills() {
		return bills;
	}

	public void setBills(ArrayList<Bill> bills) {
		this.bills = bills;
	}
}
