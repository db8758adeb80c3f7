/*
 * Holds a Question, an over flag and activity.model ChatWrapper items, not this package's.
 */
package com.jalmelin.anhaodoctor.domain;

import java.util.List;

/**
 * 咨询详情界面的对话刷新数据
 * */
public class CounselDetail {
	public int over;
	public Question question;	
	public List<com.jalmelin.anhaodoctor.activity.model.ChatWrapper> wrappers;	
}
