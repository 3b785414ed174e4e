/*
 * Gson target for one parcel in a queryMulti reply; only goodsNum is exposed.
 */
package com.calveria.originalscanner.model;

public class BGZTMail {

    private String mailNo; // 运单号
    private String goodsNum; // 货号

    public String getGoodsNum() {
        return goodsNum;
    }
}
