/*
 * Wraps a phonebook contact with the app user id it matched and an add status taken from the three
 * STATUS constants. A new wrapper starts unregistered with uid -1.
 */
package com.jalmelin.anhaodoctor.activity.model;

import com.jalmelin.anhaodoctor.dao.model.PhonebookContact;

/**
 * 定义在新的朋友页面中, 通讯录朋友的信息的包装类, 对朋友封装了在该应用中当前是否已经添加
 */
public class PhonebookContactWrapper {
    /** 在本应用中尚未注册 */
    public static final int STATUS_UNREGISTE = 0;

    /** 在本应用中，注册未添加 */
    public static final int STATUS_UNADDED = 1;

    /** 以添加 */
    public static final int STATUS_ADDED = 2;

    /** 对应的uid */
    public int uid = -1;

    /** 当前添加状态 */
    public int status = STATUS_UNREGISTE;

    public PhonebookContact contact;

    public PhonebookContactWrapper(PhonebookContact contact) {
        this.contact = contact;
    }
}
