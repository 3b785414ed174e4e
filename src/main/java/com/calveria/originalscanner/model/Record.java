/*
 * Holds one scan: the barcode, the scan time, the paths of the label and face pictures, and a
 * state text. greenDAO fills it through the all-arguments constructor when it reads rows and
 * through the setters when it refreshes one, while new scans start from the empty constructor.
 */
package com.calveria.originalscanner.model;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * 扫描记录, stored in table RECORD through RecordDao. A new record is 已拍照 until the station
 * answers, so CommitActivity can find scans that were never reported out.
 */
@Entity
public class Record {

    /**
     * A Long, so null can mean the record is not yet inserted; RecordDao sets it from the row id
     * after the insert.
     */
    @Id
    private Long id;
    private String code; // 条码
    private long time; // 扫描时间
    private String imgPath; // 底单图片路径
    private String facePath; // 人像图片路径
    private String state = "已拍照"; // 状态

    /**
     * Every field, state included, takes the given value, so a row stored with a NULL state reads
     * back as null rather than as the default.
     */
    public Record(Long id, String code, long time, String imgPath, String facePath, String state) {
        this.id = id;
        this.code = code;
        this.time = time;
        this.imgPath = imgPath;
        this.facePath = facePath;
        this.state = state;
    }

    /**
     * Leaves state at its default and id null, ready for insertion.
     */
    public Record() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public String getFacePath() {
        return facePath;
    }

    public void setFacePath(String facePath) {
        this.facePath = facePath;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return "Record{" +
                "id=" + id +
                ", code='" + code + '\'' +
                ", time=" + time +
                ", imgPath='" + imgPath + '\'' +
                ", facePath='" + facePath + '\'' +
                ", state='" + state + '\'' +
                '}';
    }
}
