package com.lannoro.vis.common;

/**
 * Stand-in (see Communication): gets a phone's answer to a request, piece by piece.
 */
public interface IResponseCallback {
    String getResponseResult(String jsonResult);
}
