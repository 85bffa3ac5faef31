package com.lannoro.vis.eagvisentertainment.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.lannoro.vis.services.ServiceData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does Android's part for the tests and the example: launches the screen, hands each started
 * intent to its service (one instance a service class, see ShadowServiceHost) and binds the
 * player service.
 */
public class Host {
    public interface Check {
        boolean done() throws Exception;
    }

    public static final int SONG_LENGTH = 60000;
    static Host current;
    private final Map<String, Service> services = new HashMap<>();
    private final MusicPlayerService player = Robolectric.buildService(MusicPlayerService.class).get();
    private int startId = 0;
    /** Copies of the intents handed to the services, in order. */
    public final List<Intent> handed = new ArrayList<>();
    public ActivityController<MusicActivity> controller;
    public MusicActivity activity;

    /** The screen keeps its state in static fields; a new test starts from a fresh process's. */
    public Host() {
        current = this;
        TestPhone.leaveAll();
        MusicActivity.currentposition = -1;
        MusicActivity.isplay = false;
        MusicActivity.musicsServer = new ArrayList<>();
        MusicActivity.musicsMainList = new ArrayList<>();
        MusicActivity.musicListMap = new HashMap<>();
        MusicActivity.locaIP = "127.0.0.1";
        MusicActivity.IPAdress = null;
        MusicActivity.RIPAdress = "127.0.0.1";
        MusicActivity.isLocal = false;
        MusicActivity.isLocal_p = false;
        MusicActivity.timeDuration = 0;
        MusicActivity.timeCurrentPosition = 0;
        MusicActivity.listFragment.clear();
        MusicPlayerService.mediaPlayer = null;
        // The player is bound as well as started: a bind gets the binder registered when it is made.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicPlayerService.class), player.onBind(null));
        // Every song lasts a minute, as the device would read it from the file.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(SONG_LENGTH, 0);
            }
        });
    }

    public MusicActivity launch(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(MusicActivity.class, intent).setup();
        activity = controller.get();
        // The song scan runs on its own thread and ends by closing the loading dialog.
        waitFor(() -> !activity.dialog.isShowing() && MusicActivity.listFragment.get(0).getView() != null);
        return activity;
    }

    public MusicActivity launch() throws Exception {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    /** Taps the view, then lets the main looper run what the tap started. */
    public void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Taps row position of the list. */
    public void choose(int listId, int position) {
        ((ListView) activity.findViewById(listId)).performItemClick(null, position, position);
        settle();
    }

    public void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the songs play on for the given seconds, a second at a time, as the screen polls. */
    public void play(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** Creates the service on its first intent, then gives it the start command. */
    void hand(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        if (service == null) {
            service = name.equals(ServiceData.class.getName()) ? Robolectric.buildService(ServiceData.class, intent).get() : player;
            services.put(name, service);
            service.onCreate();
        }
        handed.add(new Intent(intent));
        service.onStartCommand(intent, 0, ++startId);
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        return (T) services.get(type.getName());
    }

    /** Waits for work of the app's own threads, running the main looper meanwhile. */
    public void waitFor(Check check) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            settle();
            if (check.done()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }
}
