/*
 * The header TextView is child 0, so the list inflated from the layout must be child 1.
 * onInterceptTouchEvent records where the finger went down and takes over a gesture once a
 * downward move passes touch slop while the list shows its top. From then on, onTouchEvent shows
 * the header, changes its hint when the pull passes threshold, and on release either starts a
 * refresh or hides the header again. The refreshing flag blocks new pulls until finishRefresh
 * clears it.
 */
package com.lannoro.vis.eagvisentertainment.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Pull-to-refresh container around a list. Pulling down while the list is at its top, past
 * 60 dp, and letting go calls onRefresh once; the header says it is refreshing until
 * finishRefresh. Other gestures go to the list.
 */
public class NLPullRefreshView extends LinearLayout {

    public interface RefreshListener {
        void onRefresh(NLPullRefreshView view);
    }

    private RefreshListener refreshListener;
    private TextView header;//下拉提示
    private int threshold;
    private int touchSlop;
    private float downY;
    private boolean refreshing = false;

    public NLPullRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Converted to pixels for the screen: at a density of 1.5 the threshold is 90 px.
        threshold = (int) (60 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setVisibility(GONE);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void finishRefresh() {
        refreshing = false;
        header.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // downY is set only here; onTouchEvent measures the pull from this value, so a DOWN
            // that never passed through intercept leaves it stale.
            downY = ev.getY();
        }
        return ev.getAction() == MotionEvent.ACTION_MOVE && !refreshing
                && ev.getY() - downY > touchSlop && isListAtTop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With a density of 1 the threshold is 60 px. A pull from y 10 to 50 only shows the pull
        // hint, while a pull from 10 to 210 is past the threshold.
        boolean pastThreshold = ev.getY() - downY > threshold;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                header.setVisibility(VISIBLE);
                header.setText(pastThreshold ? "松开刷新" : "下拉刷新");
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a release past the threshold starts a refresh; ACTION_CANCEL or a short
                // release falls to the branch below.
                if (ev.getAction() == MotionEvent.ACTION_UP && pastThreshold && !refreshing && refreshListener != null) {
                    refreshing = true;
                    header.setText("正在刷新...");
                    refreshListener.onRefresh(this);
                } else if (!refreshing) {
                    header.setVisibility(GONE);
                }
                break;
        }
        return true;
    }

    private boolean isListAtTop() {
        // Any child at index 1 that is not an AbsListView makes this cast throw
        // ClassCastException.
        AbsListView list = (AbsListView) getChildAt(1);
        View first = list.getChildAt(0);
        // An empty list counts as at its top. Otherwise the first visible row must be position 0
        // and must not be scrolled under the list's top padding.
        return first == null || (list.getFirstVisiblePosition() == 0 && first.getTop() >= list.getPaddingTop());
    }
}
