package com.lannoro.vis.eagvisentertainment.music.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lannoro.vis.eagvisentertainment.R;
import com.lannoro.vis.eagvisentertainment.music.bean.User;

import java.util.List;

/**
 * Rows of the device list, each showing the device's name. The chosen row is drawn in blue.
 */
public class ListStringName extends ArrayAdapter<User> {
    private int selected = 0;//选中的设备
    /**
     * MusicActivity also marks a row from its worker thread, so the redraw is posted to the main
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public ListStringName(Context context, List<User> list) {
        super(context, R.layout.list_name_item_eagvisentertainment, list);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        TextView name = (TextView) super.getView(i, view, viewGroup);
        name.setText(getItem(i).getName());
        name.setTextColor(i == selected ? Color.WHITE : Color.BLACK);
        name.setBackgroundColor(i == selected ? Color.rgb(0x15, 0x65, 0xC0) : Color.TRANSPARENT);
        return name;
    }

    public void notifySelected(int i) {
        selected = i;
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }
}
