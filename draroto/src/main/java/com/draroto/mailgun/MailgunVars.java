/*
 * Member vars sent as JSON, holding the dbid string that MailgunAddress reads.
 */
package com.draroto.mailgun;

public class MailgunVars {
	String dbid;

	public String getDbid() {
		return dbid;
	}

	public void setDbid(String dbid) {
		this.dbid = dbid;
	}

}
