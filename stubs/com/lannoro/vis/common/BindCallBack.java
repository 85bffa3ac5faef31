package com.lannoro.vis.common;

/**
 * Stand-in (see Communication): tells when the link service is bound.
 */
public interface BindCallBack {
    void onServiceConnected();

    void onServiceDisconnected();
}
