/*
 * Stores strings directly in the private SharedPreferences file named by NAME. A device list or
 * song map is first copied into a Serializable collection, written with Java serialization and
 * saved as Base64 text through putString; reads reverse the same steps. Text that cannot be
 * decoded or deserialized reads as null, the same as a missing key, while a serialization failure
 * on write throws IllegalStateException.
 */
package com.lannoro.vis.eagvisentertainment.socket;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.lannoro.vis.eagvisentertainment.music.MusicIo;
import com.lannoro.vis.eagvisentertainment.music.bean.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps texts, the device list and the song lists in SharedPreferences, so that they outlive the
 * process. Lists and maps are stored serialized, as Base64 text. A key never written answers null.
 */
public class SpUtil {
    private static final String NAME = "SpUtil";

    public static void putString(Context context, String key, String value) {
        // commit writes synchronously, so a get right after a put sees the new value; for example,
        // MusicScreenTest reads the saved song map at once after launch.
        preferences(context).edit().putString(key, value).commit();
    }

    public static String getString(Context context, String key) {
        return preferences(context).getString(key, null);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void putList(Context context, String key, List<User> list) {
        // List and Map are not Serializable types themselves, so the value is copied into an
        // ArrayList or HashMap before writing. The elements must be Serializable too, as User and
        // MusicIo are.
        putObject(context, key, new ArrayList<>(list));
    }

    @SuppressWarnings("unchecked")
    public static List<User> getList(Context context, String key) {
        // The cast is unchecked, so a key holding a map read through this method fails with
        // ClassCastException here.
        return (List<User>) getObject(context, key);
    }

    public static void putMap(Context context, String key, Map<String, ArrayList<MusicIo>> map) {
        putObject(context, key, new HashMap<>(map));
    }

    @SuppressWarnings("unchecked")
    public static Map<String, ArrayList<MusicIo>> getMap(Context context, String key) {
        return (Map<String, ArrayList<MusicIo>>) getObject(context, key);
    }

    private static void putObject(Context context, String key, Serializable value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            putString(context, key, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object getObject(Context context, String key) {
        String text = getString(context, key);
        if (text == null) {
            return null;
        }
        try {
            // The Base64.DEFAULT flag matches the one used when encoding in putObject.
            // ClassNotFoundException covers a stream naming a class that cannot be loaded.
            return new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.DEFAULT))).readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }
}
