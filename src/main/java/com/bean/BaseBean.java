/*
 * Status part of every reply bean; ApiService.toBean fills these fields by reflection from the
 * JSON keys of the same names, also for subclasses, so renaming a field silently stops it being
 * read.
 */
package com.bean;

/**
 * What every reply carries: error_code ("0" is success), error_description and result.
 */
public class BaseBean {
	private String error_code;
	private String error_description;
	private boolean result;

	public String getError_code() {
		return error_code;
	}

	public void setError_code(String error_code) {
		this.error_code = error_code;
	}

	public String getError_description() {
		return error_description;
	}

	public void setError_description(String error_description) {
		this.error_description = error_description;
	}

	public boolean isResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}
}
