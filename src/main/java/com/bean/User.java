/*
 * Profile of the logged-in user that is both a reply bean and Serializable. Only this class's
 * fields are serialized: BaseBean is not Serializable, so its status fields come back as null and
 * false after deserialization.
 */
package com.bean;

import java.io.Serializable;

/**
 * The logged-in user; travels as the "user" extra.
 */
public class User extends BaseBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private String nick_name;
	/**
	 * toBean reads the JSON key with exactly this spelling, so renaming the field stops it being
	 * filled.
	 */
	private String avator;
	private String login_name;
	private String bind_phone_num;
	private String qr_code;

	public String getNick_name() {
		return nick_name;
	}

	public void setNick_name(String nick_name) {
		this.nick_name = nick_name;
	}

	public String getAvator() {
		return avator;
	}

	public void setAvator(String avator) {
		this.avator = avator;
	}

	public String getLogin_name() {
		return login_name;
	}

	public void setLogin_name(String login_name) {
		this.login_name = login_name;
	}

	public String getBind_phone_num() {
		return bind_phone_num;
	}

	public void setBind_phone_num(String bind_phone_num) {
		this.bind_phone_num = bind_phone_num;
	}

	public String getQr_code() {
		return qr_code;
	}

	public void setQr_code(String qr_code) {
		this.qr_code = qr_code;
	}
}
