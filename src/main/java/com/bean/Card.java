/*
 * Serializable holder for a card's data: type, shop, code, counts, image and a colour code, with
 * getters and setters. It can therefore be put in a Bundle or Intent as a whole.
 */
package com.bean;

import java.io.Serializable;

public class Card extends BaseBean implements Serializable{

	private long id;
	private int card_type;
	private String shop_name;
	private long shop_id;
	private long segment_id;
	private String card_code;
	private int counts;
	private int times;
	private int shop_num;
	private String small_image;
	/**
	 * A code from the CARD_COLOR_ table, not a packed colour value.
	 */
	private int color;
	/**
	 * Integer codes for card_type. The setters do not check them, so any int can be stored.
	 */
	public static final int CARD_TYPE_NUM = 1;
	public static final int CARD_TYPE_VALUE = 2;
	public static final int CARD_TYPE_XITENG = 3;
	public static final int CARD_TYPE_MEMBERBAO = 4;
	
	/**
	 * Colour codes for the color field. Zero is OTHER, which is also the default for a new Card.
	 */
	public static final int CARD_COLOR_OTHER = 0;
	public static final int CARD_COLOR_RED = 1;
	public static final int CARD_COLOR_ORANGE = 2;
	public static final int CARD_COLOR_YELLOW = 3;
	public static final int CARD_COLOR_GREEN = 4;
	public static final int CARD_COLOR_BLUE = 5;
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	
	
	public int getCard_type() {
		return card_type;
	}
	public void setCard_type(int card_type) {
		this.card_type = card_type;
	}
	
	
	public String getShop_name() {
		return shop_name;
	}
	public void setShop_name(String shop_name) {
		this.shop_name = shop_name;
	}
	
	
	public long getShop_id() {
		return shop_id;
	}
	public void setShop_id(long shop_id) {
		this.shop_id = shop_id;
	}
	
	
	public long getSegment_id() {
		return segment_id;
	}
	public void setSegment_id(long segment_id) {
		this.segment_id = segment_id;
	}
	
	
	public String getCard_code() {
		return card_code;
	}
	public void setCard_code(String card_code) {
		this.card_code = card_code;
	}
	
	
	public int getCounts() {
		return counts;
	}
	public void setCounts(int counts) {
		this.counts = counts;
	}
	
	
	public int getTimes() {
		return times;
	}
	public void setTimes(int times) {
		this.times = times;
	}
	
	
	public int getShop_num() {
		return shop_num;
	}
	public void setShop_num(int shop_num) {
		this.shop_num = shop_num;
	}
	public int getColor() {
		return color;
	}
	public void setColor(int color) {
		this.color = color;
	}
	public String getSmall_image() {
		return small_image;
	}
	public void setSmall_image(String small_image) {
		this.small_image = small_image;
	}

}
