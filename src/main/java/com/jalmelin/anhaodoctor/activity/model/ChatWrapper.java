/*
 * Pairs a Chat with two mutable view flags, playable and selected, which start false and leave the
 * Chat itself unchanged.
 */
package com.jalmelin.anhaodoctor.activity.model;

import com.jalmelin.anhaodoctor.dao.model.Chat;

/**
 * 定义在聊天查看界面中, 聊天信息的包装类, 对聊天封装了当前是否可以播放
 */
public class ChatWrapper {
    /**
     * 当前是否可以播放
     */
    public boolean canPlay = false;

    /**
     * 当前是否被选中
     */
    public boolean isSelected = false;

    /**
     * 聊天信息
     */
    public Chat chat;

    public ChatWrapper(Chat chat) {
        this.chat = chat;
    }
}
