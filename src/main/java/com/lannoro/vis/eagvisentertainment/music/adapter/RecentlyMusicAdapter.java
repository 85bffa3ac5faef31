/*
 * Binds each MusicIo of the list to one row of the recently_music_item layout, filling its title
 * and singer fields.
 */
package com.lannoro.vis.eagvisentertainment.music.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lannoro.vis.eagvisentertainment.R;
import com.lannoro.vis.eagvisentertainment.music.MusicIo;

import java.util.ArrayList;

/**
 * Rows of the song list: title and singer.
 */
public class RecentlyMusicAdapter extends ArrayAdapter<MusicIo> {

    public RecentlyMusicAdapter(Context context, ArrayList<MusicIo> list) {
        // Naming item_title lets ArrayAdapter's own binding find a TextView in the row; the item's
        // toString written there is then overwritten by getView.
        super(context, R.layout.recently_music_item_eagvisentertainment, R.id.item_title, list);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // super inflates the row layout or reuses view, which saves a second inflation here.
        view = super.getView(i, view, viewGroup);
        ((TextView) view.findViewById(R.id.item_title)).setText(getItem(i).getTitle());
        ((TextView) view.findViewById(R.id.item_singer)).setText(getItem(i).getArtist());
        return view;
    }
}
