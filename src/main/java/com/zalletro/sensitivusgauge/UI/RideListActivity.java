/*
 * Screen that lists stored rides and offers to delete a ride when a long, mostly horizontal
 * rightward fling starts on its row. onCreate copies every ride from LocalDatabase into a list
 * behind a RideAdapter, shows the empty-list view when there are none, and adds a
 * RideListTouchListener to the RecyclerView. The activity is its own gesture and double-tap
 * listener through a GestureDetectorCompat. onFling is the only callback that acts; the others log
 * the event or just return. The fling distance limit is taken from the display width in onCreate.
 */
package com.zalletro.sensitivusgauge.UI;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zalletro.sensitivusgauge.LocalDatabase;
import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.Ride;
import com.zalletro.sensitivusgauge.UI.adapters.RideAdapter;

import java.text.DateFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class RideListActivity extends android.support.v7.app.AppCompatActivity
    implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

  RideAdapter adapter;

  List<Ride> rides;

  android.support.v4.view.GestureDetectorCompat gestureDetector;

  /**
   * Half the display width in pixels, set in onCreate; a fling must travel further than this
   * horizontally to act.
   */
  private int swipeThreshold;

  RecyclerView recyclerView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_ride_list);

    // These many pixels is a serious swipe.
    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dm);
    // On a display 1080 pixels wide this gives 540, so a 500-pixel fling is ignored.
    swipeThreshold = dm.widthPixels / 2;

    Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
    }

    android.support.v7.app.ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    if (recyclerView != null) {
      recyclerView.setHasFixedSize(true);
      LinearLayoutManager layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      Ride[] rideArray = LocalDatabase.getRides();
      int rideCount = rideArray.length;
      // With no rides, adapter and rides stay null and the empty-list view is shown instead.
      if (rideCount > 0) {
        ViewGroup rootView = (ViewGroup) findViewById(R.id.ride_layout);
        // Copied into a LinkedList rather than wrapped as the array, so the adapter gets a list
        // that supports removal.
        rides = new LinkedList<>();
        Collections.addAll(rides, rideArray);
        adapter = new RideAdapter(rides, rootView);
        recyclerView.setAdapter(adapter);
      } else {
        View emptyList = findViewById(R.id.empty_list);
        if (emptyList != null) {
          emptyList.setVisibility(View.VISIBLE);
        }
      }

      // The touch listener is added whether or not any rides were loaded.
      recyclerView.addOnItemTouchListener(
          new RideListTouchListener(this));

    }

    // The activity is both the gesture listener and the double-tap listener, so the callbacks
    // below run for the events fed to this detector.
    gestureDetector = new android.support.v4.view.GestureDetectorCompat(this, this);
    gestureDetector.setOnDoubleTapListener(this);
  }

  @Override
  public boolean onDoubleTap(MotionEvent motionEvent) {
    if (motionEvent != null) {
      Log.d("RideListActivity", "onDoubleTap: " + motionEvent.toString());
    } else {
      Log.d("RideListActivity", "onDoubleTap: NULL");
    }
    return true;
  }

  @Override
  public boolean onDoubleTapEvent(MotionEvent motionEvent) {
    if (motionEvent != null && motionEvent.getAction() == MotionEvent.ACTION_UP) {
      Log.d("RideListActivity", "onDoubleTapEvent: " + motionEvent.toString());
    }
    return true;
  }

  @Override
  public boolean onDown(MotionEvent motionEvent) {
    return true;
  }

  @Override
  public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
    // A missing start or end event ends handling without doing anything.
    if (start == null || end == null) {
      return true;
    }

    // Ignore flings that are not mostly horizontal.
    float dx = end.getX() - start.getX();
    float adx = Math.abs(dx);
    // Horizontal travel must exceed eight times the vertical travel. dx 400 with dy 60 gives 400 ≤
    // 480 and is ignored, while dx 500 with dy 40 passes against 320.
    if (adx <= 8 * Math.abs(end.getY() - start.getY())) {
      return true;
    }

    // Ignore soft swipes.
    if (adx <= swipeThreshold) {
      return true;
    }

    float dy = end.getY() - start.getY();
    long duration = end.getEventTime() - start.getEventTime();
    if (dx > 0) {
      Log.d("RideListActivity", String.format(Locale.getDefault(), "onFlingRight(%f,%f) dt=%d", dx, dy, duration));
      // The row is found at the fling's starting point, so the ride offered for deletion is the
      // one where the swipe began.
      View view = recyclerView.findChildViewUnder(start.getX(), start.getY());
      if (view != null) {
        Ride ride = (Ride) view.getTag(R.id.tag_ride);
        // Rows must carry their Ride under tag_ride; a missing ride or date shows no dialog.
        if (ride != null && ride.getDate() != null) {
          String message = getString(R.string.delete_ride, DateFormat.getDateTimeInstance().format(ride.getDate()));
          android.support.v7.app.AlertDialog.Builder alert =
              new android.support.v7.app.AlertDialog.Builder(this, R.style.AlertDialog);
          alert.setTitle(message);
          // The ride goes to RideDeleteListener on the positive button; no negative button is
          // added.
          alert.setPositiveButton(R.string.delete,
              new RideDeleteListener(this, ride));
          alert.show();
        }
      }
    } else {
      // Leftward flings are only logged.
      Log.d("RideListActivity", String.format(Locale.getDefault(), "onFlingLeft(%f,%f) dt=%d", dx, dy, duration));
    }

    return true;
  }

  @Override
  public void onLongPress(MotionEvent motionEvent) {
    if (motionEvent != null) {
      Log.d("RideListActivity", "onLongPress: " + motionEvent.toString());
    } else {
      Log.d("RideListActivity", "onLongPress: (NULL)");
    }
  }

  @Override
  public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
    return true;
  }

  @Override
  public void onShowPress(MotionEvent motionEvent) {
    if (motionEvent != null) {
      Log.d("RideListActivity", "onShowPress: " + motionEvent.toString());
    } else {
      Log.d("RideListActivity", "onShowPress: NULL");
    }
  }

  @Override
  public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
    if (motionEvent != null) {
      Log.d("RideListActivity", "onSingleTapConfirmed: " + motionEvent.toString());
    } else {
      Log.d("RideListActivity", "onSingleTapConfirmed: NULL");
    }
    return true;
  }

  @Override
  public boolean onSingleTapUp(MotionEvent motionEvent) {
    return true;
  }
}
