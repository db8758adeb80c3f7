/*
 * Holds the table name and column names of chat_snapshot as constants; each column lines up with a
 * field of ChatSnapshot, with miss_count standing for missCount.
 */
package com.jalmelin.anhaodoctor.dao.table;

public class ChatSnapshotTable {
	public static final String tableName = "chat_snapshot";
	public static final String idField = "id";
	public static final String uidField = "uid";
	public static final String usernameField = "username";
	public static final String messageField = "message";
	public static final String dateField = "date";
	public static final String missCountField = "miss_count";
	public static final String ownerField = "owner";//对话所有者id
	public static final String isfailField = "isfail";
}
