/*
 * Shows firmware updates in a RecyclerView, one row per UpdateInfo, with the version, a label with
 * an optional beta marker, and an arrow image level. Each holder gets a FirmwareClickDispatcher
 * when it is created. The dispatcher reads the holder's current firmware and calls the adapter's
 * listener, so setListener can be called at any time. setVersion affects only rows bound
 * afterwards, since nothing here calls a notify method.
 */
package com.zalletro.sensitivusgauge.UI.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.UpdateInfo;
import com.zalletro.sensitivusgauge.util.Version;

import java.util.List;
import java.util.Locale;

public class FirmwareAdapter extends RecyclerView.Adapter<FirmwareAdapter.FirmwareHolder> {

    public interface FirmwareClickListener{
        void onFirmwareClick(View v, UpdateInfo update);
    }
    private List<UpdateInfo> firmwares;
    private Version version;
    private final Context context;
    /**
     * Package-visible so FirmwareClickDispatcher can read it; null means taps are ignored.
     */
    FirmwareClickListener listener;

    public FirmwareAdapter(Context context, List<UpdateInfo> firmwares){
        this.firmwares = firmwares;
        this.context = context;
    }

    public void setVersion(Version v){
        this.version = v;
    }

    @Override
    public void onBindViewHolder(FirmwareHolder holder, int position) {
        UpdateInfo update = firmwares.get(position);
        holder.bind(update);
    }

    @Override
    public FirmwareHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.firmware_view, parent, false);
        return new FirmwareHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return this.firmwares.size();
    }

    public void setListener(FirmwareClickListener listener){
        this.listener = listener;
    }

    public class FirmwareHolder extends RecyclerView.ViewHolder{
        private View rootView;
        /**
         * Set on each bind and read by the dispatcher at tap time, so a recycled row reports the
         * update it now shows.
         */
        UpdateInfo firmware;

        public FirmwareHolder(View v){
            super(v);
            this.rootView = v;
            v.setOnClickListener(new FirmwareClickDispatcher(this, FirmwareAdapter.this));
        }

        void bind(UpdateInfo update){
            this.firmware = update;
            TextView version = (TextView)this.rootView.findViewById(R.id.versionTextView);
            // The version is shown as major.minor, e.g. 2 and 5 give 2.5, using the default
            // locale's digits.
            version.setText(String.format(Locale.getDefault(), "%d.%d", update.getFirmwareMajor(), update.getFirmwareMinor()));

            ImageView arrow = (ImageView)this.rootView.findViewById(R.id.update_arrow);
            // Level 1 marks the update whose major and minor equal the set version; with no
            // version set, every row gets level 0.
            if(FirmwareAdapter.this.version != null && update.getFirmwareMajor() == FirmwareAdapter.this.version.getMajor()
                    && update.getFirmwareMinor() == FirmwareAdapter.this.version.getMinor())
                arrow.setImageLevel(1);
            else
                arrow.setImageLevel(0);


            String news = update.getLabel();
            TextView newsTextView = (TextView)this.rootView.findViewById(R.id.newsFlashTextView);
            newsTextView.setText(update.isBeta() ? context.getString(R.string.beta_marker) + " " + news : news);
        }
    }
}
