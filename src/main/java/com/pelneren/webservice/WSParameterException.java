/*
 * Checked exception that WSParameter throws for an index past its last entry.
 */
package com.pelneren.webservice;

class WSParameterException extends Exception {
	private static final long serialVersionUID = 1L;

	public WSParameterException(String message) {
		super(message);
	}
}
