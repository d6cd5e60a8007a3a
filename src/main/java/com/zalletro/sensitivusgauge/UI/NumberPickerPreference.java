/*
 * A dialog preference that edits an integer between minValue and maxValue with a NumberPicker. The
 * picker's indices are reversed so the highest value appears at the top. Index i stands for
 * maxValue − i, and setPickerValue and getPickerValue convert in each direction. The value is
 * persisted as an int only when the dialog closes with OK. When the preference is not persistent,
 * SavedState carries the value through instance-state saving.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zalletro.sensitivusgauge.R;

import java.util.Locale;

public class NumberPickerPreference extends DialogPreference
{
	private final int offset = 0;

	private int minValue;
	private int maxValue;
	private String unitLabel;
	
	/**
	 * Holds the value on top of the superclass state. Parcelable needs CREATOR to rebuild it from
	 * a Parcel.
	 */
	static class SavedState extends Preference.BaseSavedState
	{

		int value;

		public SavedState(Parcel source)
		{
			super(source);
			value = source.readInt();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);
			dest.writeInt(value);
		}

		public SavedState(Parcelable superState)
		{
			super(superState);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>()
		{
			@Override
			public SavedState createFromParcel(Parcel source)
			{
				return new SavedState(source);
			}

			@Override
			public NumberPickerPreference.SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		};

	}

	private NumberPicker picker;
	private int value;

	public NumberPickerPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		setDialogLayoutResource(R.layout.numberpicker_dialog);

		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);

		setDialogIcon(null);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberPickerPreference);
		// Both default to 0, which yields a single-entry picker.
		minValue = a.getInt(R.styleable.NumberPickerPreference_minValue, 0);
		maxValue = a.getInt(R.styleable.NumberPickerPreference_maxValue, 0);
		a.recycle();

		final TypedArray b = context.obtainStyledAttributes(attrs, R.styleable.Tracker);
		unitLabel = b.getString(R.styleable.Tracker_trackerUnit);
		b.recycle();
	}

	/**
	 * Clamps to the range and then converts to a reversed index. With a range of −5..5, a value of
	 * 7 becomes 5 and index 0, and a value of −5 becomes index 10.
	 */
	void setPickerValue(int someValue)
	{
		if (picker != null)
		{
			if (someValue > maxValue)
			{
				someValue = maxValue;
			}
			else if (someValue < minValue)
			{
				someValue = minValue;
			}
			// Display values include the minus sign so the number picker code
			// can adequately display them
			picker.setValue(maxValue - someValue);
		}
	}

	/**
	 * The picker is updated first, when one exists. The field is then set to the unclamped value.
	 */
	void setCurrentValue(int aValue)
	{
		setPickerValue(aValue);
		value = aValue;
	}

	@Override
	protected void onBindDialogView(View view)
	{
		super.onBindDialogView(view);
		setPickerValue(value);
	}

	@Override
	protected View onCreateDialogView()
	{
		View view = super.onCreateDialogView();

		picker = (NumberPicker) view.findViewById(R.id.numberpicker_value);
		if (picker != null)
		{
			try
			{
				// There is one entry per value, so −5..5 gives 11 entries. Non-zero entries use
				// "%+3d", giving " +5" and " -5". Zero is written out so it shows no sign.
				String[] displayValuesArray = new String[(maxValue - minValue) + 1];

				for (int i = 0; i < displayValuesArray.length; i++)
				{
					// Highest value first
					int displayValue = maxValue - i;
					String str;
					if (displayValue != 0)
					{
						str = String.format(Locale.getDefault(), "%+3d", displayValue);
					}
					else
					{
						str = "   0";
					}

					displayValuesArray[i] = str; 
				}
				// Wrapping is off so the wheel stops at both ends instead of jumping from lowest
				// to highest.
				picker.setWrapSelectorWheel(false);
				picker.setDisplayedValues(displayValuesArray);
				picker.setMinValue(0);
				picker.setMaxValue(displayValuesArray.length - 1);

				setPickerValue(value);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		TextView textView = (TextView) view.findViewById(R.id.unit);
		if (textView != null)
		{
			if (unitLabel != null)
			{
				textView.setText(unitLabel);
			}
			else
			{
				// With no unit attribute, the label is hidden rather than left blank.
				textView.setVisibility(View.GONE);
			}
		}
		return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveSelected)
	{
		if (positiveSelected)
		{
			// The value is read back and stored only on OK. Cancel leaves the previous value
			// untouched.
			value = getPickerValue();
			persistInt(value);
			callChangeListener(value);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		// Falls back to 0 when the default-value attribute holds no integer.
		return a.getInteger(index, 0);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		// Only an exact SavedState is unpacked. Any other state goes straight to the superclass.
		if (state != null && state.getClass().equals(SavedState.class))
		{
			SavedState savedState = (SavedState) state;
			super.onRestoreInstanceState(savedState.getSuperState());
			setCurrentValue(savedState.value);
		}
		else
		{
			super.onRestoreInstanceState(state);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState()
	{
		final Parcelable statePersistable = super.onSaveInstanceState();
		// A persistent preference restores its value from storage, so only the superclass state is
		// returned.
		if (isPersistent())
		{
			return statePersistable;
		}
		final NumberPickerPreference.SavedState temp = new SavedState(statePersistable);
		temp.value = value;
		return temp;
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue)
	{
		if (restorePersistedValue)
		{
			// Falls back to 0 when nothing has been persisted yet.
			value = getPersistedInt(0);
		}
		else
		{
			value = (Integer) defaultValue;
			persistInt(value);
		}
	}

	/**
	 * This is the inverse of the index mapping. With a range of −5..5, index 3 gives 2. It returns
	 * 0 when no picker exists.
	 */
	int getPickerValue()
	{
		if (picker != null)
		{
			return maxValue - picker.getValue();
		}
		return 0;
	}
}
