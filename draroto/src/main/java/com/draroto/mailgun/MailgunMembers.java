package com.draroto.mailgun;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MailgunMembers {
	// One page of mailing list members: items plus total_count
	ArrayList<MailgunAddress> items;
	/**
	 * getAllMembers only logs this value; paging depends on the size of items.
	 */
	@SerializedName("total_count")
	int totalCount;
}
