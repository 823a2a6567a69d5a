/*
 * Holds a mailing list's address and name as plain get/set pairs, in a shape a JSON mapper can
 * fill.
 */
package com.draroto.mailgun;

/**
 * One mailing list of Mailgun's /lists answer.
 */
public class MailgunMailingList {
	private String address;
	private String name;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
