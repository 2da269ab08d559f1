/*
 * Dialog preference for choosing an integer between a minimum and a maximum with a seek bar whose
 * progress runs from 0 to max minus min. The three setters keep min below max and the value inside
 * the range, calling one another as needed and updating the views once the dialog layout is bound.
 * onBindDialogView fills the min, value and max labels and makes the value label follow the drag.
 * The value is committed and passed to callChangeListener only when the positive button is
 * pressed. Range and value go into the saved instance state when it is a Bundle.
 */
package com.priravik.driver.widgets;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.priravik.driver.app.AppConstants;
import com.priravik.driver.app.AppSettings;
import com.priravik.driver.app.FontUtils;
import com.priravik.driver.ui.utils.DialogHelper;
import com.priravik.driver5.R;

public class SeekBarPreference extends DialogPreference implements AppConstants {
	
	/**
	 * Together these defaults give a 0..1 range with value 0.
	 */
	private int minValue = 0;
	private int currentValue = 0;
	private int maxValue = 1;
	
	private TextView minView;
	private TextView valueView;
	private TextView maxView;
	private SeekBar seekBar;
	
	/**
	 * When null, values are shown as plain numbers.
	 */
	private ValueFormatter formatter;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * withUnit only matters to a formatter; without one, both forms give String.valueOf(value).
	 */
	private String formatValue(int value, boolean withUnit) {
		if (formatter == null) {
			return String.valueOf(value);
		} else {
			return formatter.format(value, withUnit);
		}
	}

    private String formatValueLabel(int value) {
        return formatValue(value, true);
    }
    
    /**
     * Example: with min 7 and value 9, setMaxValue(5) calls setMinValue(4), which sets the seek
     * bar max to 1; the value 9 is then lowered to 5.
     */
    public void setMaxValue(int maxValue) {
    	this.maxValue = maxValue;
		if (maxView != null) {
			maxView.setText(formatValueLabel(maxValue));
		}
		
		// A strict min below max keeps the seek bar's max at 1 or more.
		if (minValue >= maxValue) {
			setMinValue(maxValue - 1);
		} else if (seekBar != null) {
			seekBar.setMax(maxValue - minValue);
		}
		
		if (currentValue > maxValue) {
			setCurrentValue(maxValue);
		}
    }
    
    public void setFormatter(ValueFormatter formatter) {
    	this.formatter = formatter;
    }
    
    /**
     * Mirror of setMaxValue: with max 5, setMinValue(10) calls setMaxValue(11), and a value below
     * 10 is then raised to 10.
     */
    public void setMinValue(int minValue) {
    	this.minValue = minValue;
		if (minView != null) {
			minView.setText(formatValue(minValue, false));
		}
		
		if (minValue >= maxValue) {
			setMaxValue(minValue + 1);
		} else if (seekBar != null) {
			seekBar.setMax(maxValue - minValue);
		}
		
		if (currentValue < minValue) {
			setCurrentValue(minValue);
		}
    }
    
    public void setCurrentValue(int currentValue) {
    	// Clamped into [min, max]: for a range of 2..8, 12 is stored as 8 and -1 as 2.
    	this.currentValue = Math.max(minValue, Math.min(currentValue, maxValue));
		if (valueView != null) {
			valueView.setText(formatValueLabel(this.currentValue));
		}
		if (seekBar != null) {
			seekBar.setProgress(currentValue - minValue);
		}
    }
    
