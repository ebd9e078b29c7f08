package ie.bradaria.daesu.puddle.customviews;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text size until the text fits its width on one line, never below
 * the size set with {@link #setMinTextSize(int, float)}. The size it starts from is the one the
 * layout gives. The text is fitted again when it changes and when the view's width changes.
 */
public class AutoFitTextView extends TextView {
    private final String TAG = this.getClass().getSimpleName();

    /** Step, in pixels, by which the size shrinks while the text is too wide. */
    private static final float STEP = 1f;

    /** Smallest size the text shrinks to by default, in sp. */
    private static final float DEFAULT_MIN_SP = 8f;

    private Paint mTestPaint;
    private float mMaxTextSize;
    private float mMinTextSize;

    public AutoFitTextView(Context context) {
        super(context);
        init();
    }

    public AutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoFitTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mTestPaint = new Paint();
        mTestPaint.set(getPaint());
        mMaxTextSize = getTextSize();
        mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_MIN_SP,
                getResources().getDisplayMetrics());
    }

    /**
     * Sets the smallest size the text may shrink to, in the given TypedValue unit (e.g.
     * COMPLEX_UNIT_DIP), and fits the text again.
     */
    public void setMinTextSize(int unit, float size) {
        mMinTextSize = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
        refitText(getText().toString(), getWidth());
    }

    /**
     * Shrinks the size from the starting size until the text fits textWidth less the padding, or
     * the minimum size is reached. Does nothing before the view has a width.
     */
    private void refitText(String text, int textWidth) {
        // The TextView constructor sets text before init() has run.
        if (mTestPaint == null || textWidth <= 0) {
            return;
        }
        int targetWidth = textWidth - getPaddingLeft() - getPaddingRight();
        if (targetWidth <= 0) {
            return;
        }

        float size = mMaxTextSize;
        mTestPaint.set(getPaint());
        mTestPaint.setTextSize(size);
        while (size > mMinTextSize && mTestPaint.measureText(text) > targetWidth) {
            size -= STEP;
            mTestPaint.setTextSize(size);
        }
        if (size < mMinTextSize) {
            size = mMinTextSize;
        }
        if (size != getTextSize()) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        refitText(text.toString(), getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            refitText(getText().toString(), w);
        }
    }
}
