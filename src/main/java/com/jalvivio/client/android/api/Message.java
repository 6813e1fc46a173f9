/*
 * Serializable value holding one user message: a numeric id, a date and the text, set and read
 * through plain accessors with no checks.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.util.Date;

/**
 * A message to the user.
 */
public class Message implements Serializable {

	private static final long serialVersionUID = 532362323211357547L;
	/**
	 * Messages sends this id to deleteMessage.
	 */
	private long id;
	private Date date;
	private String message;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
}
