/*
 * Carries the strings and flags returned by a login, with getters and setters.
 */
package com.bean;

public class LoginInfo extends BaseBean{

	String access_token;
	String access_token_secret;
	/**
	 * Kept separately from pay_md5key; the class never links the two.
	 */
	String md5_key;
	String pay_md5key;
	/**
	 * Defaults to false until set.
	 */
	boolean has_pay_password;
	/**
	 * Starts true, unlike has_pay_password, so a LoginInfo that was never filled in reports that a
	 * login password exists.
	 */
	boolean has_login_password=true;
	public String getAccess_token() {
		return access_token;
	}
	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}
	
	
	public String getAccess_token_secret() {
		return access_token_secret;
	}
	public void setAccess_token_secret(String access_token_secret) {
		this.access_token_secret = access_token_secret;
	}
	
	
	public String getMd5_key() {
		return md5_key;
	}
	public void setMd5_key(String md5_key) {
		this.md5_key = md5_key;
	}
	
	
	public String getPay_md5key() {
		return pay_md5key;
	}
	public void setPay_md5key(String pay_md5key) {
		this.pay_md5key = pay_md5key;
	}
	
	
	public boolean isHas_pay_password() {
		return has_pay_password;
	}
	public void setHas_pay_password(boolean has_pay_password) {
		this.has_pay_password = has_pay_password;
	}
	
	
	public boolean isHas_login_password() {
		return has_login_password;
	}
	public void setHas_login_password(boolean has_login_password) {
		this.has_login_password = has_login_password;
	}
}
