/*
 * Drives the music player screen: it shows the current track's name, singer and times on a seek
 * bar, and turns taps into track changes, play/pause and a repeat-mode toggle. Playback state
 * lives on the hosting MusicActivity, which this fragment reads and writes directly; the fragment
 * keeps only the play mode and two one-shot flags. A Handler reruns seekBarHandler every second
 * while the view exists, refreshing the display and deciding when to prefetch, advance or repeat.
 * With musicActivity.isLocal true, track changes go through positionComm, which picks the index,
 * then comm, which plays a cached file or asks the activity to fetch it; otherwise tracks play
 * from their URL.
 */
package com.lannoro.vis.eagvisentertainment.music;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lannoro.vis.eagvisentertainment.R;
import com.lannoro.vis.eagvisentertainment.socket.SpUtil;
import com.lannoro.vis.global.classes.EagvisApplication;

import java.io.File;
import java.util.ArrayList;

public class MusicFragment extends Fragment {
    String TAG = "newClient";
    private ImageView image_toFragment, next, image_play, before, image_switch;// 简洁  下一首  播放  上一首  循环
    private TextView musicName, musicPerson;
    private TextView date_play, date_total;// 播放时间   总时间
    /**
     * Static, so it holds the seek bar of the most recently created view, and null before the
     * first one.
     */
    public static SeekBar audioSeekBar = null;
    private ArrayList<MusicIo> musicList = null;
    private MusicActivity musicActivity;
    /**
     * Only logged here; every branch in this class reads musicActivity.isLocal instead.
     */
    public boolean isLocal;


    /**
     * Fetched from the activity in init; the seek bar listener dereferences it without a null
     * check, so the activity must have its service by the time the user drags the bar.
     */
    private MusicPlayerService musicPlayerService = null;

    private Handler handler = null;

    /**
     * Play mode: 0 advances to another track at the end, 1 replays the current index. switchMode
     * toggles it.
     */
    private int iscycle = 0;

