/*
 * Page of shops plus the cursor for the next page, both filled by name from the reply JSON.
 */
package com.bean;

import java.util.ArrayList;

/**
 * One page of shops. next_cursor 0 means the last page.
 */
public class ShopList extends BaseBean {
	private ArrayList<Shop> shops = new ArrayList<Shop>();
	/**
	 * Read from a JSON number with intValue, so a value beyond int range is truncated.
	 */
	private int next_cursor;

	public ArrayList<Shop> getShops() {
		return shops;
	}

	public void setShops(ArrayList<Shop> shops) {
		this.shops = shops;
	}

	public int getNext_cursor() {
		return next_cursor;
	}

	public void setNext_cursor(int next_cursor) {
		this.next_cursor = next_cursor;
	}
}
