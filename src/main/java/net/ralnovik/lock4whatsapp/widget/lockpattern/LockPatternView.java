/*
 * Draws a 3x3 grid whose cells split the padded content area evenly, and tracks one stroke at a
 * time. ACTION_DOWN clears the old pattern. Each down or move event, including its batched
 * historical points, adds any dot whose hit circle it touches for the first time. ACTION_UP adds
 * the last point and hands a copy of the ordered cells to the listener. mSelected and mPattern are
 * kept in step, so each dot appears at most once.
 */
package net.ralnovik.lock4whatsapp.widget.lockpattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots the user connects with a finger. The listener gets the touched cells, in
 * order, when the finger lifts.
 */
public class LockPatternView extends View {

    /**
     * One dot of the grid, row and column 0..2.
     */
    public static class Cell {
        /**
         * Cell does not override equals, and of creates a new object each time, so compare row and
         * column rather than references.
         */
        public final int row;
        public final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public static Cell of(int row, int column) {
            return new Cell(row, column);
        }
    }

    public interface OnPatternListener {
        void onPatternDetected(List<Cell> pattern);
    }

    private OnPatternListener mOnPatternListener;
    /**
     * Cells in the order they were touched; mSelected mirrors them so duplicate checks take
     * constant time.
     */
    private final ArrayList<Cell> mPattern = new ArrayList<>();
    private final boolean[][] mSelected = new boolean[3][3];
    private Paint mDotPaint;
    private Paint mSelectedPaint;
    private Paint mLinePaint;
    private float mTouchX;
    private float mTouchY;
    private boolean mDrawing;

    public LockPatternView(Context context) {
        super(context);
        init();
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDotPaint.setColor(Color.WHITE);
        mDotPaint.setStyle(Paint.Style.FILL);
        mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSelectedPaint.setColor(Color.parseColor("#4DD0E1"));
        mSelectedPaint.setStyle(Paint.Style.FILL);
        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setColor(Color.parseColor("#4DD0E1"));
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(4 * density);
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        mOnPatternListener = onPatternListener;
    }

    /**
     * The setup and lock screens also call this after each drawing, so the grid is blank for the
     * next attempt.
     */
    public void clearPattern() {
        mPattern.clear();
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                mSelected[i][j] = false;
            }
        }
        mDrawing = false;
        invalidate();
    }

    /**
     * Example: a 300 px wide view with no padding gives 100 px columns with centres at 50, 150 and
     * 250, a dot radius of 12.5 and a hit radius of about 33.
     */
    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        return getPaddingLeft() + cellWidth() * column + cellWidth() / 2f;
    }

    private float centerY(int row) {
        return getPaddingTop() + cellHeight() * row + cellHeight() / 2f;
    }

    private float dotRadius() {
        return Math.min(cellWidth(), cellHeight()) / 8f;
    }

    /**
     * Returns the cell whose hit circle (a third of the cell size around its centre) holds the
     * point, or null.
     */
    private Cell hitCell(float x, float y) {
        // The hit circle (a third of the cell) is larger than the drawn dot (an eighth), so a
        // touch near a dot still selects it. Two radii of a third make less than one cell spacing,
        // so neighbouring circles never overlap.
        float hitRadius = Math.min(cellWidth(), cellHeight()) / 3f;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                float dx = x - centerX(column);
                float dy = y - centerY(row);
                if (dx * dx + dy * dy <= hitRadius * hitRadius) {
                    return Cell.of(row, column);
                }
            }
        }
        return null;
    }

    private void addCellAt(float x, float y) {
        Cell cell = hitCell(x, y);
        // Touching an already selected dot adds nothing, and dots the stroke passes between
        // without touching are not added.
        if (cell != null && !mSelected[cell.row][cell.column]) {
            mSelected[cell.row][cell.column] = true;
            mPattern.add(cell);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                mDrawing = true;
                // the first dot is taken like a move
            case MotionEvent.ACTION_MOVE:
                // Historical points are the samples batched into this move event; without them a
                // fast swipe could pass over a dot between two reported positions.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addCellAt(x, y);
                mTouchX = x;
                mTouchY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                addCellAt(x, y);
                mDrawing = false;
                invalidate();
                // A tap or stroke that touched no dot reports nothing. The listener gets a copy,
                // so a later clearPattern does not empty the list it holds.
                if (!mPattern.isEmpty()) {
                    mOnPatternListener.onPatternDetected(new ArrayList<>(mPattern));
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = dotRadius();
        // Starting at index 1 joins each dot to the one before it, so a one-dot pattern draws no
        // line.
        for (int i = 1; i < mPattern.size(); i++) {
            Cell from = mPattern.get(i - 1);
            Cell to = mPattern.get(i);
            canvas.drawLine(centerX(from.column), centerY(from.row), centerX(to.column), centerY(to.row), mLinePaint);
        }
        if (mDrawing && !mPattern.isEmpty()) {
            Cell last = mPattern.get(mPattern.size() - 1);
            canvas.drawLine(centerX(last.column), centerY(last.row), mTouchX, mTouchY, mLinePaint);
        }
        // Dots are drawn after the lines so they sit on top. A selected dot uses 1.5 times the
        // normal radius, 18.75 px in the 300 px example.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                if (mSelected[row][column]) {
                    canvas.drawCircle(centerX(column), centerY(row), radius * 1.5f, mSelectedPaint);
                } else {
                    canvas.drawCircle(centerX(column), centerY(row), radius, mDotPaint);
                }
            }
        }
    }
}
