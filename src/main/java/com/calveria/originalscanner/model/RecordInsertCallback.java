package com.calveria.originalscanner.model;

/**
 * MainController.insertRecord calls onFinish once the record is in Const.outRecordList.
 */
public interface RecordInsertCallback {
    void onFinish();
}