    /**
     * Guard that limits getmic to one call in the prefetch window; cleared after that call and set
     * again while the position is between 1000 and 8000 ms, after comm plays a cached file for
     * "init", and after an automatic advance in URL mode.
     */
    boolean prefetchArmed = true;
    /**
     * Cleared by comm when a track must be fetched before it can play, so end-of-track ticks do
     * not call positionComm("init") again while that request is pending; set again once the
     * playing position is between 1000 and 8000 ms.
     */
    boolean advanceArmed = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.music_fragment_eagvisentertainment, null);
        image_toFragment = view.findViewById(R.id.image_toFragment);// 简洁
        audioSeekBar = view.findViewById(R.id.seekBar);
        date_play = view.findViewById(R.id.date_play);
        date_total = view.findViewById(R.id.date_total);
        musicName = view.findViewById(R.id.musicName);
        next = view.findViewById(R.id.next);// 下一首
        image_play = view.findViewById(R.id.image_play);// 播放
        before = view.findViewById(R.id.before);// 上一首
        image_switch = view.findViewById(R.id.image_switch);
        musicPerson = view.findViewById(R.id.musicPerson);
        image_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchMode();
            }
        });
        before.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                previousMusic();
            }
        });
        image_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playPause();
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextMusic();
            }
        });
        // The fragment must be hosted by MusicActivity, since any other host makes this cast
        // throw; every later method reads shared state through this reference.
        musicActivity = (MusicActivity) getActivity();
        musicList = new ArrayList<MusicIo>();

        Log.i("newClient", "onCreateView: currentposition   " + "======currentposition====== " + musicActivity.currentposition);
        // The loop runs while the view exists: onDestroyView stops it and clears handler, so a
        // new view starts it again and never a second one.
        if (handler == null) {
            handler = new Handler();
            // post only queues the first tick, so it runs after init has wired the listeners and
            // this method has returned.
            handler.post(seekBarHandler);
        }
        // init reads musicActivity, so it has to follow the assignment above.
        init();
        return view;
    }

    public void init() {
        image_toFragment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks the activity to switch to its fragment at index 0.
                musicActivity.showFragment(0);
            }
        });

        musicPlayerService = musicActivity.getMusicPlayerService();
        setAudioSeekBar();// 音乐进度条
    }

    // 进度条
    public void setAudioSeekBar() {
        audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (musicPlayerService.mediaPlayer != null) {
                    // Pausing on touch keeps the track from playing on while the thumb is being
                    // dragged.
                    musicPlayerService.mediaPlayer.pause();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (musicPlayerService.mediaPlayer != null) {
                    musicPlayerService.mediaPlayer.start();
                }
                if (musicPlayerService.mediaPlayer != null) {
                    // The tick sets the bar's max to timeDuration, so the released progress
                    // reaches the activity as a position in milliseconds.
                    musicActivity.setSeekBarProgress(seekBar.getProgress());
                }
                // Sets the playing icon and isplay to match the start() call above; this also
                // happens when there is no player.
                showPlaying();// 播放按钮 播放样式
            }
        });
    }

    /**
     * Acts on the track at position through a cache file named by its title under
     * Eagvis/Temp/<source IP>/ in external storage. If the file is missing, "getmic" only sends a
     * PRESTORE request, while the three navigation names also clear advanceArmed, show the dialog
     * and send a ONE FILE request. If it exists, the navigation names play it from disk and
     * "getmic" does nothing. position must be a valid index of musicsServer.
     */
    public void comm(String functionName, int position) {
        String musicName = musicActivity.musicsServer.get(position).getTitle();

        String path;
        path = Environment.getExternalStorageDirectory().toString();
        // For example, a track titled song.mp3 from source <ip> maps to <external
        // storage>/Eagvis/Temp/<ip>/song.mp3.
        path += "/Eagvis/Temp/" + musicActivity.musicsServer.get(position).getIP() + "/" + musicName;

        File dirFirstFolder = new File(path);

        Log.e("newClient", "comm: path  =  " + path);

        if (!dirFirstFolder.exists()) {
            if ("getmic".equals(functionName)) {
                musicActivity.sendDataMusic(musicActivity.IPAdress, "PRESTORE", musicActivity.musicsServer.get(position).getUrl(), position);
            } else if ("previousMusic".equals(functionName)) {
                advanceArmed = false;
                musicActivity.dialogShow();
                musicActivity.setPropre();
                musicActivity.sendDataMusic(musicActivity.IPAdress, "ONE FILE", musicActivity.musicsServer.get(position).getUrl(), position);

            }else if ("nextMusic".equals(functionName)) {
                advanceArmed = false;
                musicActivity.dialogShow();
                musicActivity.setPropre();
                musicActivity.sendDataMusic(musicActivity.IPAdress, "ONE FILE", musicActivity.musicsServer.get(position).getUrl(), position);

            } else if ("init".equals(functionName)) {
                advanceArmed = false;
                musicActivity.dialogShow();
                musicActivity.setPropre();
                musicActivity.sendDataMusic(musicActivity.IPAdress, "ONE FILE", musicActivity.musicsServer.get(position).getUrl(), position);
            }

        } else {
            if ("init".equals(functionName)) {
                musicActivity.player(position, path, musicActivity.IPAdress, 0);
                // Starting the next track via "init" sets prefetchArmed again for that track.
                prefetchArmed = true;
            } else if ("previousMusic".equals(functionName)) {
                musicActivity.player(position, path, musicActivity.IPAdress, 0);
            } else if ("nextMusic".equals(functionName)) {
                musicActivity.player(position, path, musicActivity.IPAdress, 0);
            }
        }
    }

    /**
     * Chooses the index for functionName, moves currentposition for every name except "getmic",
     * then hands the index to comm. With five tracks, "init" and "nextMusic" go from 4 to 0,
     * "previousMusic" goes from 0 to 4, and "getmic" looks one ahead without moving, so at index 4
     * it stays 0 and prefetches the first track.
     */
    public void positionComm(String functionName) {
        int position = 0;


        switch (functionName) {
            case "init":
                if (musicActivity.currentposition < musicActivity.musicsServer.size() - 1) {
                    position = musicActivity.currentposition + 1;
                    musicActivity.currentposition += 1;
                } else {
                    musicActivity.currentposition = position;
                }
                break;
            case "getmic":
                if ((musicActivity.currentposition + 1) < musicActivity.musicsServer.size()) {
                    position = musicActivity.currentposition + 1;
                }
                break;
            case "previousMusic":
                position = musicActivity.currentposition - 1;
                musicActivity.currentposition = position;
                // The upper bound also catches a currentposition restored from preferences beyond
                // the list: restored 10 with five tracks becomes 9 here and then 4.
                if (position <= -1 || position >= musicActivity.musicsServer.size()) {
                    position = musicActivity.musicsServer.size() - 1;
                    musicActivity.currentposition = position;
                }
                break;
            case "nextMusic":
                position = musicActivity.currentposition + 1;
                musicActivity.currentposition = position;
                if (position >= musicActivity.musicsServer.size()) {
                    position = 0;
                    musicActivity.currentposition = position;
                }
                break;
        }
        comm(functionName, position);
    }

    /**
     * Prefetches the next track only when musicActivity.isLocal is true and the list is not empty;
     * otherwise it only logs.
     */
    public void getmic() {
        if (!musicActivity.isLocal) {
            Log.i(TAG, "getmic: 进来  。。。。。。。。。。车机连接");
        } else {
            Log.i(TAG, " getmic: 进来  。。。。。。。。。。手机连接");
            if (musicActivity.musicsServer.size() > 0) {
                positionComm("getmic");
            }
        }
    }

    /**
     * Does nothing on an empty list. When currentposition is -1 it restores the last source
     * address and index from the "FinalData" preferences, adopts that source's list from
     * musicListMap and steps back from the restored index, so a stored index of 3 plays index 2.
     */
    public void previousMusic() {
        if (musicActivity.musicsServer.isEmpty()) {

        } else {
            if (musicActivity.currentposition == -1) {
                SharedPreferences preferences = EagvisApplication.getInstance().getSharedPreferences("FinalData", Context.MODE_PRIVATE);
                String IPAdress = preferences.getString("IPAdress", "");
                Integer position = preferences.getInt("index", 0);
                musicActivity.currentposition = position;
                ArrayList<MusicIo> list = musicActivity.musicListMap.get(IPAdress);

                if (list != null) {
                    musicActivity.locaIP = IPAdress;
                    musicActivity.IPAdress = IPAdress;
                    musicActivity.musicsServer = list;
                    musicActivity.musicsMainList.addAll(list);
                    positionComm("previousMusic");
                } else {
                    // With no list stored for that address, it resets to index 0 and the loopback
                    // address and plays nothing.
                    EagvisApplication.EagToast("没有音乐可以播放", Toast.LENGTH_SHORT);
                    musicActivity.currentposition = 0;
                    musicActivity.locaIP = "127.0.0.1";
                    musicActivity.IPAdress = "127.0.0.1";
                }

            } else {
                Log.i(TAG, "nextMusic: isLocal  =  " + isLocal);
                if (!musicActivity.isLocal) {
                    Log.i(TAG, "nextMusic: musicsServer.size() = " + musicActivity.musicsServer.size());
                    // In URL mode it moves back one, wrapping from index 0 to the last track, and
                    // plays that track's URL directly with locaIP.
                    if ((musicActivity.currentposition - 1) > -1) {
                        Log.i(TAG, "previousMusic: 大于  -1");
                        musicActivity.currentposition = musicActivity.currentposition - 1;
                        musicActivity.player(musicActivity.currentposition, musicActivity.musicsServer.get(musicActivity.currentposition).getUrl(), musicActivity.locaIP, 0);
                    } else {
                        Log.i(TAG, "previousMusic: 小鱼  -1");
                        musicActivity.currentposition = musicActivity.musicsServer.size() - 1;
                        musicActivity.player(musicActivity.currentposition, musicActivity.musicsServer.get(musicActivity.currentposition).getUrl(), musicActivity.locaIP, 0);
                    }
                } else {
                    positionComm("previousMusic");
                }
            }
        }

    }

    /**
     * Mirrors previousMusic with the index moving forward: a stored index of 3 plays index 4, and
     * a position past the end wraps to 0.
     */
    public void nextMusic() {
        if (musicActivity.musicsServer.isEmpty()) {

        } else {
            if (musicActivity.currentposition == -1) {
                SharedPreferences preferences = EagvisApplication.getInstance().getSharedPreferences("FinalData", Context.MODE_PRIVATE);
                String IPAdress = preferences.getString("IPAdress", "");
                Integer position = preferences.getInt("index", 0);
                musicActivity.currentposition = position;
                ArrayList<MusicIo> list = musicActivity.musicListMap.get(IPAdress);


                if (list != null) {
                    musicActivity.IPAdress = IPAdress;
                    musicActivity.locaIP = IPAdress;
                    musicActivity.musicsServer = list;
                    musicActivity.musicsMainList.addAll(list);
                    positionComm("nextMusic");
                } else {
                    EagvisApplication.EagToast("没有音乐可以播放", Toast.LENGTH_SHORT);
                    musicActivity.currentposition = 0;
                    musicActivity.locaIP = "127.0.0.1";
                    musicActivity.IPAdress = "127.0.0.1";
                }


            } else {
                Log.i(TAG, "nextMusic: isLocal  =  " + isLocal);
                if (!musicActivity.isLocal) {
                    Log.i(TAG, "nextMusic: musicsServer.size() = " + musicActivity.musicsServer.size());

                    if ((musicActivity.musicsServer.size() - 1) > musicActivity.currentposition) {
                        musicActivity.currentposition = musicActivity.currentposition + 1;
                        musicActivity.player(musicActivity.currentposition, musicActivity.musicsServer.get(musicActivity.currentposition).getUrl(), musicActivity.locaIP, 0);
                    } else {
                        // At the last track the URL branch shows a toast and still wraps to index
                        // 0.
                        EagvisApplication.EagToast("已经是最后一首音乐了", Toast.LENGTH_SHORT);
                        musicActivity.currentposition = 0;
                        musicActivity.player(musicActivity.currentposition, musicActivity.musicsServer.get(musicActivity.currentposition).getUrl(), musicActivity.locaIP, 0);
                    }
                } else {
                    positionComm("nextMusic");
                }
            }
        }
    }

    // 播放时间转换
    public String toTime(int time) {

        int minute;
        int second;
        // Converts milliseconds to mm:ss and drops whole hours: 3723000 ms is 3723 s, or 62
        // minutes and 3 seconds, and is shown as "02:03".
        time = time / 1000;
        minute = time / 60;
        second = time % 60;
        minute = minute % 60;
        return String.format("%02d:%02d", minute, second);

    }


    @Override
    public void onPause() {
        super.onPause();
        Log.i("newClient", "onPause: 进入onPause ================================");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the loop; nulling handler lets the next onCreateView start exactly one new loop.
        handler.removeCallbacks(seekBarHandler);
        handler = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Takes the activity's list reference, not a copy.
        musicList = musicActivity.musicsServer;
    }

    // 更新播放进度条
    Runnable seekBarHandler = new Runnable() {
        @Override
        public void run() {
            // During a track's first 1500 ms each tick marks the state as playing, so a newly
            // started track shows the playing icon.
            if (musicActivity.timeCurrentPosition < 1500) {
                showPlaying();
            }

            audioSeekBar.setMax(musicActivity.timeDuration);// 歌曲总时长设置在进度条上
            Log.i(TAG, "MusicActivity...seekBarHandler run.......+ " + musicActivity.currentposition + " ===MusicActivity.IPAdress====" + musicActivity.IPAdress + " MusicActivity.isLocal = " + musicActivity.isLocal);
            // The bar and the elapsed label run 1000 ms ahead of the reported position: at 59000
            // ms the label reads "01:00".
            audioSeekBar.setProgress(musicActivity.timeCurrentPosition + 1000);
            date_play.setText(toTime(musicActivity.timeCurrentPosition + 1000));// 当前播放时长
            date_total.setText(toTime(musicActivity.timeDuration));// 歌曲总时长
            if (SpUtil.getString(getActivity(), "MusiceName") != null && !SpUtil.getString(getActivity(), "MusiceName").isEmpty()) {
                String storedName = SpUtil.getString(getActivity(), "MusiceName");
                // Drops the last four characters of the stored name, such as an extension:
                // "song.mp3" is shown as "song".
                musicName.setText(storedName.substring(0, storedName.length() - 4));
            }
            if (SpUtil.getString(getActivity(), "Singer") != null && !SpUtil.getString(getActivity(), "Singer").isEmpty()) {
                musicPerson.setText(SpUtil.getString(getActivity(), "Singer"));
            }

            // A position from 1000 to 8000 ms counts as a freshly started track, so both one-shot
            // flags are set again for it.
            if (musicActivity.timeCurrentPosition > 1000 && musicActivity.timeCurrentPosition < 8000) {
                advanceArmed = true;
                prefetchArmed = true;
            }

            if (iscycle == 0) {
                // When timeDuration is 0, duration minus 1500 is negative and every position would
                // pass the end checks below, so this floor keeps them from running in a track's
                // first 1500 ms.
                if (musicActivity.timeCurrentPosition > 1500) {
                    // Prefetch window from 30 s to 10 s before the end. For a 200000 ms track that
                    // is 170001–189999 ms. prefetchArmed limits it to one getmic call.
                    if (musicActivity.timeCurrentPosition > (musicActivity.timeDuration - 30000)) {
                        if (prefetchArmed) {
                            if (musicActivity.timeCurrentPosition < (musicActivity.timeDuration - 10000)) {
                                Log.i(TAG, "run: 开始准备下一首");
                                getmic();
                                prefetchArmed = false;
                            }
                        }
                    }

                    if (musicActivity.timeCurrentPosition > (musicActivity.timeDuration - 1500)) {
                        Log.i(TAG, "run: 进入播放下一首音乐");
                        if (musicActivity.musicsServer.size() > 0) {
                            if (musicActivity.isLocal) {//手机上下一曲
                                // In local mode the advance goes through positionComm("init") only
                                // while advanceArmed holds, so a track still being fetched is not
                                // requested again on the next tick.
                                if (advanceArmed)
                                    positionComm("init");
                            } else {// 车机上下一曲


                                // In URL mode it plays the next track's URL, or wraps to index 0
                                // after the last one, and sets prefetchArmed again.
                                if (musicActivity.currentposition < (musicActivity.musicsServer.size() - 1)) {
                                    if (musicActivity.musicsServer != null && !"[]".equals(musicActivity.musicsServer)) {
                                        musicActivity.currentposition = musicActivity.currentposition + 1;
                                        musicActivity.player(musicActivity.currentposition, musicActivity.musicsServer.get(musicActivity.currentposition).getUrl(), musicActivity.locaIP, 0);
                                        prefetchArmed = true;
                                    }
                                } else {
                                    if (musicActivity.musicsServer.size() > 0) {
                                        musicActivity.currentposition = 0;
                                        musicActivity.player(musicActivity.currentposition, musicActivity.musicsServer.get(musicActivity.currentposition).getUrl(), musicActivity.locaIP, 0);
                                        prefetchArmed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (iscycle == 1) {
                if (musicActivity.musicsServer != null && !musicActivity.musicsServer.isEmpty()) {
                    // Repeat mode restarts the same index within the last 1100 ms. Local mode
                    // rebuilds the same cache path that comm uses, URL mode replays the URL, and
                    // neither touches the flags.
                    if (musicActivity.timeCurrentPosition > (musicActivity.timeDuration - 1100)) {
                        if (musicActivity.isLocal) {// 单曲循环
                            String musicName = musicActivity.musicsServer.get(musicActivity.currentposition).getTitle();
                            String path;
                            path = Environment.getExternalStorageDirectory().toString();
                            path += "/Eagvis/Temp/" + musicActivity.musicsServer.get(musicActivity.currentposition).getIP() + "/" + musicName;
                            musicActivity.player(musicActivity.currentposition, path, musicActivity.IPAdress, 0);
                        } else {
                            musicActivity.player(musicActivity.currentposition, musicActivity.musicsServer.get(musicActivity.currentposition).getUrl(), musicActivity.locaIP, 0);
                        }
                    }
                }

            }
            // Reschedules itself, which keeps the 1 s polling loop going until onDestroyView.
            handler.postDelayed(seekBarHandler, 1000);
        }
    };


    /**
     * Toggles playback through the activity, then picks the icon from the resulting isplay: play_3
     * while playing, play_2 while paused.
     */
    public void playPause() {
        if (image_play != null) {
            musicActivity.play_pause();
            if (musicActivity.isplay) {
                image_play.setBackgroundResource(R.drawable.play_3_eagvisentertainment);
            } else {
                image_play.setBackgroundResource(R.drawable.play_2_eagvisentertainment);
            }
        }
    }

    /**
     * Applies the same icon rule as playPause without toggling playback.
     */
    public void showPlayState() {
        if (image_play != null) {
            if (musicActivity.isplay) {
                image_play.setBackgroundResource(R.drawable.play_3_eagvisentertainment);
            } else {
                image_play.setBackgroundResource(R.drawable.play_2_eagvisentertainment);
            }
        }
    }

    /**
     * Sets the activity's isplay as well as the icon, so calling it changes the activity's state
     * and not only the display.
     */
    public void showPlaying() {
        if (image_play != null) {
            image_play.setBackgroundResource(R.drawable.play_3_eagvisentertainment);
            musicActivity.isplay = true;
        }
    }

    /**
     * Flips iscycle between 0 and 1 and swaps the mode icon to match; the next tick acts on the
     * new mode.
     */
    public void switchMode() {
        if (image_switch != null) {
            if (iscycle == 0) {
                iscycle = 1;
                image_switch.setBackgroundResource(R.drawable.assistor_1_eagvisentertainment);
            } else if (iscycle == 1) {
                iscycle = 0;
                image_switch.setBackgroundResource(R.drawable.assistor_eagvisentertainment);
            }
        }
    }

}
