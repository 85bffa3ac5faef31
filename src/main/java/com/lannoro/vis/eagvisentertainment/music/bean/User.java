package com.lannoro.vis.eagvisentertainment.music.bean;

import java.io.Serializable;

/**
 * One row of the device list: the head unit itself or a connected phone.
 */
public class User implements Serializable {
    private String IPadress;
    private String name;
    private String mac;
    private String port;

    public String getIPadress() {
        return IPadress;
    }

    public void setIPadress(String IPadress) {
        this.IPadress = IPadress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setPort(String port) {
        this.port = port;
    }
}
