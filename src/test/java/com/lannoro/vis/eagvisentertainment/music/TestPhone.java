package com.lannoro.vis.eagvisentertainment.music;

import android.os.Environment;

import com.lannoro.vis.common.Communication;
import com.lannoro.vis.common.IResponseCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A phone joined through the link stand-in, answering as the phone app does: its song list for
 * "GET ALL" in pieces, the last ending in "@"; for "PRESTORE" and "ONE FILE" it stores the file
 * in the head unit's cache, and after "ONE FILE" it tells the head unit to play it.
 */
class TestPhone implements Communication.Phone {
    final String ip;
    final String[] titles;
    final List<JSONObject> requests = new ArrayList<>();
    private static final List<TestPhone> joined = new ArrayList<>();

    TestPhone(String ip, String nick, String... titles) throws JSONException {
        this.ip = ip;
        this.titles = titles;
        Communication.join(ip, nick, "mac-" + ip, 8888, this);
        joined.add(this);
    }

    /** The link outlives a test: phones of an earlier one leave. */
    static void leaveAll() {
        for (TestPhone phone : joined) {
            Communication.leave(phone.ip);
        }
        joined.clear();
    }

    static String url(String title) {
        return "/sdcard/Music/" + title;
    }

    File cached(String title) {
        return new File(Environment.getExternalStorageDirectory(), "Eagvis/Temp/" + ip + "/" + title);
    }

    void cache(String title) throws IOException {
        MusicScreenTest.song("Eagvis/Temp/" + ip + "/" + title);
    }

    /** A command as the phone pushes it: "@#@" and the JSON. */
    String command(String eagvis, String title, int index) throws JSONException {
        return "@#@" + new JSONObject().put("EAGVIS", eagvis).put("IP", ip).put("IPaddress", ip)
                .put("MusicName", title).put("index", index).put("url", url(title)).put("propre", 0);
    }

    List<String> asked() throws JSONException {
        List<String> asked = new ArrayList<>();
        for (JSONObject request : requests) {
            asked.add(request.getString("EAGVIS"));
        }
        return asked;
    }

    @Override
    public void onRequest(String json, IResponseCallback callback) {
        try {
            JSONObject request = new JSONObject(json);
            requests.add(request);
            String command = request.getString("EAGVIS");
            if (command.equals("GET ALL")) {
                JSONArray songs = new JSONArray();
                for (int i = 0; i < titles.length; i++) {
                    songs.put(new JSONObject().put("id", i).put("album", "Album").put("albumId", 1)
                            .put("artist", titles[i].substring(0, titles[i].indexOf('-'))).put("title", titles[i])
                            .put("url", url(titles[i])).put("size", "4000000").put("time", "60000").put("IP", ip));
                }
                String text = new JSONObject().put("IPadress", ip).put("json", songs).toString();
                // Pieces of 40 characters; the last one is as short as "}@".
                for (int i = 0; i < text.length() - 1; i += 40) {
                    callback.getResponseResult(text.substring(i, Math.min(i + 40, text.length() - 1)));
                }
                callback.getResponseResult("}@");
            } else if (command.equals("PRESTORE") || command.equals("ONE FILE")) {
                String title = new File(request.getString("url")).getName();
                cache(title);
                if (command.equals("ONE FILE")) {
                    Communication.push(command("PALY", title, request.getInt("index")));
                }
            }
        } catch (JSONException | IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
