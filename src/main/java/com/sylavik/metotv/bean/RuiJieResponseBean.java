package com.sylavik.metotv.bean;

/**
 * Reply of the gateway's QR "getUrl" action. Every field is a String and is null until set.
 */
public class RuiJieResponseBean {
    private String url;
    private String error;
    private String sign;

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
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
        return "RuiJieResponseBean{" +
                "url='" + url + '\'' +
                ", error='" + error + '\'' +
                ", sign='" + sign + '\'' +
                "}";
    }
}
