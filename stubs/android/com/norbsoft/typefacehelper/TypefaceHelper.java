// Stand-in for android-typeface-helper (com.norbsoft.typefacehelper): applies the typefaces given to
// init() to every TextView of a view tree (by each one's current style) or to a text as a span.
package com.norbsoft.typefacehelper;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TypefaceHelper {

    private static TypefaceCollection collection;

    public static void init(TypefaceCollection typefaceCollection) {
        collection = typefaceCollection;
    }

    public static void typeface(View view) {
        checkInit();
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            int style = textView.getTypeface() == null ? Typeface.NORMAL : textView.getTypeface().getStyle();
            textView.setTypeface(collection.getTypeface(style));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                typeface(group.getChildAt(i));
            }
        }
    }

    public static void typeface(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        typeface(content);
    }

    public static SpannableString typeface(CharSequence text) {
        checkInit();
        SpannableString s = new SpannableString(text);
        s.setSpan(new TypefaceSpan(collection.getTypeface(Typeface.NORMAL)), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    private static void checkInit() {
        if (collection == null) {
            throw new IllegalStateException("TypefaceHelper.init() has not been called");
        }
    }

    private static class TypefaceSpan extends MetricAffectingSpan {
        private final Typeface typeface;

        TypefaceSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            apply(paint);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            apply(paint);
        }

        private void apply(Paint paint) {
            paint.setTypeface(typeface);
        }
    }
}
