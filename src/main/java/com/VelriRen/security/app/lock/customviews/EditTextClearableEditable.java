/*
 * Adds a system clear icon at the end of an EditText and empties the text when a finger lifts over
 * the icon; all other touches go to EditText.
 */
package com.VelriRen.security.app.lock.customviews;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An EditText with a clear icon at its end; touching the icon empties it.
 */
public class EditTextClearableEditable extends EditText {

    public EditTextClearableEditable(Context context) {
        super(context);
        setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_close_clear_cancel, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The icon lies in the right padding, so index 2 (the right drawable) must exist and x
        // must fall inside that padding.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getTotalPaddingRight()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
