/*
 * Plays audio from a URL or file path through one static MediaPlayer shared across the process,
 * and runs as a foreground service whose notification names the current track. Commands arrive two
 * ways: start intents with an "MSG" extra ("0" plays a new url from the propre offset, "1" pauses,
 * "2" resumes), and messages posted to the static serviceHandler (0 pause, 1 resume, 2 play a
 * track from a stored list, 4 seek). Both play paths set url, propre, curposition and name first
 * and then call player(). player() resets, prepares and starts the player and posts the
 * notification. Bound clients get the service itself to read position and duration and to format
 * times, while a background thread refreshes currentPosition once a second.
 */
package com.lannoro.vis.eagvisentertainment.music;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.lannoro.vis.eagvisentertainment.R;
import com.lannoro.vis.eagvisentertainment.socket.SpUtil;

import java.util.ArrayList;
import java.util.Map;

public class MusicPlayerService extends Service implements Runnable {

    private static final String TAG = "MusicPlayerService";
    /**
     * Passed to every startForeground call, so each new track replaces the same notification
     * instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1 ;
    /**
     * Static, so it outlives a single service instance; onCreate builds one only when none exists,
     * and onDestroy releases it and sets it back to null.
     */
    public static MediaPlayer mediaPlayer = null;
    /**
     * Replaced on each onCreate; it is created on the thread that runs onCreate, so its
     * handleMessage runs on that thread's looper.
     */
    public static ServiceHandler serviceHandler = null;
    private String url = null;
    private String MSG = null;
    private musicBinder musicbinder = null;
    /**
     * Written by the updater thread and by getCurrentPosition, and reset to 0 by player() for each
     * new track.
     */
    private int currentPosition = 0;
    /**
     * Start offset in milliseconds, handed to seekTo once playback has begun.
     */
    int propre = 0;

    String name = "";

    public MusicPlayerService() {
        Log.i(TAG, "MusicPlayerService......1");
        musicbinder = new musicBinder();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind......");
        return musicbinder;
    }

