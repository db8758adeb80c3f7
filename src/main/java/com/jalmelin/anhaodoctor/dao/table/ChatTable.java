/*
 * Table and column name constants for the chat table. The columns follow the fields of Chat, with
 * owner standing for the field spelled onwer; Chat's to_username and over fields have no column
 * named here, so they are not covered by these names.
 */
package com.jalmelin.anhaodoctor.dao.table;

public class ChatTable {

	public static final String tableName = "chat";
	public static final String idField = "id";
	public static final String isfailField = "isfail";
	public static final String qidField = "qid";
	public static final String from_usernameField = "from_username";
	public static final String from_uidField = "from_uid";
	public static final String from_typeField = "from_type";
	public static final String to_uidField = "to_uid";
	public static final String to_typeField = "to_type";
	public static final String messageField = "message";
	public static final String picField = "pic";
	public static final String voiceField = "voice";
	public static final String voicelengthField = "voicelength";
	public static final String methodField = "method";
	public static final String dateField = "date";
	public static final String isreadField = "isread";
	public static final String ownerField = "owner";//对话所有者id
	
}
