/*
 * Horizontal compass strip inflated from a layout. refresh rebuilds tick marks on an 11.25-degree
 * grid across a 225-degree span around CompassValue. Each tick is placed with a generated vertical
 * guideline at its fractional position and fades as it steps away from the center. Multiples of 45
 * degrees become labels such as N or NE, and the center text shows the heading. Callers set
 * CompassValue and then call refresh.
 */
package com.ab.vectronix.model;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Guideline;

import com.ab.vectronix.R;
import com.telradex.common.units.FieldFormatter;

public class VectronixCompassView extends LinearLayout {

    public final int FieldOfView = 225; // Degrees shown across the view

    /**
     * Number of grid steps each pass walks, so each side shows at most this many ticks.
     */
    public final int TicksPerSide = 10;

    public final int CenterTickSpacing = 15; // Ticks closer than this to the center value are not drawn

    /**
     * Number of initial steps skipped by the second pass; at 0 it skips only step 0, the grid
     * point the first pass already handled.
     */
    public final int SkipTicksAtCenter = 0;

    /**
     * Heading in whole degrees; refresh reduces it modulo 360, which in Java keeps negative values
     * negative.
     */
    public int CompassValue = 0;

    public ConstraintLayout tickview;

    public VectronixCompassView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.vectronix_compass, this, true);

        tickview = findViewById(R.id.tickview);

        refresh();
    }

    public void refresh() {
        CompassValue %= 360;

        // heading at the left edge of the view
        int startValueLeft = CompassValue - FieldOfView / 2;

        float centertickAngle;

        int counter = 0;

        tickview.removeAllViews();

        // The first pass starts one step above the grid point at or below the heading. For heading
        // 100 that gives 100 - 100 % 11.25 = 90, then 101.25. Step 0 is skipped, so drawing starts
        // at 90 and walks left.
        centertickAngle = CompassValue;
        centertickAngle -= CompassValue % 11.25f;
        centertickAngle += 11.25f;

        for (int i = 0; i < TicksPerSide; i++) {

            // Skip the first tick and any tick too close to the center
            if (Math.abs(centertickAngle - CompassValue) > CenterTickSpacing && counter > 0) {
                // Position is the tick's offset from the left-edge heading divided by the field of
                // view. For heading 100, the left edge is 100 - 112 = -12, so 78.75 sits at 90.75
                // / 225 ≈ 0.403. Alpha drops by 0.1 per step, down to 0.1 at step 9.
                drawTick((centertickAngle - startValueLeft) / FieldOfView, (int) centertickAngle, 1f - (counter * 0.1f));
            }
            centertickAngle -= 11.25f;

            counter++;
        }
        counter = 0;

        // re-init center tick angle
        centertickAngle = CompassValue;
        // The second pass starts at the grid point itself and walks right. That point was the
        // first pass's step 1, so skipping step 0 here avoids drawing it twice.
        centertickAngle -= CompassValue % 11.25f;

        for (int i = 0; i < TicksPerSide; i++) {
            if (Math.abs(centertickAngle - CompassValue) > CenterTickSpacing && counter > SkipTicksAtCenter) {
                drawTick((centertickAngle - startValueLeft) / FieldOfView, (int) centertickAngle, 1f - (counter * 0.1f));
            }
            centertickAngle += 11.25f;

            counter++;
        }

        TextView compassText = this.findViewById(R.id.tv_value);

        // Shows the normalized heading in the center label.
        FieldFormatter.Update(compassText, CompassValue, 25);
    }

    /**
     * Adds a guideline and then the tick, pinning the tick's start and end to the guideline so it
     * is centered on it, and its top and bottom to the parent. tickValue is truncated to int, so
     * only grid points that are exact multiples of 45 (every fourth step) become labels.
     */
    private void drawTick(float percentage, int tickValue, float alpha) {
        // position the view
        Guideline guideline = createGuideline();
        tickview.addView(guideline);

        View v;
        if (tickValue % 45 != 0) {
            // plain tick
            v = createTickView();
            // Plain ticks fade through their background alpha; cardinal labels fade through their
            // text color alpha instead.
            v.getBackground().setAlpha((int)(alpha * 255));
        } else {
            // cardinal direction label
            v = createCardinalTickView(tickValue);
            ((TextView) v).setTextColor(Color.argb((int)(alpha * 255), 255, 255, 255));
        }
        tickview.addView(v);

        // position on the guideline
        guideline.setGuidelinePercent(percentage);

        // The set is cloned after both views are added so it knows their ids; applyTo then writes
        // the updated constraints back to the layout.
        ConstraintSet viewLocation = new ConstraintSet();
        viewLocation.clone(tickview);
        viewLocation.connect(v.getId(), ConstraintSet.START, guideline.getId(), ConstraintSet.START);
        viewLocation.connect(v.getId(), ConstraintSet.END, guideline.getId(), ConstraintSet.END);
        viewLocation.connect(v.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        viewLocation.connect(v.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        viewLocation.applyTo(tickview);
    }

    /**
     * Creates a vertical guideline with a fresh view id so the constraint set can reference it;
     * its position is set later as a percentage.
     */
    private Guideline createGuideline() {
        Guideline g = new Guideline(getContext());
        g.setId(Guideline.generateViewId());
        ConstraintLayout.LayoutParams p = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        p.orientation = ConstraintLayout.LayoutParams.VERTICAL;
        g.setLayoutParams(p);

        g.setId(View.generateViewId());
        return g;
    }

    private View createTickView() {
        View v = new View(getContext());
        v.setBackgroundColor(Color.WHITE);
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Converts 1 dp to pixels with rounding; the tick is 1 dp wide and 10 dp tall.
        int w = (int) (1 * scale + 0.5f); // 1 dp
        ConstraintLayout.LayoutParams p = new ConstraintLayout.LayoutParams(w, w * 10);

        v.setLayoutParams(p);
        v.setId(View.generateViewId());
        return v;
    }

    /**
     * Creates a wrap-content label showing the compass point for degree in 12 dp text.
     */
    private View createCardinalTickView(int degree) {
        TextView v = new TextView(getContext());
        v.setText(getCardinal(degree));
        final float scale = getContext().getResources().getDisplayMetrics().density;
        ConstraintLayout.LayoutParams p = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        v.setLayoutParams(p);
        v.setId(View.generateViewId());
        return v;
    }

    /**
     * Maps multiples of 45 to compass points after folding one turn of negative values into range;
     * -45 becomes 315 and gives "NW", and any other degree gives "".
     */
    private String getCardinal(int degree) {
        // normalize to positive values
        if (degree < 0) degree += 360;
        // force into the range of 0-360
        degree %= 360;

        switch (degree) {
            case 0:
                return "N";
            case 45:
                return "NE";
            case 90:
                return "E";
            case 135:
                return "SE";
            case 180:
                return "S";
            case 225:
                return "SW";
            case 270:
                return "W";
            case 315:
                return "NW";
        }

        return "";
    }
}
