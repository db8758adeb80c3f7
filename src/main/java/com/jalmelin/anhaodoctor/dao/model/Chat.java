/*
 * Holds one chat message as public mutable fields: sender and receiver ids, names and types, text,
 * picture, voice with its length, failure and read flags, and a timestamp. copyOf overwrites this
 * instance field by field from another record, and toString prints every field for logging.
 */
package com.jalmelin.anhaodoctor.dao.model;

import java.io.Serializable;

public class Chat implements Serializable{
	public long id;//每条聊天记录的唯一标示
	public int isfail = 0;//本条消息是否发送失败
	public int qid = 0;//qid != 0 且 from_type为患者时，则为咨询信息。否则为普通聊天信息。
	
	public String from_username = "";//发信人用户名
	public String to_username = "";//收信人用户名
	public int from_uid;//发信人id
	public int from_type;//发信人类型，0-管理员，1-医生，2-患者
	public int to_uid;//收信人id
	public int to_type;
	public String message = "";
	public String pic = "";
	public String voice = "";
	public int voicelength = 0;
	public int method = 0;//方法
	public long date;//收到消息的手机时间
	//isread指示消息已读或未读
	public int isread;
	public int onwer;//本条聊天记录是谁干的
	public int over;//指示本条消息是否为结束消息
		
	@Override
	public String toString() {
		return "Chat [id=" + id + ", isfail=" + isfail + ", qid=" + qid
				+ ", from_username=" + from_username + ", to_username="
				+ to_username + ", from_uid=" + from_uid + ", from_type="
				+ from_type + ", to_uid=" + to_uid + ", to_type=" + to_type
				+ ", message=" + message + ", pic=" + pic + ", voice=" + voice
				+ ", voicelength=" + voicelength + ", method=" + method
				+ ", date=" + date + ", isread=" + isread + ", onwer=" + onwer
				+ ", over=" + over + "]";
	}

	/**
	 * Copies from chat by plain assignment, so the String fields end up shared with the source;
	 * over is never assigned and keeps this object's earlier value, and a null chat throws
	 * NullPointerException at the first read.
	 */
	public void copyOf(Chat chat) {
		this.id = chat.id;
		this.isfail = chat.isfail;
		this.qid = chat.qid;
		this.from_username = chat.from_username;
		this.to_username = chat.to_username;
		this.from_uid = chat.from_uid;
		this.from_type = chat.from_type;
		this.to_uid = chat.to_uid;
		this.to_type = chat.to_type;
		this.message = chat.message;
		this.pic = chat.pic;
		this.voice = chat.voice;
		this.voicelength = chat.voicelength;
		this.method = chat.method;
		this.date = chat.date;
		this.isread = chat.isread;
		this.onwer = chat.onwer;
	}

}
