/*
 * Serializable entry of a shop's service list, holding a type code, a title and a detail text
 * filled by name from the reply JSON.
 */
package com.bean;

import java.io.Serializable;

/**
 * A service a shop offers; service_type as Card.CARD_TYPE_*.
 */
public class ShopService implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * MyUtil.getServiceName turns this into a label, and an unknown value gives an empty label.
	 */
	private int service_type;
	private String title;
	private String detail;

	public int getService_type() {
		return service_type;
	}

	public void setService_type(int service_type) {
		this.service_type = service_type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}
}
