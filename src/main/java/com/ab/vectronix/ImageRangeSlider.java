/*
 * Builds a horizontal slider whose range, step and start value come from XML attributes. A touch
 * on the track turns the x position into a fraction, snaps it to the step and moves a guideline
 * that places the thumb. The text field accepts typed values, and focus changes snap them into
 * range. User input goes through _setValue, which notifies the listener, while SetValue only
 * redraws. refresh is the single place that repositions the guideline and rewrites the text.
 */
package com.ab.vectronix;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.telradex.common.units.FieldFormatter;

public class ImageRangeSlider extends LinearLayout {

    /**
     * Optional; when it is null, value changes are simply not reported.
     */
    protected OnValueChangedListener valueChangeListener;
    protected double Value;
    protected Guideline sliderGuideline;
    protected ConstraintLayout sliderView;
    protected ImageView sliderImage;
    protected View sliderActiveLine;
    protected View sliderInactiveLine;
    protected EditText sliderValue;
    public double MaxValue;
    public double MinValue;
    public double Step;
    public int FormatType;
    public boolean ShowUnits;
    public String CustomFormat;

    public ImageRangeSlider(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Defaults that callers may overwrite before the next refresh; refresh hands FormatType
        // and CustomFormat to FieldFormatter.Update.
        FormatType = 6;
        CustomFormat = null;
        ShowUnits = false;
        // Double.parseDouble throws on a missing attribute, which stops parsing there. Value comes
        // last, so a slider without one keeps its range and step and starts at 0.
        try {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageRangeSlider, 0, 0);

            String minRange = a.getString(R.styleable.ImageRangeSlider_MinValue);
            String maxRange = a.getString(R.styleable.ImageRangeSlider_MaxValue);
            String step = a.getString(R.styleable.ImageRangeSlider_Step);
            String value = a.getString(R.styleable.ImageRangeSlider_Value);
            // The attribute strings are read before recycling, so parsing afterwards does not
            // touch the TypedArray.
            a.recycle();
            MinValue = Double.parseDouble(minRange);
            MaxValue = Double.parseDouble(maxRange);
            Step = Double.parseDouble(step);
            Value = Double.parseDouble(value);
        } catch (Exception ex) {

        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.image_range_slider, this, true);

        sliderView = findViewById(R.id.slider_view);
        sliderImage = findViewById(R.id.iv_sliderButton);
        sliderGuideline = findViewById(R.id.percentageGuideline);
        sliderActiveLine = findViewById(R.id.slider_bar_active);
        sliderInactiveLine = findViewById(R.id.slider_bar_bg);
        sliderValue = findViewById(R.id.et_value);
        // Handles every touch event, including down, move and up, and returns true so that move
        // events keep arriving while dragging.
        sliderView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                float width = motionEvent.getX();

                // For example, a 400 px wide track touched at x = 100 gives 0.25. A drag past
                // either edge is clamped to 0 or 1.
                double percentage = width / sliderView.getWidth();
                if (percentage > 1)
                    percentage = 1;
                else if (percentage < 0)
                    percentage = 0;

                double valueSel = getValueFromPercent(percentage);

                _setValue(valueSel);
                refresh();
                return true;
            }
        });

        sliderValue.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                try {
                    // Runs on gaining and on losing focus. Unparsable text is ignored and the
                    // field is rewritten with the current value; a typed value is kept within
                    // MinValue..MaxValue and snapped to the step.
                    double value = Double.parseDouble(sliderValue.getText().toString());
                    // Maps the typed value to a fraction, clamps it, and maps it back to snap it.
                    // With 0..1000, typing 1234 gives 1.234, which is clamped to 1 and becomes
                    // 1000.
                    _setValue(getValueFromPercent(Math.max(0, Math.min(1, getPercentFromValue(value)))));
                } catch (Exception ex) {
                }
                refresh();
            }
        });
    }

    /**
     * Snapping is relative to MinValue, and Math.round rounds halves up. With 0..1000, step 100
     * and 0.25, the value is 2.5 rounded to 3, so 300. With 100..1000, step 100 and 0.5, the value
     * is 450 / 100 = 4.5, rounded to 5, which gives 100 + 500 = 600.
     */
    public double getValueFromPercent(double percentage) {
        double range = MaxValue - MinValue;
        // Map the percentage onto the range, snapped to the step size

        return MinValue + ((Math.round(range * percentage / Step)) * Step);
    }

    public void refresh() {
        // Move the guideline accordingly to current value.
        double percentage = getPercentFromValue(Value);

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) sliderGuideline.getLayoutParams();
        // guidePercent is a float fraction of the parent's width. A Value outside
        // MinValue..MaxValue, which is possible only through SetValue, gives a fraction outside
        // 0..1.
        params.guidePercent = (float) percentage;
        sliderGuideline.setLayoutParams(params);

        if (ShowUnits) {
            findViewById(R.id.tv_units).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tv_units).setVisibility(View.GONE);
        }

        // Rewrites the text field from Value on every refresh, which also replaces any text the
        // user typed but did not commit.
        FieldFormatter.Update(sliderValue, Value, FormatType, CustomFormat);
    }

    /**
     * The path for user input: it stores the value, notifies the listener and then redraws.
     */
    private void _setValue(double value) {
        Value = value;
        ValueChanged();
        refresh();
    }

    /**
     * The path for programmatic updates: it does not notify the listener and does not clamp or
     * snap the value.
     */
    public void SetValue(double value) {
        Value = value;
        refresh();
    }

    public void ValueChanged() {
        if (valueChangeListener != null)
            valueChangeListener.onValueChanged(this, Value);
    }

    public double GetValue() {
        return Value;
    }

    /**
     * The inverse of getValueFromPercent without snapping. With 100..1000, a value of 550 gives
     * 450 / 900 = 0.5.
     */
    public double getPercentFromValue(double value) {
        double range = MaxValue - MinValue;
        return (value - MinValue) / range;
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.valueChangeListener = listener;
    }

    /**
     * Receives the slider and its new value each time a touch or a typed entry changes it.
     */
    public interface OnValueChangedListener {
        void onValueChanged(ImageRangeSlider slider, double value);
    }
}
