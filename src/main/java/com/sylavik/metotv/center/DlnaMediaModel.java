package com.sylavik.metotv.center;

/**
 * One media item pushed to the TV: title, URL and UPnP object class.
 */
public class DlnaMediaModel {
    private String title = "";
    private String url = "";
    private String objectClass = "";

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getObjectClass() {
        return objectClass;
    }

    public void setObjectClass(String objectClass) {
        this.objectClass = objectClass;
    }
}
