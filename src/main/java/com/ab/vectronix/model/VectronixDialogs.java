/*
 * Static helpers that build, wire and show Android Dialog popups: a numeric input with stepping
 * arrows and press-and-hold repeat, a clock-style wind-direction picker, two option-list popups, a
 * stopwatch launcher and a range-card settings form. Every popup is a plain Dialog inflated from a
 * layout, with a transparent, undimmed window and its result passed to a callback. The numeric and
 * clock popups share the static temp_current_value: it is seeded when the popup opens, changed by
 * the arrow and touch handlers, and read when the popup closes. The numeric popup's hold-to-repeat
 * relies on three more static fields, is_held_down, touchdown_id and increment_delay, which its
 * touch listeners set before starting a chain of delayed steps on the main looper.
 */
package com.ab.vectronix.model;

import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.vectronix.Global;
import com.ab.vectronix.R;
import com.ab.vectronix.StopwatchPopup;
import com.ab.vectronix.Utilities;
import com.telradex.common.model.DialogOption;
import com.telradex.common.ui.HUDService;
import com.telradex.common.units.FieldFormatter;
import com.telradex.common.units.FieldGrabber;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * All state is held in static fields, so it is shared by every popup. Opening a second numeric or
 * clock popup overwrites the temp_current_value of the first.
 */
public class VectronixDialogs {

    /**
     * The value being edited in the open numeric or clock popup. It is seeded from currentValue,
     * changed by the steppers and by check_input_edited, and passed to the result callback on
     * close.
     */
    public static TextView tv_input_value;
    public static Double temp_current_value;

    private static List<LinearLayout> layoutList;

    private static LinearLayout linearLayout;
    private static LayoutInflater layoutInflater;					//used to inflate layouts dynamically

    private static final Integer countup = 1;						// Timer mode (up) counts upwards from 0
    private static final Integer countdown= 2;						// Timer mode (down) counts downwards to 0 from whatever value was set
    private static boolean wasRunning;
    private static boolean running;
    private static int seconds = 0;

    private static Integer currentTimerMode = countup;

    /**
     * Row layout inflated once for each option in both list popups. It is public, so a caller can
     * swap the row design before opening a list.
     */
    public static  int rowlayout = R.layout.multi_option_popup_button_row;

    private static boolean is_held_down = false;		//handles when the +/- button is held down
    /**
     * Raised on every ACTION_DOWN. Each repeat chain carries the id it started with and stops once
     * a newer press has moved this counter on, so two chains never step the value together.
     */
    private static int touchdown_id = 0;
    /**
     * Delay in milliseconds before the next repeated step. A press resets it to 150 and each
     * repeat takes off 50, down to a floor of 20, so a long hold steps after 150, 100, 50, 20, 20…
     * ms.
     */
    private static int increment_delay = 200;

    /**
     * Convenience overload that uses FieldGrabber.GetNaturalStep(dataType) as the step size for
     * arrow presses.
     */
    public static void create_input_popup(final Context context, final Integer dataType, final String title, final String units, final Double currentValue, final Double minValue, final Double maxValue, final OnPopupFinished result) {
        create_input_popup(context, dataType, title, units, currentValue, minValue, maxValue, result, FieldGrabber.GetNaturalStep(dataType));
    }

    /**
     * Reads the value back from the text field, so any typed edit is stepped rather than the old
     * stored value. Only the value before the step is compared with maxValue: with max 10, step 1
     * and 9.5 shown, the result is 10.5.
     */
    private static void incrementValue(final Dialog dialog, final Double stepSize, final Integer dataType, final Double maxValue) {
        temp_current_value = FieldGrabber.GetValue((TextView) dialog.findViewById(R.id.input_value), dataType);
        if (temp_current_value >= maxValue) {
            return;
        }
        temp_current_value += stepSize;
        FieldFormatter.Update((TextView) dialog.findViewById(R.id.input_value), temp_current_value, dataType);
    }

