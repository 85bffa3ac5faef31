/*
 * A title-less Dialog whose whole content is one ProgressBar; showDialog builds it and shows it in
 * one call, and the caller keeps the returned instance to dismiss it.
 */
package com.lannoro.vis.eagvisentertainment.tools;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * 加载圈: a dialog that shows only a turning progress circle.
 */
public class MyDialog extends Dialog {

    public MyDialog(Context context) {
        super(context);
        // Window features must be requested before content is set, so this call has to stay above
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(context));
    }

    public static MyDialog showDialog(Context context) {
        MyDialog dialog = new MyDialog(context);
        dialog.show();
        return dialog;
    }
}
