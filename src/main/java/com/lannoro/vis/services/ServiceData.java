/*
 * Background service that relays music commands between the head unit and connected phone clients
 * over a Communication channel. It forwards what it learns to the music screen or the player
 * service through Messenger wrappers around their static handlers. Outgoing requests start from
 * onStartCommand, keyed by the "MCA" extra, or from the client refresh in getNameData, and every
 * reply arrives in the icb callback, which joins fragments until one ends in "@". Commands a phone
 * sends on its own reach the receiver callback, which only acts on text prefixed "@#@". A
 * "monitor" broadcast receiver, registered in onCreate and unregistered in onDestroy, refreshes
 * the client list when a phone comes online and prunes it when one goes offline.
 */
package com.lannoro.vis.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Log;

import com.lannoro.vis.common.BindCallBack;
import com.lannoro.vis.common.Communication;
import com.lannoro.vis.common.ICommandReceiver;
import com.lannoro.vis.common.IResponseCallback;
import com.lannoro.vis.eagvisentertainment.music.MusicActivity;
import com.lannoro.vis.eagvisentertainment.music.MusicIo;
import com.lannoro.vis.eagvisentertainment.music.MusicPlayerService;
import com.lannoro.vis.eagvisentertainment.music.bean.User;
import com.lannoro.vis.eagvisentertainment.socket.SpUtil;
import com.lannoro.vis.global.classes.EagvisApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used only as a started service. onCreate must run before any request, because it fills icb and
 * receiver, which every request and command registration hands on.
 */
public class ServiceData extends Service
{
    String TAG = "newClient";
    private MyReceiver receiverBroad;
    /**
     * Picks where playback messages go: the music screen's handler when true, the player service's
     * handler when false. It starts false, is set true by MCA "4" and is cleared by MCA "10".
     */
    private boolean isFrontDesk;

    /**
     * Returns null, so nothing can bind. All input arrives through started intents, the broadcast
     * receiver and the Communication callbacks.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        IntentFilter intentFilter = new IntentFilter();
        receiverBroad = new MyReceiver();
        // Only broadcasts with action "monitor" reach MyReceiver, and their "flag" extra chooses
        // online or offline handling.
        intentFilter.addAction("monitor");
        registerReceiver(receiverBroad, intentFilter);

        // Reply handler passed with every request. Replies may arrive in pieces: each accepted
        // piece is buffered in jsonList, and a piece whose last character is "@" marks the end of
        // a message.
        icb = new IResponseCallback()
        {
            @Override
            public String getResponseResult(String jsonResult)
            {
                Log.e("newClient", "GET ALL手机端响应数据：" + jsonResult);
                // Null, empty and "@#@"-prefixed text is skipped here. The "@#@" prefix marks
                // unsolicited commands, which the receiver callback parses instead.
                if (!(jsonResult == null || jsonResult.equals("") || jsonResult.startsWith("@#@")))
                {


                    jsonList.add(jsonResult);
                    String data = "";

                    // The empty check above guarantees a length of at least 1, so these substring
                    // bounds are always valid.
                    String lastChar = jsonResult.substring(jsonResult.length() - 1, jsonResult.length());

                    Log.e("newClient", "getResponseResult: lastChar  === " + lastChar);

                    // 以 "@" 结尾表示最后一段数据，拼接所有分段
                    if (lastChar.equals("@"))
                    {
                        // Example: the pieces {"IPadress":"a and "}@ join to {"IPadress":"a"}@.
                        // Removing every "@" leaves valid JSON, so "a" is added to IPaddressList.
                        for (int i = 0; i < jsonList.size(); i++)
                        {
                            data = data + jsonList.get(i);
                        }

                        try
                        {
                            // replace removes every "@" in the joined text, including any inside
                            // values, before parsing. A parse failure is only logged, and the
                            // joined text is still forwarded below.
                            JSONObject json = new JSONObject(data.replace("@", ""));
                            IPaddressList.add(json.optString("IPadress"));
                            Log.i(TAG, "getResponseResult: IPaddressList   =    " + IPaddressList.size());

                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }


                        Log.e("newClient", "getResponseJson:  最后一次传送");

                        // what 5 carries the joined text with its "@" characters still in place,
                        // because data itself is never stripped.
                        Message message = new Message();
                        message.what = 5;
                        Bundle bundle = new Bundle();
                        bundle.putString("data", data);
                        message.setData(bundle);
                        Messenger messenger = new Messenger(MusicActivity.myhandler);

                        try
                        {
                            messenger.send(message);
                        } catch (RemoteException e)
                        {
                            e.printStackTrace();
                        }

                        // 清除集合中的数据
                        jsonList.clear();
                    }

                }

                // Always returns null, so callers get no reply string from this callback.
                return null;
            }
        };

        /** 手机端主动发送的数据  **/