    /**
     * One link of the hold-to-repeat chain. It steps once, then posts itself again on the main
     * looper, so the UI thread is never blocked while the button is held.
     */
    private static void incrementDelayed(final Dialog dialog, final Double stepSize, final Integer dataType, final Double maxValue, int touchid){
        if(!is_held_down) {
            return;
        }
        // The first step happens at once on press. Later steps come from the posted callback,
        // which stops at the is_held_down check above once ACTION_UP or ACTION_CANCEL has arrived.
        incrementValue(dialog, stepSize, dataType, maxValue);

        //schedule the next step on the main looper instead of waiting here
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {  // Do something after increment_delay ms
                // A press that started after this chain has a higher touchdown_id, so this chain
                // ends here instead of running alongside the new one.
                if(touchid == touchdown_id) {
                    // Shortens the wait each round so holding longer steps faster. The clamp keeps
                    // the delay at no less than 20 ms.
                    increment_delay -= 50;
                    if(increment_delay < 20) increment_delay = 20;
                    incrementDelayed(dialog, stepSize, dataType, maxValue, touchid); //increment again after a delay
                }
            }
        }, increment_delay);
    }

    /**
     * Mirror of incrementValue. It returns unchanged when the shown value is already at or below
     * minValue; otherwise it subtracts one step, which can go past the minimum by less than a
     * step.
     */
    private static void decrementValue(final Dialog dialog, final Double stepSize, final Integer dataType, final Double minValue) {
        temp_current_value = FieldGrabber.GetValue((TextView) dialog.findViewById(R.id.input_value), dataType);
        if (temp_current_value <= minValue) {
            return;
        }
        temp_current_value -= stepSize;

        FieldFormatter.Update((TextView) dialog.findViewById(R.id.input_value), temp_current_value, dataType);
    }

    /**
     * Mirror of incrementDelayed for the down arrow. It uses the same shared delay, the same 150,
     * 100, 50, 20 ms schedule and the same touchdown_id check.
     */
    private static void decrementDelayed(final Dialog dialog, final Double stepSize, final Integer dataType, final Double minValue, int touchid){
        if(!is_held_down) {
            return;
        }
        decrementValue(dialog, stepSize, dataType, minValue);

        //schedule the next step on the main looper instead of waiting here
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {  // Do something after increment_delay ms
                if(touchid == touchdown_id) {
                    increment_delay -= 50;
                    if(increment_delay < 20) increment_delay = 20;
                    decrementDelayed(dialog, stepSize, dataType, minValue, touchid); //decrement again after a delay
                }
            }
        }, increment_delay);
    }

    /**
     * Syncs temp_current_value with whatever the user typed. An out-of-range entry is clamped to
     * the nearer bound, shown to the user as a range toast and written back to the field. Example:
     * with range 0–100, typing 150 gives temp_current_value 100, a toast and a field showing 100.
     */
    private static void check_input_edited(final Context context, final Integer dataType, final Double minValue, final Double maxValue, Dialog dialog) {
        Double new_value = FieldGrabber.GetValue((TextView) dialog.findViewById(R.id.input_value), dataType);

        if (new_value > maxValue || new_value < minValue) {
            if (new_value > maxValue) temp_current_value = maxValue;
            if (new_value < minValue) temp_current_value = minValue;
            Toast.makeText(context.getApplicationContext(), String.format(context.getString(R.string.unit_range_error), FieldFormatter.Convert(minValue, dataType), FieldFormatter.Convert(maxValue, dataType)), Toast.LENGTH_SHORT).show();
            FieldFormatter.Update((TextView) dialog.findViewById(R.id.input_value), temp_current_value, dataType);
        }
        else {
            temp_current_value = new_value;
        }
    }

    /**
     * Builds the numeric input popup. Arrows step by stepSize within [minValue, maxValue], holding
     * an arrow repeats the step with growing speed, and every close path reports the value through
     * result.
     */
    public static void create_input_popup(final Context context, final Integer dataType, final String title, final String units, final Double currentValue, final Double minValue, final Double maxValue, final OnPopupFinished result, final Double stepSize) {
        // Clears any hold flag left from an earlier popup. A step chain still pending from that
        // popup then returns at its is_held_down check instead of stepping a field.
        is_held_down = false;

        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.numeric_input_popup);

        // A sign key is only enabled when negatives are allowed. Otherwise the input type set in
        // the layout stays in force.
        if(minValue < 0) {
            //set the keyboard to accept negative numbers since we may be using negative numbers.
            ((EditText)dialog.findViewById(R.id.input_value)).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED );
        }

        // Seeds the shared value before any handler can read it. The field is then formatted from
        // the same number, so the two agree at open.
        temp_current_value = currentValue;
        ((TextView)dialog.findViewById(R.id.input_popup_title)).setText(title);
        FieldFormatter.Update((TextView)dialog.findViewById(R.id.input_value), currentValue, dataType);//set value

        ((TextView)dialog.findViewById(R.id.input_units)).setText(units.toUpperCase());

        //make the popup full-width with its height wrapping the content
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A back-key cancel, allowed here, goes through none of the click listeners below, so no
        // value is reported when the popup is cancelled that way.
        dialog.setCancelable(true);

        ((LinearLayout)dialog.findViewById(R.id.up_arrow)).setOnTouchListener(new LinearLayout.OnTouchListener( ) {
            @Override
            public boolean onTouch( View v, MotionEvent event ) {
                switch ( event.getAction( ) ) {
                    // Order matters on press: typed text is validated first, then the hold flag
                    // and press id are set, the value is clamped and shown, and only then is the
                    // repeat chain started. The chain's first step happens at once.
                    case MotionEvent.ACTION_DOWN:
                        check_input_edited(context, dataType, minValue, maxValue, dialog);
                        if (temp_current_value >= maxValue) {
                            temp_current_value = maxValue;
                            Toast.makeText(context.getApplicationContext(), String.format(context.getString(R.string.unit_range_error), FieldFormatter.Convert(minValue, dataType), FieldFormatter.Convert(maxValue, dataType)), Toast.LENGTH_SHORT).show();
                        }
                        // Must be set before incrementDelayed is called, because that method
                        // returns without stepping while the flag is false.
                        is_held_down = true;
                        touchdown_id += 1;
                        if (temp_current_value > maxValue) {
                            temp_current_value = maxValue;
                        }
                        if (temp_current_value < minValue) {
                            temp_current_value = minValue;
                        }
                        FieldFormatter.Update((TextView) dialog.findViewById(R.id.input_value), temp_current_value, dataType);//set value
                        increment_delay = 150;//start the increment delay for repeated increases.
                        incrementDelayed(dialog, stepSize, dataType, maxValue, touchdown_id);
                        break;
                    // Releasing or losing the touch clears the flag. The next posted callback then
                    // calls incrementDelayed, which returns at its first check.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        is_held_down = false;
                        break;
                }
                // Returning true claims the whole gesture, so this listener also receives the
                // ACTION_UP or ACTION_CANCEL that ends the hold.
                return true;
            }
        });
        ((LinearLayout)dialog.findViewById(R.id.up_arrow)).setOnClickListener(new View.OnClickListener() { //plus
            @Override
            public void onClick(View view) {
                // Single-step path for the plus arrow: validate typed text, clamp to the range
                // with a toast at the upper bound, show the clamped value, then add one step.
                check_input_edited(context, dataType, minValue, maxValue, dialog);
                if (temp_current_value >= maxValue) {
                    temp_current_value = maxValue;
                    Toast.makeText(context.getApplicationContext(), String.format(context.getString(R.string.unit_range_error), FieldFormatter.Convert(minValue, dataType), FieldFormatter.Convert(maxValue, dataType)), Toast.LENGTH_SHORT).show();
                }
                if (temp_current_value < minValue) {
                    temp_current_value = minValue;
                }

                FieldFormatter.Update((TextView) dialog.findViewById(R.id.input_value), temp_current_value, dataType);//set value
                incrementValue(dialog, stepSize, dataType, maxValue);
            }
        });

        ((LinearLayout)dialog.findViewById(R.id.down_arrow)).setOnTouchListener(new LinearLayout.OnTouchListener( ) {
            @Override
            public boolean onTouch( View v, MotionEvent event ) {
                switch ( event.getAction( ) ) {
                    case MotionEvent.ACTION_DOWN:
                        // Same press sequence as the up arrow, except the clamp and toast are done
                        // after the hold flag and press id are set. The toast fires when the value
                        // is at or below the minimum.
                        check_input_edited(context, dataType, minValue, maxValue, dialog);
                        is_held_down = true;
                        touchdown_id += 1;

                        // Clamps into the range before the first step. A value already at minValue
                        // raises the range toast, and decrementValue then leaves it unchanged.
                        if (temp_current_value > maxValue) temp_current_value = maxValue;
                        if (temp_current_value <= minValue) {
                            temp_current_value = minValue;
                            Toast.makeText(context.getApplicationContext(), String.format(context.getString(R.string.unit_range_error), FieldFormatter.Convert(minValue, dataType), FieldFormatter.Convert(maxValue, dataType)), Toast.LENGTH_SHORT).show();
                        }
                        FieldFormatter.Update((TextView)dialog.findViewById(R.id.input_value), temp_current_value, dataType);//set value
                        increment_delay = 150;//start the increment delay for repeated decreases
                        decrementDelayed(dialog, stepSize, dataType, minValue, touchdown_id);//just for to initialize the delay decreases
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        is_held_down = false;
                        break;
                }
                return true;
            }
        });

        ((LinearLayout)dialog.findViewById(R.id.down_arrow)).setOnClickListener(new View.OnClickListener() { //minus
            @Override
            public void onClick(View view) {
                // Single-step path for the minus arrow: validate, clamp with a toast at the lower
                // bound, show, then subtract one step.
                check_input_edited(context, dataType, minValue, maxValue, dialog);
                if (temp_current_value > maxValue) temp_current_value = maxValue;
                if (temp_current_value <= minValue) {
                    temp_current_value = minValue;
                    Toast.makeText(context.getApplicationContext(), String.format(context.getString(R.string.unit_range_error), FieldFormatter.Convert(minValue, dataType), FieldFormatter.Convert(maxValue, dataType)), Toast.LENGTH_SHORT).show();
                }
                FieldFormatter.Update((TextView) dialog.findViewById(R.id.input_value), temp_current_value, dataType);//set value
                decrementValue(dialog, stepSize, dataType, minValue);
            }
        });

        // Shared close handler. It re-reads and clamps the field before reporting, so the caller
        // gets the shown value limited to [minValue, maxValue] even after a step went past a
        // bound.
        android.view.View.OnClickListener newClose = new View.OnClickListener() {//Close and report the value
            @Override
            public void onClick(View view) {

                dialog.dismiss();
                // To avoid user inputting incorrect value
                check_input_edited(context, dataType, minValue, maxValue, dialog);
                result.ValueChanged(temp_current_value); //temp_current_value is updated by check_input_edited()
            }
        };

        //onClick event for the confirm button
        ((LinearLayout)dialog.findViewById(R.id.confirm_button)).setOnClickListener(newClose);

        //close the popup if user clicks elsewhere
        dialog.findViewById(R.id.popupEmptySpace1).setOnClickListener(newClose);
        // Tapping any empty area or the close button also confirms and reports the value rather
        // than discarding it.
        dialog.findViewById(R.id.popupEmptySpace2).setOnClickListener(newClose);
        dialog.findViewById(R.id.popupEmptySpace3).setOnClickListener(newClose);
        dialog.findViewById(R.id.popupEmptySpace4).setOnClickListener(newClose);
        dialog.findViewById(R.id.closeBtn).setOnClickListener(newClose);

        //transparent background without dimming
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // A zero dim amount leaves the screen behind the popup at full brightness.
        dialog.getWindow().setDimAmount(0);
        // Resizes the window when the soft keyboard opens, so the arrows and confirm button stay
        // on screen while typing.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        dialog.show();
    }

    /**
     * Wind-direction picker working in degrees. The value is shown as clock text by
     * Utilities.getClockWindDirection and as a rotated arrow image. On close it is written into
     * the caller's input view and reported.
     */
    public static void create_clock_input_popup(final Context context, final View input, final String title, final Double currentValue,final OnPopupFinished result) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.clock_input_popup);

        temp_current_value = currentValue;
        ((TextView)dialog.findViewById(R.id.input_popup_title)).setText(title);

        // The field only displays the value; it can change only through the dial or the arrows,
        // never the keyboard.
        dialog.findViewById(R.id.input_value).setEnabled(false);
        dialog.findViewById(R.id.input_value).setFocusable(false);
        ((TextView)dialog.findViewById(R.id.input_value)).setText(Utilities.getClockWindDirection(temp_current_value));
        // Writes the chosen direction into the caller's view with FieldFormatter before
        // dismissing, then reports the same value.
        android.view.View.OnClickListener newClose = new View.OnClickListener() {//Set and update the TextView
            @Override
            public void onClick(View view) {
                FieldFormatter.Update((TextView)input, temp_current_value, 17);
                dialog.dismiss();
                result.ValueChanged(temp_current_value);
            }
        };

        // Only ACTION_DOWN is handled. A single tap on the dial sets the direction from the touch
        // point through HUDService.getWindFromImage and updates both the text and the arrow.
        dialog.findViewById(R.id.v_winddirection).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    temp_current_value = HUDService.getWindFromImage(view, event, 15);
                    ((TextView) dialog.findViewById(R.id.input_value)).setText(Utilities.getClockWindDirection(temp_current_value));
                    ((ImageView)dialog.findViewById(R.id.iv_winddirection)).setRotation(temp_current_value.floatValue() - 180);
                }
                // Returning true consumes every touch on the dial, including moves and releases
                // that change nothing.
                return true;
            }
        });
        ((ImageView)dialog.findViewById(R.id.iv_winddirection)).setRotation(temp_current_value.floatValue() - 180);

        //transparent background without dimming
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0);

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(true);

        ((LinearLayout)dialog.findViewById(R.id.up_arrow)).setOnClickListener(new View.OnClickListener() { //+15 degrees, wrapping past 360
            @Override
            public void onClick(View view) {
                // Adds 15 degrees and wraps by position count rather than by angle. From 345 the
                // value becomes 360 (360/15 = 24, kept); from 360 it becomes 375, which rounds to
                // 25 and is reset to 15.
                temp_current_value += 15;
                if((int)Math.round(temp_current_value/15)>24) temp_current_value = 15.0;
                ((TextView)dialog.findViewById(R.id.input_value)).setText(Utilities.getClockWindDirection(temp_current_value));
                ((ImageView)dialog.findViewById(R.id.iv_winddirection)).setRotation(temp_current_value.floatValue() - 180);
            }
        });

        ((LinearLayout)dialog.findViewById(R.id.down_arrow)).setOnClickListener(new View.OnClickListener() { //-15 degrees, wrapping below 0
            @Override
            public void onClick(View view) {
                temp_current_value -= 15;
                // Steps back 15 degrees and wraps below zero. From 15 the value becomes 0, and
                // from 0 it becomes −15 + 360 = 345.
                if(temp_current_value<0) temp_current_value += 360;
                ((TextView)dialog.findViewById(R.id.input_value)).setText(Utilities.getClockWindDirection(temp_current_value));
                ((ImageView)dialog.findViewById(R.id.iv_winddirection)).setRotation(temp_current_value.floatValue() - 180);
            }
        });

        //close the popup if user clicks anywhere
        dialog.findViewById(R.id.popupEmptySpace1).setOnClickListener(newClose);
        dialog.findViewById(R.id.popupEmptySpace2).setOnClickListener(newClose);
        dialog.findViewById(R.id.popupEmptySpace3).setOnClickListener(newClose);
        dialog.findViewById(R.id.popupEmptySpace4).setOnClickListener(newClose);
        dialog.findViewById(R.id.closeBtn).setOnClickListener(newClose);

        //onClick event for the confirm button
        ((LinearLayout)dialog.findViewById(R.id.confirm_button)).setOnClickListener(newClose);

        //transparent background without dimming
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0);

        dialog.show();
    }

    /**
     * Delegates to StopwatchPopup, which is constructed with the caller's context and shown at
     * once.
     */
    public static void create_timer_popup(final Context context, final OnPopupFinished result){
        StopwatchPopup stopwatch = new StopwatchPopup(context);
        stopwatch.show();
    }

    /**
     * Lists the options as tappable rows. A tap reports the zero-based index of that option and
     * closes the popup. Closing through an empty area or the close button reports nothing, and an
     * empty array shows just the title and close areas.
     */
    public static void create_multi_option_single_select_popup(final Context context, final String title, final String[] options, final OnPopupFinishedI result) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.multi_option_popup);

        ((TextView)dialog.findViewById(R.id.input_popup_title)).setText(title);
        android.view.View.OnClickListener newClose = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        };

        //close the popup if user clicks anywhere
        dialog.findViewById(R.id.popupEmptySpace1).setOnClickListener(newClose);
        dialog.findViewById(R.id.popupEmptySpace2).setOnClickListener(newClose);
        dialog.findViewById(R.id.popupEmptySpace3).setOnClickListener(newClose);
        dialog.findViewById(R.id.popupEmptySpace4).setOnClickListener(newClose);
        dialog.findViewById(R.id.closeBtn).setOnClickListener(newClose);

        for(int i = 0; i < options.length; i++){
            final int finalI = i;
            // Inflating with a null parent drops the row root's layout_* attributes. The row is
            // then sized by the holder's defaults when it is added.
            LinearLayout lo = (LinearLayout) getLayoutInflater(context).inflate(rowlayout, null);
            ((TextView)lo.findViewById(R.id.optionTitle)).setText(options[finalI]);
            LinearLayout layoutHolder = (LinearLayout) dialog.findViewById(R.id.multi_option_holder);
            lo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The index is reported before dismissing, so the callback runs while the
                    // popup is still showing.
                    result.ValueChanged(finalI);
                    dialog.dismiss();
                }
            });
            layoutHolder.addView(lo);
        }

        //transparent background without dimming
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0);
        //make the popup full-width:
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        dialog.setCancelable(true);

        dialog.show();
    }

    /**
     * Custom selection dialog. Closes after user click on list option.
     */
    public static void showSelectDialog(final Context context, final String title, final List<DialogOption> options, final Callable<Void> submitListener, final boolean submitAsLongRun) {
        // Same layout and close wiring as the single-select popup, but each row runs the action
        // stored in its DialogOption instead of reporting an index.
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.multi_option_popup);

        ((TextView)dialog.findViewById(R.id.input_popup_title)).setText(title);

        android.view.View.OnClickListener newClose = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        };

        //close the popup if user clicks anywhere
        dialog.findViewById(R.id.popupEmptySpace1).setOnClickListener(newClose);
        dialog.findViewById(R.id.popupEmptySpace2).setOnClickListener(newClose);
        dialog.findViewById(R.id.popupEmptySpace3).setOnClickListener(newClose);
        dialog.findViewById(R.id.popupEmptySpace4).setOnClickListener(newClose);
        dialog.findViewById(R.id.closeBtn).setOnClickListener(newClose);

        CharSequence[] list = new CharSequence[options.size()];
        for(final DialogOption d : options) {
            LinearLayout lo = (LinearLayout) getLayoutInflater(context).inflate(rowlayout, null);
            ((TextView)lo.findViewById(R.id.optionTitle)).setText(d.text);
            LinearLayout layoutHolder = (LinearLayout) dialog.findViewById(R.id.multi_option_holder);

            lo.setOnClickListener(new View.OnClickListener() {
                          @Override
                          public void onClick(View view) {
                        // The option's action runs first. If it throws, dismiss is never reached
                        // and the popup stays open.
                        d.callback.run();
                        dialog.dismiss();
                          }
                      });
            layoutHolder.addView(lo);
        }
        //transparent background without dimming
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0);

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        dialog.setCancelable(true);

        dialog.show();
    }

    /**
     * The inflater is fetched from the context passed and reused while later calls pass the same
     * context.
     */
    public static LayoutInflater getLayoutInflater(final Context context) {
        // Contexts are compared by identity. When the cached inflater belongs to a different
        // Context object, a fresh one is fetched from the context passed in.
        if(layoutInflater == null || layoutInflater.getContext() != context) {
            layoutInflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        }
        return layoutInflater;
    }

    /**
     * Edits the range-card minimum, maximum and step stored in Global. Tapping the viewRangeCard
     * area parses and validates the three fields, stores the accepted ones, caps the row count,
     * reports 1.0 or 0.0 and closes. The empty areas and the close button close without reporting.
     */
    public static void create_rangecard_settings_popup(final Context context, final OnPopupFinished result) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.activity_rangecard_settings);

        android.view.View.OnClickListener newClose = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        };

        //close the popup if user clicks anywhere
        dialog.findViewById(R.id.popupEmptySpace1).setOnClickListener(newClose);
        dialog.findViewById(R.id.popupEmptySpace2).setOnClickListener(newClose);
        dialog.findViewById(R.id.popupEmptySpace3).setOnClickListener(newClose);
        dialog.findViewById(R.id.popupEmptySpace4).setOnClickListener(newClose);
        dialog.findViewById(R.id.closeBtn).setOnClickListener(newClose);

        //update view with data from Global Variables
        LinearLayout linearLayout = (LinearLayout)dialog.findViewById(R.id.viewRangeCard);
        ((EditText)dialog.findViewById(R.id.rangeCardMinValue)).setText(String.format("%.0f", Global.RANGE_CARD_MIN));
        ((EditText)dialog.findViewById(R.id.rangeCardMaxValue)).setText(String.format("%.0f", Global.RANGE_CARD_MAX));
        ((EditText)dialog.findViewById(R.id.rangeCardStepValue)).setText(String.format("%.0f", Global.RANGE_CARD_STEP));

        //onClick event for the confirm button
        linearLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                EditText min = (EditText)dialog.findViewById(R.id.rangeCardMinValue);
                EditText max = (EditText)dialog.findViewById(R.id.rangeCardMaxValue);
                EditText step = (EditText)dialog.findViewById(R.id.rangeCardStepValue);
                // An empty or non-integer field is reported as an error, before any Global value
                // has changed.
                int min_new, max_new, step_new;
                try {
                    min_new = Integer.parseInt(min.getText().toString().trim());
                    max_new = Integer.parseInt(max.getText().toString().trim());
                    step_new = Integer.parseInt(step.getText().toString().trim());
                } catch (NumberFormatException e) {
                    // A parse failure reports 0.0 and closes with every Global value unchanged.
                    result.ValueChanged(0.0);
                    dialog.dismiss();
                    return;
                }
                boolean valid = true;

                // Each accepted value is stored at once, so a rejected field leaves the other two
                // updated. Example: min 50, max 1000, step 300 stores min and max, keeps the old
                // step, and reports 0.0.
                if (min_new >= 25 && min_new <= max_new)
                    Global.RANGE_CARD_MIN = min_new;
                else
                    valid = false;

                // The upper bound is 10000, and max must not be below min. The lower bound of 25
                // applies to min only.
                if (max_new <= 10000 && max_new >= min_new)
                    Global.RANGE_CARD_MAX = max_new;
                else
                    valid = false;

                if (step_new >= 1 && step_new <= 250)
                    Global.RANGE_CARD_STEP = step_new;
                else
                    valid = false;

                // limit the number of rows; a zero step is already rejected above
                if (step_new != 0 && (max_new - min_new)/step_new > Global.RANGE_CARD_MAXROWS) {
                    // Uses integer division, so the check counts whole steps. Example: min 100,
                    // max 1000, step 10 gives 90; if that is more than RANGE_CARD_MAXROWS, the
                    // maximum becomes 100 + 10 × RANGE_CARD_MAXROWS. This cap is applied whatever
                    // valid is.
                    Global.RANGE_CARD_MAX = (int)(min_new + step_new * Global.RANGE_CARD_MAXROWS);
                    Toast.makeText(context.getApplicationContext(), String.format(context.getString(R.string.rangecard_maxrows), (int)Global.RANGE_CARD_MAXROWS), Toast.LENGTH_SHORT).show();
                }

                // 1.0 means all three fields passed their checks, and 0.0 means at least one did
                // not. A row-count cap alone still reports 1.0.
                if (valid)
                result.ValueChanged(1.0);
                else result.ValueChanged(0.0);

                dialog.dismiss();
            }
        });

        //transparent background without dimming
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(true);
        // Pans the window instead of resizing it, so the focused field stays visible above the
        // soft keyboard.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.show();
    }

}
