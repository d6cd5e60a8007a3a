/*
 * Lists subscriptions in a RecyclerView, one row each, showing the plan id, paid-until date,
 * status with an image, and the power meter. Each row's assign button gets its own
 * AssignClickListener in onCreateViewHolder. bind stores the row's Subscription as the button's
 * tagItem tag, so the listener reports the subscription the row currently shows. The filter byte
 * set through setFilter decides which rows with a listed status offer the assign button. It
 * applies only to rows bound after the change, as setFilter calls no notify method.
 */
package com.zalletro.sensitivusgauge.UI.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalletro.sensitivusgauge.LocalDatabase;
import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.license.model.Subscription;
import com.zalletro.sensitivusgauge.license.model.SubscriptionStatus;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class MaintenanceFeeAdapter extends RecyclerView.Adapter<MaintenanceFeeAdapter.MaintenanceFeeHolder> {
    private List<Subscription> subscriptions;

    AssignListener listener;

    public MaintenanceFeeAdapter(List<Subscription> subs, AssignListener listener){
        this.subscriptions = subs;
        this.listener = listener;
    }

    /**
     * 0 means no filter; any other value is compared with each subscription's category byte in
     * bind.
     */
    byte filter;
    public void setFilter(byte filter){
        this.filter = filter;
    }

    @Override
    public void onBindViewHolder(MaintenanceFeeHolder holder, int position) {
        holder.bind(subscriptions.get(position), filter);
    }

    @Override
    public MaintenanceFeeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_maintenance_fee, parent, false);
        MaintenanceFeeHolder holder = new MaintenanceFeeHolder(itemView);
        View assignButton = holder.itemView.findViewById(R.id.assignButton);
        assignButton.setOnClickListener(new AssignClickListener(this));
        return holder;
    }

    @Override
    public int getItemCount() {
        return subscriptions.size();
    }

    public static class MaintenanceFeeHolder extends RecyclerView.ViewHolder {
        public View rootView;

        public MaintenanceFeeHolder(View v){
            super(v);
            this.rootView = v;
        }

        public void bind(Subscription sub, byte filter){
            String pmAddress = sub.getPowermeterAddress();

            TextView planId = (TextView)this.rootView.findViewById(R.id.planIdValue);
            // A category byte of -2 appends the FTP20 suffix to the plan id.
            if(sub.getSubscriptionCategory().byteValue() == -2){
                planId.setText(String.format("# %s (FTP20)", sub.getSubscriptionId()));
            }
            else{
                planId.setText(String.format("# %s", sub.getSubscriptionId()));
            }

            View assignButton = this.rootView.findViewById(R.id.assignButton);
            // The click listener set in onCreateViewHolder holds no subscription, so the tag is
            // rewritten on each bind to follow recycling.
            assignButton.setTag(R.id.tagItem, sub);

            Date d;
            String dateStr;
            DateFormat eurFormat = DateFormat.getDateInstance();
            TextView paidUntil = (TextView)this.rootView.findViewById(R.id.paidUntilValue);
            d = sub.getPaidUntil();
            // A null paid-until date leaves the field empty; otherwise the default locale's date
            // format is used.
            dateStr = d != null ? eurFormat.format(d) : "";
            paidUntil.setText(dateStr);

            TextView status = (TextView)this.rootView.findViewById(R.id.statusValue);
            String[] statusValues = this.rootView.getContext().getResources().getStringArray(R.array.subscription_status);
            SubscriptionStatus subStatus = sub.getSubscriptionStatus();

            ImageView statusImage = (ImageView)this.rootView.findViewById(R.id.statusImage);

            // An active subscription already bound to a power meter hides the assign button.
            if(subStatus == SubscriptionStatus.Active && pmAddress != null) {
                status.setText(R.string.active_and_in_use);
                statusImage.setImageResource(R.drawable.status_inactive);
                statusImage.setVisibility(View.VISIBLE);
                assignButton.setVisibility(View.INVISIBLE);
            }
            else if(subStatus != null && subStatus.ordinal() < statusValues.length){
                status.setText(statusValues[subStatus.ordinal()]);
                statusImage.setImageResource(R.drawable.status_active);
                statusImage.setVisibility(View.VISIBLE);
                // Example: with filter 0 every such row offers assign; with a non-zero filter only
                // rows whose category byte equals it do.
                if(filter == 0 || sub.getSubscriptionCategory().byteValue() == filter)
                    assignButton.setVisibility(View.VISIBLE);
                else
                    assignButton.setVisibility(View.INVISIBLE);
            }
            else{
                status.setText("");
                statusImage.setVisibility(View.INVISIBLE);
                assignButton.setVisibility(View.INVISIBLE);
            }

            TextView powermeter = (TextView)this.rootView.findViewById(R.id.powermeterValue);
            if(pmAddress != null){
                // The stored power meter name is preferred; without one, the raw address is shown.
                String pmName = LocalDatabase.getPowermeterName(pmAddress);
                if(pmName != null)
                    powermeter.setText(pmName);
                else
                    powermeter.setText(pmAddress);
            }
            else
                powermeter.setText("");
        }
    }
}
