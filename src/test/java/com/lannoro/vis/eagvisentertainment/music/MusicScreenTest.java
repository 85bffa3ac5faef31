/*
 * Drives MusicActivity through Host in Robolectric, using empty files created under external
 * storage, which Host's media info gives a one-minute length each. The tests check the device and
 * song lists, playback through MusicPlayerService's static mediaPlayer, the foreground
 * notification, buttons and their icons, seeking, page switching, pull-to-refresh and the saved
 * list. Advancing the main looper clock a second at a time lets songs play to their end. MediaRows
 * answers media queries with rows a test adds, so the scan rules can be checked without the
 * screen.
 */
package com.lannoro.vis.eagvisentertainment.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.ListView;
import android.widget.TextView;

import com.lannoro.vis.eagvisentertainment.R;
import com.lannoro.vis.eagvisentertainment.music.bean.User;
import com.lannoro.vis.eagvisentertainment.socket.SpUtil;
import com.lannoro.vis.services.ServiceData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

/** The head unit's own songs. */
@RunWith(RobolectricTestRunner.class)
public class MusicScreenTest {
    /**
     * A field initializer, so each test gets a new Host, which resets MusicActivity's static
     * fields and the bound player before anything runs.
     */
    private Host host = new Host();

    /**
     * The file stays empty; only its name and location matter to the scan, and Host's media info
     * provider supplies the length.
     */
    static File song(String path) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        return file;
    }

    private MusicActivity launchWithSongs() throws Exception {
        song("Music/Adele-Hello.mp3");
        song("Music/Intro.mp3");
        song("Music/Queen-Bohemian.mp3");
        return host.launch();
    }

    /**
     * Read from the activity's static list, so tests need not know in which order the scan puts
     * the songs.
     */
    private String songUrl(int position) {
        return MusicActivity.musicsServer.get(position).getUrl();
    }

    /**
     * DataSource.toDataSource puts the path in the form the shadow player records when a data
     * source is set, so the two compare equal.
     */
    static void assertPlaying(String path) {
        assertEquals(DataSource.toDataSource(path), shadowOf(MusicPlayerService.mediaPlayer).getDataSource());
        assertTrue(MusicPlayerService.mediaPlayer.isPlaying());
    }

    /**
     * Gives the drawable resource id the background was created from, so icon swaps can be
     * compared as R.drawable ids.
     */
    private int background(int id) {
        return shadowOf(host.activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) host.activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launchListsHeadUnitAndItsSongs() throws Exception {
        MusicActivity activity = launchWithSongs();
        ListView devices = activity.findViewById(R.id.list_Name);
        // Host's constructor makes every test phone leave, so only the head unit's own row is
        // present.
        assertEquals(1, devices.getAdapter().getCount());
        assertEquals("车机音乐", ((User) devices.getAdapter().getItem(0)).getName());
        ListView songs = activity.findViewById(R.id.list_Recently);
        assertEquals(3, songs.getAdapter().getCount());
        // The scanned songs are saved under the head unit's address, which Host sets as 127.0.0.1.
        assertEquals(3, SpUtil.getMap(activity, "MusicListMap").get("127.0.0.1").size());
        assertFalse(activity.dialog.isShowing());
        assertEquals(ServiceData.class.getName(), host.handed.get(0).getComponent().getClassName());
        assertEquals("4", host.handed.get(0).getStringExtra("MCA"));
    }

    @Test
    public void tappedSongPlaysWithItsTitleSingerAndTimes() throws Exception {
        launchWithSongs();
        host.choose(R.id.list_Recently, 0);
        host.play(2);
        assertPlaying(songUrl(0));
        // The notification shows the file name with its extension, while the screen shows the
        // title without .mp3 and takes the text before the dash as the singer.
        assertEquals("Adele-Hello.mp3", notified());
        assertEquals("Adele-Hello", text(R.id.musicName));
        assertEquals("Adele", text(R.id.musicPerson));
        // 01:00 is Host's SONG_LENGTH of 60000 ms.
        assertEquals("01:00", text(R.id.date_total));
        assertEquals("00:03", text(R.id.date_play));
        host.choose(R.id.list_Recently, 1);
        // A second choice replaces the text of the same service's foreground notification.
        assertEquals(new File(songUrl(1)).getName(), notified());
    }

    private String notified() {
        // service returns the instance Host created on the first intent for that class.
        Notification notification = shadowOf(host.service(MusicPlayerService.class)).getLastForegroundNotification();
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void playButtonPausesAndResumesAndSwapsItsIcon() throws Exception {
        launchWithSongs();
        host.choose(R.id.list_Recently, 0);
        // Two polled seconds let the chosen song start before the button toggles it.
        host.play(2);
        host.click(R.id.image_play);
        assertFalse(MusicPlayerService.mediaPlayer.isPlaying());
        assertEquals(R.drawable.play_2_eagvisentertainment, background(R.id.image_play));
        host.click(R.id.image_play);
        assertTrue(MusicPlayerService.mediaPlayer.isPlaying());
        assertEquals(R.drawable.play_3_eagvisentertainment, background(R.id.image_play));
    }

    @Test
    public void nextAndPreviousWrapAtBothEnds() throws Exception {
        launchWithSongs();
        // Starting from row 1 of three: next gives row 2, next again wraps to row 0 with the
        // last-song toast, and before from row 0 wraps back to row 2.
        host.choose(R.id.list_Recently, 1);
        host.click(R.id.next);
        assertPlaying(songUrl(2));
        host.click(R.id.next);
        assertPlaying(songUrl(0));
        assertEquals("已经是最后一首音乐了", ShadowToast.getTextOfLatestToast());
        host.click(R.id.before);
        assertPlaying(songUrl(2));
        assertEquals(2, MusicActivity.currentposition);
    }

    @Test
    public void trackEndAdvancesOrRepeatsByMode() throws Exception {
        launchWithSongs();
        host.choose(R.id.list_Recently, 0);
        // Sixty one-second steps reach the end of the one-minute song, and the default mode moves
        // on to row 1.
        host.play(60);
        assertPlaying(songUrl(1));
        // One tap switches to the repeat mode: after another minute, row 1 starts again instead of
        // row 2.
        host.click(R.id.image_switch);
        assertEquals(R.drawable.assistor_1_eagvisentertainment, background(R.id.image_switch));
        host.play(60);
        assertPlaying(songUrl(1));
        assertEquals(1, MusicActivity.currentposition);
        host.click(R.id.image_switch);
        assertEquals(R.drawable.assistor_eagvisentertainment, background(R.id.image_switch));
    }

    @Test
    public void draggingTheSeekBarSeeksThere() throws Exception {
        launchWithSongs();
        host.choose(R.id.list_Recently, 0);
        host.play(2);
        SeekBar bar = host.activity.findViewById(R.id.seekBar);
        // The drag goes from a tenth to half of the bar's width. Half of the 60000 ms song is
        // 30000 ms, and the 25000 to 35000 window allows for the bar's padding.
        int y = bar.getHeight() / 2;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 10f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
        host.settle();
        int position = MusicPlayerService.mediaPlayer.getCurrentPosition();
        assertTrue("at " + position, position > 25000 && position < 35000);
        assertTrue(MusicPlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void listAndPlayingPageSwitchAndSwapTheIcon() throws Exception {
        launchWithSongs();
        // lin_music shows page 1 and hides page 0; image_toFragment below reverses this, and the
        // music_list icon follows the shown page.
        host.click(R.id.lin_music);
        assertFalse(MusicActivity.listFragment.get(1).isHidden());
        assertTrue(MusicActivity.listFragment.get(0).isHidden());
        assertEquals(R.drawable.music_list_eagvisentertainment, background(R.id.music_list));
        host.click(R.id.image_toFragment);
        assertFalse(MusicActivity.listFragment.get(0).isHidden());
        assertTrue(MusicActivity.listFragment.get(1).isHidden());
        assertEquals(R.drawable.music_play_eagvisentertainment, background(R.id.music_list));
    }

    @Test
    public void pullingTheListDownRescansTheHeadUnit() throws Exception {
        launchWithSongs();
        // Added after the first scan, so a count of 4 shows the pull scanned again instead of
        // reusing the saved list.
        song("Music/Beyond-Sea.mp3");
        pull(host.activity.findViewById(R.id.refresh_root), 200);
        // Five seconds of looper time let the refresh's toast and the list update arrive.
        host.play(5);
        assertEquals("刷新完成", ShadowToast.getTextOfLatestToast());
        assertEquals(4, ((ListView) host.activity.findViewById(R.id.list_Recently)).getAdapter().getCount());
    }

    /**
     * Down at y 10, then a first move of 30 px past touch slop lets NLPullRefreshView intercept.
     * The next move and the release, both at 10 + distance, then reach its onTouchEvent, and
     * distance is the pull length it measures.
     */
    static void pull(View view, int distance) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50, 10 + distance, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 10 + distance, 0));
    }

    @Test
    public void audioFileOpenedFromAnotherAppPlaysOnAFirstRunAndWithACachedList() throws Exception {
        // Both files exist before either launch. The first pass starts with no saved list; the
        // second finds the list the first pass saved, because preferences outlive the Host.
        for (File file : new File[]{song("Download/Beck-Loser.mp3"), song("Music/Adele-Hello.mp3")}) {
            host = new Host();
            host.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
            assertPlaying(file.getPath());
            host.play(3);
            // Pausing and resuming the screen must not restart the song: the position stays past
            // two seconds.
            host.controller.pause().resume();
            host.settle();
            assertTrue(MusicPlayerService.mediaPlayer.getCurrentPosition() > 2000);
            ListView songs = host.activity.findViewById(R.id.list_Recently);
            host.waitFor(() -> songs.getAdapter().getCount() == 2);
            // Destroyed so the next pass starts a separate screen.
            host.controller.pause().stop().destroy();
        }
    }

    @Test
    public void closedScreenLeavesNoPollingOrPendingRefreshBehind() throws Exception {
        launchWithSongs();
        host.choose(R.id.list_Recently, 0);
        host.click(R.id.image_play);
        pull(host.activity.findViewById(R.id.refresh_root), 200);
        host.play(1);
        host.controller.pause().stop().destroy();
        host.settle();
        // Duration.ZERO means no task is left queued on the main looper, so after destroy neither
        // the per-second polling nor the pull's refresh is still pending.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void nextBeforeAnySongWasChosenSaysThereIsNothing() throws Exception {
        // As on a system that refuses world-readable preferences.
        RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
        launchWithSongs();
        // Host left currentposition at -1 and no row is tapped, so next has no song to move from.
        host.click(R.id.lin_music);
        host.click(R.id.next);
        assertEquals("没有音乐可以播放", ShadowToast.getTextOfLatestToast());
        assertNull(MusicPlayerService.mediaPlayer);
    }

    // The rules that listing and playing rest on.

    /** The media store, as a test fills it. */
    public static class MediaRows extends ContentProvider {
        /**
         * Columns in the order addRow fills them: id, title, album, album id, artist, data path,
         * duration in ms and size in bytes.
         */
        static final MatrixCursor rows = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.SIZE});

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the projection, selection and order, so the scan receives every row in the
            // order it was added.
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void mediaStoreScanKeepsSongsOver800KiBOutsideTheCacheFolder() {
        // Registered under the authority media, which MediaStore's content URIs name.
        Robolectric.setupContentProvider(MediaRows.class, "media");
        // 819201 is one byte over 800 KiB (819200), and the path is outside the cache folder, so
        // this row is kept. The second row is exactly 819200 and is dropped. The third is large
        // but lies under EAGVIS/Temp and is dropped.
        MediaRows.rows.addRow(new Object[]{1, "Hello", "25", 7, "Adele", "/sdcard/Music/Hello.mp3", 295000, 819201});
        MediaRows.rows.addRow(new Object[]{2, "Jingle", "Ads", 8, "<unknown>", "/sdcard/Music/Jingle.mp3", 9000, 819200});
        MediaRows.rows.addRow(new Object[]{3, "Qinghuaci", "Jay", 9, "Jay", "/sdcard/EAGVIS/Temp/1/Qinghuaci.mp3", 239000, 4000000});
        // Called on the application context directly, without launching the screen.
        List<MusicIo> songs = new MusicLocalData(RuntimeEnvironment.getApplication()).scanAllAudioFiles();
        assertEquals(1, songs.size());
        assertEquals("/sdcard/Music/Hello.mp3", songs.get(0).getUrl());
        assertEquals("Adele", songs.get(0).getArtist());
    }

    @Test
    public void storageWalkListsMp3FilesOfSubfoldersOutsideTheCacheFolder() throws Exception {
        song("Music/Pop/Adele-Hello.mp3");
        // An upper-case .MP3 still counts, while notes.txt does not and EAGVIS/Temp is skipped,
        // which leaves two songs.
        song("Music/Intro.MP3");
        song("Music/notes.txt");
        song("EAGVIS/Temp/Cached.mp3");
        host.launch();
        assertEquals(2, MusicActivity.musicsServer.size());
        for (MusicIo music : MusicActivity.musicsServer) {
            // In this list the title keeps its extension, and only a name with a dash gives a
            // singer.
            assertEquals(music.getTitle().equals("Adele-Hello.mp3") ? "Adele" : null, music.getArtist());
        }
    }

    @Test
    public void singerIsUnknownForAFileNameWithoutADash() throws Exception {
        launchWithSongs();
        // Looked up by title, since the order of the list is not assumed.
        host.choose(R.id.list_Recently, MusicActivity.musicsServer.indexOf(find("Intro.mp3")));
        host.play(1);
        assertEquals("Intro", text(R.id.musicName));
        assertEquals("未知歌手", text(R.id.musicPerson));
    }

    private static MusicIo find(String title) {
        for (MusicIo music : MusicActivity.musicsServer) {
            if (music.getTitle().equals(title)) {
                return music;
            }
        }
        return null;
    }

    @Test
    public void restartedScreenShowsTheCachedListWithoutScanning() throws Exception {
        launchWithSongs();
        host.controller.pause().stop().destroy();
        host.settle();
        // Deleting a file after the first run: the later count of 3 shows the second launch reads
        // the saved list instead of walking storage.
        new File(songUrl(0)).delete();
        host = new Host();
        host.launch();
        assertEquals(3, ((ListView) host.activity.findViewById(R.id.list_Recently)).getAdapter().getCount());
        assertEquals(1, ((ListView) host.activity.findViewById(R.id.list_Name)).getAdapter().getCount());
    }

    @Test
    public void shortPullOrPullOfAScrolledListRefreshesNothing() throws Exception {
        // Thirty rows make the list taller than the screen, so it can be scrolled away from its
        // top.
        for (int i = 0; i < 30; i++) {
            song("Music/Song" + i + ".mp3");
        }
        host.launch();
        View refresh = host.activity.findViewById(R.id.refresh_root);
        // A 40 px pull stays under the 60 dp threshold, so the release only hides the header.
        pull(refresh, 40);
        host.play(6);
        ListView songs = host.activity.findViewById(R.id.list_Recently);
        // Row 12 becomes the first visible row, so the list is not at its top and the container
        // does not intercept the next pull.
        songs.setSelection(12);
        host.settle();
        pull(refresh, 200);
        host.play(6);
        // No toast at all: neither pull started a refresh.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
