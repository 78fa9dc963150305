package com.bean;

/**
 * Reply to an SMS code request: the screens compare the typed code with message_code.
 */
public class MessageCode extends BaseBean {
	private String message_code;

	public String getMessage_code() {
		return message_code;
	}

	public void setMessage_code(String message_code) {
		this.message_code = message_code;
	}
}
