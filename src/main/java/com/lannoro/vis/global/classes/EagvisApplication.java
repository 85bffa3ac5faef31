package com.lannoro.vis.global.classes;

import android.app.Application;
import android.widget.Toast;

/**
 * The application: gives the other classes its context and shows toasts.
 */
public class EagvisApplication extends Application {
    private static EagvisApplication instance;

    public static EagvisApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static void EagToast(String text, int duration) {
        Toast.makeText(instance, text, duration).show();
    }
}
