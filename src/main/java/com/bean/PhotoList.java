/*
 * Holds a list of shop photos together with an int position. The list starts empty but not null.
 */
package com.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class PhotoList extends BaseBean implements Serializable{

	private static final long serialVersionUID = 1L;
	private int position;
	ArrayList<ShopPhoto> photos=new ArrayList<ShopPhoto>();
	public ArrayList<ShopPhoto> getPhotos() {
		return photos;
	}
	public void setPhotos(ArrayList<ShopPhoto> photos) {
		this.photos = photos;
	}
	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		// Stored without any check against the size of photos.
		this.position = position;
	}
	
}
