package com.bean;

/**
 * Reply to an SMS code request. The code goes only to the phone; the screens send the code the
 * user typed with the call that needs it, and the server checks it.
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
