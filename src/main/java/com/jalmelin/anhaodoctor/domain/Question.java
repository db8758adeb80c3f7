/*
 * Question record with asker, department and assigned-doctor fields, a picture array, an int over
 * flag and a long docdateline. toString formats pic with Arrays.toString, so the elements print
 * instead of the array identity, and a null pic prints as null.
 */
package com.jalmelin.anhaodoctor.domain;

import java.util.Arrays;

/**
 * -问题，可以表示同行评议，可以表示咨询对方
 * 该对象，如果同行评议与咨询对方在获取时候采用不同接口，并且在实例化参数中没有对方用户名的话，
 * 则需要请求完毕服务器端数据后在外层设置该对象的username、uid及avatar属性值
 * */
public class Question {
	public int uid;
	public String message;
	public int qid;
	public String username;
	public String dateline;
	/**
	 * May be null; no initializer creates it.
	 */
	public String[] pic;
	public int departmentid;
	public String departmentname;
	public String doctorname;
	public int over;
	
	public int doctoruid;
	public int doctorid;
	public String date;
	public String age;//年龄
	public int gender;
	public int fid;
	public long docdateline;//接单时间
	
	@Override
	public String toString() {
		return "Question [uid=" + uid + ", message=" + message + ", qid="
				+ qid + ", username=" + username + ", dateline=" + dateline
				+ ", pic=" + Arrays.toString(pic) + ", departmentid="
				+ departmentid + ", departmentname=" + departmentname
				+ ", doctorname=" + doctorname + ", over=" + over
				+ ", doctoruid=" + doctoruid + ", doctorid=" + doctorid
				+ ", date=" + date + ", age=" + age + ", gender=" + gender
				+ ", fid=" + fid + ", docdateline=" + docdateline + "]";
	}
}
