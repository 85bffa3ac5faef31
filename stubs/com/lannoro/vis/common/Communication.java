package com.lannoro.vis.common;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN for the link service's client library. The real library binds to the head unit's link
 * service, another app that keeps the phones connected; neither can be had here. In this stand-in
 * the phones live in the same process: a phone joins with its IP, nick, mac and port and a
 * {@link Phone} that gets each request sent to its IP, it can leave again, and it pushes its own
 * command text to the registered receivers.
 */
public class Communication {

    /** A connected phone: answers each request through the callback, in one or more pieces. */
    public interface Phone {
        void onRequest(String json, IResponseCallback callback);
    }

    private static final Map<String, String> clients = new LinkedHashMap<>();
    private static final Map<String, Phone> phones = new LinkedHashMap<>();
    private static final Map<String, ICommandReceiver> receivers = new LinkedHashMap<>();
    private static int requestId = 0;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Reports the connection later, on the main thread, as a bound service does. */
    public Communication(final BindCallBack callBack) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onServiceConnected();
            }
        });
    }

    public static synchronized void join(String ip, String nick, String mac, int port, Phone phone) throws JSONException {
        JSONObject detail = new JSONObject();
        detail.put("Nick", nick);
        detail.put("Mac", mac);
        detail.put("Port", port);
        clients.put(ip, detail.toString());
        phones.put(ip, phone);
    }

    public static synchronized void leave(String ip) {
        clients.remove(ip);
        phones.remove(ip);
    }

    /** A phone pushes its command text to every registered receiver. */
    public static synchronized void push(String commandText) {
        for (ICommandReceiver receiver : receivers.values()) {
            receiver.getCommandText(commandText);
        }
    }

    /** One receiver a package name: registering again replaces it. */
    public void registCommandReceiver(String packageName, ICommandReceiver receiver) {
        synchronized (Communication.class) {
            receivers.put(packageName, receiver);
        }
    }

    /** Phone IP → JSON text with "Nick", "Mac" and "Port". */
    public JSONObject getEagvisClients() {
        synchronized (Communication.class) {
            return new JSONObject(clients);
        }
    }

    /** Sends json to the phone at ip, which answers through callback; no phone there, no answer. */
    public String request(String ip, final String json, final IResponseCallback callback) {
        synchronized (Communication.class) {
            final Phone phone = phones.get(ip);
            if (phone != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        phone.onRequest(json, callback);
                    }
                });
            }
            return String.valueOf(++requestId);
        }
    }
}
