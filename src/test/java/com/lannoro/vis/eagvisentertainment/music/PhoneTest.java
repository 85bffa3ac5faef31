/*
 * Robolectric tests that run MusicActivity, MusicPlayerService and ServiceData against TestPhone
 * instances joined to Communication in the same process. They check the device list, the song
 * lists, fetching songs and playback. Most tests begin with launchWithPhone and then drive the app
 * two ways: through screen clicks on the Host, or through command text pushed as a phone would
 * push it. The phone's answers are recorded in TestPhone.requests. Assertions read shared static
 * state (MusicActivity.musicListMap, currentposition, listFragment,
 * MusicPlayerService.mediaPlayer) and SharedPreferences through SpUtil.
 */
package com.lannoro.vis.eagvisentertainment.music;

import static com.lannoro.vis.eagvisentertainment.music.MusicScreenTest.assertPlaying;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lannoro.vis.common.Communication;
import com.lannoro.vis.eagvisentertainment.R;
import com.lannoro.vis.eagvisentertainment.music.bean.User;
import com.lannoro.vis.eagvisentertainment.socket.SpUtil;
import com.lannoro.vis.services.ServiceData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The phones, through the link stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
    /**
     * The default phone's IP, which is also its key in musicListMap and the folder name under
     * Eagvis/Temp/ where its songs are cached.
     */
    static final String IP = "192.168.1.20";
    private final Host host = new Host();
    private TestPhone phone;

    /**
     * Stores one head-unit song, then joins the phone before launching, so the phone is already
     * registered when the screen starts. It then waits for two device rows (head unit plus phone)
     * and for the phone's song list, which arrive separately.
     */
    private MusicActivity launchWithPhone(String... titles) throws Exception {
        MusicScreenTest.song("Music/Adele-Hello.mp3");
        phone = new TestPhone(IP, "小米", titles);
        host.launch();
        host.waitFor(() -> devices().getCount() == 2 && MusicActivity.musicListMap.containsKey(IP));
        return host.activity;
    }

    private ListAdapter devices() {
        return ((ListView) host.activity.findViewById(R.id.list_Name)).getAdapter();
    }

    private ListAdapter songs() {
        return ((ListView) host.activity.findViewById(R.id.list_Recently)).getAdapter();
    }

    /**
     * Receivers get the text at once, but what they trigger can be queued on the main looper;
     * settling runs it before the test asserts anything.
     */
    private void push(String command) {
        Communication.push(command);
        host.settle();
    }

    @Test
    public void phonesAreListedAfterTheHeadUnitWithTheirSongs() throws Exception {
        launchWithPhone("Jay-Qinghuaci.mp3", "Eason-Shinian.mp3");
        // Row 0 of the stored device list is the head unit and row 1 is the phone; the phone
        // itself is asked for its list exactly once.
        List<User> names = SpUtil.getList(host.activity, "NameLists");
        assertEquals("车机音乐", names.get(0).getName());
        assertEquals(IP, names.get(1).getIPadress());
        assertEquals("小米", ((User) devices().getItem(1)).getName());
        assertEquals(Arrays.asList("GET ALL"), phone.asked());
        List<MusicIo> songs = SpUtil.getMap(host.activity, "MusicListMap").get(IP);
        // TestPhone takes the artist from the text before the first '-', so "Eason-Shinian.mp3"
        // gives "Eason".
        assertEquals("Eason-Shinian.mp3", songs.get(1).getTitle());
        assertEquals("Eason", songs.get(1).getArtist());
    }

    @Test
    public void chosenPhoneSongPlaysFromTheCacheOrIsFetched() throws Exception {
        launchWithPhone("Jay-Qinghuaci.mp3", "Eason-Shinian.mp3");
        // Choosing device row 1 fills list_Recently with that phone's two songs and gives the
        // chosen row a background colour unlike the head unit's.
        host.choose(R.id.list_Name, 1);
        assertEquals(2, songs().getCount());
        ListView list = host.activity.findViewById(R.id.list_Name);
        assertNotEquals(((ColorDrawable) devices().getView(0, null, list).getBackground()).getColor(),
                ((ColorDrawable) devices().getView(1, null, list).getBackground()).getColor());
        // With the file already in the phone's cache folder, choosing it plays the cached copy and
        // sends no request beyond the first GET ALL.
        phone.cache("Jay-Qinghuaci.mp3");
        host.choose(R.id.list_Recently, 0);
        assertPlaying(phone.cached("Jay-Qinghuaci.mp3").getPath());
        assertEquals(Arrays.asList("GET ALL"), phone.asked());

        ((ListView) host.activity.findViewById(R.id.list_Recently)).performItemClick(null, 1, 1);
        assertTrue(host.activity.dialog.isShowing());
        host.settle();
        assertEquals("ONE FILE", phone.requests.get(1).getString("EAGVIS"));
        assertEquals(TestPhone.url("Eason-Shinian.mp3"), phone.requests.get(1).getString("url"));
        assertPlaying(phone.cached("Eason-Shinian.mp3").getPath());
        assertFalse(host.activity.dialog.isShowing());
    }

    @Test
    public void phoneCommandsDriveTheScreenWhileItIsOpen() throws Exception {
        launchWithPhone("Jay-Qinghuaci.mp3", "Eason-Shinian.mp3");
        phone.cache("Eason-Shinian.mp3");
        // A pushed PALY for a cached song plays it, shows fragment 1 and saves the artist under
        // "Singer".
        push(phone.command("PALY", "Eason-Shinian.mp3", 1));
        assertPlaying(phone.cached("Eason-Shinian.mp3").getPath());
        assertFalse(MusicActivity.listFragment.get(1).isHidden());
        assertEquals("Eason", SpUtil.getString(host.activity, "Singer"));
        push("@#@{\"EAGVIS\":\"STOP\"}");
        assertFalse(MusicPlayerService.mediaPlayer.isPlaying());
        push("@#@{\"EAGVIS\":\"PALYS\"}");
        assertTrue(MusicPlayerService.mediaPlayer.isPlaying());
        // The seek target comes from "progress"; the delta of 500 allows for player rounding.
        push("@#@{\"EAGVIS\":\"FASTFORWARD\",\"progress\":30000}");
        assertEquals(30000, MusicPlayerService.mediaPlayer.getCurrentPosition(), 500);
        push("@#@{\"EAGVIS\":\"SWITCHMODE\"}");
        assertEquals(R.drawable.assistor_1_eagvisentertainment,
                shadowOf(host.activity.findViewById(R.id.image_switch).getBackground()).getCreatedFromResId());
        // PALYSONG for an uncached song fetches it with ONE FILE, and the phone's PALY reply then
        // plays it.
        push(phone.command("PALYSONG", "Jay-Qinghuaci.mp3", 0));
        assertEquals("ONE FILE", phone.requests.get(1).getString("EAGVIS"));
        assertPlaying(phone.cached("Jay-Qinghuaci.mp3").getPath());
    }

    @Test
    public void phoneCommandsReachThePlayerAfterTheScreenClosed() throws Exception {
        // Two more head-unit songs make a row 2 to choose in the head unit's list.
        MusicScreenTest.song("Music/Intro.mp3");
        MusicScreenTest.song("Music/Queen-Bohemian.mp3");
        launchWithPhone("Jay-Qinghuaci.mp3", "Eason-Shinian.mp3");
        phone.cache("Eason-Shinian.mp3");
        host.choose(R.id.list_Recently, 2);
        // After the screen is destroyed, the last intent handed to a service carries MCA "10", and
        // later pushes still reach the player.
        host.controller.pause().stop().destroy();
        host.settle();
        assertEquals("10", host.handed.get(host.handed.size() - 1).getStringExtra("MCA"));
        push("@#@{\"EAGVIS\":\"STOP\"}");
        assertFalse(MusicPlayerService.mediaPlayer.isPlaying());
        push(phone.command("PALY", "Eason-Shinian.mp3", 1));
        assertPlaying(phone.cached("Eason-Shinian.mp3").getPath());
        assertEquals("Eason", SpUtil.getString(host.service(MusicPlayerService.class), "Singer"));
        // The offline broadcast for the phone is sent from ServiceData's context; advancing
        // playback afterwards shows the player is still playing.
        host.service(ServiceData.class).sendBroadcast(new Intent("monitor").putExtra("flag", "offline").putExtra("ip", IP));
        host.play(2);
        assertTrue(MusicPlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void monitorBroadcastsAddPhonesAndDropThePlayingOne() throws Exception {
        launchWithPhone("Jay-Qinghuaci.mp3");
        // This phone joins after launch, so only the "online" broadcast makes the screen list it
        // as a third row.
        TestPhone second = new TestPhone("192.168.1.21", "华为", "Faye-Hongdou.mp3");
        host.activity.sendBroadcast(new Intent("monitor").putExtra("flag", "online"));
        host.waitFor(() -> devices().getCount() == 3 && MusicActivity.musicListMap.containsKey(second.ip));
        phone.cache("Jay-Qinghuaci.mp3");
        push(phone.command("PALY", "Jay-Qinghuaci.mp3", 0));
        // The phone leaves the link first, so it is no longer among the clients when the offline
        // broadcast is handled.
        Communication.leave(IP);
        host.activity.sendBroadcast(new Intent("monitor").putExtra("flag", "offline").putExtra("ip", IP));
        host.settle();
        // Dropping the playing phone leaves two rows, moves the second phone up to row 1, removes
        // the stored list, falls back to the head unit's single song and resets currentposition to
        // -1.
        assertEquals(2, devices().getCount());
        assertEquals("华为", ((User) devices().getItem(1)).getName());
        assertFalse(SpUtil.getMap(host.activity, "MusicListMap").containsKey(IP));
        assertEquals(1, songs().getCount());
        assertEquals("Adele-Hello.mp3", ((MusicIo) songs().getItem(0)).getTitle());
        assertEquals(-1, MusicActivity.currentposition);
    }

    /**
     * Returns the last request whose EAGVIS equals command, or null if there is none; every match
     * overwrites found, so later ones win.
     */
    private JSONObject asked(String command) throws Exception {
        JSONObject found = null;
        for (JSONObject request : phone.requests) {
            found = request.getString("EAGVIS").equals(command) ? request : found;
        }
        return found;
    }

    /**
     * The started intent reaches ServiceData later on the main looper, so each start settles
     * before the next.
     */
    private void start(String mca, Intent intent) {
        host.activity.startService(intent.setClass(host.activity, ServiceData.class).putExtra("MCA", mca));
        host.settle();
    }

    @Test
    public void serviceDataCommandsForOtherCallersReachThePhone() throws Exception {
        launchWithPhone("Jay-Qinghuaci.mp3");
        // Each MCA code from 2 to 8 carries the phone IP and its own extras; the asserts below
        // check the command each one leads to. Code 9 has no extras and is checked as the last
        // request, GET ALL.
        start("2", new Intent().putExtra("IPaddress", IP));
        start("3", new Intent().putExtra("IPaddress", IP));
        start("5", new Intent().putExtra("IPaddress", IP).putExtra("comm", "DELETE").putExtra("url", "/sdcard/a.mp3"));
        start("6", new Intent().putExtra("IPaddress", IP).putExtra("progre", 12000));
        start("7", new Intent().putExtra("IPaddress", IP));
        start("8", new Intent().putExtra("IPaddress", IP).putExtra("index", 3));
        start("9", new Intent());
        assertNotNull(asked("STOP"));
        assertNotNull(asked("PALYS"));
        assertEquals("/sdcard/a.mp3", asked("DELETE").getString("url"));
        assertEquals(12000, asked("FASTFORWARD").getInt("progress"));
        assertNotNull(asked("SWITCHMODE"));
        assertEquals(3, asked("READTPLAY").getInt("index"));
        assertEquals("GET ALL", phone.requests.get(phone.requests.size() - 1).getString("EAGVIS"));
    }

    @Test
    public void phonePlaybackPrefetchesAndPlaysTheNextSongFromTheCache() throws Exception {
        launchWithPhone("Jay-Qinghuaci.mp3", "Eason-Shinian.mp3");
        host.choose(R.id.list_Name, 1);
        phone.cache("Jay-Qinghuaci.mp3");
        host.choose(R.id.list_Recently, 0);
        // Part way into the first song the next one is only prefetched with PRESTORE, not ONE
        // FILE. Advancing further then plays the prefetched copy and moves currentposition to 1.
        host.play(45);
        assertEquals(TestPhone.url("Eason-Shinian.mp3"), asked("PRESTORE").getString("url"));
        assertNull(asked("ONE FILE"));
        host.play(15);
        assertPlaying(phone.cached("Eason-Shinian.mp3").getPath());
        assertEquals(1, MusicActivity.currentposition);
    }

    // The rules that the phone commands rest on.

    @Test
    public void headUnitRefreshKeepsThePhonesLists() throws Exception {
        launchWithPhone("Jay-Qinghuaci.mp3", "Eason-Shinian.mp3");
        // Refreshing the head unit's list and letting it finish must leave the phone's two songs
        // in place.
        MusicScreenTest.pull(host.activity.findViewById(R.id.refresh_root), 200);
        host.play(5);
        host.choose(R.id.list_Name, 1);
        assertEquals(2, songs().getCount());
    }

    @Test
    public void palyPathThatClimbsOutOfTheCacheIsRefused() throws Exception {
        launchWithPhone("Jay-Qinghuaci.mp3");
        // The title climbs out of Eagvis/Temp/<ip>/ to a head-unit file, so no player is created
        // and "FinalData" stays empty.
        push(phone.command("PALY", "../../Music/Adele-Hello.mp3", 0));
        assertNull(MusicPlayerService.mediaPlayer);
        assertTrue(host.activity.getSharedPreferences("FinalData", 0).getAll().isEmpty());
    }

    @Test
    public void songOfAnotherPhoneStopsThePlayingOneAndIsFetched() throws Exception {
        launchWithPhone("Jay-Qinghuaci.mp3");
        TestPhone second = new TestPhone("192.168.1.21", "华为", "Faye-Hongdou.mp3");
        phone.cache("Jay-Qinghuaci.mp3");
        push(phone.command("PALY", "Jay-Qinghuaci.mp3", 0));
        // A PALYSONG from the second phone sends NOPLAY to the first, then fetches from the second
        // with ONE FILE and plays that file.
        push(second.command("PALYSONG", "Faye-Hongdou.mp3", 0));
        assertEquals("NOPLAY", phone.requests.get(phone.requests.size() - 1).getString("EAGVIS"));
        assertEquals("ONE FILE", second.requests.get(second.requests.size() - 1).getString("EAGVIS"));
        assertPlaying(second.cached("Faye-Hongdou.mp3").getPath());
    }

    @Test
    public void restartedScreenAsksNoPhoneAgainAndNextResumesItsLastSong() throws Exception {
        // As on a system that refuses world-readable and world-writable preferences.
        RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
        launchWithPhone("Jay-Qinghuaci.mp3", "Eason-Shinian.mp3");
        phone.cache("Jay-Qinghuaci.mp3");
        push(phone.command("PALY", "Jay-Qinghuaci.mp3", 0));
        // The screen is destroyed, then a new Host and a new TestPhone with the same IP replace
        // the old ones, starting with no recorded requests.
        host.controller.pause().stop().destroy();
        Host restarted = new Host();
        phone = new TestPhone(IP, "小米", phone.titles);
        phone.cache("Eason-Shinian.mp3");
        restarted.launch();
        restarted.click(R.id.lin_music);
        // Next resumes from the stored last song at index 0 and plays index 1 from the cache,
        // without asking the phone for anything.
        restarted.click(R.id.next);
        assertEquals(1, MusicActivity.currentposition);
        assertPlaying(phone.cached("Eason-Shinian.mp3").getPath());
        assertTrue(phone.requests.isEmpty());
    }

    @Test
    public void phoneModeNextAndPreviousWrapAtBothEnds() throws Exception {
        launchWithPhone("Jay-Qinghuaci.mp3", "Eason-Shinian.mp3");
        phone.cache("Jay-Qinghuaci.mp3");
        phone.cache("Eason-Shinian.mp3");
        host.choose(R.id.list_Name, 1);
        host.choose(R.id.list_Recently, 0);
        // Before at index 0 wraps to the last song, and next at the last wraps back to 0.
        host.click(R.id.before);
        assertPlaying(phone.cached("Eason-Shinian.mp3").getPath());
        host.click(R.id.next);
        assertPlaying(phone.cached("Jay-Qinghuaci.mp3").getPath());
        assertEquals(0, MusicActivity.currentposition);
    }

    @Test
    public void offlinePhoneThatWasOnlyBrowsedShowsThePlayingDevicesSongs() throws Exception {
        launchWithPhone("Jay-Qinghuaci.mp3");
        // A head-unit song plays first and the phone is only browsed, so going offline brings back
        // the head unit's list while index 0 keeps playing.
        host.choose(R.id.list_Recently, 0);
        host.choose(R.id.list_Name, 1);
        assertEquals("Jay-Qinghuaci.mp3", ((MusicIo) songs().getItem(0)).getTitle());
        host.activity.sendBroadcast(new Intent("monitor").putExtra("flag", "offline").putExtra("ip", IP));
        host.settle();
        assertEquals("Adele-Hello.mp3", ((MusicIo) songs().getItem(0)).getTitle());
        assertEquals(0, MusicActivity.currentposition);
        assertTrue(MusicPlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void offlinePhoneBrowsedBeforeAnySongPlayedShowsTheHeadUnitsSongs() throws Exception {
        launchWithPhone("Jay-Qinghuaci.mp3");
        host.choose(R.id.list_Name, 1);
        host.activity.sendBroadcast(new Intent("monitor").putExtra("flag", "offline").putExtra("ip", IP));
        host.settle();
        assertEquals("Adele-Hello.mp3", ((MusicIo) songs().getItem(0)).getTitle());
    }

    @Test
    public void offlineBroadcastBeforeTheScreenEverOpenedDropsThePhone() {
        // No screen exists: the handler is cleared and the stored device list is seeded with the
        // head-unit row and the phone row. ServiceData then gets the offline broadcast alone and
        // drops the phone row, leaving one row.
        Application app = RuntimeEnvironment.getApplication();
        MusicActivity.myhandler = null;
        User headUnit = new User();
        headUnit.setIPadress(MusicActivity.locaIP);
        User phoneRow = new User();
        phoneRow.setIPadress(IP);
        SpUtil.putList(app, "NameLists", Arrays.asList(headUnit, phoneRow));
        host.hand(new Intent(app, ServiceData.class));
        app.sendBroadcast(new Intent("monitor").putExtra("flag", "offline").putExtra("ip", IP));
        host.settle();
        assertEquals(1, SpUtil.getList(app, "NameLists").size());
    }

    @Test
    public void reopenedScreenAfterBrowsingAPhoneListsAndPlaysTheHeadUnitsSongs() throws Exception {
        launchWithPhone("Jay-Qinghuaci.mp3");
        host.choose(R.id.list_Name, 1);
        host.controller.pause().stop().destroy();
        // The reopened screen lists the head unit's songs even though a phone was last browsed,
        // and choosing row 0 plays the head unit's file.
        host.launch();
        assertEquals("Adele-Hello.mp3", ((MusicIo) songs().getItem(0)).getTitle());
        host.choose(R.id.list_Recently, 0);
        assertPlaying(MusicActivity.musicsServer.get(0).getUrl());
    }

    @Test
    public void pullingAPhonesListAsksThePhoneAgain() throws Exception {
        launchWithPhone("Jay-Qinghuaci.mp3");
        host.choose(R.id.list_Name, 1);
        // Pulling while the phone is shown asks it for GET ALL a second time, and the list still
        // holds its one song.
        MusicScreenTest.pull(host.activity.findViewById(R.id.refresh_root), 200);
        host.play(5);
        assertEquals(Arrays.asList("GET ALL", "GET ALL"), phone.asked());
        assertEquals(1, songs().getCount());
    }

    @Test
    public void palysongOffsetGoesWithLaterPalysUntilMca11() throws Exception {
        launchWithPhone("Jay-Qinghuaci.mp3");
        phone.cache("Jay-Qinghuaci.mp3");
        // substring(3) strips "@#@" so "propre" can be set to 20000 as the start offset. Later
        // PALYs keep that offset until ServiceData receives MCA 11, after which PALY starts at 0.
        push("@#@" + new JSONObject(phone.command("PALYSONG", "Jay-Qinghuaci.mp3", 0).substring(3)).put("propre", 20000));
        assertEquals(20000, MusicPlayerService.mediaPlayer.getCurrentPosition(), 500);
        push(phone.command("PALY", "Jay-Qinghuaci.mp3", 0));
        assertEquals(20000, MusicPlayerService.mediaPlayer.getCurrentPosition(), 500);
        start("11", new Intent());
        push(phone.command("PALY", "Jay-Qinghuaci.mp3", 0));
        assertEquals(0, MusicPlayerService.mediaPlayer.getCurrentPosition(), 500);
    }
}
