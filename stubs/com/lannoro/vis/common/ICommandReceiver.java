package com.lannoro.vis.common;

/**
 * Stand-in (see Communication): gets the command texts that the phones push.
 */
public interface ICommandReceiver {
    void getCommandText(String jsonText);
}
