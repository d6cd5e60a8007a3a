/*
 * Shows rides in a RecyclerView where each row can be expanded to reveal stats, with at most one
 * row expanded at a time. The adapter owns a single SelectionHandler, which onBindViewHolder hands
 * to each holder. RideClickListener on the row forwards taps to it, and it updates
 * expandedPosition and expandedHolder and calls setCollapsed. onBindViewHolder fills the row with
 * bind, then applies the collapse state from expandedPosition. The container, when not null, is
 * the view group SelectionHandler animates with a delayed transition.
 */
package com.zalletro.sensitivusgauge.UI.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.constraint.Group;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.Ride;
import com.zalletro.sensitivusgauge.UI.FlowLayout;
import com.zalletro.sensitivusgauge.metrics.FtpSpeedTracker;
import com.zalletro.sensitivusgauge.util.DurationFormat;

import java.util.List;
import java.util.Locale;

public class RideAdapter extends RecyclerView.Adapter<RideAdapter.RideHolder> {
    interface RideSelectionListener {
        void onSelectionChanged(RideHolder holder);
    }

    /**
     * The holder last expanded by a tap; it may since have been recycled to another position,
     * which SelectionHandler checks before collapsing it.
     */
    RideHolder expandedHolder;
    /**
     * Position of the expanded row, or NO_POSITION when no row is expanded.
     */
    int expandedPosition = RecyclerView.NO_POSITION;
    /**
     * One handler is shared by all holders, so the expansion state lives on the adapter rather
     * than on recycled holders.
     */
    private final RideSelectionListener selectionListener = new SelectionHandler(this);
    private final List<Ride> rides;
    final ViewGroup container;

    public RideAdapter(List<Ride> rides, ViewGroup container){
        this.rides = rides;
        this.container = container;
    }

    @Override
    public void onBindViewHolder(RideHolder holder, int position) {
        // The list passed to the constructor is used directly, so its size and order define the
        // rows.
        Ride ride = rides.get(position);
        // The listener is set on every bind; before its first bind a holder has none, and
        // RideClickListener then ignores taps.
        holder.setListener(selectionListener);
        holder.bind(ride);
        // Every position except the expanded one is collapsed, so a recycled holder does not
        // carry another row's expanded state. This runs after bind so the
        // reconnects text is already set.
        holder.setCollapsed(holder.getAdapterPosition() != expandedPosition);
    }

