/*
 * Checked exception for failed database operations, with a readable message and optionally the
 * underlying cause.
 */
package com.ixridex.back.error;

@SuppressWarnings("serial")
public class DatabaseException extends Exception {

	public DatabaseException() {
		super();
	}

	public DatabaseException(String detailMessage) {
		super(detailMessage);
	}

	public DatabaseException(String detailMessage, Exception ex) {
		super(detailMessage, ex);
	}
}
