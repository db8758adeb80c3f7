/*
 * Holds a Chat with playable and selected flags that start false. Because it implements
 * Serializable, Java serialization can write it, but only when the wrapped Chat is serializable
 * too.
 */
package com.jalmelin.anhaodoctor.activity.model;

import com.jalmelin.anhaodoctor.dao.model.Chat;

import java.io.Serializable;

/**
 * 定义为Counsel包装类，含有试图标识信息
 * 
 */
public class CounselWrapper implements Serializable {

    private static final long serialVersionUID = 904910977621048472L;
    /**
     * 是否可以播放
     */
    public boolean canPlay = false;

    /**
     * 当前是否被选中
     */
    public boolean isSelected = false;

    public Chat chat;

    public CounselWrapper(Chat chat) {
        this.chat = chat;
    }
}
