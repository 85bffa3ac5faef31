package com.lannoro.vis.eagvisentertainment.music;

import com.lannoro.vis.eagvisentertainment.music.bean.MusicMedia;

import java.util.ArrayList;

/**
 * Plain holder for a list of recently played media entries.
 */
public class MusicRecentlyBen {
    public ArrayList<MusicMedia> listRecently;
}
