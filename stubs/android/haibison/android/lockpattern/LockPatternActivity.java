// Stand-in for android-lockpattern (haibison.android.lockpattern): a screen with a 3x3 grid of dots
// (content descriptions "1".."9") tapped in order, then "OK". The creator asks for the pattern twice
// and returns RESULT_OK with EXTRA_PATTERN (the dots' digits as char[]) when both match; the
// comparator returns RESULT_OK when the pattern equals the given EXTRA_PATTERN, else RESULT_FAILED.
package haibison.android.lockpattern;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

public class LockPatternActivity extends Activity {

    public static final String EXTRA_PATTERN = LockPatternActivity.class.getName() + ".PATTERN";
    public static final int RESULT_FAILED = RESULT_FIRST_USER + 1;

    private static final String ACTION_CREATE_PATTERN = LockPatternActivity.class.getName() + ".CREATE_PATTERN";
    private static final String ACTION_COMPARE_PATTERN = LockPatternActivity.class.getName() + ".COMPARE_PATTERN";
    private static final String EXTRA_THEME = LockPatternActivity.class.getName() + ".THEME";

    private final StringBuilder pattern = new StringBuilder();
    private final Button[] dots = new Button[9];
    private String firstPattern;
    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        root.addView(message);
        for (int row = 0; row < 3; row++) {
            LinearLayout line = new LinearLayout(this);
            line.setGravity(Gravity.CENTER);
            for (int col = 0; col < 3; col++) {
                final Button dot = new Button(this);
                dot.setText("\u25cb");
                dot.setContentDescription(String.valueOf(row * 3 + col + 1));
                dot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // a dot joins the pattern once
                        if (pattern.indexOf(dot.getContentDescription().toString()) < 0) {
                            pattern.append(dot.getContentDescription());
                            dot.setText("\u25cf");
                        }
                    }
                });
                dots[row * 3 + col] = dot;
                line.addView(dot);
            }
            root.addView(line);
        }
        Button ok = new Button(this);
        ok.setText("OK");
        ok.setContentDescription("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
        root.addView(ok);
        setContentView(root);
        message.setText(ACTION_CREATE_PATTERN.equals(getIntent().getAction()) ? "Draw an unlock pattern" : "Draw your unlock pattern");
    }

    private void done() {
        // Any non-empty pattern is accepted in this stub, even a single dot, while the library
        // rejects patterns shorter than its minimum, four dots by default.
        if (pattern.length() == 0) {
            return;
        }
        String drawn = pattern.toString();
        clear();
        if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {
            char[] expected = getIntent().getCharArrayExtra(EXTRA_PATTERN);
            // One wrong try ends the comparison with RESULT_FAILED in this stub, while the library
            // lets the user retry, five times by default, before failing.
            setResult(Arrays.equals(drawn.toCharArray(), expected) ? RESULT_OK : RESULT_FAILED);
            finish();
        } else if (firstPattern == null) {
            firstPattern = drawn;
            message.setText("Draw the pattern again to confirm");
        } else if (firstPattern.equals(drawn)) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATTERN, drawn.toCharArray()));
            finish();
        } else {
            firstPattern = null;
            message.setText("The patterns differ: draw an unlock pattern");
        }
    }

    private void clear() {
        pattern.setLength(0);
        for (Button dot : dots) {
            dot.setText("\u25cb");
        }
    }

    public static class IntentBuilder {
        private final Intent intent;

        private IntentBuilder(Context context, String action) {
            intent = new Intent(action, null, context, LockPatternActivity.class);
        }

        public static IntentBuilder newPatternCreator(Context context) {
            return new IntentBuilder(context, ACTION_CREATE_PATTERN);
        }

        public static IntentBuilder newPatternComparator(Context context, char[] pattern) {
            IntentBuilder builder = new IntentBuilder(context, ACTION_COMPARE_PATTERN);
            builder.intent.putExtra(EXTRA_PATTERN, pattern);
            return builder;
        }

        public IntentBuilder setTheme(int theme) {
            intent.putExtra(EXTRA_THEME, theme);
            return this;
        }

        public Intent build() {
            return intent;
        }

        public void startForResult(Activity activity, int requestCode) {
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
