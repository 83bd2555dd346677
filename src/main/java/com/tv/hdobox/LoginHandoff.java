/*
 * Runs a sign-in attempt on a worker thread while the login form is locked, then carries the login
 * screen's look to the next screen as a full-screen cover until that screen reports ready. On
 * success, capture stores copies of the background, the largest image, the button text color and
 * the spinner drawable in static fields, which beforeMain and showMain reuse. loadingReady, a
 * 30-second watchdog or close removes the cover, and a weak per-Activity map allows one attempt at
 * a time per screen.
 */
package com.tv.hdobox;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/** Opaque sign-in hold and readiness-based launch handoff. */
public final class LoginHandoff {
    /**
     * All results and cover changes are posted to the main looper.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let a destroyed Activity drop its attempt, and an existing entry blocks a second
     * begin.
     */
    private static final WeakHashMap<Activity, Attempt> attempts = new WeakHashMap<Activity, Attempt>();

    /**
     * One cover exists at a time; these statics describe it and its owner, and the drawables hold
     * the captured skin between capture and showMain.
     */
    private static WeakReference<Activity> destination = new WeakReference<Activity>(null);
    private static View cover;
    private static Runnable watchdog;
    private static Drawable background;
    private static Drawable logo;
    private static Drawable progressStyle;
    private static int color = Color.WHITE;

    private static View find(Activity activity, String name) {
        // Views are looked up by resource name at runtime; a name that is not found gives id 0,
        // and every caller null-checks the result.
        return activity.findViewById(activity.getResources().getIdentifier(
                name, "id", activity.getPackageName()));
    }

    private static Drawable copy(Drawable drawable) {
        // A drawable with constant state is cloned and mutated, so state changes on the copy do
        // not reach the original; one without constant state is shared as is.
        return drawable == null ? null
                : drawable.getConstantState() == null
                ? drawable
                : drawable.getConstantState().newDrawable().mutate();
    }

    private static ImageView largest(View view, ImageView best) {
        if (view instanceof ImageView) {
            ImageView image = (ImageView) view;
            // Keeps the image that has a drawable and the largest laid-out area, searching depth
            // first; on a tie the earlier image wins.
            if (image.getDrawable() != null && (best == null
                    || view.getWidth() * view.getHeight()
                    > best.getWidth() * best.getHeight())) {
                best = image;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                best = largest(group.getChildAt(i), best);
            }
        }
        return best;
    }

    /**
     * cancelled is volatile because close sets it on the main thread while the worker reads it.
     */
    private static final class Attempt { volatile boolean cancelled; CharSequence label; }

    public static void begin(final SourceHubLoginActivity activity, final String user,
                             final String pass, final boolean showError) {
        // A finishing screen, or one with an attempt already in flight, is ignored.
        if (activity.isFinishing() || attempts.containsKey(activity)) return;
        final Attempt attempt = new Attempt();
        attempts.put(activity, attempt);

        TwistedLogin.begin(activity, showError);
        Button button = (Button) find(activity, "hax_login");
        if (button != null) {
            // The button's label is saved so restore can put it back after a failure.
            attempt.label = button.getText();
            button.setText("Signing in\u2026");
            button.setEnabled(false);
        }
        View progress = find(activity, "hax_loading");
        if (progress != null) progress.setVisibility(View.VISIBLE);
        View u = find(activity, "hax_username"), p = find(activity, "hax_password");
        if (u != null) u.setEnabled(false);
        if (p != null) p.setEnabled(false);
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        } catch (Exception ignored) { }

