package com.jalmelin.anhaodoctor.activity.model;

import com.jalmelin.anhaodoctor.domain.Doctor;

/**
 * 定义在市场查看界面中, 医生信息的包装类, 对医生信息封装了当前是否正在添加
 */
public class DoctorSnapshotWrapper {
    /** UI状态, 当前是否正在添加 */
    public boolean adding = false;

    /** UI状态, 医生是否已经添加 */
    public boolean added = false;

    /** 医生信息 */
    public Doctor doctor;

    /**
     * Both UI flags start false; nothing in this class changes them after construction.
     */
    public DoctorSnapshotWrapper(Doctor doctor) {
        this.doctor = doctor;
    }
}
