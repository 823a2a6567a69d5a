package com.draroto.lib;

/**
 * The library's checked exception. Details added along the way are appended to the message.
 */
public class MatrixLibException extends Exception {

	private String details = "";

	public MatrixLibException(String message) {
		super(message);
	}

	public MatrixLibException(Exception cause, String message) {
		super(message + ": " + cause.getMessage(), cause);
	}

	/**
	 * Adds where or why the error happened, for example the method that caught it.
	 */
	public void addDetail(String detail) {
		details += " [" + detail + "]";
	}

	@Override
	public String getMessage() {
		return super.getMessage() + details;
	}
}