    @Override
    public RideHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View rideView = inflater.inflate(R.layout.item_ride, parent, false);
        RideHolder rideHolder = new RideHolder(rideView);
        return rideHolder;
    }

    @Override
    public int getItemCount() {
        return rides.size();
    }

    static class RideHolder extends RecyclerView.ViewHolder {
        /**
         * A fresh holder starts as false (expanded). setCollapsed(false) on it changes nothing, so
         * the layout's initial visibility must match the expanded state.
         */
        boolean collapsed;
        final View rootView;
        /**
         * Set by onBindViewHolder; RideClickListener calls it on each tap.
         */
        RideSelectionListener listener;

        public RideHolder(View v){
            super(v);
            this.rootView = v;
            // The click listener is attached once per holder and reads the holder's listener field
            // at tap time.
            v.setOnClickListener(new RideClickListener(this));
        }

        /**
         * SelectionHandler reads this to decide whether a tap expands or collapses the row.
         */
        final boolean isCollapsed(){ return collapsed; }

        // The stats are hidden while the row is collapsed.
        void setCollapsed(boolean collapsed){
            // The stats are touched only when the state actually changes.
            if(this.collapsed != collapsed){
                this.collapsed = collapsed;

                // A layout without the group is tolerated; only the state flag changes then.
                Group statsGroup = (Group)rootView.findViewById(R.id.stats_group);

                if(statsGroup != null)
                    statsGroup.setVisibility(collapsed ? View.GONE : View.VISIBLE);
            }

            TextView reconnects = (TextView)rootView.findViewById(R.id.ftp_20_reconnects);
            if(reconnects != null){
                // The reconnects line shows only when the row is expanded and the line has text.
                // It follows on every call, since a rebind may change the text but not the state.
                if(reconnects.getText().length() > 0 && !collapsed)
                    reconnects.setVisibility(View.VISIBLE);
                else
                    reconnects.setVisibility(View.GONE);
            }
        }

        void setListener(RideSelectionListener listener){
            this.listener = listener;
        }

        /**
         * Fills each widget that exists in the layout, and skips any lookup that returns null. It
         * leaves the visibility of the stats and the reconnects line to setCollapsed, which
         * onBindViewHolder calls afterwards.
         */
        void bind(Ride ride){
            // The date text comes already formatted from the ride.
            TextView dateValue = (TextView)rootView.findViewById(R.id.rideDateValue);
            if(dateValue != null)
                dateValue.setText(ride.getDateTimeText());

            // The duration is formatted by DurationFormat; the same value is compared with the FTP
            // sample capacity below.
            TextView time = (TextView)rootView.findViewById(R.id.rideDurationValue);
            if(time != null)
                time.setText(DurationFormat.format(ride.getDuration()));

            // setWattValue shows power values below zero as "-".
            setWattValue(R.id.average_power_value, ride.getAveragePower());
            setWattValue(R.id.max_power_value, ride.getMaxPower());

            // The FTP20 value is shown only when the FTP20 is completed and the duration reaches
            // FtpSpeedTracker's sample capacity. Otherwise it reads as incomplete.
            if(ride.isFtp20Completed() && ride.getDuration() >= FtpSpeedTracker.getSampleCapacity())
                setWattValue(R.id.ftp_20_value, ride.getFtp20());
            else {
                // The incomplete text replaces any value left from the holder's previous ride.
                TextView ftp20 = (TextView) rootView.findViewById(R.id.ftp_20_value);
                if(ftp20 != null)
                    ftp20.setText(R.string.incomplete);
            }

            // setCollapsed later tests the reconnect text set here to decide whether the line
            // shows.
            TextView reconnects = (TextView)rootView.findViewById(R.id.ftp_20_reconnects);
            if(reconnects != null){
                // Connects minus one gives the reconnect count, e.g. 3 connects give 2. With 0 or 1
                // connects the text is cleared.
                int pauses = ride.getConnects() - 1;
                if(pauses > 0)
                    reconnects.setText(reconnects.getContext().getResources().getQuantityString(R.plurals.reconnects_during_test, pauses,
                            pauses));
                else
                    reconnects.setText("");
            }

            // Tags are rebuilt on each bind: removeAllViewsInLayout drops the previous ride's
            // chips, then one TextView with the tag_button background is added for each set bit.
            FlowLayout tags = (FlowLayout)rootView.findViewById(R.id.ride_tags);

            if(tags != null) {
                Context context = rootView.getContext();
                tags.removeAllViewsInLayout();
                int flags = ride.getTags();

                // Bits are checked in a fixed order, so chips appear as 0x40 first, then 1, 2, 4,
                // 8, 0x10 and 0x20; e.g. flags 0x41 give the customer-support chip followed by the
                // home-trainer chip.
                if((flags & 0x40) != 0){
                    TextView tag = new TextView(context);
                    tag.setText(R.string.requested_by_customer_support);
                    Resources res = context.getResources();
                    //noinspection deprecation
                    tag.setBackground(res.getDrawable(R.drawable.tag_button));
                    tags.addView(tag);
                }

                if((flags & 1) != 0){
                    TextView tag = new TextView(context);
                    tag.setText(R.string.home_trainer);
                    Resources res = context.getResources();
                    //noinspection deprecation
                    tag.setBackground(res.getDrawable(R.drawable.tag_button));
                    tags.addView(tag);
                }
                if((flags & 2) != 0){
                    TextView tag = new TextView(context);
                    tag.setText(R.string.outdoor);
                    Resources res = context.getResources();
                    //noinspection deprecation
                    tag.setBackground(res.getDrawable(R.drawable.tag_button));
                    tags.addView(tag);
                }
                if((flags & 4) != 0){
                    TextView tag = new TextView(context);
                    tag.setText(R.string.recovery_ride);
                    Resources res = context.getResources();
                    //noinspection deprecation
                    tag.setBackground(res.getDrawable(R.drawable.tag_button));
                    tags.addView(tag);
                }
                if((flags & 8) != 0){
                    TextView tag = new TextView(context);
                    tag.setText(R.string.training_ride);
                    Resources res = context.getResources();
                    //noinspection deprecation
                    tag.setBackground(res.getDrawable(R.drawable.tag_button));
                    tags.addView(tag);
                }
                if((flags & 0x10) != 0){
                    TextView tag = new TextView(context);
                    tag.setText(R.string.valid_ftp_20_test);
                    Resources res = context.getResources();
                    //noinspection deprecation
                    tag.setBackground(res.getDrawable(R.drawable.tag_button));
                    tags.addView(tag);
                }
                if((flags & 0x20) != 0){
                    TextView tag = new TextView(context);
                    tag.setText(R.string.casual_commute);
                    Resources res = context.getResources();
                    //noinspection deprecation
                    tag.setBackground(res.getDrawable(R.drawable.tag_button));
                    tags.addView(tag);
                }
            }

            TextView name = (TextView)rootView.findViewById(R.id.rideComment);

            if(name != null){
                String title = ride.getComment();
                // A null or empty comment hides the comment line entirely rather than leaving
                // blank space.
                if(title != null && !title.equals("")){
                    name.setVisibility(View.VISIBLE);
                    name.setText(ride.getComment());
                }
                else
                    name.setVisibility(View.GONE);
            }

            ImageView uploadedIcon = (ImageView)rootView.findViewById(R.id.uploadedIcon);

            if(uploadedIcon != null) {
                boolean uploaded = ride.getSynced();
                Log.d("RideAdapter", "Setting uploaded to " + uploaded + " for " + getAdapterPosition());
                // Level 1 of the icon marks a synced ride, level 0 an unsynced one.
                uploadedIcon.setImageLevel(uploaded ? 1 : 0);
            }
            else
                Log.w("RideAdapter", "Can't find image button");

            // Stored under tag_ride, replacing the previous ride's tag when the holder is
            // recycled.
            rootView.setTag(R.id.tag_ride, ride);
        }

        /**
         * Writes the value as e.g. "250 W" in the default locale; a negative value is shown as a
         * single dash.
         */
        private void setWattValue(int id, int value){
            TextView widget = (TextView)rootView.findViewById(id);
            if(widget != null){
                if(value >= 0)
                    widget.setText(String.format(Locale.getDefault(), "%d W", value));
                else
                    widget.setText("-");
            }
        }
    }
}
