/*
 * Serializable holder for one shop's details: contact data, two axis values, its photo and
 * services, flags, and a distance, with getters and setters.
 */
package com.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class Shop extends BaseBean implements Serializable{

	/**
	 * Fixed at 1L, so serialized Shop objects only stay readable if field changes keep the form
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	private long id;
	private String name;
	private String telephone;
	private String address;
	/**
	 * Read and written only as plain doubles; the class does no conversion or checking on either
	 * axis value.
	 */
	private double x_axis;
	private double y_axis;
	/**
	 * May be null until set; the class gives no default photo.
	 */
	private ShopPhoto photo;
	private String summary;
	private boolean has_loved;
	/**
	 * A plain counter; setHas_loved does not change it, so callers must keep the two consistent.
	 */
	private int total_love_num;
	private boolean own_card;
	private long segment_id;
	/**
	 * Starts as an empty list, so a fresh Shop returns an empty list, not null, until setServices
	 * replaces it.
	 */
	private ArrayList<ShopService> services=new ArrayList<ShopService>();
	private String support;
	private String business_scope;
	private int others;
	private String small_image;
	/**
	 * Only stored as given; the class never works it out from the axis fields.
	 */
	private double distance;
	private boolean has_seqcard;
	private boolean has_valuecard;
	private boolean recommend;
	
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	
	public String getTelephone() {
		return telephone;
	}
	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}
	
	
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	
	
	public double getX_axis() {
		return x_axis;
	}
	public void setX_axis(double x_axis) {
		this.x_axis = x_axis;
	}
	
	
	public double getY_axis() {
		return y_axis;
	}
	public void setY_axis(double y_axis) {
		this.y_axis = y_axis;
	}
	
	
	public ShopPhoto getPhoto() {
		return photo;
	}
	public void setPhoto(ShopPhoto photo) {
		this.photo = photo;
	}
	
	
	public String getSummary() {
		return summary;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	
	
	public boolean isHas_loved() {
		return has_loved;
	}
	public void setHas_loved(boolean has_loved) {
		this.has_loved = has_loved;
	}
	
	
	public int getTotal_love_num() {
		return total_love_num;
	}
	public void setTotal_love_num(int total_love_num) {
		this.total_love_num = total_love_num;
	}
	
	
	public boolean isOwn_card() {
		return own_card;
	}
	public void setOwn_card(boolean own_card) {
		this.own_card = own_card;
	}
	
	
	public long getSegment_id() {
		return segment_id;
	}
	public void setSegment_id(long segment_id) {
		this.segment_id = segment_id;
	}
	
	
	/**
	 * Returns the stored list itself, not a copy, so adding to the result changes this shop's
	 * services.
	 */
	public ArrayList<ShopService> getServices() {
		return services;
	}
	/**
	 * Replaces the whole reference; passing null means later getServices calls return null.
	 */
	public void setServices(ArrayList<ShopService> services) {
		this.services = services;
	}
	
	
	public String getSupport() {
		return support;
	}
	public void setSupport(String support) {
		this.support = support;
	}
	
	
	public String getBusiness_scope() {
		return business_scope;
	}
	public void setBusiness_scope(String business_scope) {
		this.business_scope = business_scope;
	}
	
	
	public int getOthers() {
		return others;
	}
	public void setOthers(int others) {
		this.others = others;
	}
	public String getSmall_image() {
		return small_image;
	}
	public void setSmall_image(String small_image) {
		this.small_image = small_image;
	}
	public double getDistance() {
		return distance;
	}
	public void setDistance(double distance) {
		this.distance = distance;
	}
	public boolean isHas_seqcard() {
		return has_seqcard;
	}
	public void setHas_seqcard(boolean has_seqcard) {
		this.has_seqcard = has_seqcard;
	}
	public boolean isHas_valuecard() {
		return has_valuecard;
	}
	public void setHas_valuecard(boolean has_valuecard) {
		this.has_valuecard = has_valuecard;
	}
	public boolean isRecommend() {
		return recommend;
	}
	public void setRecommend(boolean recommend) {
		this.recommend = recommend;
	}
	/**
	 * Static accessor that always returns 1L, the constant above.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
}
