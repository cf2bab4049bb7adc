/*
 * Mutable holder for six string fields: key, isScan, isBand, qrFlag, error and sign. Each has a
 * plain getter and setter with no checks, so any field stays null until it is set. The flag-like
 * fields are strings, not booleans. toString lists all six in declaration order, each in single
 * quotes, and shows an unset field as null.
 */
package com.sylavik.metotv.bean;

public class RuiJieStatusBean {
    private String key;
    private String isScan;
    private String isBand;
    private String qrFlag;
    private String error;
    private String sign;

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setIsScan(String isScan) {
        this.isScan = isScan;
    }

    public String getIsScan() {
        return isScan;
    }

    public void setIsBand(String isBand) {
        this.isBand = isBand;
    }

    public String getIsBand() {
        return isBand;
    }

    public void setQrFlag(String qrFlag) {
        this.qrFlag = qrFlag;
    }

    public String getQrFlag() {
        return qrFlag;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getSign() {
        return sign;
    }

    @Override
    public String toString() {
        return
                "RuiJieStatusBean{" +
                        "key='" + key + '\'' +
                        ", isScan='" + isScan + '\'' +
                        ", isBand='" + isBand + '\'' +
                        ", qrFlag='" + qrFlag + '\'' +
                        ", error='" + error + '\'' +
                        ", sign='" + sign + '\'' +
                        "}";
    }
}
