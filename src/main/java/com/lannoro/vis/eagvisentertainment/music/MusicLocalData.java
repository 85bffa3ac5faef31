/*
 * Lists audio files from the device media store as MusicIo entries. It runs one query over
 * external audio sorted by title key and walks it row by row, keeping each file larger than 800 KB
 * whose path does not contain "EAGVIS/Temp". The list is empty when the query returns no cursor or
 * no rows, and the cursor is closed before returning.
 */
package com.lannoro.vis.eagvisentertainment.music;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;

/**
 * 获取音频列表
 */

public class MusicLocalData {
    Context context;

    public MusicLocalData(Context context) {
        this.context = context;
    }

    public ArrayList<MusicIo> scanAllAudioFiles() {
        // 生成动态数组，加载媒体文件
        ArrayList<MusicIo> mylist = new ArrayList<MusicIo>();
        // 查询媒体数据库
        ContentResolver resolver = context.getContentResolver();
        // A null projection returns all columns, and a null selection matches every audio row.
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.Media.TITLE_KEY);
        // 遍历媒体数据库
        if (cursor != null && cursor.moveToNext()) {
            while (!cursor.isAfterLast()) {
                // 歌曲编号
                int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                // 歌曲标题
                String tilte = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                // 专辑
                String album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                int albumId = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                // 歌曲的歌手名：MediaStore.Audio.Media.ARTIST
                String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                // 歌曲文件的路径 ：MediaStore.Audio.Media.DATA
                String url = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                // 歌曲的总播放时长 long MediaStore.Audio.Media.DURATION
                int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                // 歌曲文件的大小 ：MediaStore.Audio.Media.SIZE
                Long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                Log.i("newClient", "scanAllAudioFiles: artist ============ "+artist);
                // 1024 * 800 = 819200 bytes; files of that size or smaller are skipped.
                if (size > 1024 * 800) {// 大于800K
                    MusicIo musicMedia = new MusicIo();
                    musicMedia.setId(id);
                    musicMedia.setArtist(artist);
                    // Size and duration are stored as decimal strings, for example "4194304" and
                    // "215000".
                    musicMedia.setSize(size+"");
                    musicMedia.setTitle(tilte);
                    musicMedia.setTime(duration + "");
                    musicMedia.setUrl(url);
                    musicMedia.setAlbum(album);
                    musicMedia.setAlbumId(albumId);
                    // A case-sensitive substring check on the file path.
                    if (url.indexOf("EAGVIS/Temp") == -1) {
                        mylist.add(musicMedia);
                    }

                }
                // The cursor advances after every row, kept or not, so the loop ends once
                // isAfterLast turns true.
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return mylist;
    }
}
