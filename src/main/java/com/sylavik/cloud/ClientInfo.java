package com.sylavik.cloud;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The "client" object of the cloud login reply. Keys this class does not declare are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientInfo {
    private String uuid = "";
    private String id = "";
    private String org = "";
    private String check = "";
    private String name = "";
    private String room = "";
    private String weather = "";

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getCheck() {
        return check;
    }

    public void setCheck(String check) {
        this.check = check;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public String getWeather() {
        return weather;
    }

    public void setWeather(String weather) {
        this.weather = weather;
    }

    public String toString() {
        return "ClientInfo[uuid=" + uuid + ", id=" + id + ", org=" + org + ", name=" + name
                + ", room=" + room + ", weather=" + weather + "]";
    }
}