    @Override
    protected void onBindDialogView(View view) {
    	super.onBindDialogView(view);
    	if (view != null) {
			TextView minView = (TextView) view.findViewById(R.id.min);
			TextView valueView = (TextView) view.findViewById(R.id.value);
			TextView maxView = (TextView) view.findViewById(R.id.max);
	    	SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekbar);

	    	this.minView = minView;
	    	this.valueView = valueView;
	    	this.maxView = maxView;
	    	this.seekBar = seekBar;
	    	
	    	// Captured at bind time. The listener below labels progress with this min, not with
	    	// later changes.
	    	final int min = this.minValue;
	    	final int max = this.maxValue;
	    	final int value = this.currentValue;
	    	
	    	// The min label omits the unit, while the value and max labels include it.
	    	minView.setText(formatValue(min, false));
	    	valueView.setText(formatValueLabel(value));
	    	maxView.setText(formatValueLabel(max));
	    	// Example: min 5, max 15, value 8 gives a seek bar max of 10 and progress 3.
	    	seekBar.setMax(max - min);
	    	seekBar.setProgress(value - min);
	    	
	    	seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
					// Only the label follows the drag; the value changes when the dialog is confirmed.
		    		if (SeekBarPreference.this.valueView != null) {
		    			SeekBarPreference.this.valueView.setText(formatValueLabel(progress + min));
		    		}
				}
				@Override
				public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
				}
				@Override
				public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
				}
	    	});
	    	
	    	FontUtils.applyRegularFontScale(false, minView, valueView, maxView);
    	}
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
    	super.onClick(dialog, which);
    	// Only the positive button stores a value, computed as progress plus the current minValue:
    	// progress 3 with min 5 stores 8.
    	if (which == DialogInterface.BUTTON_POSITIVE) {
    		if (seekBar != null) {
    			currentValue = seekBar.getProgress() + minValue;
    			callChangeListener(currentValue);
    		}
    	}
    }

    @SuppressLint("InflateParams")
    @Override
    protected View onCreateDialogView() {
		View view;
		try {
			int theme = R.style.TaximaximDialog;
			if  (Build.VERSION.SDK_INT >= 11) {
				Resources.Theme t = getContext().getTheme();
				TypedValue outValue = new TypedValue();
				if (t.resolveAttribute(android.R.attr.alertDialogTheme, outValue, true)) {
					if (outValue.resourceId != 0) {
						theme = outValue.resourceId;
					}
				}
			}
			
			Context customContext = new ContextThemeWrapper(getContext(), theme);
			LayoutInflater li = LayoutInflater.from(customContext);
			view = li.inflate(R.layout.seekbar, null, false);
		} catch (Throwable e) {
			view = new View(getContext());
		}
		
		return view;
    }
    
    @Override
	protected void onDialogClosed(boolean positiveResult) {
		Dialog dialog = getDialog();
		if (dialog != null) {
			DialogHelper.cleanUp(dialog);
		}
	}

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
    	super.onRestoreInstanceState(state);
		
		TextView minView2;
		TextView valueView2;
		TextView maxView2;
		SeekBar seekBar2;
		
		int min, value, max;
		
		// A Bundle is read with the keys onSaveInstanceState writes, falling back to 0, 0 and 1;
		// the values are assigned directly, without the setters' clamping. For other state, the
		// current fields are pushed back into the views.
		if (state instanceof Bundle) {
			Bundle b = (Bundle) state;
			// super.getClass() returns the runtime class, just as getClass() does, so the keys
			// depend on the concrete class name.
			String prefix = super.getClass().getName();
			
			min = b.getInt(prefix + ".min", 0);
			value = b.getInt(prefix + ".value", 0);
			max = b.getInt(prefix + ".max", 1);
			
			this.minValue = min;
			this.currentValue = value;
			this.maxValue = max;
		} else {
			min = this.minValue;
			max = this.maxValue;
			value = this.currentValue;
		}
		minView2 = this.minView;
    	valueView2 = this.valueView;
    	maxView2 = this.maxView;
    	seekBar2 = this.seekBar;
    	
    	if (minView2 != null) {
    		minView2.setText(formatValue(min, false));
    	}
    	if (valueView2 != null) {
    		valueView2.setText(formatValueLabel(value));
    	}
    	if (maxView2 != null) {
    		maxView2.setText(formatValueLabel(max));
    	}
		if (seekBar2 != null) {
	    	seekBar2.setMax(max - min);
	    	seekBar2.setProgress(value - min);
		}
    }
    
	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		// Nothing extra is saved unless the parent's state is a Bundle.
		if (superState instanceof Bundle) {
			Bundle b = (Bundle) superState;
			String prefix = super.getClass().getName();
			b.putInt(prefix + ".min", this.minValue);
			b.putInt(prefix + ".value", this.currentValue);
			b.putInt(prefix + ".max", this.maxValue);
		}
		return superState;
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		
		// After the dialog is shown, its decor is restyled without font scaling and
		// AppSettings.hardwareAccelerated is applied to it.
		Dialog dialog = getDialog();
		if (dialog != null) {
			DialogHelper.setDecorEnabled(false, dialog);
			DialogHelper.applyHardwareAcceleration(dialog, AppSettings.hardwareAccelerated);
		}
	}

	/**
	 * Receives the value and whether a unit is wanted.
	 */
	public interface ValueFormatter {
		String format(int value, boolean withUnit);
	}
	
}
