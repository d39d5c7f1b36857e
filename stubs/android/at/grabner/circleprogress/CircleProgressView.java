// Stand-in for Circle-Progress-View (at.grabner.circleprogress): a circular progress view. It draws a
// rim, a bar up to value/maxValue and its text; spin() turns a short bar round until
// setValueAnimated(from, to, ms) animates the bar to the new value. The listener hears SPINNING,
// END_SPINNING (when a spin gives way), ANIMATING and IDLE (when the animation ends).
package at.grabner.circleprogress;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circle = new RectF();
    private float maxValue = 100;
    private float value;
    private float spinSpeed = 2.8f;
    private boolean spinning;
    private boolean showTextWhileSpinning;
    private boolean textColorAuto = true;
    private boolean unitVisible = true;
    private TextMode textMode = TextMode.TEXT;
    /**
     * No setter exists, so the text drawn in TEXT mode is always empty here; the library's view
     * has setText.
     */
    private String text = "";
    private ValueAnimator animator;
    private AnimationStateChangedListener listener;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float width = 10 * getResources().getDisplayMetrics().density;
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(width);
        rimPaint.setColor(Color.LTGRAY);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(width);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        barPaint.setColor(Color.BLUE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(3 * width);
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setValue(float value) {
        this.value = value;
        invalidate();
    }

    public void setValueAnimated(float from, float to, long duration) {
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
        }
        if (spinning) {
            spinning = false;
            report(AnimationState.END_SPINNING);
        }
        value = from;
        animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setValue((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null;
                report(AnimationState.IDLE);
            }
        });
        report(AnimationState.ANIMATING);
        animator.start();
    }

    public void spin() {
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }
        spinning = true;
        report(AnimationState.SPINNING);
        invalidate();
    }

    /**
     * Only the first colour is used in this stub; the library draws a gradient when several bar
     * colours are given.
     */
    public void setBarColor(int... colors) {
        barPaint.setColor(colors[0]);
        invalidate();
    }

    public void setRimColor(int color) {
        rimPaint.setColor(color);
        invalidate();
    }

    public void setTextMode(TextMode textMode) {
        this.textMode = textMode;
        invalidate();
    }

    /**
     * This stub stores the flag but never draws a unit, unlike the library, which shows the unit
     * beside the value.
     */
    public void setUnitVisible(boolean unitVisible) {
        this.unitVisible = unitVisible;
        invalidate();
    }

    public void setShowTextWhileSpinning(boolean showTextWhileSpinning) {
        this.showTextWhileSpinning = showTextWhileSpinning;
        invalidate();
    }

    public void setTextColorAuto(boolean textColorAuto) {
        this.textColorAuto = textColorAuto;
        invalidate();
    }

    public void setSpinSpeed(float spinSpeed) {
        this.spinSpeed = spinSpeed;
    }

    public void setOnAnimationStateChangedListener(AnimationStateChangedListener listener) {
        this.listener = listener;
    }

    private void report(AnimationState state) {
        if (listener != null) {
            listener.onAnimationStateChanged(state);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = rimPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight()) - 2 * inset;
        circle.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
        canvas.drawArc(circle, 0, 360, false, rimPaint);
        if (spinning) {
            // about spinSpeed degrees per frame of 16 ms; redrawn while spinning
            float start = (SystemClock.uptimeMillis() / 16f * spinSpeed) % 360;
            canvas.drawArc(circle, start, 40, false, barPaint);
            postInvalidateOnAnimation();
        } else if (maxValue > 0) {
            canvas.drawArc(circle, -90, 360 * Math.min(value, maxValue) / maxValue, false, barPaint);
        }
        if (textMode == TextMode.TEXT && (!spinning || showTextWhileSpinning)) {
            textPaint.setColor(textColorAuto ? barPaint.getColor() : Color.BLACK);
            canvas.drawText(text, getWidth() / 2f, (getHeight() - textPaint.ascent() - textPaint.descent()) / 2f, textPaint);
        }
    }
}
