/*
 * Column names for the subscription table: an id, an owner, nid and isread, none of Subscription's
 * content fields.
 */
package com.jalmelin.anhaodoctor.dao.table;

public class SubscriptionTable {
	public static final String TABLE_NAME = "subscription";
	public static final String FILED_ID = "id";
	public static final String FILED_OWNER = "owner";
	public static final String FILED_NID = "nid";
	public static final String FILED_ISREAD = "isread";
}
