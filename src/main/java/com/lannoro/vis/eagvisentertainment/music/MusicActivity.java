/*
 * Runs the music screen: a device list on one side and, in the container R.id.fragment, either the
 * song list page (index 0) or the playing page (index 1). Device rows and per-device song lists
 * are persisted through SpUtil under "NameLists" and "MusicListMap", and the static fields hold
 * the current lists, the playing and browsed device addresses and the playback timings, so they
 * outlive any one activity instance. onCreate seeds the device list, asks ServiceData to search
 * for devices, and then fills the head unit's song list on a worker thread from the cache, a media
 * scan or a walk of external storage. Playback commands go to MusicPlayerService as "MSG" extras,
 * and the activity binds to that service to poll position and duration. Remote commands go to
 * ServiceData as "MCA" extras, and MyHandler takes in the messages posted by outside code.
 */
package com.lannoro.vis.eagvisentertainment.music;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lannoro.vis.eagvisentertainment.R;
import com.lannoro.vis.eagvisentertainment.music.adapter.ListStringName;
import com.lannoro.vis.eagvisentertainment.music.bean.User;
import com.lannoro.vis.eagvisentertainment.socket.SpUtil;
import com.lannoro.vis.eagvisentertainment.tools.MyDialog;
import com.lannoro.vis.services.ServiceData;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicActivity extends AppCompatActivity {
    private static final String TAG ="newClientss";

    /**
     * A value of -1 means no list row: onResume plays opened files with it, and MyHandler case 8
     * resets to it when the playing device goes offline.
     */
    public static int currentposition=-1;//正在播放Item
    static boolean isplay=false;//播放标志
    /**
     * Holds the song list of the device whose songs are loaded. At times it is the very list
     * object stored in musicListMap (see onCreate), so clearing it also empties that map entry.
     */
    static ArrayList<MusicIo> musicsServer=new ArrayList<>();//存储服务器上的音乐列表
    /**
     * Filled by copying from musicsServer or a map entry. The exception is parsingData, which
     * makes it the same object as musicsServer.
     */
    static ArrayList<MusicIo> musicsMainList=new ArrayList<>();//存储显示列表中的数据，同步
    /**
     * Keyed by device IP. It is reloaded from SpUtil in several places and rewritten and persisted
     * by parsingData.
     */
    public static Map<String,ArrayList<MusicIo>> musicListMap = new HashMap<>();//存储所有在线客户端的音乐列表，实时更新
    /**
     * Key of the head unit's own list and the IP of the default first row in nameLists. MyHandler
     * case 8 may reset it to the same literal.
     */
    public static String locaIP="127.0.0.1";// 本机IP地址初始化

    /**
     * Device whose song is playing. It stays null until the first list load or play sets it, and
     * the onCreate branch for an already running player skips all work while it is null.
     */
    public static  String IPAdress =null;         // 播放器IP地址
    /**
     * Device whose list is being browsed. It differs from IPAdress when the user looks at another
     * device while one keeps playing.
     */
    static String RIPAdress ="127.0.0.1";         // 服务器IP地址

    public static MyHandler myhandler = null;//Handler通信  外界相互通信

    /**
     * Set to true whenever IPAdress differs from locaIP, and to false when they match.
     */
    static boolean isLocal = false;//判断本机还是远程  相互控制
    /**
     * Item click sets it false for row 0 and true for any other row. MyHandler case 2 sets it
     * true.
     */
    static boolean isLocal_p = false;//判断本机还是远程  播放
    /**
     * Both timing fields are written every 100 ms by seekBarHandler while it runs.
     */
    static int timeDuration =0;//总时长
    static int  timeCurrentPosition =0;//当前播放长度
    ImageView play_music;//播放
    ImageView music_list;//播放列表
    MyDialog dialog;//加载圈
    ListView list_Name; //录播设备列表
    ListStringName stringAdapter;
    /**
     * Static, so it is filled only once per process, with the list page at 0 and the playing page
     * at 1. Later activity instances reuse these same fragment objects.
     */
    static List<Fragment> listFragment=new ArrayList<>();
    /**
     * The fragment currently shown, which showFragment hides on the next switch. It is null until
     * the first switch in this instance.
     */
    Fragment fragment;//碎片加载对象
    LinearLayout lin_music;//音乐播放列表点击
    private Intent intentMusicPlayer = null;
    private MusicPlayerService musicPlayerService = null;
    private MediaPlayer mediaPlayer = null;
    private Handler handler = null;
    private boolean isServiceRunning = false;
    Intent intentServiceData;
    List<User> nameLists=new ArrayList<>();
    /**
     * Keeps onDestroy from unbinding more than once.
     */
    boolean isunbind=true;

    /**
     * While this is false, showFragment does nothing at all. onPause clears it and onResume sets
     * it again.
     */
    boolean isForeground=true;//判断当前是否在前台运行
    /**
     * Set only through handler_icon, and read by the lin_music click to toggle between the two
     * pages.
     */
    boolean pageSwitching=true;//页面切换标志 true为  A  ListView   ，  false 为 B
    /**
     * False means MyHandler case 2 found no cached list for the device. The next parsingData
     * result is then shown at once and the flag is set back to true.
     */
    boolean isData=true;//数据更新标志
    /**
     * Built while the activity is constructed, so it runs on the main thread. showFragment is also
     * called from the worker thread in onCreate, so the icon change is posted here with msg.what
     * equal to the page index. Page 0 shows the play icon and page 1 shows the list icon.
     */
    Handler handler_icon=new Handler(){//改变图标

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            switch (msg.what){
                case 0:
                    music_list.setBackgroundResource(R.drawable.music_play_eagvisentertainment);
                    pageSwitching=true;
                    break;
                case 1:
                    music_list.setBackgroundResource(R.drawable.music_list_eagvisentertainment);
                    pageSwitching=false;
                    break;
            }
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_music_eagvisentertainment);

        // The lookups must come before init, which attaches the adapter and click listeners to
        // these views.
        music_list=this.findViewById(R.id.music_list);//播放列表
        Log.i("newClient", "onCreate: 得到当前平板的高度   heg  =====  "+music_list);

        Log.i(TAG, "onCreate: 执行 ......................");
        list_Name=this.findViewById(R.id.list_Name);
        Log.i("newClient", "onCreate:    listFragment   ====   "+listFragment.size());
        // The list is never null because it is initialised at declaration. Only the empty check
        // matters, and it passes only for the first activity in the process.
        if(listFragment==null||listFragment.isEmpty()){
            listFragment.add(new RecentlyMusicFragment());
            listFragment.add(new MusicFragment());
        }

        // The worker thread below cancels this loading dialog once the first list is shown.
        dialog= MyDialog.showDialog(this);

        // With nothing stored yet, a single row for the head unit itself is created and persisted.
        // Its mac and port are "0" and its IP is locaIP. Item click always treats row 0 as the
        // local device.
        if(SpUtil.getList(getApplicationContext(),"NameLists")!=null){//判断是否有数据
            nameLists=SpUtil.getList(getApplicationContext(),"NameLists");//获取
        }else{
            List<User> list=new ArrayList<>();
            User user=new User();
            user.setIPadress(locaIP);
            user.setName("车机音乐");
            user.setMac("0");
            user.setPort("0");
            list.add(user);
            SpUtil.putList(getApplicationContext(),"NameLists",list);//存储

            nameLists.addAll(list);
        }

        // A fresh handler is created for each activity. Because the field is static, outside code
        // that posts to MusicActivity.myhandler reaches the newest instance.
        myhandler=new MyHandler();
        intentServiceData = new Intent(this,ServiceData.class);
        // ServiceData reads the command from "MCA": "4" here, "1" for control commands, "9" from
        // sendData, "10" on destroy, "11" from setPropre.
        intentServiceData.putExtra("MCA","4");//查找设备
        if(intentServiceData!=null){
            this.startService(intentServiceData);
        }


        // One intent is reused for every player command, and extras accumulate on it. A later
        // pause or resume therefore still carries the url, curposition and propre of the last
        // play. It must exist before init, which may bind with it.
        intentMusicPlayer = new Intent(this, MusicPlayerService.class);

//获取播放列表缓存

        init();
        // The cached map replaces the static one after init, so the worker thread sees device
        // lists stored by earlier runs.
        if(SpUtil.getMap(getApplicationContext(),"MusicListMap")!=null){
            Log.i("newClientss", "onCreate: musicListMap再次加载  ========================");
            musicListMap=SpUtil.getMap(getApplicationContext(),"MusicListMap");
        }

        // Media scanning and the file walk run off the main thread. The branch depends on whether
        // MusicPlayerService's static mediaPlayer exists yet.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // No player exists: the list page for the head unit is shown.
                if(MusicPlayerService.mediaPlayer==null){//只启动一个
                    isLocal =false;
                    // The head unit's list is shown with row 0 chosen, whatever was browsed before.
                    RIPAdress =locaIP;
                    isLocal_p =false;
                    // The cached head-unit list is used when it is non-empty. Otherwise the device
                    // is scanned.
                    if(musicListMap.get(locaIP)!=null&&!musicListMap.get(locaIP).isEmpty()){
                        if(musicsServer!=null&&!musicsServer.isEmpty())
                            musicsServer.clear();
                        if(musicsMainList!=null&&!musicsMainList.isEmpty())
                            musicsMainList.clear();

                        // musicsServer becomes the map's own list object, while musicsMainList
                        // receives a copy of its items.
                        musicsServer= musicListMap.get(RIPAdress);
                        musicsMainList.addAll(musicsServer);
                        IPAdress =RIPAdress;
                        Log.i("newClientss", "run: 这是进本地   musicsServer = "+musicsServer.size()+"     IPAdress"+ IPAdress);
                    }else{

                        // MusicLocalData's scan result becomes musicsServer and may be null or
                        // empty.
                        MusicLocalData md=new MusicLocalData(MusicActivity.this);
                        musicsServer=md.scanAllAudioFiles();
                        Log.i("newClientss", "run: musicsServer 判断musicsServer是否等于空  "+musicsServer);

                        // Fallback when the media scan returns nothing: walk external storage for
                        // .mp3 files, which getAudioFile appends to musicsServer.
                        if(musicsServer==null||musicsServer.isEmpty()){
                            Log.i("newClientss", "run: musicsServer 判断musicsServer是否等于空  musicsServer ==null");
                            getAudioFile(Environment.getExternalStorageDirectory());

                        }
                        // Storing and persisting the scan means the next launch takes the cached
                        // branch. For example, the first launch scans, and the second reads from
                        // "MusicListMap" without scanning.
                        musicListMap.put(locaIP,musicsServer);
                        musicsMainList.addAll(musicsServer);
                        IPAdress =locaIP;
                        SpUtil.putMap(getApplicationContext(),"MusicListMap",musicListMap);
                        Log.i("newClientss", "parsingData: musicListMap  ======  " +SpUtil.getMap(getApplicationContext(),"MusicListMap").size());
                    }
                    // Shows the list page, closes the loading dialog, then asks the list fragment
                    // to refresh through sendListview.
                    showFragment(0);

                    dialog.cancel();
                    RecentlyMusicFragment recentlyMusicFragment=(RecentlyMusicFragment)listFragment.get(0);

                    recentlyMusicFragment.sendListview();


                }else {//进入activity 当前播放音乐，显示Fragment B

                    // A player already exists: the playing page is shown and the device row
                    // matching IPAdress is highlighted.
                    if(IPAdress !=null){
                        if(IPAdress.equals (locaIP)){
                            isLocal =false;
                        }else{
                            isLocal =true;
                        }
                        Log.i("newClientss", "进入Activity判断  IPAdress  =========  "+ IPAdress);

                        int index=0;
                        showFragment(1);
                        for(int i=0;i<nameLists.size();i++){
                            if(nameLists.get(i).getIPadress().equals(IPAdress)){
                                index=i;
                            }
                        }
                        stringAdapter.notifySelected(index);
                        RecentlyMusicFragment recentlyMusicFragment=(RecentlyMusicFragment)listFragment.get(0);

                        recentlyMusicFragment.sendListview();
                    }

                }

            }
        }).start();

        Log.i("MusicPlayerService", "MusicActivity...onCreate........."+Thread.currentThread().hashCode());
    }

    public void dialogShow(){
        dialog.show();
    }

    public void dialogCancel(){
        dialog.cancel();
    }

    /**
     * Sends MCA "11" together with every extra already put on intentServiceData.
     */
    public void setPropre(){
        intentServiceData.putExtra("MCA","11");
        startService(intentServiceData);
    }

    /**
     * Attaches the device adapter and the click handlers. When a player already exists it binds to
     * the service so that polling starts again.
     */
    private void init() {
        handler = new Handler();

        if (nameLists != null) {
            stringAdapter = new ListStringName(this,nameLists);
            list_Name.setAdapter(stringAdapter);
        }

        lin_music=this.findViewById(R.id.lin_music);
        // Toggles between the two pages using pageSwitching, which tracks the page last shown.
        lin_music.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //设置页面切换
                if (pageSwitching) {
                    showFragment(1);
                } else {
                    showFragment(0);
                }
            }
        });


        // Switches which device's list is browsed without touching IPAdress, so playback from
        // another device carries on. Row 0 maps to locaIP whatever IP that row stores. Any
        // exception is only logged.
        list_Name.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
               try {
                    showFragment(0);
                    stringAdapter.notifySelected(i);
                   if(musicListMap!=null&&!musicListMap.isEmpty()) {
                       musicListMap.clear();
                   }
                   // The stored map replaces the in-memory one, so the shown list is the last
                   // persisted state.
                   musicListMap=SpUtil.getMap(getApplicationContext(),"MusicListMap");

                   String IPadress=nameLists.get(i).getIPadress();     //用户的IP地址

                    Log.i("newClient", "onItemClick: IPadress   =========  "+IPadress);
                   if(musicsMainList!=null&&!musicsMainList.isEmpty()) {
                       musicsMainList.clear();
                   }
                    Log.i("newClient", "onItemClick: musicsServer =  "+musicsServer);

                    if (i == 0) {
                        RIPAdress = locaIP;
                        Log.i("newClientss", "onItemClick: musicsServer = "+musicsServer.size());
                        isLocal_p = false;
                    } else {
                        RIPAdress = IPadress;

                        isLocal_p =true;
                    }

                   // A device with no stored list gets an empty list shown.
                   if(musicListMap.get(RIPAdress)!=null) {

                       musicsMainList.addAll(musicListMap.get(RIPAdress));
                   }else{
                       musicsMainList.addAll(new ArrayList<MusicIo>());
                   }
                    //初始化ListView

                    Log.i("newClient", "onItemClick: musicsMainList  = " + musicsMainList);
                    RecentlyMusicFragment fragment = (RecentlyMusicFragment) listFragment.get(0);
                    fragment.sendListview();

               }catch (Exception e){
                  Log.e(TAG, "方法list_Name.setOnItemClickListener数据异常" );
                }
            }
        });

        // A player that survived an earlier activity is re-bound. isplay is set true only if it is
        // playing now; otherwise it keeps its old static value.
        if(MusicPlayerService.mediaPlayer != null){
            isServiceRunning = true;
            if(MusicPlayerService.mediaPlayer.isPlaying()){
                isplay=true;
            }
            this.bindService(intentMusicPlayer, conn, BIND_AUTO_CREATE);
        }
    }

    //切换fragment
    void showFragment(int index){//对Fragment隐藏显示切换

        // Hides the previous page, adds the chosen fragment the first time or shows it afterwards,
        // and also hides the other page explicitly, which covers a new instance where fragment is
        // still null. Then it commits and posts the index for the icon. The index must be 0 or 1.
        if (isForeground) {
            Fragment f = listFragment.get(index);//获取对象碎片

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            if (fragment!= null) {
                ft.hide(fragment);
            }

            if (!f.isAdded()) {//判断是否加载过
                ft.add(R.id.fragment, f);
            } else {
                ft.show(f);
            }
            Log.i(TAG, "showFragment: listFragment  =  " + listFragment.size());

            fragment = f;

            if (index == 0) {
                Fragment fs = listFragment.get(1);
                ft.hide(fs);
            } else {
                Fragment fs = listFragment.get(0);
                ft.hide(fs);
            }
            ft.show(fragment);
            ft.commit();
            //执行展开acitvity等改变图标
            handler_icon.sendEmptyMessage(index);

        }
    }

    private boolean isForeground() {
        return false;
    }


    /**
     * Records the target as the playing device, then sends MCA "1" with the target IP, command,
     * url and row position to ServiceData.
     */
    public void sendDataMusic(String IPaddress,String comm,String url,int position){

        IPAdress =IPaddress;
        intentServiceData.putExtra("MCA","1");//控制命令
        intentServiceData.putExtra("IPaddress",IPaddress);//用户IP地址
        intentServiceData.putExtra("comm",comm);
        intentServiceData.putExtra("url",url);
        intentServiceData.putExtra("position",position);//播放Item位置

        Log.i(TAG, "sendDateMusic: 传值到service ");
        startService(intentServiceData);

    }

    /**
     * Does nothing when no player exists. isplay chooses the action: pause sends MSG "1", and
     * player("2") sends MSG "2".
     */
    public void play_pause(){

        Log.i("MusicPlayerService", "MusicActivity...play_pause........."+isplay+"        isServiceRunning = "+isServiceRunning);

        if (MusicPlayerService.mediaPlayer != null) {

            Log.i("newClient", "play_pause: IPAdress   =====   "+ IPAdress);
            if(isplay) {
                Log.i("newClient", "play_pause: 暂停 ================IPAdress========== "+ IPAdress);

                pause();

            } else {
                Log.i("newClient", "play_pause: 继续播放 ================IPAdress========== "+ IPAdress);
                player("2");

            }
        }
    }


    //播放
    void player(int position,String url,String IPaddress,int propre){
        // Records the row and the playing device, saves a singer name under "Singer", then starts
        // the service with MSG "0" and binds for polling.
        currentposition=position;
        IPAdress =IPaddress;//当前播放的用户地址
        Log.e(TAG, "player: url  =   "+url );
        if(IPAdress.equals(locaIP)) {
            // For a local file the singer is the part of the file name before the first '-'. For
            // example, "/sdcard/Music/Adele-Hello.mp3" gives "Adele". A name without '-' gives
            // "未知歌手".
            String name = url.substring(url.lastIndexOf("/") + 1);
            Log.i("URL_Uri", "player: name = " + name);
            if(name.indexOf("-")!=-1) {
                String result = name.substring(0, name.indexOf("-"));
                if (result != null && !"<unknown>".equals(result)) {
                    SpUtil.putString(this, "Singer", result);
                } else {
                    SpUtil.putString(this, "Singer", "未知歌手");
                }
            }else{
                SpUtil.putString(this, "Singer", "未知歌手");
            }
        }else{

            // For a remote device the artist comes from musicsServer at this row, and "<unknown>"
            // or a null artist falls back to "未知歌手".
            if (musicsServer != null && !musicsServer.isEmpty()) {
                if (musicsServer.get(currentposition).getArtist() != null &&
                        !"<unknown>".equals(musicsServer.get(currentposition).getArtist())) {

                    SpUtil.putString(this, "Singer", musicsServer.get(position).getArtist());
                } else {
                    SpUtil.putString(this, "Singer", "未知歌手");
                }
            } else {
                SpUtil.putString(this, "Singer", "未知歌手");
            }
        }

        // curposition, url, MSG "0" and propre stay on the reused intent for later player("2") and
        // pause calls.
        intentMusicPlayer.putExtra("curposition",currentposition);
        intentMusicPlayer.putExtra("url",url);
        intentMusicPlayer.putExtra("MSG", "0");
        intentMusicPlayer.putExtra("propre",propre);
        isplay=true;

        startService(intentMusicPlayer);
        bindService(intentMusicPlayer, conn, BIND_AUTO_CREATE);
        Log.i("MusicPlayerService", "MusicActivity...bindService.......");

    }

    public MusicPlayerService getMusicPlayerService(){
        return musicPlayerService;
    }

    /**
     * On connect, the activity takes the service and its MediaPlayer, adopts the service's
     * position as currentposition, and starts the 100 ms polling.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            musicPlayerService = ((MusicPlayerService.musicBinder) service).getPlayInfo();
            mediaPlayer = musicPlayerService.getMediaPlayer();
            Log.i("MusicPlayerService", "MusicActivity...onServiceConnected.......");
            currentposition=musicPlayerService.getCurposition();
            handler.post(seekBarHandler);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicPlayerService = null;
        }
    };

    /**
     * Polls every 100 ms and copies duration and position into static fields for the fragments. It
     * reposts itself, so once started it keeps running until onDestroy removes it.
     */
    Runnable seekBarHandler = new Runnable() {
        @Override
        public void run() {
            // Runs on the main-thread handler. Duration is read from the MediaPlayer taken at
            // connect time, while the position comes from the service.
            MusicActivity.timeDuration=mediaPlayer.getDuration();
            MusicActivity.timeCurrentPosition=musicPlayerService.getCurrentPosition();
            handler.postDelayed(seekBarHandler, 100);
        }
    };


  //拖动进度条
    public void setSeekBarProgress(int progress){
        // Seeks the service's static player directly, in milliseconds, without sending a service
        // command.
        MusicPlayerService.mediaPlayer.seekTo(progress);
    }


    //播放
    private void player(String info) {

        // Only MSG changes, so url and the other extras from the last play remain. Callers use "2"
        // to continue after a pause.
        intentMusicPlayer.putExtra("MSG", info);
        isplay=true;

        startService(intentMusicPlayer);

    }
    //暂停
    private void pause() {
        // MSG "1" pauses, and isplay is cleared so that play_pause resumes next time.
        intentMusicPlayer.putExtra("MSG", "1");
        isplay=false;

        startService(intentMusicPlayer);
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.i("newClient", "onPause: 判断是不是前台 ...........onResume...........");
        isForeground=true;

        Intent intent=getIntent();
        Uri uri =intent.getData() ;
        // The activity was opened with a file URI. The file is played by path with position -1,
        // because it does not come from a list. The playing page is shown only if there was no
        // player before this call. The URI is then dropped, so a later resume plays nothing again.
        if(uri!=null) {
            intent.setData(null);

            // A copy, so the scan thread clearing musicsMainList leaves the map entry intact.
            if(musicListMap.get(locaIP)!=null) {
                musicsMainList=new ArrayList<>(musicListMap.get(locaIP));
            }

            Log.i("newClient", "musicsMainList: 文件点击进入  ===musicsMainList  ===  "+musicsMainList);
            // Refreshes the list page with the head-unit list before playing the opened file.
            RecentlyMusicFragment fragment=(RecentlyMusicFragment)listFragment.get(0);
            fragment.sendListview();
            //其他进行文件点击进入播放
            String url = uri.getPath();
            player(-1, url, locaIP,0);
            //显示播放页面
            if(MusicPlayerService.mediaPlayer==null) {
                showFragment(1);
            }
        }
    }

    @Override
    protected void onPause() {
        // From here until onResume, showFragment ignores page switches.
        Log.i("newClient", "onPause: 判断是不是前台 ...........onPause...........");
        isForeground=false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {

        // Stops the polling, sends MCA "10" to ServiceData, and unbinds once if the service
        // connected. MusicPlayerService was also started, not only bound, so unbinding alone does
        // not stop it.
        super.onDestroy();
        handler.removeCallbacks(seekBarHandler);
        intentServiceData.putExtra("MCA","10");
        startService(intentServiceData);

        Log.i("MusicPlayerService", "MusicActivity...onDestroy........."+"Activity结束"+Thread.currentThread().hashCode());

       if(musicPlayerService != null && isunbind) {
            unbindService(conn);
            isunbind=false;
        }
    }

    //发送设备数据信息，查找
    public void sendData(String IPaddress){
        // intentServiceData is replaced with a fresh intent, so later commands no longer carry
        // comm, url or position from earlier calls. Only IPaddress and MCA "9" are sent.
        Log.i("newClient", "sendData: intentServiceData ===   "+intentServiceData);
        intentServiceData = new Intent(this,ServiceData.class);
        intentServiceData.putExtra("IPaddress",IPaddress);
        intentServiceData.putExtra("MCA","9");
        startService(intentServiceData);
    }

    //解析数据
    private void parsingData(String str){
        // Every "@@#@" is removed, then the text is parsed as an object whose "json" array holds
        // songs and whose "IPadress" names the device. A missing key anywhere throws
        // JSONException, and then nothing is stored for that message.
        Log.e("newClientss", "parsingData: ==========进入数据解析====================" );
        Log.i("newClientss", "parsingData: data  =  "+str);
        ArrayList<MusicIo> list=new ArrayList<>();
        try {
            JSONObject json = new JSONObject(str.replace("@@#@",""));
            JSONArray array = json.getJSONArray("json");
            // The stored map is reloaded first, so the new list is merged into the persisted state
            // rather than the in-memory map.
            musicListMap=SpUtil.getMap(this,"MusicListMap");
            if(musicListMap==null){
                musicListMap=new HashMap<>();
            }
            for (int i = 0; i < array.length(); i++) {
                Log.e("newClient", "json数据：" + i + "         " + array.get(i));
                // Each array element is turned back into text and parsed again as an object.
                JSONObject jsonObject = new JSONObject(array.get(i).toString());
                MusicIo musicM=new MusicIo();
                musicM.setId(jsonObject.getInt("id"));
                musicM.setAlbum(jsonObject.getString("album"));//根据json的key值获取value值
                musicM.setAlbumId(jsonObject.getInt("albumId"));
                musicM.setArtist(jsonObject.getString("artist"));
                musicM.setTitle(jsonObject.getString("title"));
                musicM.setUrl(jsonObject.getString("url"));
                musicM.setSize(jsonObject.getString("size"));
                musicM.setTime(jsonObject.getString("time"));
                musicM.setEgvisUrl("");
                musicM.setIP(jsonObject.getString("IP"));

                list.add(musicM);

            }
            Log.e("newClientss", "parsingData: ==========数据解析完成====================" );
            // Replaces any earlier list for that device. The key is read after the loop, so its
            // absence also discards the parsed songs.
            musicListMap.put(json.getString("IPadress"),list );//存储 IP-Song

           // Happens only after case 2 found no cached list. musicsServer and musicsMainList then
           // become the same list object.
           if(!isData) {
               musicsServer=list;
               musicsMainList=list;
               RecentlyMusicFragment recentlyMusicFragment = (RecentlyMusicFragment) listFragment.get(0);
               recentlyMusicFragment.sendListview();

               isData=true;
           }

            Log.i("newClientss", "parsingData: musicListMap  ======  " + musicListMap);
            // Persisting here is what lets item click and case 2 find this device's list later.
            SpUtil.putMap(this,"MusicListMap",musicListMap);
            Log.i("newClientss", "parsingData: musicListMap  ======  " + SpUtil.getMap(this,"MusicListMap"));
        }catch (JSONException e1){
            e1.printStackTrace();
            Log.e("newClientss", "parsingData: 数据解析异常  e = "+e1 );

        }

    }

    //Handler通信  外界相互通信
    public class MyHandler extends Handler{

        /**
         * Codes: 0 pause, 1 resume, 2 play from another device, 4 seek to arg1, 5 song list in
         * "data", 6 device online, 7 switch play mode, 8 device offline, 9 show the dialog, 10 seek and
         * resume.
         */
        MyHandler(){

        }

        /**
         * Runs on the thread whose looper was current when the handler was created in onCreate, so
         * UI work here is on the main thread. index is reused by several cases for the row to
         * highlight.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Map<String,ArrayList<MusicIo>> maps;
            int index=0;
            switch (msg.what){

                // Pause requested from outside: the service gets MSG "1" and the playing page
                // refreshes its state.
                case 0:
                    Log.i(TAG, "handleMessage:      Handler通讯---------暂停播放");
                    pause();
                    //显示播放页面
                    MusicFragment fragment=(MusicFragment)listFragment.get(1);
                    fragment.showPlayState();
                    break;
                case 1:
                    //继续播放
                    Log.i(TAG, "handleMessage:      Handler通讯---------继续播放");
                    player("2");
                    //显示播放页面
                    MusicFragment fragments=(MusicFragment)listFragment.get(1);
                    fragments.showPlayState();
                    break;
                // Another device started playing: the bundle carries "index", "IPaddress",
                // "hanURl" and "propre". Its row is highlighted, and its list is taken from the
                // stored map, or isData is cleared so that parsingData shows it when it arrives.
                case 2:
                    Log.i(TAG, "handleMessage:      Handler通讯---------播放");
                    Bundle bundle=msg.getData();
                    int indexs =bundle.getInt("index");
                    IPAdress =bundle.getString("IPaddress");
                    Log.i("newClientss", "handleMessage:  ======播放========" + bundle.getString("hanURl")+"   indexs = "+indexs+"   ===  IP = "+bundle.getString("IPaddress"));

                    index=0;
                    for(int i=0;i<nameLists.size();i++){
                        if(nameLists.get(i).getIPadress().equals(IPAdress)){
                            index=i;
                        }
                    }

                    dialogCancel();
                    maps=SpUtil.getMap(MusicActivity.this,"MusicListMap");

                    // The value from maps.get may be null. In that case musicsMainList stays empty
                    // and isData is cleared.
                    musicsServer=new ArrayList<>();
                    //更新ListName显示和颜色
                    stringAdapter.notifySelected(index);

                    if(maps!=null&&!maps.isEmpty()){//判断存在本地
                        musicsMainList=new ArrayList<>();
                        musicsServer= maps.get(IPAdress);
                        if(musicsServer!=null&&!musicsServer.isEmpty()) {
                            musicsMainList.addAll(musicsServer);
                        }else{
                            isData=false;
                        }
                    }else{
                        isData=false;
                    }
                    isLocal =true;
                    isLocal_p =true;
                    currentposition=indexs;
                    RecentlyMusicFragment recentlyMusicFragment=(RecentlyMusicFragment)listFragment.get(0);
                    //发送list显示
                    recentlyMusicFragment.sendListview();

                    // Plays and opens the playing page only when a url came with the message.
                    // Otherwise just the list is updated.
                    if(bundle.getString("hanURl")!=null) {
                        player(bundle.getInt("index"), bundle.getString("hanURl"), bundle.getString("IPaddress"),bundle.getInt("propre"));
                        Log.i("newClientss", "handleMessage: index =======================" + index);
                        //显示播放页面
                        MusicFragment playFragment = (MusicFragment) listFragment.get(1);
                        playFragment.showPlayState();
                        showFragment(1);
                    }
                    break;


                // arg1 is the seek target in milliseconds. The seek is skipped when no player
                // exists.
                case 4://进度条拖动
                    Log.i(TAG, "handleMessage:      Handler通讯---------进度条滑动");
                    if(MusicPlayerService.mediaPlayer != null){
                        MusicPlayerService.mediaPlayer.seekTo(msg.arg1);
                    }
                    break;
                // The "data" string is handed to parsingData unchanged.
                case 5://列表数据加载
                    Log.i(TAG, "handleMessage:      Handler通讯---------列表数据加载");

                    bundle=msg.getData();
                    parsingData(bundle.getString("data"));

                    break;
                // Device list changed: rows are reloaded and the adapter is rebuilt, keeping the
                // playing device highlighted. With IPAdress null no row matches, so row 0 is
                // chosen.
                case 6://设备上线
                    nameLists=SpUtil.getList(MusicActivity.this,"NameLists");
                    Log.i(TAG, "handleMessage: nameLists = ");
                    index=0;
                    for(int i=0;i<nameLists.size();i++){
                        if(nameLists.get(i).getIPadress().equals(IPAdress)){
                            index=i;
                        }
                    }
                    stringAdapter = new ListStringName(MusicActivity.this,nameLists);
                    list_Name.setAdapter(stringAdapter);
                    stringAdapter.notifySelected(index);
                    Log.i("newClientss", "handleMessage: 上线处理........................nameLists = "+nameLists.size());
                    break;
                case 7://切换播放模式
                    MusicFragment musicFragment=(MusicFragment)listFragment.get(1);
                    musicFragment.switchMode();
                    break;
                // A device went offline. If it was the playing device, the view falls back to the
                // head-unit list with no current row. If it was only the browsed device, browsing
                // returns to the playing device's list. In every case the playing device's row
                // ends up highlighted.
                case 8://文件传送下线处理

                    String IPaddress=msg.getData().getString("IPaddress");
                    nameLists=SpUtil.getList(MusicActivity.this,"NameLists");
                    Log.i(TAG, "handleMessage: 下线处理   IPaddress  ====   "+IPaddress+"   nameLists = "+nameLists.size());
                    // The map is reloaded only when it is non-empty, so an empty in-memory map
                    // stays empty.
                    if(musicListMap!=null&&!musicListMap.isEmpty()) {
                        musicListMap.clear();
                        musicListMap=SpUtil.getMap(getApplicationContext(),"MusicListMap");
                    }

                    index=0;
                    if(IPaddress.equals(IPAdress)){//当前播放下线
                        isLocal = false;
                        isLocal_p = false;
                        if(!nameLists.isEmpty()) {
                            Log.i("newClientss", "handleMessage: nameLists = " + nameLists.get(0).getIPadress());
                        }
                        IPAdress =locaIP;
                        RIPAdress =locaIP;
                        if(musicsMainList!=null&&!musicsMainList.isEmpty()){
                            musicsMainList.clear();
                        }
                        if(musicsServer!=null&&!musicsServer.isEmpty()){
                            musicsServer.clear();
                        }

                        Log.e(TAG, "locaIP:" +locaIP );
                        musicsServer=musicListMap.get(locaIP);
                        if(musicsServer==null){
                            locaIP="127.0.0.1";
                            musicsServer=musicListMap.get(locaIP);

                        }
                        musicsMainList.addAll(musicsServer);
                        currentposition=-1;
                        dialogCancel();
                    }
                    if(IPaddress.equals(RIPAdress)&&!IPaddress.equals(IPAdress)){
                        RIPAdress =IPAdress;
                        for(int i=0;i<nameLists.size();i++){
                            if(nameLists.get(i).getIPadress().equals(IPAdress)){
                                index=i;
                            }
                        }

                        if(musicsMainList!=null&&!musicsMainList.isEmpty()){
                            musicsMainList.clear();
                        }
                        if(musicsServer!=null&&!musicsServer.isEmpty()){
                            musicsServer.clear();
                        }
                        musicsServer=musicListMap.get(RIPAdress);

                        musicsMainList.addAll(musicsServer);
                    }

                    // This also runs after the first branch, since IPAdress is then locaIP, and it
                    // selects the head-unit row.
                    if(!IPaddress.equals(IPAdress)&&!IPaddress.equals(RIPAdress)){
                        for(int i=0;i<nameLists.size();i++){
                            if(nameLists.get(i).getIPadress().equals(IPAdress)){
                                index=i;
                            }
                        }
                    }
                    // A new adapter is built from the reloaded rows so that the departed device's
                    // row disappears from the view.
                    stringAdapter = new ListStringName(MusicActivity.this,nameLists);
                    list_Name.setAdapter(stringAdapter);
                    Log.i(TAG, "handleMessage:下线之后    index2   ======   "+index);
                    stringAdapter.notifySelected(index);

                    RecentlyMusicFragment recentlyMusicFragments=(RecentlyMusicFragment)listFragment.get(0);
                    //发送list显示
                    recentlyMusicFragments.sendListview();
                    break;
                // Shows the loading dialog, which case 2 closes again.
                case 9:
                    dialogShow();
                    break;
                // Seeks to arg1 milliseconds when a player exists, then always resumes with MSG
                // "2".
                case 10://当前历史 在线播放器   进度条刷新
                    if(MusicPlayerService.mediaPlayer != null){
                        MusicPlayerService.mediaPlayer.seekTo(msg.arg1);
                    }
                    player("2");
                    break;

            }
        }
    }

    /**
     * Walks the tree through listFiles, using the filter's side effects: each matching .mp3 is
     * appended to musicsServer, and directories are entered recursively. The array listFiles
     * returns is not used.
     */
    public void getAudioFile(final File file) {// 获得音频文件

        file.listFiles(new FileFilter() {

            @Override

            public boolean accept(File file) {
                Log.i("newClient", "accept:    file  ======== "+file);
                String name = file.getName();
                // 按扩展名筛选mp3文件
                int j = name.indexOf('.');
                if (j != -1) {

                    String extension = name.substring(j);
                    if (extension.equalsIgnoreCase(".mp3")) {
                        MusicIo musicio=new MusicIo();
                        // "Adele-Hello.mp3" gets the artist "Adele" and the title
                        // "Adele-Hello.mp3". A name without '-' leaves the artist unset.
                        if(file.getName().indexOf("-")!=-1) {
                            String result = file.getName().substring(0, file.getName().indexOf("-"));
                            Log.i(TAG, "accept: result  ======   " + result);
                            musicio.setArtist(result);
                        }
                        musicio.setId(0);
                        musicio.setSize("0");
                        musicio.setUrl(file.getAbsolutePath());
                        musicio.setAlbum("123");
                        musicio.setTitle(file.getName());
                        musicio.setTime("0");
                        musicio.setEgvisUrl("");
                        // Files under a path containing "EAGVIS/Temp" are matched but not added to
                        // the list.
                        if(file.toString().indexOf("EAGVIS/Temp")==-1) {
                            musicsServer.add(musicio);
                        }

                        return true;
                    }
                } else {
                    //如果是文件夹的话,递归
                    if (file.isDirectory()) {
                        getAudioFile(file);

                    }
                }
                return false;
            }
        });

    }

}
