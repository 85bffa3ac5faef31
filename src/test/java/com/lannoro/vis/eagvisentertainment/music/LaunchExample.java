package com.lannoro.vis.eagvisentertainment.music;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lannoro.vis.eagvisentertainment.R;
import com.lannoro.vis.eagvisentertainment.music.bean.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The start (README): does the launcher's part in Robolectric. It puts the .mp3 files of the
 * folder named by -Dmusic.dir into Android's external storage, opens the screen, hands it its
 * services, waits for the song scan, prints the device rows and song rows that the screen shows
 * and writes target/music-screen.png. Not a test: run it with -Dtest=LaunchExample.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land")
public class LaunchExample {

    @Test
    public void launch() throws Exception {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        File[] files = new File(System.getProperty("music.dir", ".")).listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.getName().toLowerCase().endsWith(".mp3")) {
                Files.copy(file.toPath(), new File(music, file.getName()).toPath());
            }
        }
        MusicActivity activity = new Host().launch();

        ListAdapter devices = ((ListView) activity.findViewById(R.id.list_Name)).getAdapter();
        System.out.println("Devices:");
        for (int i = 0; i < devices.getCount(); i++) {
            System.out.println("  " + ((User) devices.getItem(i)).getName());
        }
        ListAdapter songs = ((ListView) activity.findViewById(R.id.list_Recently)).getAdapter();
        System.out.println("Songs:");
        for (int i = 0; i < songs.getCount(); i++) {
            MusicIo song = (MusicIo) songs.getItem(i);
            System.out.println("  " + song.getTitle() + (song.getArtist() == null ? "" : "  (" + song.getArtist() + ")"));
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/music-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/music-screen.png");
    }
}