    /**
     * 得到当前播放歌曲的时间
     */
    public int getCurrentPosition() {
        // Once currentPosition reaches the duration it is no longer refreshed here, so it keeps
        // its last value until player() resets it to 0.
        if(mediaPlayer != null){
            int total = mediaPlayer.getDuration();
            if (currentPosition < total) {
                currentPosition = mediaPlayer.getCurrentPosition();
            }
        }

        return currentPosition;
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Index of the chosen track in MusicActivity.musicsServer; it is static, so it keeps its value
     * across service instances.
     */
    private static int curposition = 0;

    public int getCurposition() {
        return curposition;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate......2");
        super.onCreate();
        serviceHandler = new ServiceHandler();
        // A re-created service reuses a surviving player and starts no second updater thread,
        // because both are made only together here.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            new Thread(this).start();
        }
        // The listener only logs; nothing here moves on to another track when one ends.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.e(TAG, "onCompletion: 这是播放音乐玩了吗？");
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand......3");
        if (intent != null) {
            MSG = intent.getStringExtra("MSG");
            if (MSG.equals("0")) {
                propre = intent.getIntExtra("propre", 0);
                url = intent.getStringExtra("url");
                curposition = intent.getIntExtra("curposition", 0);
                Log.i(TAG, url + "......." + Thread.currentThread().getName());
                SpUtil.putString(getApplicationContext(), "MusiceName",
                        url.replaceAll("^.+/", ""));
                // Set before player(), whose notification shows it.
                name = url.replaceAll("^.+/","");
                // Pauses the current track before player() resets the player for the new source.
                mediaPlayer.pause();
                player();
            } else if (MSG.equals("1")) {
                mediaPlayer.pause();
            } else if (MSG.equals("2")) {
                mediaPlayer.start();
            }
            Log.i(TAG,name);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 播放当前 url，从 propre 位置开始，并以前台通知运行
     */
    private void player() {

        Log.i(TAG, "player......");
        try {
            // reset() returns the player to idle so setDataSource is accepted whatever state the
            // last track left it in. prepare() blocks the calling thread until the source is
            // ready. Any failure is only logged, and the notification below is still posted.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(url);
            mediaPlayer.setLooping(false);
            mediaPlayer.prepare();
            mediaPlayer.start();
            // The seek comes after start(), so playback begins and then jumps to propre.
            mediaPlayer.seekTo(propre);
            // Reset so that getCurrentPosition, whose guard compares against the duration, reads
            // the player again for the new track.
            currentPosition = 0;
        } catch (Exception e) {
            Log.e(TAG, "player: e" + e);
            e.printStackTrace();
        }

        // Below Jelly Bean the notification is built with getNotification() and has no tap action.
        // From Jelly Bean on it is built with build() and tapping it opens MusicActivity.
        Notification notification ;if (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN){
            notification = new Notification.Builder(this)
                    .setContentTitle("示例音乐")
            .setContentText(name)
                    .setSmallIcon(R.drawable.ic_1_eagvisentertainment)
                    .getNotification();} else{

            Notification.Builder builder = new Notification.Builder(this);
            Intent intent1 = new Intent(this, MusicActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this,0,intent1,0);
            builder.setContentIntent(pendingIntent);
            builder.setSmallIcon(R.drawable.ic_1_eagvisentertainment);
            builder.setContentTitle("示例音乐");
            builder.setContentText(name);
            notification = builder.build();
        }
        // Promotes the service to the foreground with the notification just built.
        startForeground(NOTIFICATION_ID,notification);
    }

    /**
     * 每秒更新当前播放位置
     */
    @Override
    public void run() {
        // The duration is read once when the thread starts. The loop stops when the position
        // reaches that value or when the player is set to null.
        int total = mediaPlayer.getDuration();
        while (mediaPlayer != null && currentPosition < total) {
            try {
                Thread.sleep(1000);
                if (mediaPlayer != null) {
                    // The check is repeated after the sleep because onDestroy may null the shared
                    // player in the meantime.
                    currentPosition = mediaPlayer.getCurrentPosition();
                }
            } catch (InterruptedException e) {
                // An interrupt is only logged and the loop goes on.
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind......");
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.i(TAG, "onRebind......");

    }

    /**
     * 销毁情况下的资源释放
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy......");
        super.onDestroy();
        // Releasing and clearing the static player lets a later onCreate build a fresh player and
        // start a new updater thread.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        Thread.currentThread().interrupt();

        // Passing true also removes the notification.
        stopForeground(true);
    }

    /**
     * @param time 毫秒数
     * @return 格式化后的时间 mm:ss
     */
    public String toTime(int time) {
        // For example, 3725000 ms gives 3725 s, 62 minutes reduced to 2, and 5 seconds, so
        // "02:05". Hours are not shown.
        time /= 1000;
        int minute = time / 60;
        int second = time % 60;
        minute %= 60;
        return String.format("%02d:%02d", minute, second);

    }

    /**
     * Bound clients in the same process call getPlayInfo to reach this service instance directly.
     */
    public class musicBinder extends Binder {
        public MusicPlayerService getPlayInfo() {
            return MusicPlayerService.this;
        }

    }
    public class ServiceHandler extends Handler {
        ServiceHandler(){}
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The what codes are 0 pause, 1 resume, 2 play the indexed track from the list stored
            // for an IP, 3 log only, and 4 seek to arg1 milliseconds.
            switch (msg.what) {
                case 0:
                    //暂停播放
                    Log.i("newClient", "handleMessage:      Handler通讯---------暂停播放");
                    mediaPlayer.pause();
                    break;
                case 1:
                    //开始播放
                    Log.i("newClient", "handleMessage:      Handler通讯---------继续播放");
                    mediaPlayer.start();
                    break;
                case 2:
                    //开始播放
                    Log.i("newClient", "handleMessage:      Handler通讯-----service----播放");
                    Bundle bundle = msg.getData();
                    // The bundle's IP selects which list in the "MusicListMap" preference map
                    // replaces MusicActivity.musicsServer, and "index" picks the track in it.
                    MusicActivity.isLocal = true;
                    url = bundle.getString("hanURl");
                    curposition = bundle.getInt("index");
                    propre=bundle.getInt("propre");
                    MusicActivity.IPAdress=bundle.getString("IPaddress");
                    Map<String,ArrayList<MusicIo>> map = SpUtil.getMap(getApplicationContext(),"MusicListMap");

                    MusicActivity.musicsServer=new ArrayList<MusicIo>();
                    MusicActivity.musicsServer.addAll(map.get(MusicActivity.IPAdress));
                    name=url.replaceAll("^.+/","");
                    SpUtil.putString(getApplicationContext(), "MusiceName",
                            url.replaceAll("^.+/", ""));
                    // Stores the artist as the singer unless it is null or "<unknown>", in which
                    // case the fixed fallback label is stored.
                    if (MusicActivity.musicsServer.get(curposition).getArtist() != null
                            &&!"<unknown>".equals(MusicActivity.musicsServer.get(curposition).getArtist())) {
                        SpUtil.putString(getApplicationContext(), "Singer", MusicActivity.musicsServer.get(curposition).getArtist());}
                    else {
                        SpUtil.putString(getApplicationContext(), "Singer", "未知歌手");
                    }
                    player();
                    break;
                case 3:
                    Log.i(TAG, "handleMessage:      Handler通讯---------想要播放");

                    break;
                case 4:
                    //拖动条的位置
                    Log.i("newClient", "handleMessage:      Handler通讯---------跳转到那个位置播放");


                    // arg1 is the target position in milliseconds.
                    mediaPlayer.seekTo(msg.arg1);

                    break;

            }
        }
    }

}
