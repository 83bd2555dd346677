package com.tv.hdobox;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.Layout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import org.json.JSONObject;

// Paints the text cursor of the text fields on a screen in the app's accent colour.
// API 29 and up use setTextCursorDrawable; older versions draw a caret of their own on the field's overlay.
public final class InputAccent {

    private InputAccent() {}

    // The accent colour from the branding theme when it is enabled, otherwise the default orange.
    public static int cached(Context context) {
        // Stays the default when the branding class is absent, the theme is disabled, a key is
        // missing or the accent string cannot be parsed.
        int color = 0xFFFF7A00;
        try {
            // The branding class is looked up by name, so a missing class only leaves the default
            // colour.
            String json = (String) Class .forName("com.tv.hdobox.branding.LoginBranding")
               .getMethod("forReact", Context.class)
               .invoke(null, context);
            JSONObject theme = new JSONObject(json).getJSONObject("theme");
            if (theme.optBoolean("enabled", false)) {
                color = Color. parseColor(theme.getJSONObject("colors").getString("accent"));
            }
        } catch (Exception x) { }
        return color;
    }

    private static GradientDrawable line(TextView field, int color) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        float scale = field.getResources().getDisplayMetrics().density;
        // The bar is 2 dp wide and never under 2 px, and one line tall and never under 1 px. At
        // density 1.5 it is 3 px wide.
        g.setSize(Math.max(2, (int) (2 * scale)), Math.max(1, field.getLineHeight()));
        return g;
    }

    // The caret drawn on the field's overlay where the cursor drawable cannot be set. It holds the
    // field only weakly.
    static final class Caret extends Drawable implements Runnable, View.OnAttachStateChangeListener {

        final WeakReference<TextView> target;
        final Paint paint = new Paint();
        int colour;
        int selection = -1;
        long moved;
        boolean posted;

        Caret(TextView field) {
            target = new WeakReference<>(field);
        }

        /**
         * Resizes the overlay to the whole field and redraws it. The posted flag keeps only one
         * tick queued, however often this is called.
         */
        void wake() {
            TextView field = target.get();
            if (field == null) return;
            setBounds(0, 0, field.getWidth(), field.getHeight());
            invalidateSelf();
            if (!posted && field.isAttachedToWindow()) {
                posted = true;
                field.postDelayed(this, 100);
            }
        }

        // Redraws every 100 ms while the field holds focus, so the caret blinks.
        @Override public void run() {
            // Cleared first so that wake below can queue the next tick.
            posted = false;
            TextView field = target.get();
            if (field == null || !field.isAttachedToWindow()) return;
            // Ticking stops once focus is lost. Attaching to a window or a new apply starts it
            // again.
            if (field.hasFocus() && field.hasWindowFocus()) wake();
        }

        @Override
        public void draw(Canvas canvas) {
            TextView field = target.get();
            if (field == null || !field.hasFocus() || !field.hasWindowFocus() || !field.isEnabled()) return;
            int cursor = field.getSelectionStart();
            // A caret only shows for a collapsed selection. A selected range draws nothing.
            if (cursor < 0 || cursor != field.getSelectionEnd()) return;
            Layout lines = field.getLayout();
            // The layout can lag behind an edit, so an offset past its text is skipped for this
            // frame.
            if (lines == null || cursor > lines.getText().length()) return;
            long now = SystemClock.uptimeMillis();
            // A move restarts the blink phase, so the caret is visible right after typing or
            // moving.
            if (cursor != selection) {
                selection = cursor;
                moved = now;
            }
            // Visible for the first 500 ms of each second since the last move: at 1300 ms it shows
            // (300), at 1700 ms it hides (700).
            if ((now - moved) % 1000 >= 500) return;
            int line = lines.getLineForOffset(cursor);
            int inner = field.getHeight() - field.getExtendedPaddingTop() - field.getExtendedPaddingBottom();
            int shiftY = 0;
            // Follows the field's vertical gravity when the text is shorter than the text area.
            // With an inner height of 100 and text of 40, centred text shifts down 30.
            if (lines.getHeight() < inner) {
                int vertical = field.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
                if (vertical == Gravity.CENTER_VERTICAL) shiftY = (inner - lines.getHeight()) / 2;
                else if (vertical == Gravity.BOTTOM) shiftY = inner - lines.getHeight();
            }
            // Converts the layout offset to view coordinates by adding the left padding. The overlay
            // canvas is already translated by the field's scroll.
            float x = field.getCompoundPaddingLeft() + lines.getPrimaryHorizontal(cursor);
            float y = field.getExtendedPaddingTop() + shiftY;
            paint.setColor(colour);
            // Keeps the caret inside the field's text area, as scrolled.
            int sx = field.getScrollX(), sy = field.getScrollY();
            canvas.save();
            canvas.clipRect(
                sx + field.getCompoundPaddingLeft(), sy + field.getExtendedPaddingTop(),
                sx + field.getWidth() - field.getCompoundPaddingRight(), sy + field.getHeight() - field.getExtendedPaddingBottom());
            canvas.drawRect(x, y + lines.getLineTop(line), x + Math.max(2, 2 * field.getResources().getDisplayMetrics().density),
                y + lines.getLineBottom(line), paint);
            canvas.restore();
        }

        @Override public void setAlpha(int a) { paint.setAlpha(a); }
        @Override public void setColorFilter(ColorFilter f) { paint.setColorFilter(f); }
        /**
         * Reported as translucent because the caret covers only a thin strip of the overlay.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public void onViewAttachedToWindow(View v) { wake(); }
        /**
         * Drops the queued tick, and clears the flag so the next attach can queue one again.
         */
        @Override public void onViewDetachedFromWindow(View v) { v.removeCallbacks(this); posted = false; }
    }

    /**
     * Holds one caret per field. Keys are weak and the caret holds its field weakly, so an entry
     * does not keep its field alive.
     */
    private static final WeakHashMap<TextView, Caret> carets = new WeakHashMap<>();

    public static void apply(TextView field, int color) {
        // If setting the drawable throws, the overlay caret below is used instead.
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                field.setTextCursorDrawable(line(field, color));
                field.setCursorVisible(true);
                return;
            } catch (Exception x) { }
        }
        Caret caret = carets.get(field);
        // Only the first call for a field adds the overlay and listener. Later calls just change
        // the colour.
        if (caret == null) {
            caret = new Caret(field);
            carets.put(field, caret);
            field.getOverlay().add(caret);
            field.addOnAttachStateChangeListener(caret);
        }
        caret.colour = color;
        // Hides the system cursor so that only one caret shows.
        field.setCursorVisible(false);
        caret.wake();
    }

    private static void walk(View node, int color) {
        if (node instanceof EditText) apply((EditText) node, color);
        if (node instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) node;
            for (int i = 0; i < group.getChildCount(); i++) walk(group.getChildAt(i), color);
        }
    }

    public static void install(Activity activity) {
        install(activity, null);
    }

    /**
     * Boxed so that a null override means the cached accent is used.
     */
    public static void install(Activity activity, int color) {
        install(activity, Integer. valueOf(color));
    }

    // Applies the colour (the override, or the cached accent) to every text field of the activity now,
    // again after a few delays, whenever the window regains focus, and to each field that takes focus.
    private static void install(Activity activity, Integer override) {
        final View root = activity.getWindow().getDecorView();
        final Runnable repaint = new Runnable() {
            @Override public void run() {
                // The accent is read again on every pass, so a change in branding shows on the
                // next pass.
                if (!activity.isFinishing()) walk(root, override == null ? cached(activity) : override);
            }
        };
        root.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
            @Override public void onWindowFocusChanged(boolean hasFocus) {
                if (hasFocus && !activity.isFinishing()) walk(root, override == null ? cached(activity) : override);
            }
        });
        repaint.run();
        // Repeated passes reach fields that are added after the first one.
        root.postDelayed(repaint, 350);
        root.postDelayed(repaint, 1_200);
        root.postDelayed(repaint, 2_500);
        root.getViewTreeObserver().addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
            @Override public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                // Also covers a field created after the timed passes, the first time it takes
                // focus.
                if (newFocus instanceof EditText) apply((TextView) newFocus, override == null ? cached(activity) : override);
            }
        });
    }
}
