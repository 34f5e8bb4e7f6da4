/*
 * Draws one month as a grid and turns taps back into dates. The month field holds day 1 of the
 * month shown; setCurrentMonth and showNextMonth move it and ask for a new layout and a redraw.
 * firstOffset, dayCount and weekRows derive the grid from that field. onMeasure, onDraw and dateAt
 * all share the same cell arithmetic (cell = offset + day - 1, column cell % 7, row cell / 7 below
 * the header row), so a change to one must be matched in the others.
 */
package com.zaltetor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * One month of days in a 7-column grid (Sunday first) under a row of weekday names. A tap on a
 * day reports that day at 00:00 to the OnDateSelectedListener. Days before today are drawn grey.
 */
public class CalendarView extends View {

    private static final String[] WEEKDAYS = { "日", "一", "二", "三", "四", "五", "六" };

    /** The first day of the month shown, at 00:00. */
    private final Calendar month = Calendar.getInstance();
    /**
     * One paint serves all text; onDraw sets its colour before each piece.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    /**
     * Null until set; a tap on a day still calls performClick without it.
     */
    private OnDateSelectedListener listener;

    public interface OnDateSelectedListener {
        void onDateSelected(Date date);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(16 * context.getResources().getDisplayMetrics().scaledDensity);
        setCurrentMonth();
    }

    /** Shows this month. */
    public void setCurrentMonth() {
        month.setTime(new Date());
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.set(Calendar.HOUR_OF_DAY, 0);
        month.set(Calendar.MINUTE, 0);
        month.set(Calendar.SECOND, 0);
        month.set(Calendar.MILLISECOND, 0);
        // The layout is requested because a month may take four, five or six rows, which changes
        // the measured height.
        requestLayout();
        invalidate();
    }

    /** Shows the month after the one shown. */
    public void showNextMonth() {
        // Starting from day 1 means adding a month never skips over a shorter month.
        month.add(Calendar.MONTH, 1);
        requestLayout();
        invalidate();
    }

    /** The month shown, as "yyyy-MM". */
    public String getDateText() {
        return new SimpleDateFormat("yyyy-MM").format(month.getTime());
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    /** Empty cells before day 1 (0 when the month starts on a Sunday). */
    private int firstOffset() {
        // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so the result is 0 to 6 whatever the
        // locale's first day of the week.
        return month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
    }

    private int dayCount() {
        return month.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    private int weekRows() {
        // Ceiling of cells over 7: offset 6 with 31 days gives (6 + 31 + 6) / 7 = 6 rows, and
        // offset 0 with 28 days gives 4.
        return (firstOffset() + dayCount() + 6) / 7;
    }

    private float cellHeight() {
        return 40 * density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The extra row in the height is the weekday header; 44dp per column is only the wanted
        // width, and cells divide the actual width.
        int width = resolveSize((int) (7 * 44 * density), widthMeasureSpec);
        int height = resolveSize((int) ((weekRows() + 1) * cellHeight()), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellWidth = getWidth() / 7f;
        float cellHeight = cellHeight();
        // baseline that centres the text vertically in a cell
        float textOffset = (cellHeight - paint.ascent() - paint.descent()) / 2;
        paint.setColor(Color.DKGRAY);
        for (int col = 0; col < 7; col++) {
            canvas.drawText(WEEKDAYS[col], (col + 0.5f) * cellWidth, textOffset, paint);
        }
        Calendar today = Calendar.getInstance();
        Calendar day = (Calendar) month.clone();
        int offset = firstOffset();
        for (int d = 1; d <= dayCount(); d++) {
            day.set(Calendar.DAY_OF_MONTH, d);
            // Past is judged by year, then by day of year, so no time on today counts as past.
            boolean past = day.get(Calendar.YEAR) < today.get(Calendar.YEAR)
                    || (day.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                    && day.get(Calendar.DAY_OF_YEAR) < today.get(Calendar.DAY_OF_YEAR));
            paint.setColor(past ? Color.LTGRAY : Color.BLACK);
            int cell = offset + d - 1;
            float x = (cell % 7 + 0.5f) * cellWidth;
            // Example: with offset 3, day 10 is cell 12, which is column 5, row 1, drawn in the
            // second row under the header.
            float y = (cell / 7 + 1) * cellHeight + textOffset;
            canvas.drawText(String.valueOf(d), x, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Claiming the down event is what makes the view receive the matching ACTION_UP.
            return true;
        case MotionEvent.ACTION_UP:
            Date date = dateAt(event.getX(), event.getY());
            if (date != null) {
                performClick();
                if (listener != null) {
                    listener.onDateSelected(date);
                }
            }
            // An up on the header row or on an empty cell is still consumed, without a click.
            return true;
        default:
            return super.onTouchEvent(event);
        }
    }

    /** The day under a point of the view, or null off the days (weekday row, empty cells). */
    private Date dateAt(float x, float y) {
        if (getWidth() == 0 || x < 0 || x >= getWidth() || y < cellHeight()) {
            return null;
        }
        int col = (int) (x / (getWidth() / 7f));
        int row = (int) (y / cellHeight()) - 1;
        // The inverse of the onDraw cell math: at width 700 with 40px cells, a tap at (250, 95) is
        // column 2, row 1, and with offset 3 that is day 7 + 2 - 3 + 1 = 7.
        int d = row * 7 + col - firstOffset() + 1;
        if (d < 1 || d > dayCount()) {
            return null;
        }
        // A clone, so the shown month keeps day 1; past days are returned too, since only the
        // drawing greys them.
        Calendar day = (Calendar) month.clone();
        day.set(Calendar.DAY_OF_MONTH, d);
        return day.getTime();
    }
}
