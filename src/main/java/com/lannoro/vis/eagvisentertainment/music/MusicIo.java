/*
 * Holds one song as plain fields filled through setters. Only title, artist, url and IP can be
 * read back through getters. id, album, albumId, size, time and egvisUrl have setters but no
 * getters, so they are carried along only when an instance is serialized.
 */
package com.lannoro.vis.eagvisentertainment.music;

import java.io.Serializable;

/**
 * One song, of the head unit or of a phone. Serializable, so that SpUtil can keep the lists.
 */
public class MusicIo implements Serializable {
    private int id;
    private String title;
    private String album;
    private int albumId;
    private String artist;
    /**
     * MusicScreenTest expects this to equal the media store's DATA column. The test also passes it
     * to the player as the data source.
     */
    private String url;//文件路径
    private String size;
    private String time;//总时长
    private String egvisUrl;
    private String IP;//手机端的IP地址

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setAlbumId(int albumId) {
        this.albumId = albumId;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setEgvisUrl(String egvisUrl) {
        this.egvisUrl = egvisUrl;
    }

    public String getIP() {
        return IP;
    }

    public void setIP(String IP) {
        this.IP = IP;
    }
}