        final WeakReference<SourceHubLoginActivity> ref = new WeakReference<SourceHubLoginActivity>(activity);
        new Thread(new Runnable() { public void run() {
            SourceHubLoginActivity owner = ref.get();
            // The worker gives up before validating if the screen was collected or closed.
            if (owner == null || attempt.cancelled) return;
            final boolean ok = owner.validateCredentials(user, pass);
            UI.post(new Runnable() { public void run() {
                SourceHubLoginActivity live = ref.get();
                // The identity check against the map drops results from an attempt that was closed
                // and replaced.
                if (live == null || attempt.cancelled || live.isFinishing()
                        || attempts.get(live) != attempt) return;
                if (ok) {
                    // The skin is captured from the still-visible login screen before
                    // completeLogin runs; the map entry stays, so later begin calls on this screen
                    // are ignored.
                    capture(live);
                    live.completeLogin(user, pass, showError, true);
                } else {
                    // On failure the form is unlocked and the entry removed, so a new begin is
                    // accepted.
                    restore(live, attempt);
                    attempts.remove(live);
                    live.completeLogin(user, pass, showError, false);
                }
            }});
        }}, "HDO-Login").start();
    }

    private static void restore(Activity activity, Attempt attempt) {
        TwistedLogin.failed(activity);
        Button button = (Button) find(activity, "hax_login");
        if (button != null) {
            if (attempt.label != null) button.setText(attempt.label);
            button.setEnabled(true);
        }
        View progress = find(activity, "hax_loading");
        if (progress != null) progress.setVisibility(View.GONE);
        View u = find(activity, "hax_username"), p = find(activity, "hax_password");
        if (u != null) u.setEnabled(true);
        if (p != null) p.setEnabled(true);
    }

    /** Snapshot the login skin so the handoff cover can reuse it. */
    private static void capture(Activity activity) {
        try {
            ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
            View skin = root.getChildAt(0);
            background = copy(skin.getBackground());
            ImageView largestLogo = largest(skin, null);
            logo = largestLogo == null ? null : copy(largestLogo.getDrawable());
            Button button = (Button) find(activity, "hax_login");
            if (button != null) color = button.getCurrentTextColor();
            ProgressBar progress = (ProgressBar) find(activity, "hax_loading");
            progressStyle = progress == null ? null : copy(progress.getIndeterminateDrawable());
        } catch (Exception failed) {
            // Any failure, such as a content root with no children or a view of another type,
            // drops the skin so later screens fall back to black.
            background = null;
            logo = null;
            progressStyle = null;
        }
    }

    /** Paint the destination window with the login background before its content appears. */
    public static void beforeMain(Activity activity) {
        activity.getWindow().setBackgroundDrawable(background != null
                ? copy(background) : new ColorDrawable(Color.BLACK));
        activity.getWindow().setWindowAnimations(0);
    }

    /** Overlay the login skin on the destination until it reports ready. */
    public static void showMain(final Activity owner) {
        // Without verification no cover is shown, and the captured skin stays in the static
        // fields.
        if (!PanelTrust.isVerified()) return;
        FrameLayout root = new FrameLayout(owner);
        root.setBackgroundDrawable(background != null
                ? copy(background) : new ColorDrawable(Color.BLACK));
        LinearLayout content = new LinearLayout(owner);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        if (logo != null) {
            ImageView image = new ImageView(owner);
            image.setImageDrawable(copy(logo));
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            content.addView(image, new LinearLayout.LayoutParams(dp(owner, 180), dp(owner, 100)));
        }
        TextView text = new TextView(owner);
        text.setText("Preparing your home page\u2026");
        text.setTextColor(color);
        text.setTextSize(18f);
        text.setGravity(Gravity.CENTER);
        text.setPadding(16, 20, 16, 16);
        content.addView(text);
        ProgressBar progress = new ProgressBar(owner);
        if (progressStyle != null) progress.setIndeterminateDrawable(copy(progressStyle));
        content.addView(progress, new LinearLayout.LayoutParams(dp(owner, 32), dp(owner, 32)));
        root.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A clickable cover takes touches meant for the content under it while staying out of
        // focus traversal.
        root.setClickable(true);
        root.setFocusable(false);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        TwistedLogin.cover(owner, root, logo);
        owner.addContentView(root, params);
        destination = new WeakReference<Activity>(owner);
        cover = root;
        // Every drawable was copied into the cover, so the stored skin is released and used only
        // once.
        background = null;
        logo = null;
        progressStyle = null;
        watchdog = new Runnable() { public void run() {
            if (destination.get() == owner) removeCover();
        }};
        // The watchdog removes the cover after 30 seconds if this same Activity still owns it.
        UI.postDelayed(watchdog, 30000L);
    }

    private static int dp(Activity activity, int value) {
        // Rounds half up; at density 1.5, 32 dp gives 48 px.
        return (int) (activity.getResources().getDisplayMetrics().density * value + 0.5f);
    }

    /** Removes the cover once the destination draws its next frame. */
    public static void loadingReady(final Activity a) {
        // Posting lets callers use any thread, and the check runs on the main thread to confirm
        // this Activity still owns the cover.
        UI.post(new Runnable() { public void run() {
            if (a == null || destination.get() != a || cover == null) return;
            final View v = cover;
            v.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                public boolean onPreDraw() {
                    // The listener removes itself on its first call and returns true, so that
                    // frame still draws.
                    if (v.getViewTreeObserver().isAlive()) v.getViewTreeObserver().removeOnPreDrawListener(this);
                    if (destination.get() == a) removeCover();
                    return true;
                }
            });
            // invalidate requests a new frame, so the pre-draw listener fires even if nothing else
            // changes.
            v.invalidate();
        }});
    }

    private static void removeCover() {
        // Cancelling the watchdog first stops a later timeout from acting on a future cover.
        if (watchdog != null) UI.removeCallbacks(watchdog);
        watchdog = null;
        if (cover != null && cover.getParent() instanceof ViewGroup) {
            ((ViewGroup) cover.getParent()).removeView(cover);
        }
        cover = null;
        Activity activity = destination.get();
        // The window background goes back to black, so the skin copy is not left behind the
        // destination's content.
        if (activity != null) activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        destination.clear();
        background = null;
        logo = null;
        progressStyle = null;
    }

    /** Cancels any pending attempt and removes a cover owned by this Activity. */
    public static void close(Activity activity) {
        TwistedLogin.close(activity);
        Attempt attempt = attempts.remove(activity);
        if (attempt != null) attempt.cancelled = true;
        // Only the Activity that owns the cover removes it; closing the login screen leaves a
        // cover already shown on another screen.
        if (destination.get() == activity) removeCover();
    }
}
