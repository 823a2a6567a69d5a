/*
 * Gson target for the mailing list listing: the items array plus total_count, mapped to
 * totalCount.
 */
package com.draroto.mailgun;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MailgunMailingLists {
	ArrayList<MailgunMailingList> items;
	@SerializedName("total_count")
	int totalCount;

	public ArrayList<MailgunMailingList> getItems() {
		return items;
	}

	public int getTotalCount() {
		return totalCount;
	}

}
