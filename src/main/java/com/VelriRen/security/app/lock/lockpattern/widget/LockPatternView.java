/*
 * Follows one finger over a 3x3 grid and adds each cell it reaches, at most once, in order.
 * onTouchEvent updates the pattern and tells the listener, and onDraw paints the dots, the joining
 * lines and a tail to the finger. Cells are indexed row*3+column in selected and held as Cell
 * objects in pattern, and both change together. A touch-down wipes the last pattern, so a result
 * stays on screen, coloured by setSuccess, until the next attempt.
 */
package com.VelriRen.security.app.lock.lockpattern.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots; a finger drawn across it picks cells, reported through OnPatternListener.
 */
public class LockPatternView extends View {

    public static class Cell {
        public final int row, column;

        Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    private final ArrayList<Cell> pattern = new ArrayList<Cell>();
    private final boolean[] selected = new boolean[9];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener listener;
    /**
     * success is reset to true on every touch-down; drawing is true from down to up and enables
     * the tail line.
     */
    private boolean tactileFeedback, stealthMode, success = true, drawing;
    private float fingerX, fingerY;

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(12);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedback = enabled;
    }

    public void setInStealthMode(boolean inStealthMode) {
        stealthMode = inStealthMode;
    }

    /**
     * Colours the drawn pattern green when true, red when false.
     */
    public void setSuccess(boolean success) {
        this.success = success;
        invalidate();
    }

    private float centerX(int column) {
        // Each cell is a third of the view, so column 1 of a 300 px wide view is centred at 150
        // px.
        return getWidth() * (2 * column + 1) / 6f;
    }

    private float centerY(int row) {
        return getHeight() * (2 * row + 1) / 6f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stored for every action so that the tail follows the finger.
        fingerX = event.getX();
        fingerY = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pattern.clear();
            java.util.Arrays.fill(selected, false);
            success = drawing = true;
            if (listener != null)
                listener.onPatternStart();
        }
        // On release the listener gets a copy of the pattern, so the next touch-down clearing the
        // list does not alter what the listener holds; a pattern with no cells is reported as
        // cleared.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            drawing = false;
            if (listener != null) {
                if (pattern.isEmpty())
                    listener.onPatternCleared();
                else
                    listener.onPatternDetected(new ArrayList<Cell>(pattern));
            }
        } else {
            // Both down and move test the cell under the finger, so the first dot can be caught on
            // touch-down.
            int column = (int) (fingerX * 3 / getWidth()), row = (int) (fingerY * 3 / getHeight());
            // The finger must be within a sixth of the width from the cell's centre, which is 50
            // px on a 300 px view. Crossing between dots adds nothing, and cells passed over are
            // not filled in.
            if (row >= 0 && row < 3 && column >= 0 && column < 3 && !selected[row * 3 + column]
                    && Math.hypot(fingerX - centerX(column), fingerY - centerY(row)) < getWidth() / 6f) {
                selected[row * 3 + column] = true;
                pattern.add(new Cell(row, column));
                if (tactileFeedback)
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                if (listener != null)
                    listener.onPatternCellAdded(new ArrayList<Cell>(pattern));
            }
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int pathColor = success ? Color.GREEN : Color.RED;
        for (int i = 0; i < 9; i++) {
            // Stealth mode keeps selected dots white and draws no lines, so no part of the pattern
            // shows.
            paint.setColor(selected[i] && !stealthMode ? pathColor : Color.WHITE);
            canvas.drawCircle(centerX(i % 3), centerY(i / 3), getWidth() / 20f, paint);
        }
        if (stealthMode)
            return;
        paint.setColor(pathColor);
        for (int i = 1; i < pattern.size(); i++)
            canvas.drawLine(centerX(pattern.get(i - 1).column), centerY(pattern.get(i - 1).row),
                    centerX(pattern.get(i).column), centerY(pattern.get(i).row), paint);
        if (drawing && !pattern.isEmpty())
            canvas.drawLine(centerX(pattern.get(pattern.size() - 1).column),
                    centerY(pattern.get(pattern.size() - 1).row), fingerX, fingerY, paint);
    }
}
