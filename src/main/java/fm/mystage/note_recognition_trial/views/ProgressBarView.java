/*
 * Fills a bar from the left edge across that share of the width; the value is clamped to 0..1 and
 * is volatile, so another thread can set it while the UI thread draws. Neither setter invalidates,
 * so a new width shows at the next draw.
 */
package fm.mystage.note_recognition_trial.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.view.View;

import fm.mystage.note_recognition_trial.R;

/**
 * The share of the recording analysed so far, as a bar from the left.
 */
public class ProgressBarView extends View {

    private final Paint paint = new Paint();
    private volatile float percentage = 0;

    public ProgressBarView(Context context) {
        super(context);
        paint.setColor(ContextCompat.getColor(context, R.color.progressBar));
    }

    /**
     * @param percentage 0 to 1
     */
    public void setPercentage(float percentage) {
        this.percentage = Math.max(0, Math.min(1, percentage));
    }

    public void setFinished() {
        percentage = 1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth() * percentage, getHeight(), paint);
    }
}