        receiver = new ICommandReceiver()
        {
            // Handles commands a phone sends unprompted. Every occurrence of the marker is removed
            // before parsing, and the "EAGVIS" value picks the action.
            @Override
            public void getCommandText(String jsonText)
            {
                Log.i("newClient", "收到手机主动发送的命令，解析吧：" + jsonText);

                String data = jsonText.substring(0, 3);

                // Text that does not start with the marker is ignored entirely.
                if (data.equals("@#@"))
                {
                    JSONObject jsonObject;

                    try
                    {
                        jsonObject = new JSONObject(jsonText.replace(data, ""));

                        String play = jsonObject.getString("EAGVIS");
                        // PALY and PALYSONG both resolve a local file at Eagvis/Temp/<phone
                        // IP>/<MusicName> on external storage and store the selection before
                        // anything is sent.
                        if (play.equals("PALY") || play.equals("PALYSONG"))
                        {
                            String storagePath = Environment.getExternalStorageDirectory().toString();
                            // 手机端的IP地址
                            String IP = jsonObject.getString("IP");
                            // 主机的IP地址
                            String IPaddress = jsonObject.getString("IPaddress");
                            String musicName = jsonObject.getString("MusicName");
                            String path = storagePath + "/Eagvis/Temp" + "/" + IP + "/" + musicName;
                            // Rejects names that escape Temp. With IP "p" and MusicName
                            // "../../a.mp3", the path canonicalises to Eagvis/a.mp3, which is
                            // outside Temp, so nothing is stored or sent.
                            if (!isInsideFolder(new File(storagePath + "/Eagvis/Temp"), new File(path)))
                            {
                                Log.e("newClient", "getCommandText: path outside Temp folder  ====" + path);
                                return;
                            }
                            // 该音乐对应的 id
                            int index = jsonObject.getInt("index");
                            Log.i("newClient", "getCommandText: path   ====" + path );

                            // clear() runs first so the "FinalData" preferences hold only this
                            // selection. commit() writes synchronously before any message goes
                            // out.
                            SharedPreferences.Editor editor = EagvisApplication.getInstance().getSharedPreferences("FinalData", Context.MODE_PRIVATE).edit();
                            editor.clear();
                            editor.putString("IP", IP);
                            editor.putString("IPAdress", IPaddress);
                            editor.putString("url", path);
                            editor.putInt("index", index);
                            editor.commit();

                            /**   创建普通的消息   **/
                            if (play.equals("PALY"))
                            {
                                // what 2 asks the receiver to play path. propre here is the value
                                // kept from the last PALYSONG, or 0 after MCA "11".
                                Message message = new Message();
                                message.what = 2;
                                Bundle bundle = new Bundle();
                                bundle.putInt("index", index);
                                bundle.putString("hanURl", path);
                                bundle.putString("IPaddress", IPaddress);
                                bundle.putInt("propre", propre);
                                message.setData(bundle);

                                // 当前手机端界面在前台的话，或者在音乐调试界面，就把数据发送到 音乐调试界面。收到通知请开始你的表演
                                if (isFrontDesk)
                                {
                                    // 发送 数据信息  到 musicActivity 音乐界面
                                    Messenger messenger = new Messenger(MusicActivity.myhandler);
                                    // The routing follows isFrontDesk: the screen's handler when
                                    // it is in front, otherwise the player service's handler.
                                    messenger.send(message);
                                } else
                                {
                                    // 发送 数据信息  到 musicPlayerService 音乐页面
                                    Messenger messenger = new Messenger(MusicPlayerService.serviceHandler);
                                    messenger.send(message);
                                }
                            }else if (play.equals("PALYSONG"))
                            {

                                // propre is updated before the what 2 bundle below is built, so
                                // this command's own value is the one forwarded.
                                propre = jsonObject.getInt("propre");
                                String url = jsonObject.getString("url");
                                Log.i("newClient", "getCommandText: IPaddress   =======IPaddress===== " + IPaddress);

                                File dirFirstFolder = new File(path);

                                // When the requested host differs from MusicActivity.IPAdress,
                                // that other host is told NOPLAY first.
                                if (!IPaddress.equals(MusicActivity.IPAdress))
                                {
                                    sentStop(MusicActivity.IPAdress);
                                }
                                // When there is no local copy yet, the screen gets what 9 if it is
                                // in front, and the phone is asked with "ONE FILE" for url. No
                                // what 2 is sent in this branch.
                                if (!dirFirstFolder.exists())
                                {
                                    Log.e("newClient", "文件夹没有  --  发送命令  ！！！！！path  = " + path);

                                    if (isFrontDesk)
                                    {
                                        Message message = new Message();
                                        message.what = 9;
                                        Messenger messenger = new Messenger(MusicActivity.myhandler);

                                        messenger.send(message);
                                    }
                                    sentDataYan(IPaddress, "ONE FILE", url, index);
                                } else
                                {
                                    Log.e("newClient", "getCommandText: sta ===sta==sta==sta==sta==sta==sta=====" + path);


                                    // When the file is present, this sends the same what 2 message
                                    // with the same routing as the PALY branch.
                                    Message message = new Message();
                                    message.what = 2;
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("index", index);
                                    bundle.putString("hanURl", path);
                                    bundle.putString("IPaddress", IPaddress);
                                    bundle.putInt("propre", propre);
                                    message.setData(bundle);

                                    // 当前手机端界面在前台的话，或者在音乐调试界面，就把数据发送到 音乐调试界面。收到通知请开始你的表演
                                    if (isFrontDesk)
                                    {
                                        // 发送 数据信息  到 musicActivity 音乐界面
                                        Messenger messenger = new Messenger(MusicActivity.myhandler);
                                        messenger.send(message);
                                    } else
                                    {
                                        // 发送 数据信息  到 musicPlayerService 音乐页面
                                        Messenger messenger = new Messenger(MusicPlayerService.serviceHandler);
                                        messenger.send(message);
                                    }
                                }


                                Log.e("newClient", "getResponseJson: url  =  " + url);


                            }

                        } else if (play.equals("STOP"))
                        {
                            // Transport commands map to handler codes: STOP is 0, PALYS is 1,
                            // SWITCHMODE is 7, and FASTFORWARD is 4 with its progress in arg1.
                            Log.i(TAG, "onReceive: ---------进暂停");
                            messageComm(0, 0);
                        } else if (play.equals("PALYS"))
                        {
                            Log.i(TAG, "onReceive: ---------进继续播放");
                            messageComm(1, 0);

                        } else if (play.equals("SWITCHMODE"))
                        {
                            messageComm(7, 0);
                        } else if (play.equals("FASTFORWARD"))
                        {
                            int fastYan = jsonObject.getInt("progress");
                            messageComm(4, fastYan);
                        }

                    } catch (Exception e)
                    {
                        // One catch covers missing JSON keys, the IOException from isInsideFolder
                        // and the RemoteException from send. Any of them ends handling of this
                        // command with a log line.
                        e.printStackTrace();
                        Log.e("newClient", "收到手机主动发送的命令，解析异常");
                    }

                }
            }
        };
        super.onCreate();
    }

    /**
     * Compares canonical paths, which resolve ".", ".." and symbolic links. Appending the
     * separator stops a sibling such as Temp2/x from matching the base Temp, and it also means the
     * base folder itself does not count as inside. Throws IOException if either path cannot be
     * resolved.
     */
    private static boolean isInsideFolder(File base, File target) throws IOException
    {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.startsWith(basePath + File.separator);
    }

    /**
     * Builds a bare command message and routes it by isFrontDesk, the same rule the play branches
     * use. A progress of 0 leaves arg1 at its default, which is also 0. Returns the message it
     * sent, and a RemoteException is only logged.
     */
    public Message messageComm(int messageInt, int progress)
    {
        Message message = new Message();
        message.what = messageInt;
        if (progress != 0)
        {
            message.arg1 = progress;
        }

        try
        {
            // 当前手机端界面在前台的话，或者在音乐调试界面，就把数据发送到 音乐调试界面
            if (isFrontDesk)
            {
                // 发送 数据信息  到 musicActivity 音乐界面
                Messenger messenger = new Messenger(MusicActivity.myhandler);
                messenger.send(message);
            } else
            {
                // 发送 数据信息  到 musicPlayerService 音乐页面
                Messenger messenger = new Messenger(MusicPlayerService.serviceHandler);
                messenger.send(message);
            }
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
        return message;
    }


    /**
     * Dispatches on the "MCA" extra. Codes 1–3 and 5–8 need a non-empty "IPaddress" extra and send
     * a request to that address. Codes 4, 9, 10 and 11 run whatever the address is.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String mca = null;
        // The intent is null when the system restarts the service after killing it. mca then stays
        // null and nothing runs.
        if (intent != null)
        {
            mca = intent.getStringExtra("MCA");
        }
        Log.i("newClient", "onStartCommand:mca   ======== " + mca);
        if (mca != null)
        {
            String IPaddress = intent.getStringExtra("IPaddress");

            if (!"".equals(IPaddress) && IPaddress != null)
            {
                /**  播放音乐  **/
                if (mca.equals("1"))
                {
                    String command = intent.getStringExtra("comm");
                    String url = intent.getStringExtra("url");
                    // position defaults to 0 when absent and is sent as "index".
                    int sid = intent.getIntExtra("position", 0);

                    Log.i("newClient", "onStartCommand: sid ==============  " + sid  + "========================== "  + IPaddress);
                    sentDataYan(IPaddress, command, url, sid);

                    Log.i(TAG, "onStartCommand: myCommunication = " + myCommunication);

                }
                /****  指令  *****/
                if (mca.equals("2"))
                {

                    // Sends {"EAGVIS":"STOP"}, and the reply goes to icb like every other request.
                    try
                    {
                        JSONObject json = new JSONObject();
                        try
                        {
                            json.put("EAGVIS", "STOP");
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                        Log.i(TAG, "onStartCommand: 暂停播放  命令  =====" + json.toString());
                        // Requests need myCommunication, which exists only after MCA "4" or
                        // getNameData has run. Any exception from the request is caught and
                        // logged.
                        myCommunication.request(IPaddress, json.toString(), icb);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                /**  指令  **/
                if (mca.equals("3"))
                {
                    sentData(IPaddress, "PALYS");

                    try
                    {
                        JSONObject json = new JSONObject();
                        try
                        {
                            json.put("EAGVIS", "PALYS");
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                        Log.i(TAG, "onStartCommand: 继续播放  命令  =====" + json.toString());
                        myCommunication.request(IPaddress, json.toString(), icb);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }


                /*****  发送指定命令和 url  ******/
                if (mca.equals("5"))
                {
                    // Sends any command word from "comm" together with "url". JSONObject.put with
                    // a null value removes the key instead of adding it, so a missing extra simply
                    // leaves that key out.
                    String command = intent.getStringExtra("comm");
                    String url = intent.getStringExtra("url");
                    try
                    {
                        JSONObject json = new JSONObject();
                        try
                        {
                            json.put("EAGVIS", command);
                            json.put("url", url);

                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        myCommunication.request(IPaddress, json.toString(), icb);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }


                /*****  点击拖动进度响应的方法  ******/
                if (mca.equals("6"))
                {
                    // A seek: "progre" defaults to 0 and goes out as "progress", the same key the
                    // receiver reads from a phone's FASTFORWARD.
                    int progre = intent.getIntExtra("progre", 0);

                    try
                    {
                        JSONObject json = new JSONObject();

                        try
                        {
                            json.put("EAGVIS", "FASTFORWARD");
                            json.put("progress", progre);

                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        myCommunication.request(IPaddress, json.toString(), icb);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }


                /*****  点击切换  循环状态响应的方法  ******/
                if (mca.equals("7"))
                {

                    try
                    {
                        JSONObject json = new JSONObject();

                        try
                        {
                            json.put("EAGVIS", "SWITCHMODE");

                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        myCommunication.request(IPaddress, json.toString(), icb);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }


                /*****  发送 READTPLAY 命令及序号  ******/
                if (mca.equals("8"))
                {
                    // index defaults to 0 when the extra is missing.
                    int index = intent.getIntExtra("index", 0);
                    Log.i("newClient", "onStartCommand: index    ============   " + index);
                    try
                    {
                        JSONObject json = new JSONObject();
                        try
                        {
                            json.put("EAGVIS", "READTPLAY");
                            json.put("index", index);

                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        myCommunication.request(IPaddress, json.toString(), icb);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            // On first start the screen is marked as in front and the Communication is built on a
            // new thread. Once it connects, the command receiver is registered under the
            // entertainment package name and the client list is loaded.
            if (mca.equals("4"))
            {   // 第一次启动
                Log.i("newClient", "onCreate: 启动Service");
                isFrontDesk = true;
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {

                        myCommunication = new Communication(new BindCallBack()
                        {
                            @Override
                            public void onServiceConnected()
                            {

                                myCommunication.registCommandReceiver("com.lannoro.vis.eagvisentertainment", receiver);
                                //连接成功后才可以使用简单的获取本地IP等功能
                                Log.e("newClient", "onServiceConnected");

                                // 主机的判断标志
                                panduan = 0;
                                // myCommunication is set by this point, so this call takes
                                // getNameData's connected branch instead of building another
                                // Communication.
                                getNameData();

                            }

                            @Override
                            public void onServiceDisconnected()
                            {
                                Log.e("newClient", "onServiceDisconnected");
                            }
                        });


                    }
                }).start();
            }

            // 向所有客户端获取音乐列表
            if (mca.equals("9"))
            {
                // Cleared so it only collects addresses from the GET ALL replies that this request
                // triggers.
                if (IPaddressList != null)
                {
                    if (!IPaddressList.isEmpty())
                    {
                        IPaddressList.clear();
                    }

                }
                // Reads the list stored by getNameData or MyReceiver. Unlike getNameData, this
                // sends GET ALL to every client whether or not its music list is already cached.
                List<User> nameLists = SpUtil.getList(this.getApplicationContext(), "NameLists");

                // Starts at 1 because entry 0 of "NameLists" is the head unit itself, added in
                // getNameData.
                for (int i = 1; i < nameLists.size(); i++)
                {
                    sentData(nameLists.get(i).getIPadress(), "GET ALL");
                }

            }

            if (mca.equals("10"))
            {
                // 退出 音乐调试界面
                isFrontDesk = false;
            }

            // Resets the propre value forwarded in the next PALY message.
            if (mca.equals("11"))
            {
                // 发送主机  开关
                propre = 0;
            }
        }
        // Keeps the base class's restart behaviour, which is why a null intent is handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Holds reply fragments until the piece that ends in "@" arrives, and is cleared after each
     * complete message.
     */
    private List<String> jsonList = new ArrayList<>();
    private IResponseCallback icb = null;
    /**
     * Created either by MCA "4" or by getNameData when it is still null, and read by every request
     * method.
     */
    private Communication myCommunication;
    private ICommandReceiver receiver = null;
    /**
     * Set to 0 by the connect callbacks and to 1 by the online broadcast. getNameData's two
     * branches do the same work for either value.
     */
    private int panduan = 0;
    /**
     * The last propre from a phone's PALYSONG, reset to 0 by MCA "11" and forwarded in every what
     * 2 bundle.
     */
    private int propre = 0 ;
    /**
     * Rebuilds the client list. Without a Communication it only creates one, and the connect
     * callback registers the receiver and calls back in. With one, it lists the clients, stores
     * them as "NameLists" with the head unit first, asks for GET ALL from each client whose music
     * list is not cached, and then tells the screen with what 6.
     */
    public void getNameData()
    {
        if (myCommunication != null)
        {
            if (IPaddressList != null)
            {
                if (!IPaddressList.isEmpty())
                {
                    IPaddressList.clear();
                }

            }
            // Maps each client IP to a string that holds JSON with Nick, Mac and Port.
            JSONObject jsonClients = myCommunication.getEagvisClients();
            Iterator<String> it = jsonClients.keys();
            List<User> list = new ArrayList<>();
            // Entry 0 is the head unit itself, with placeholder Mac and Port "0". The loops here
            // and in MCA "9" start at 1 to skip it.
            User userServer = new User();
            userServer.setIPadress(MusicActivity.locaIP);
            userServer.setName("车机音乐");
            userServer.setMac("0");
            userServer.setPort("0");
            list.add(userServer);
            while (it.hasNext())
            {
                String key = it.next();
                // A client whose detail fails to parse is logged and left out, and the rest are
                // still added.
                try
                {
                    String detail = (String) jsonClients.get(key);
                    JSONObject jsonDetails = new JSONObject(detail);
                    Log.i("newClient", "处理客户端：" + key);
                    Log.i("newClient", "Nick：" + jsonDetails.get("Nick"));
                    Log.i("newClient", "Mac：" + jsonDetails.get("Mac"));
                    Log.i("newClient", "Port：" + jsonDetails.get("Port"));
                    User user = new User();
                    user.setIPadress(key);
                    user.setName((String) jsonDetails.get("Nick"));
                    user.setMac((String) jsonDetails.get("Mac"));
                    // Port is read as an int and stored as its decimal string.
                    user.setPort(jsonDetails.getInt("Port") + "");
                    list.add(user);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            Log.i(TAG, "getNameData: list   =======================================" + list.size() + "    " +
                    "panduan = " + panduan);
            // Saved before any request goes out, so MCA "9" and MyReceiver read this same list.
            SpUtil.putList(this.getApplicationContext(), "NameLists", list);
            if (panduan == 0)
            {
                if (!list.isEmpty())
                {
                    for (int i = 1; i < list.size(); i++)
                    {

                        clientIPaddress = list.get(i).getIPadress();

                        // Only clients with no entry in musicListMap are asked for GET ALL, so a
                        // client that is already loaded is not queried again.
                        ArrayList<MusicIo> musicIoList = MusicActivity.musicListMap.get(clientIPaddress);

                        if (musicIoList == null)
                        {
                            sentData(clientIPaddress, "GET ALL");
                        }

                    }
                }
            } else if (panduan == 1)
            {

                for (int i = 1; i < list.size(); i++)
                {
                    clientIPaddress = list.get(i).getIPadress();
                    ArrayList<MusicIo> musicIoList = MusicActivity.musicListMap.get(clientIPaddress);
                    if (musicIoList == null)
                    {
                        sentData(clientIPaddress, "GET ALL");
                    }
                }

            }

            // what 6 tells the screen to refresh, and it is skipped when MusicActivity.myhandler
            // is null.
            Message message = new Message();

            message.what = 6;
            if (MusicActivity.myhandler != null)
            {
                Messenger messenger = new Messenger(MusicActivity.myhandler);
                try
                {
                    messenger.send(message);
                } catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }


        } else
        {
            // Registers the receiver under "com.lannoro.vis.MusicPlayer", a different name from
            // the MCA "4" path. The getNameData call in the callback then runs the connected
            // branch.
            myCommunication = new Communication(new BindCallBack()
            {
                @Override
                public void onServiceConnected()
                {

                    myCommunication.registCommandReceiver("com.lannoro.vis.MusicPlayer", receiver);
                    //连接成功后才可以使用简单的获取本地IP等功能
                    Log.e("newClient", "onServiceConnected");

                    // 主机的判断标志
                    panduan = 0;
                    getNameData();

                }

                @Override
                public void onServiceDisconnected()
                {
                    Log.e("newClient", "onServiceDisconnected");
                }
            });
        }

    }

    /**
     * Holds the last client address visited by getNameData's loops.
     */
    private String clientIPaddress = null;

    // 每次新增用户过来  就获取 主机歌曲列表  数据
    List<String> IPaddressList = new ArrayList<>();

    @Override
    public void onDestroy()
    {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(receiverBroad);
        super.onDestroy();
    }

    /**
     * Sends {"EAGVIS": command} to one address with icb as the reply handler. If myCommunication
     * is still null, or the request fails, the exception is caught and logged and no request is
     * made.
     */
    public void sentData(String IPaddress, String command)
    {


        try
        {
            JSONObject json = new JSONObject();

            try
            {
                json.put("EAGVIS", command);

            } catch (JSONException e)
            {
                e.printStackTrace();
            }

            Log.i(TAG, "sentData: 获取音乐列表  ==  " + json.toString());

            // The returned id is only logged here.
            String id = myCommunication.request(IPaddress, json.toString(), icb);
            Log.i("newClient", "sentData: id==========================   " + id);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // 发送 路径 方法
    public void sentDataYan(String IPaddress, String command, String url, int sid)
    {

        // Adds "url" and "index" to the command. It serves MCA "1" and the "ONE FILE" request made
        // when a song is missing locally, and failures are only logged.
        try
        {
            JSONObject json = new JSONObject();

            try
            {
                json.put("EAGVIS", command);
                json.put("url", url);
                json.put("index", sid);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }

            Log.i("newClient", "IPaddress  === " + IPaddress);
            Log.i("newClient", "sentDataYan:json  === " + json.toString());
            myCommunication.request(IPaddress, json.toString(), icb);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // 发送 停止播放 命令
    public void sentStop(String IPaddress)
    {

        // Sends NOPLAY. The PALYSONG branch calls this for the previously active host when a
        // different host is chosen.
        try
        {
            JSONObject json = new JSONObject();

            try
            {
                json.put("EAGVIS", "NOPLAY");

            } catch (JSONException e)
            {
                e.printStackTrace();
            }

            Log.i("newClient", "IPaddress  === " + IPaddress);
            Log.i("newClient", "sentDataYan:json  === " + json.toString());
            myCommunication.request(IPaddress, json.toString(), icb);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Handles "monitor" broadcasts, whose "flag" extra is "online" or "offline". For offline, the
     * "ip" extra names the client.
     */
    class MyReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

            List<String> list = new ArrayList<>();

            // 通知 有用户下线
            List<User> listUser = SpUtil.getList(getApplicationContext(), "NameLists");
            Log.i("newClient", "广播接收");
            if (intent.getStringExtra("flag").equals("online"))
            {
                Log.i(TAG, "onReceive: 收到广播  ===========上线广播");

                // getNameData runs on a new thread, off the thread that onReceive is called on.
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        getNameData();
                    }
                }).start();


                // Set after the refresh thread starts, so getNameData may see 0 or 1. Both values
                // take the same path.
                panduan = 1;
            } else if (intent.getStringExtra("flag").equals("offline"))
            {
                // Removes the stored user whose address matches "ip" and drops that address's
                // cached music list.
                for (int i = 0; i < listUser.size(); i++)
                {
                    if (listUser.get(i).getIPadress().equals(intent.getStringExtra("ip")))
                    {
                        listUser.remove(i);
                        Log.e(TAG, "删除IP：" + intent.getStringExtra("ip"));

                        // 清除 map 相对应的数据
                        MusicActivity.musicListMap.remove(intent.getStringExtra("ip"));

                    }
                }

                Log.i(TAG, "onReceive: 收到广播  ============下线广播  ip =  " + intent.getStringExtra("ip"));
                // Both the trimmed client list and the music map are saved, so later reads of
                // "NameLists" and "MusicListMap" see the removal.
                SpUtil.putList(getApplicationContext(), "NameLists", listUser);
                SpUtil.putMap(getApplicationContext(), "MusicListMap", MusicActivity.musicListMap);
            /*
            通知 车机音乐界面进行更新
            */
                Message message = new Message();
                // what 8 carries the departed client's IP in its bundle so the screen can update.
                message.what = 8;

                Bundle bundle = new Bundle();
                bundle.putString("IPaddress", intent.getStringExtra("ip"));
                message.setData(bundle);

                // what 8 is sent only while the activity's handler exists.
                if (MusicActivity.myhandler != null)
                {
                    Messenger messenger = new Messenger(MusicActivity.myhandler);
                    try
                    {
                        messenger.send(message);
                    } catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                }

            }
        }
    }
}
