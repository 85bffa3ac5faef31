/*
 * Shows a pull-to-refresh list of tracks for the selected source, which is the local device or a
 * remote address, and reads the shared static lists in MusicActivity. The fragment keeps its own
 * copy in list for the adapter. A pull either rescans local audio and saves it under the local IP
 * in the "MusicListMap" preference map, or sends a list request to the remote address. Five
 * seconds later refreshHandler rebuilds musicsServer and musicsMainList from the stored map, and
 * listHandler then rebinds the adapter. Tapping a row plays a cached file, requests the file from
 * the remote, or plays the local URL directly.
 */
package com.lannoro.vis.eagvisentertainment.music;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lannoro.vis.eagvisentertainment.R;
import com.lannoro.vis.eagvisentertainment.music.adapter.RecentlyMusicAdapter;
import com.lannoro.vis.eagvisentertainment.socket.SpUtil;
import com.lannoro.vis.eagvisentertainment.tools.NLPullRefreshView;
import com.lannoro.vis.global.classes.EagvisApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RecentlyMusicFragment extends Fragment implements NLPullRefreshView.RefreshListener {
    private ListView list_Recently;
    private NLPullRefreshView mPullRefreshView;

    private RecentlyMusicAdapter musicAdapter;
    /**
     * The fragment's own copy bound to the adapter, refilled in listHandler so changes to the
     * shared lists don't alter it directly.
     */
    private ArrayList<MusicIo> list;
    private static String TAG = "RecentlyMusicFragment";

    //定义集合存放所有IP 和整个结合
    private Map<String, ArrayList<MusicIo>> map = new HashMap<>();

    /**
     * Runs 5 seconds after onRefresh, which gives the scan or remote request time to save the
     * lists. It then rebuilds both shared lists from the stored map. A view destroyed first drops
     * it (onDestroyView).
     */
    Handler refreshHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message message) {

            super.handleMessage(message);

            //数据加载完成，隐藏下拉刷新列表
            mPullRefreshView.finishRefresh();

            // Reloaded so it reflects whatever onRefresh or a remote reply saved during the delay.
            map = SpUtil.getMap(getActivity(), "MusicListMap");
            if (MusicActivity.musicsServer != null) {
                MusicActivity.musicsServer.clear();
            }
            if (MusicActivity.musicsMainList != null) {
                MusicActivity.musicsMainList.clear();
            }

            // When the selected address is the local IP, the locally scanned list is used.
            if (MusicActivity.RIPAdress.equals(MusicActivity.locaIP)) {

                MusicActivity.musicsServer.addAll(map.get(MusicActivity.locaIP));
                MusicActivity.musicsMainList.addAll(map.get(MusicActivity.locaIP));
            } else {
                // A missing or empty remote list leaves both shared lists empty after the clears
                // above.
                if (map.get(MusicActivity.RIPAdress) == null || map.get(MusicActivity.RIPAdress).isEmpty()) {
                    MusicActivity.musicsServer.addAll(new ArrayList<MusicIo>());
                    MusicActivity.musicsMainList.addAll(new ArrayList<MusicIo>());
                } else {
                    MusicActivity.musicsServer.addAll(map.get(MusicActivity.RIPAdress));
                    MusicActivity.musicsMainList.addAll(map.get(MusicActivity.RIPAdress));
                }
            }
            sendListview();
            EagvisApplication.EagToast("刷新完成", Toast.LENGTH_SHORT);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recently_fragment_eagvisentertainment, null);
        list = new ArrayList<MusicIo>();
        //一定要用add方法，如果用=，则所有的改变都是一起。这样分割了数据地址
        list.addAll(MusicActivity.musicsServer);
        list_Recently = view.findViewById(R.id.list_Recently);
        mPullRefreshView = view.findViewById(R.id.refresh_root);
        mPullRefreshView.setRefreshListener(this);

        if (list != null) {
            musicAdapter = new RecentlyMusicAdapter(getActivity(), list);
            list_Recently.setAdapter(musicAdapter);
        }
        init();
        return view;
    }

    /**
     * 设置列表点击监听器
     */
    public void init() {
        list_Recently.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                // position is used as an index into musicsServer after it is refilled from
                // musicsMainList, so rows are taken to follow the order of that list.
                MusicActivity.musicsServer.clear();
                MusicActivity.musicsServer.addAll(MusicActivity.musicsMainList);
                if (MusicActivity.isLocal_p) {
                    //播放的是本地音乐


                    MusicActivity.isLocal = true;


                    String path = Environment.getExternalStorageDirectory().toString();
                    String url = MusicActivity.musicsServer.get(position).getTitle();
                    path = path + "/Eagvis/Temp/" + MusicActivity.musicsServer.get(position).getIP() + "/" + url;

                    //存储卡上的缓存文件
                    File dirFirstFolder = new File(path);
                    Log.i("newClient", "onItemClick: url ============================== " + path);
                    //存在文件就播放，否则请求数据
                    if (dirFirstFolder.exists()) {
                        MusicActivity musicActivity = (MusicActivity) getActivity();
                        // A cached file plays from offset 0, and the screen then switches to
                        // fragment 1.
                        musicActivity.player(position, path, MusicActivity.RIPAdress, 0);

                        Log.i(TAG, "onItemClick: 没有去下载");

                        musicActivity.showFragment(1);
                    } else {
                        MusicActivity musicActivity = (MusicActivity) getActivity();
                        Log.e(TAG, "onItemClick: list.get(position).getUrl() =  " + MusicActivity.RIPAdress);

                        //对话框


                        musicActivity.dialogShow();

                        // Without a cached copy, a progress dialog is shown and a "ONE FILE"
                        // request is sent for the URL taken from the fragment's own list at the
                        // same position.
                        musicActivity.setPropre();
                        musicActivity.sendDataMusic(MusicActivity.RIPAdress, "ONE FILE", list.get(position).getUrl(), position);


                    }
                } else {
                    // When isLocal_p is false, the track's URL is played directly and tagged with
                    // the local IP.
                    MusicActivity.isLocal = false;
                    MusicActivity musicActivity = (MusicActivity) getActivity();
                    musicActivity.player(position, MusicActivity.musicsServer.get(position).getUrl(), MusicActivity.locaIP, 0);

                    musicActivity.showFragment(1);
                }
            }
        });
    }

    //更新数据
    public void sendListview() {
        Log.e("newClient", "sendListview: newClient  进入fragment更新数据");
        // The update goes through listHandler, so it is applied on the thread that created the
        // handler, even when the call comes from another thread.
        listHandler.sendEmptyMessage(0);
    }

    Handler listHandler = new Handler(){

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            if (list==null){

                list = new ArrayList<MusicIo>();
            }else{
                list.clear();
            }
            // Copies the entries instead of sharing the list object, so later clears of
            // musicsMainList do not empty the adapter's data.
            list.addAll(MusicActivity.musicsMainList);
            // Once the screen has closed there is no activity to build the adapter with.
            if (!isAdded()) {
                return;
            }
            musicAdapter = new RecentlyMusicAdapter(getActivity(),list);
            if(list_Recently!=null){
                list_Recently.setAdapter(musicAdapter);
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops a pending refresh so finishRefresh and the list rebuild don't run against a
        // destroyed view.
        refreshHandler.removeMessages(1);
    }

    @Override
    public void onRefresh(NLPullRefreshView view) {
        Log.i("newClient", "onRefresh: 下拉刷新   = = = = = = = ====  ");

        MusicActivity musicActivity = (MusicActivity) getActivity();
        if (MusicActivity.RIPAdress.equals(MusicActivity.locaIP)) {


            MusicLocalData md = new MusicLocalData(getActivity());
            // scanAllAudioFiles replaces musicsServer; if it returns null or nothing, getAudioFile
            // walks external storage as a fallback.
            MusicActivity.musicsServer = md.scanAllAudioFiles();
            if (MusicActivity.musicsServer == null || MusicActivity.musicsServer.isEmpty()) {
                musicActivity.getAudioFile(Environment.getExternalStorageDirectory());
            }
            // The map is read back and only the local IP's entry is replaced before saving, so the
            // lists stored for other addresses are kept.
            map = SpUtil.getMap(getActivity(), "MusicListMap");
            map.put(MusicActivity.locaIP, MusicActivity.musicsServer);
            SpUtil.putMap(getActivity(), "MusicListMap", map);
        } else {
            Log.i("newClient", "onRefresh: MusicActivity.RIPAdress  =  " + MusicActivity.RIPAdress);
            // The reply is shown only if it has been saved in the map under that address by the
            // time refreshHandler runs.
            musicActivity.sendData(MusicActivity.RIPAdress);

        }
        // Uses a fixed 5-second wait, and refreshHandler ignores the what value.
        refreshHandler.sendEmptyMessageDelayed(1,5000);
    }
}
