/*
 * Serializable photo entry of a shop, so it can travel in an Intent extra; both strings are filled
 * by name from JSON.
 */
package com.bean;

import java.io.Serializable;

/**
 * A shop photo: image url and its caption.
 */
public class ShopPhoto implements Serializable {
	private static final long serialVersionUID = 1L;
	private String url;
	private String info;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}
}
