/*
 * Holds one bill or transaction record with setters and getters, plus integer codes for consume
 * type and status and a lookup that turns a status code into a Chinese label. Fields are
 * package-private, so classes in com.bean can also read and write them directly.
 */
package com.bean;

public class Bill extends BaseBean {
	long id;
	/**
	 * Stored as a long, so the amount is a whole number in whatever unit the data source uses.
	 */
	long consume;
	int consume_type;
	int service_type;
	String consume_time;
	int consume_status;
	String shop_name;
	String transaction_number;
	/**
	 * A long here, while Card keeps its counts as an int.
	 */
	long counts;
	int refund_order_type;
	String note;
	
	
	
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	
	
	public long getConsume() {
		return consume;
	}
	public void setConsume(long consume) {
		this.consume = consume;
	}
	
	
	public int getConsume_type() {
		return consume_type;
	}
	public void setConsume_type(int consume_type) {
		this.consume_type = consume_type;
	}
	
	
	public int getService_type() {
		return service_type;
	}
	public void setService_type(int service_type) {
		this.service_type = service_type;
	}
	
	
	public String getConsume_time() {
		return consume_time;
	}
	public void setConsume_time(String consume_time) {
		this.consume_time = consume_time;
	}
	
	
	public int getConsume_status() {
		return consume_status;
	}
	public void setConsume_status(int consume_status) {
		this.consume_status = consume_status;
	}
	
	
	public String getShop_name() {
		return shop_name;
	}
	public void setShop_name(String shop_name) {
		this.shop_name = shop_name;
	}
	
	
	/**
	 * Static, so it works on any int code and not only this bill's field. Example: 7 matches
	 * CONSUME_STATUS_REFUNDING and returns "退款中". Codes with no case, including
	 * CONSUME_STATUS_CREATE (1) and any value outside the table, keep the default "未知".
	 */
	public static String getConsumeStatus(int consumeStatus) {
		String strConsumeStatus = "未知";
		switch(consumeStatus){
		case CONSUME_STATUS_OK:
			strConsumeStatus = "交易成功"; break;
		case CONSUME_STATUS_REFUNDING:
			strConsumeStatus = "退款中"; break;
		case CONSUME_STATUS_REFUNDED:
			strConsumeStatus = "已退款"; break;
		case CONSUME_STATUS_OTHER:
			strConsumeStatus = "其他"; break;
		}
		return strConsumeStatus;
	}
	/**
	 * Type codes skip 5 and 6; OTHER is 7.
	 */
	public static final int CONSUME_TYPE_CHARGE = 1;
	public static final int CONSUME_TYPE_WASH = 2;
	public static final int CONSUME_TYPE_REFUND_MONEY = 3;
	public static final int CONSUME_TYPE_REFUND_CARD = 4;
	public static final int CONSUME_TYPE_OTHER = 7;

	/**
	 * Status codes step by three, from 1 up to 13; getConsumeStatus has cases for all of them
	 * except CREATE.
	 */
	public static final int CONSUME_STATUS_CREATE = 1;
	public static final int CONSUME_STATUS_OK = 4;
	public static final int CONSUME_STATUS_REFUNDING = 7;
	public static final int CONSUME_STATUS_REFUNDED = 10;
	public static final int CONSUME_STATUS_OTHER = 13;
	public String getTransaction_number() {
		return transaction_number;
	}
	public void setTransaction_number(String transaction_number) {
		this.transaction_number = transaction_number;
	}
	public long getCounts() {
		return counts;
	}
	public void setCounts(long counts) {
		this.counts = counts;
	}
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public int getRefund_order_type() {
		return refund_order_type;
	}
	public void setRefund_order_type(int refund_order_type) {
		this.refund_order_type = refund_order_type;
	}

}
