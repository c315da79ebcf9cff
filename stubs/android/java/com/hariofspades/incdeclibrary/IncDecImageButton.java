// Stand-in for the IncDec library (com.hariofspades.incdeclibrary), written from the app's callers:
// a "−" value "+" counter that steps between min and max and reports each change.
package com.hariofspades.incdeclibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Each button click calls change, which clamps value plus or minus step into min..max, redraws the
 * label, disables a button sitting at its bound and then reports through onChanged, which
 * subclasses override; a change that would not move the value is dropped unreported. A long-press
 * repeat reposts itself only while the button stays pressed and change still moves the value, so
 * it stops at a bound.
 */
public class IncDecImageButton extends LinearLayout {
    public static final int TYPE_INTEGER = 0;
    public static final int TYPE_FLOAT = 1;
    /** The built-in "−" and "+" icons, as setConfiguration takes them. */
    public static final int DECREMENT = 0;
    public static final int INCREMENT = 1;

    public interface OnValueChangeListener {
        void onValueChange(IncDecImageButton view, float oldValue, float newValue);
    }

    private final Button decrement;
    private final TextView valueView;
    private final Button increment;
    private float min = 0f, max = Float.MAX_VALUE, step = 1f, value = 0f;
    private int type = TYPE_INTEGER;
    private OnValueChangeListener listener;

    public IncDecImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        decrement = button(context, -1);
        valueView = new TextView(context);
        valueView.setGravity(Gravity.CENTER);
        valueView.setMinEms(2);
        increment = button(context, 1);
        addView(decrement);
        addView(valueView);
        addView(increment);
        setConfiguration(HORIZONTAL, TYPE_INTEGER, DECREMENT, INCREMENT);
    }

    private Button button(Context context, final int direction) {
        Button b = new Button(context);
        b.setOnClickListener(v -> change(direction));
        return b;
    }

    public void setConfiguration(int orientation, int type, int decrementIcon, int incrementIcon) {
        setOrientation(orientation);
        this.type = type;
        decrement.setText(decrementIcon == INCREMENT ? "+" : "\u2212");
        increment.setText(incrementIcon == DECREMENT ? "\u2212" : "+");
        show();
    }

    public void setupValues(float min, float max, float step, float start) {
        this.min = min;
        this.max = max;
        this.step = step;
        value = clamp(start);
        show();
    }

    /** While a button is held after a long press, it repeats its step every intervalMs. */
    public void enableLongPress(boolean onIncrement, boolean onDecrement, int intervalMs) {
        repeatOnHold(increment, onIncrement, 1, intervalMs);
        repeatOnHold(decrement, onDecrement, -1, intervalMs);
    }

    private void repeatOnHold(final Button b, boolean enable, final int direction, final int intervalMs) {
        if (!enable) {
            b.setOnLongClickListener(null);
            b.setLongClickable(false);
            return;
        }
        final Runnable repeat = new Runnable() {
            @Override
            public void run() {
                if (b.isPressed() && change(direction)) {
                    b.postDelayed(this, intervalMs);
                }
            }
        };
        b.setOnLongClickListener(v -> {
            repeat.run();
            return true;
        });
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    public String getValue() {
        return type == TYPE_INTEGER ? String.valueOf(Math.round(value)) : String.valueOf(value);
    }

    private float clamp(float v) {
        return Math.max(min, Math.min(max, v));
    }

    private boolean change(int direction) {
        float newValue = clamp(value + direction * step);
        if (newValue == value) {
            return false;
        }
        float oldValue = value;
        value = newValue;
        show();
        onChanged(oldValue, newValue);
        return true;
    }

    void onChanged(float oldValue, float newValue) {
        if (listener != null) {
            listener.onValueChange(this, oldValue, newValue);
        }
    }

    private void show() {
        valueView.setText(getValue());
        decrement.setEnabled(value > min);
        increment.setEnabled(value < max);
    }
}
