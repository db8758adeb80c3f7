package com.jalmelin.anhaodoctor.domain;

public class Doctor {
	public int uid;//用户id
	public String username;//用户名
	public int type;//1为医生
	public String hospitalname;//所在医院名称
	public String avatar;//头像
	public int gender;//性别（1男，0女）
	/**
	 * Sent as a string in meters, so parse it before comparing or sorting numerically.
	 */
	public String distance;//距离（单位米）
	public int doclevelid;//医生职称
	public String doclevel;//医生职称
	public String bio;//个人简介
	public String mobile;//手机号
	public String expertise;//专长
	public int departmentid;//医院内科室id
	public String departmentname;//医院内科室名称
	public int contacts;//联系人数量
	public String hoslevel;//医院等级
	public int hoslevelid;//医院等级id
}
