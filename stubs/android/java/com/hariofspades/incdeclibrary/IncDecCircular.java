// Stand-in for the IncDec library (com.hariofspades.incdeclibrary), written from the app's callers:
// the same counter as IncDecImageButton, reporting changes to its own listener type.
package com.hariofspades.incdeclibrary;

import android.content.Context;
import android.util.AttributeSet;

public class IncDecCircular extends IncDecImageButton {

    public interface OnValueChangeListener {
        void onValueChange(IncDecCircular view, float oldValue, float newValue);
    }

    private OnValueChangeListener listener;

    public IncDecCircular(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    @Override
    void onChanged(float oldValue, float newValue) {
        super.onChanged(oldValue, newValue);
        if (listener != null) {
            listener.onValueChange(this, oldValue, newValue);
        }
    }
}
