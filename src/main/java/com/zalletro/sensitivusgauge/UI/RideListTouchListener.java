/*
 * Feeds every touch on the ride list to the activity's gesture detector while returning false from
 * onInterceptTouchEvent. The RecyclerView therefore never claims the gesture, and its rows still
 * receive touches as usual.
 */
package com.zalletro.sensitivusgauge.UI;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

class RideListTouchListener implements RecyclerView.OnItemTouchListener {
    final RideListActivity activity;

    RideListTouchListener(RideListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        activity.gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

}
