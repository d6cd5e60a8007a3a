/*
 * Compound widget that inflates a wide or narrow layout into itself and shows a name, a value, a
 * unit and an average in child text views. Every constructor runs initAttributes, which reads the
 * custom XML attributes, inflates the chosen layout and then applies text and styles. setWide
 * later switches arrangement by applying the other layout resource's constraints to the existing
 * children instead of inflating again. Setters look children up by id and quietly do nothing when
 * a child is missing, while setValue uses a view cached at inflation.
 */
package com.zalletro.sensitivusgauge.trackers;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalletro.sensitivusgauge.R;

public class Tracker extends RelativeLayout {
    /**
     * Root constraint layout of the inflated content; it stays null if no inflater was available,
     * and then setWide only updates the flag.
     */
    ConstraintLayout layout;
    private boolean wide;
    private TextView valueView;
    /**
     * Free-form int taken from XML and returned as is; this class never interprets it.
     */
    private int trackType;

    public Tracker(Context context) {
        super(context);
        this.initAttributes(context, null);
    }

    public Tracker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initAttributes(context, attrs);
    }

    public Tracker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initAttributes(context, attrs);
    }

    public boolean isWide() {
        return wide;
    }

    /**
     * Shows a dash as the placeholder for no value.
     */
    public void resetValue() {
        setValue("-");
    }

    public int getTrackType() {
        return trackType;
    }

    public void setAverage(String value) {
        TextView tv = findViewById(R.id.tracker_average);
        if (tv != null) {
            tv.setText(value);
        }
    }

    public void setAverageAppearance(int resID) {
        TextView tv = findViewById(R.id.tracker_average);
        if (tv != null) {
            tv.setTextAppearance(getContext(), resID);
        }
    }

    public void setName(String name) {
        TextView tv = findViewById(R.id.tracker_name);
        if (tv != null) {
            tv.setText(name);
        }
    }

    public void setName(int id) {
        TextView tv = findViewById(R.id.tracker_name);
        if (tv != null) {
            tv.setText(getResources().getString(id));
        }
    }

    public void setNameAppearance(int resID) {
        TextView tv = findViewById(R.id.tracker_name);
        if (tv != null) {
            tv.setTextAppearance(getContext(), resID);
        }
    }

    public void setTrackType(int trackType) {
        this.trackType = trackType;
    }

    public void setUnit(String value) {
        TextView tv = findViewById(R.id.tracker_unit);
        if (tv != null) {
            tv.setText(value);
        }
    }

    public void setUnitAppearance(int resID) {
        TextView tv = findViewById(R.id.tracker_unit);
        if (tv != null) {
            tv.setTextAppearance(getContext(), resID);
        }
    }

    /**
     * Uses the cached view rather than findViewById, so it does nothing until inflation has filled
     * valueView.
     */
    public void setValue(String value) {
        if (valueView != null) {
            valueView.setText(value);
        }
    }

    public void setValueAppearance(int resID) {
        TextView tv = findViewById(R.id.tracker_value);
        if (tv != null) {
            tv.setTextAppearance(getContext(), resID);
        }
    }

    public void setWide(boolean wide) {
        // Nothing happens when the flag is unchanged, which avoids a needless constraint rebuild.
        if (this.wide != wide) {
            this.wide = wide;
            if (layout != null) {
                ConstraintSet set = new ConstraintSet();
                // Copies only constraints from the target layout resource; applyTo matches views
                // by id, so both layouts must use the same child ids.
                set.clone(getContext(),
                        wide ? R.layout.tracker_wide : R.layout.tracker_narrow);
                set.applyTo(layout);
            }
        }
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray attributes = null;
        if (attrs != null) {
            attributes = context.obtainStyledAttributes(attrs, R.styleable.Tracker);
        }

        // Without XML attributes the defaults stay in place: type 0 and narrow.
        if (attributes != null) {
            trackType = attributes.getInt(R.styleable.Tracker_trackerValueType, 0);
            wide = attributes.getBoolean(R.styleable.Tracker_trackerWide, false);
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // wide must already be read from the attributes here, because it decides which layout
            // gets inflated.
            inflater.inflate(isWide() ? R.layout.tracker_wide : R.layout.tracker_narrow, this);
            layout = findViewById(R.id.tracker_layout);
            valueView = findViewById(R.id.tracker_value);
        }

        // Text and style values are applied only after inflation, since the setters need the child
        // views.
        if (attributes != null) {
            setName(attributes.getString(R.styleable.Tracker_trackerName));
            setUnit(attributes.getString(R.styleable.Tracker_trackerUnit));
            setAverage(attributes.getString(R.styleable.Tracker_trackerAverage));
            // -1 serves as the 'not set' marker; only a real resource id changes the appearance.
            int id = attributes.getResourceId(R.styleable.Tracker_trackerNameAppearance, -1);
            if (id != -1) {
                setNameAppearance(id);
            }
            id = attributes.getResourceId(R.styleable.Tracker_trackerUnitAppearance, -1);
            if (id != -1) {
                setUnitAppearance(id);
            }
            id = attributes.getResourceId(R.styleable.Tracker_trackerAverageAppearance, -1);
            if (id != -1) {
                setAverageAppearance(id);
            }
            id = attributes.getResourceId(R.styleable.Tracker_trackerValueAppearance, -1);
            if (id != -1) {
                setValueAppearance(id);
            }

            // TypedArray must be recycled after use, and this is done last because the reads above
            // still need it.
            attributes.recycle();
        }
    }
}
