/*
 * Holds a single public list of MusicIo items, with no behaviour.
 */
package com.lannoro.vis.eagvisentertainment.music;

import java.util.ArrayList;

public class MusicRecentlyBen {
    public ArrayList<MusicIo> listRecently;
}
