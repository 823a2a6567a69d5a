/*
 * Holds one mailing list member as Gson reads and writes it: address, name, subscription flag, and
 * a vars object carrying a dbid string that is also exposed as an int.
 */
package com.draroto.mailgun;

import org.apache.commons.lang.StringUtils;

public class MailgunAddress {
	private String address;
	private String name;
	/**
	 * Starts non-null, so setDbId works on a fresh instance.
	 */
	private MailgunVars vars = new MailgunVars();
	private boolean subscribed;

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

	public MailgunVars getVars() {
		return vars;
	}

	public void setVars(MailgunVars vars) {
		this.vars = vars;
	}

	public void setDbId(String dbid) {
		vars.setDbid(dbid);
	}

	public void setDbIdInt(int dbid) {
		setDbId("" + dbid);
	}

	public String getDbId() {
		if (vars == null) {
			return null;
		} else {
			return vars.getDbid();
		}
	}

	/**
	 * Returns -1 for a null or empty dbid; a non-numeric dbid makes parseInt throw
	 * NumberFormatException.
	 */
	public int getDbIdInt() {
		String dbid = getDbId();
		if (StringUtils.isEmpty(dbid)) {
			return -1;
		} else {
			return Integer.parseInt(dbid);
		}
	}

	public boolean isSubscribed() {
		return subscribed;
	}

	public void setSubscribed(boolean subscribed) {
		this.subscribed = subscribed;
	}

}
