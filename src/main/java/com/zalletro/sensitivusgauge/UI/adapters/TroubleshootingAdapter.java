/*
 * Shows an array of ButtonOption stimuli as tappable text rows and reports each tap, with the
 * option's index, to the listener given at construction. setStimuli replaces the array and
 * refreshes the whole list. Before the first call the list is empty, because getItemCount reports
 * 0 for a null array.
 */
package com.zalletro.sensitivusgauge.UI.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.UI.statemachine.ButtonOption;

public class TroubleshootingAdapter extends RecyclerView.Adapter<TroubleshootingAdapter.StimulusHolder> {

    public interface StimulusClickListener{
        void onStimulusClick(View stimulus, int stimulusId);
    }

    private final StimulusClickListener listener;
    private ButtonOption[] stimuli;

    public TroubleshootingAdapter(StimulusClickListener listener){
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(StimulusHolder holder, int position) {
        // Positions outside the array leave the holder as it was instead of throwing.
        if(position >= 0 && position < stimuli.length)
            holder.bind(stimuli[position]);
    }

    @Override
    public StimulusHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.troubleshooting_stimulus, parent, false);
        return new StimulusHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return stimuli != null ? stimuli.length : 0;
    }

    public void setStimuli(ButtonOption[] stimuli){
        this.stimuli = stimuli;
        this.notifyDataSetChanged();
    }

    class StimulusHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private int stimulusId;

        public StimulusHolder(View itemView) {
            super(itemView);
        }

        void bind(ButtonOption stimulus){
            TextView textField = (TextView)itemView.findViewById(R.id.stimulus_text);
            if(textField != null)
                textField.setText(stimulus.textResource);
            // The index is stored rather than the option, so a tap reports the value from the
            // latest bind even after recycling.
            this.stimulusId = stimulus.optionIndex;
            // The holder registers itself as the click listener here, so a row becomes tappable
            // once it is first bound.
            this.itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            listener.onStimulusClick(this.itemView, this.stimulusId);
        }
    }
}
