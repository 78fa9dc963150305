/*
 * Holds the result of an update check: an update type code, package URL, message, version string,
 * activate flag and a separate url. Fields have defaults, so an unfilled object reports no update.
 */
package com.bean;

public class UpdateInfo {
    public static final int UPDATE_NONE = 0;
    public static final int UPDATE_PACKAGE = 1;
    public static final int UPDATE_DATA = 2;
    /**
     * Takes one of the three UPDATE_ codes. Nothing checks the value, and it starts at
     * UPDATE_NONE.
     */
    private int update_type=UPDATE_NONE;
    /**
     * Starts as null, while the text fields below start empty.
     */
    private String update_url=null;
    private String update_info="";
    private String update_version="";
    private int activate=0;
    
    
    
    
	/**
	 * Returns the update type code as an int (0, 1 or 2 for the constants), not a boolean.
	 */
	public int getNeedUpdate() {
		return update_type;
	}
	public void setNeedUpdate(int needUpdate) {
		this.update_type = needUpdate;
	}
	public String getPackageUrl() {
		return update_url;
	}
	public void setPackageUrl(String packageUrl) {
		this.update_url = packageUrl;
	}
	public String getInfo() {
		return update_info;
	}
	public void setInfo(String info) {
		this.update_info = info;
	}
	public int getActivate() {
		return activate;
	}
	public String getUpdate_version() {
		return update_version;
	}
	public void setUpdate_version(String update_version) {
		this.update_version = update_version;
	}
	public void setActivate(int activate) {
		this.activate = activate;
	}
	/**
	 * A separate field from update_url; getPackageUrl and getUrl never read each other's value.
	 */
	private String url;
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
    
    

}
