package com.calveria.originalscanner.model;

import java.util.List;

/**
 * 同一收件人的其他在库包裹; null or empty rows means a single parcel.
 */
public class BGZTQueryMultiResult {

    private List<BGZTMail> rows;

    public List<BGZTMail> getRows() {
        return rows;
    }
}
