/*
 * Runs a username/password sign-in screen for one service in its own activity and hands one JSON
 * result back to a React callback. open checks the request on the UI thread, stores it in PENDING
 * under a random token and launches the activity with that token as an extra. attach, given the
 * launched activity, claims the token and builds a Flow, while a 15-second timer fails any request
 * whose activity never attached. The Flow draws the themed form, sends the credentials through
 * ServiceAccounts.command, and closes through finish, which replies once and removes itself from
 * LIVE. back cancels an idle Flow, and destruction of either the sign-in activity or the opening
 * activity cancels it too.
 */
package com.tv.hdobox;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.react.bridge.Callback;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONObject;

/** Modal username/password sign-in shown in its own activity when adding a service. */
public final class ServiceSignIn {
    /**
     * Flows keyed by their sign-in activity; weak keys let an entry drop once the activity is
     * collected, and open scans the values so an owner can have only one unclosed Flow at a time.
     */
    private static final Map<Activity, Flow> LIVE = new WeakHashMap<Activity, Flow>();
    /**
     * Requests launched but not yet attached, keyed by the token in the intent extra; an entry
     * leaves through attach or through the 15-second timeout, and whichever removes it first is
     * the one that replies.
     */
    private static final Map<String, Pending> PENDING = new HashMap<String, Pending>();
    private ServiceSignIn() {}

    /**
     * Starts the sign-in activity for one service. cb gets exactly one JSON reply: a failure from
     * here, the timeout or attach, or the Flow's result once it has attached.
     */
    public static void open(final Activity owner, final String raw, final Callback cb) {
        // With no owner there is nothing to launch from, so the caller is answered at once.
        if (owner == null) { reply(cb, "{\"ok\":false,\"error\":\"Open Settings and try again.\"}"); return; }
        // All checks and map changes run on the UI thread, the same thread as the main-looper
        // Handler that later touches PENDING.
        owner.runOnUiThread(new Runnable() { public void run() {
            String token = null;
            try {
                // Any throw here or below lands in the catch, which turns it into the single
                // failure reply.
                if (owner.isFinishing() || !PanelTrust.isVerified()) throw new SecurityException();
                // Rejects a second request from the same owner while one is waiting to attach or a
                // Flow for it is still open, so each owner drives at most one sign-in.
                for (Pending pending : PENDING.values()) if (pending.owner == owner) throw new IllegalStateException();
                for (Flow flow : LIVE.values()) if (flow.owner == owner && !flow.closed) throw new IllegalStateException();
                JSONObject value = new JSONObject(raw);
                // getString throws when id or name is missing or null, so a malformed request
                // fails before a token is created.
                value.getString("id"); value.getString("name");
                token = UUID.randomUUID().toString();
                // Stored before startActivity so the entry is already there when attach looks it
                // up.
                PENDING.put(token, new Pending(owner, value, cb));
                Intent intent = new Intent();
                intent.setClassName(owner, "com.tv.hdobox.ServiceSignInActivity");
                intent.putExtra("twisted_add_service", token);
                owner.startActivity(intent);
                // Zero animations make the switch to the sign-in screen immediate.
                owner.overridePendingTransition(0, 0);
                final String waiting = token;
                // Timeout: if attach has not removed the token 15000 ms later, the caller gets a
                // failure; if attach already took it, remove returns null and nothing is sent.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() { public void run() {
                    Pending pending = PENDING.remove(waiting);
                    if (pending != null) reply(pending.cb, "{\"ok\":false,\"error\":\"Service sign-in did not open. Please retry.\"}");
                }}, 15000);
            } catch (Exception ignored) {
                // Drops the entry if it was stored before the failure, for example when
                // startActivity threw, so the caller gets only the failure reply below.
                if (token != null) PENDING.remove(token);
                reply(cb, "{\"ok\":false,\"error\":\"Could not open service sign-in. Please retry.\"}");
            }
        }});
    }

    /**
     * Returns false only when the activity was not started with a token, so the caller can treat
     * it as an ordinary activity; every launched activity returns true, whether it shows the form
     * or closes.
     */
    public static boolean attach(Activity activity) {
        String token = activity.getIntent().getStringExtra("twisted_add_service");
        if (token == null) return false;
        Pending pending = PENDING.remove(token);
        // A null entry means the timeout already replied, so the activity just closes. Otherwise
        // the caller is answered with the failure.
        if (pending == null || pending.owner.isFinishing() || !PanelTrust.isVerified()) {
            if (pending != null) reply(pending.cb, "{\"ok\":false,\"error\":\"Could not open service sign-in. Please retry.\"}");
            activity.finish(); return true;
        }
        Flow flow = null;
        try {
            // The Flow constructor reads branding and colours; if it throws, flow stays null and
            // the else branch replies and closes the activity itself.
            flow = new Flow(activity, pending.owner, pending.value.getString("id"),
                    pending.value.getString("name"), pending.value.optJSONObject("theme"), pending.cb);
            // Put in LIVE before show so that, if show throws, flow.finish removes it, unregisters
            // callbacks and replies.
            LIVE.put(activity, flow); flow.show();
        } catch (Exception ignored) {
            if (flow != null) flow.finish("{\"ok\":false,\"error\":\"Could not open service sign-in. Please retry.\"}");
            else { reply(pending.cb, "{\"ok\":false,\"error\":\"Could not open service sign-in. Please retry.\"}"); activity.finish(); }
        }
        return true;
    }

    /**
     * Never consumes key events, leaving every key to the activity's default handling.
     */
    public static boolean key(Activity activity, KeyEvent event) { return false; }
    /**
     * Returns false when the activity has no Flow so normal back handling proceeds; with a Flow it
     * always consumes the key but cancels only when no login is in flight, so Back cannot abandon
     * a running request.
     */
    public static boolean back(Activity activity) {
        Flow flow = LIVE.get(activity);
        if (flow == null) return false;
        if (!flow.busy) flow.finish("{\"ok\":true,\"cancelled\":true}");
        return true;
    }

    /**
     * Holds one sign-in screen: the views it builds, the colours resolved once from branding, and
     * the busy and closed flags that guard every action. It listens to app-wide lifecycle events
     * from show until finish.
     */
    final static class Flow implements Application.ActivityLifecycleCallbacks {
        final Activity activity, owner; final String id, name; final Callback cb;
        final JSONObject brand; final int text, muted, surface, border, accent, outline, onAccent; final boolean tv;
        EditText user, pass; TwistedLogin.EyeView eye; Button sign, back;
        TextView status, error; TwistedLogin.SpinnerView spinner; Bitmap logoBitmap, backgroundBitmap;
        /**
         * busy is true from the moment credentials are sent until the reply is handled; closed
         * becomes true once in finish and turns every later finish into a no-op.
         */
        boolean busy, closed;

        Flow(Activity activity, Activity owner, String id, String name, JSONObject theme, Callback cb) {
            this.activity = activity; this.owner = owner; this.id = id; this.name = name; this.cb = cb;
            // A theme from the request replaces any theme in the branding JSON, so colour reads
            // the caller's colours first.
            brand = branding(activity);
            try { if (theme != null) brand.put("theme", theme); } catch (Exception ignored) {}
            text = colour(brand, "text", "#F2F2F2"); muted = colour(brand, "muted_text", "#9CA3AF");
            surface = colour(brand, "surface", "#16191E"); border = colour(brand, "neutral_border", "#68707B");
            accent = colour(brand, "accent", "#FF7A00"); outline = colour(brand, "focus_border", "#FF9D00");
            onAccent = colour(brand, "on_accent", "#111111");
            tv = (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                    == Configuration.UI_MODE_TYPE_TELEVISION;
        }
        TextView label(String value, int size, boolean bold) {
            TextView view = new TextView(activity); view.setText(value); view.setTextSize(size);
            view.setTextColor(text); view.setTypeface(font(activity, bold)); view.setFocusable(false);
            view.setIncludeFontPadding(false); return view;
        }
        /**
         * Layout params with a top margin given in dp, used to space the form rows vertically.
         */
        LinearLayout.LayoutParams lp(int w, int h, int top) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
            params.topMargin = dp(activity, top); return params;
        }
        /**
         * Builds a single-line input; secret adds the password variation and masking, and the
         * focus drawable gives it a thicker outline-coloured border while focused or pressed.
         */
        EditText field(String hint, boolean secret) {
            EditText value = new EditText(activity); value.setId(View.generateViewId());
            value.setSingleLine(true); value.setTextSize(17); value.setTypeface(font(activity, false)); value.setTextColor(text); value.setHintTextColor(muted);
            value.setHint(hint); value.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    | (secret ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0));
            if (secret) value.setTransformationMethod(PasswordTransformationMethod.getInstance());
            value.setTypeface(font(activity, false)); value.setPadding(dp(activity, 16), 0, dp(activity, 12), 0); value.setBackgroundDrawable(focus(activity, surface, border, outline));
            InputAccent.apply(value, accent); value.setFocusable(true); value.setFocusableInTouchMode(true);
            value.setShowSoftInputOnFocus(true); return value;
        }
        Button button(String value) {
            Button view = new Button(activity); view.setId(View.generateViewId()); view.setText(value); view.setAllCaps(false);
            view.setTextSize(18); view.setTypeface(font(activity, true)); view.setTextColor(text);
            view.setBackgroundDrawable(focus(activity, surface, border, outline)); view.setFocusable(true);
            view.setFocusableInTouchMode(true); view.setMinimumHeight(dp(activity, 50));
            view.setStateListAnimator(null);
            return view;
        }
        /**
         * Any view in the window can supply the token; pass is used, so this needs show to have
         * run.
         */
        void hideKeyboard() {
            ((InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(pass.getWindowToken(), 0);
        }
        /**
         * Builds the whole screen: background image and scrim, a scrolling centred row with logo
         * and form, and a status row at the bottom, then wires listeners and installs it as the
         * content view. It registers the lifecycle callbacks that finish later unregisters.
         */
        void show() {
            activity.getApplication().registerActivityLifecycleCallbacks(this);
            FrameLayout root = new FrameLayout(activity); root.setBackgroundColor(colour(brand, "background", "#090B0F"));
            ImageView background = new ImageView(activity); backgroundBitmap = bitmap(activity, brand, "background", 960, 540);
            background.setImageBitmap(backgroundBitmap);
            background.setScaleType(ImageView.ScaleType.CENTER_CROP); background.setFocusable(false);
            root.addView(background, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // A translucent black layer dims the background image behind the form.
            View scrim = new View(activity); scrim.setBackgroundColor(0x40000000);
            root.addView(scrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(true); scroll.setClipToPadding(false);
            scroll.setFocusable(false); scroll.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            FrameLayout centre = new FrameLayout(activity); scroll.addView(centre, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Side-by-side layout from 620dp wide; below that the logo sits above the form.
            LinearLayout row = new LinearLayout(activity); boolean horizontal = activity.getResources().getConfiguration().screenWidthDp >= 620;
            row.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL); row.setGravity(Gravity.CENTER);
            row.setPadding(dp(activity, 32), dp(activity, 20), dp(activity, 32), dp(activity, 20));
            ImageView logo = new ImageView(activity); logoBitmap = bitmap(activity, brand, "logo", 640, 640);
            logo.setImageBitmap(logoBitmap);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER); logo.setFocusable(false);
            // Side by side, the logo's width comes from weight 1.06 against the form's 1, and its
            // height is screen height minus 100dp clamped to 230..380dp: 540dp gives 440, cut to
            // 380dp; 300dp gives 200, raised to 230dp. Stacked, it spans the width at a fixed
            // 170dp.
            LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(horizontal ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(activity, horizontal ? Math.min(380, Math.max(230, activity.getResources().getConfiguration().screenHeightDp - 100)) : 170),
                    horizontal ? 1.06f : 0); logoParams.rightMargin = horizontal ? dp(activity, 32) : 0; row.addView(logo, logoParams);
            LinearLayout form = new LinearLayout(activity); form.setOrientation(LinearLayout.VERTICAL);
            form.addView(label("Add service", horizontal ? 44 : 36, true), lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
            TextView subtitle = label("Sign in to " + name, 20, false); subtitle.setTextColor(muted);
            form.addView(subtitle, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 10));
            form.addView(label("Username", 16, true), lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 28));
            user = field("Enter your username", false); user.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            form.addView(user, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 50), 7)); form.addView(label("Password", 16, true), lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 23));
            LinearLayout passwordRow = new LinearLayout(activity); passwordRow.setGravity(Gravity.CENTER_VERTICAL);
            // The row carries the visible border, while pass and eye use transparent drawables
            // that draw an outline only when focused or pressed, so the pair reads as one field.
            passwordRow.setBackgroundDrawable(shape(activity, surface, border, 1));
            pass = field("Enter your password", true); pass.setImeOptions(EditorInfo.IME_ACTION_DONE);
            pass.setBackgroundDrawable(focus(activity, Color.TRANSPARENT, Color.TRANSPARENT, outline));
            passwordRow.addView(pass, new LinearLayout.LayoutParams(0, dp(activity, 50), 1));
            eye = new TwistedLogin.EyeView(activity); eye.setId(View.generateViewId()); eye.ink = text; eye.line = border; eye.focus = outline;
            eye.setFocusable(true); eye.setFocusableInTouchMode(true); eye.setBackgroundDrawable(focus(activity, Color.TRANSPARENT, Color.TRANSPARENT, outline)); eye.setContentDescription("Show password");
            LinearLayout.LayoutParams eyeParams = new LinearLayout.LayoutParams(dp(activity, 56),
                    dp(activity, 50)); eyeParams.leftMargin = 0;
            passwordRow.addView(eye, eyeParams);
            form.addView(passwordRow, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 7));
            // Sign in uses the accent fill with onAccent text; Back keeps the default surface
            // style, and both share the row equally.
            LinearLayout buttons = new LinearLayout(activity); sign = button("Sign in"); sign.setTextColor(onAccent);
            sign.setBackgroundDrawable(focus(activity, accent, accent, outline)); back = button("Back");
            buttons.addView(sign, new LinearLayout.LayoutParams(0, dp(activity, 50), 1));
            LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(0, dp(activity, 50), 1); backParams.leftMargin = dp(activity, 12);
            buttons.addView(back, backParams); form.addView(buttons, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 22));
            error = label("", 15, false); error.setTextColor(colour(brand, "error", "#FF6B6B")); error.setVisibility(View.GONE);
            form.addView(error, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 12)); row.addView(form, new LinearLayout.LayoutParams(horizontal ? 0 : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, horizontal ? 1 : 0));
            centre.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            // The bottom margin is 96dp on screens under 480dp tall and 24dp otherwise; the status
            // row is laid over the bottom edge of the root.
            FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); scrollParams.bottomMargin = dp(activity,
                    activity.getResources().getConfiguration().screenHeightDp < 480 ? 96 : 24); root.addView(scroll, scrollParams);
            LinearLayout statusRow = new LinearLayout(activity); statusRow.setOrientation(LinearLayout.VERTICAL);
            statusRow.setGravity(Gravity.CENTER); statusRow.setPadding(dp(activity, 12), dp(activity, 8), dp(activity, 12), dp(activity, 8)); statusRow.setFocusable(false);
            // The spinner stays hidden until login starts.
            spinner = new TwistedLogin.SpinnerView(activity); spinner.colour = colour(brand, "loading_bar", "#FF7A00"); spinner.setVisibility(View.GONE);
            statusRow.addView(spinner, new LinearLayout.LayoutParams(dp(activity, 34), dp(activity, 34)));
            status = label("", 16, false); status.setGravity(Gravity.CENTER); statusRow.addView(status, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 6));
            FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL); statusParams.bottomMargin = dp(activity, 12);
            root.addView(statusRow, statusParams); wire();
            pass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int action, KeyEvent ev) {
                    // Both IME Done and a hardware Enter move focus to Sign in rather than
                    // submitting, so the user confirms with the button.
                    if (action != EditorInfo.IME_ACTION_DONE && (ev == null || ev.getKeyCode() != KeyEvent.KEYCODE_ENTER)) return false;
                    hideKeyboard(); sign.requestFocus(); return true;
                }
            });
            // shown lives in the listener, so the password starts masked on every new screen.
            eye.setOnClickListener(new View.OnClickListener() { boolean shown;
                public void onClick(View v) {
                    // Ignored while busy. The cursor position is read before the transformation
                    // method is swapped and is then set back, clamped to the text length.
                    if (busy) return; int selection = pass.getSelectionEnd(); shown = !shown;
                    pass.setTransformationMethod(shown ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
                    if (selection >= 0) pass.setSelection(Math.min(selection, pass.length()));
                    eye.setSelected(shown); eye.setContentDescription(shown ? "Hide password" : "Show password"); eye.animateVisibility(shown);
                }});
            sign.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { login(); } });
            back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                if (!busy) finish("{\"ok\":true,\"cancelled\":true}");
            }});
            // styleForm is applied to the finished view tree before it becomes the content view.
            TwistedLogin.styleForm(root, brand); activity.setContentView(root);
            Window window = activity.getWindow(); window.setBackgroundDrawable(new ColorDrawable(colour(brand, "background", "#090B0F")));
            // The keyboard starts hidden, and the window resizes rather than pans when it opens.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); InputAccent.install(activity, accent);
            // Posted so focus is requested after the view is attached; skipped if the flow closed
            // in the meantime.
            user.post(new Runnable() { public void run() { if (!closed) user.requestFocus(); } });
        }
        /**
         * Explicit D-pad focus map: user, then pass with eye to its right, then Sign in and Back.
         * A direction pointing at the view itself keeps focus there, so focus cannot leave the
         * form at its edges; Down from Sign in stays on Sign in.
         */
        void wire() {
            user.setNextFocusDownId(pass.getId()); user.setNextFocusUpId(user.getId()); user.setNextFocusLeftId(user.getId()); user.setNextFocusRightId(user.getId());
            user.setNextFocusForwardId(pass.getId()); pass.setNextFocusUpId(user.getId()); pass.setNextFocusDownId(sign.getId()); pass.setNextFocusLeftId(pass.getId());
            pass.setNextFocusRightId(eye.getId()); pass.setNextFocusForwardId(sign.getId()); eye.setNextFocusLeftId(pass.getId()); eye.setNextFocusRightId(eye.getId());
            eye.setNextFocusUpId(user.getId()); eye.setNextFocusDownId(sign.getId()); sign.setNextFocusUpId(pass.getId()); sign.setNextFocusDownId(sign.getId());
            sign.setNextFocusRightId(back.getId()); sign.setNextFocusLeftId(sign.getId()); back.setNextFocusUpId(pass.getId()); back.setNextFocusDownId(back.getId());
            back.setNextFocusLeftId(sign.getId()); back.setNextFocusRightId(back.getId());
        }
        /**
         * Sends a login command for this service and handles the reply on the UI thread; does
         * nothing while busy or after close, so repeated presses send one request.
         */
        void login() {
            if (busy || closed) return;
            // Only the username is trimmed; the password is sent exactly as typed.
            String username = user.getText().toString().trim();
            String password = pass.getText().toString();
            // Empty fields stop here with an inline error, and focus goes to the first empty one,
            // username before password.
            if (username.isEmpty() || password.isEmpty()) {
                error.setText("Enter your username and password."); error.setVisibility(View.VISIBLE);
                (username.isEmpty() ? user : pass).requestFocus(); return;
            }
            // busy is set before the request, so Back, the eye toggle and further presses are
            // blocked until the reply.
            hideKeyboard(); sign.requestFocus(); busy = true; error.setVisibility(View.GONE);
            spinner.setVisibility(View.VISIBLE); status.setText("Connecting to your service…");
            try {
                String command = new JSONObject().put("operation", "login").put("service_id", id)
                        .put("username", username).put("password", password).toString();
                // The callback may arrive on any thread, so handling moves to the UI thread; an
                // empty reply becomes "", which fails to parse and shows the generic error.
                ServiceAccounts.command(activity, command, new Callback() { public void invoke(Object... args) {
                    final String raw = args.length == 0 ? "" : String.valueOf(args[0]);
                    activity.runOnUiThread(new Runnable() { public void run() {
                        // After close the caller has already been answered, so a late result is
                        // dropped without a second reply.
                        if (closed || activity.isFinishing()) return;
                        busy = false; spinner.setVisibility(View.GONE); status.setText("");
                        try {
                            JSONObject value = new JSONObject(raw);
                            // A successful result goes to the caller unchanged as the reply; any
                            // other result stays on screen with a message from ServiceErrors so
                            // the user can retry.
                            if (value.optBoolean("ok")) { finish(raw); return; }
                            error.setText(ServiceErrors.message(value, name));
                        } catch (Exception ignored) { error.setText("Could not connect. Please retry."); }
                        error.setVisibility(View.VISIBLE); sign.requestFocus();
                    }});
                }});
            } catch (Exception ignored) {
                // Building the command or calling command threw: the form goes back to idle with a
                // generic error.
                busy = false; spinner.setVisibility(View.GONE); status.setText("");
                error.setText("Could not connect. Please retry."); error.setVisibility(View.VISIBLE); sign.requestFocus();
            }
        }
        /**
         * Closes once: marks closed, unregisters, clears typed credentials, ends the activity
         * without animation and sends result as the single reply. Later calls return at once.
         */
        void finish(String result) {
            if (closed) return; closed = true; LIVE.remove(activity);
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            if (pass != null) pass.setText(""); if (user != null) user.setText("");
            if (!activity.isFinishing()) activity.finish(); activity.overridePendingTransition(0, 0);
            logoBitmap = null; backgroundBitmap = null; reply(cb, result);
        }
        public void onActivityCreated(Activity activity, Bundle state) {}
        public void onActivityStarted(Activity activity) {}
        public void onActivityResumed(Activity activity) {}
        public void onActivityPaused(Activity activity) {}
        public void onActivityStopped(Activity activity) {}
        public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
        /**
         * The callback sees every activity in the app; only destruction of this sign-in activity
         * or the owner that opened it cancels, and the closed check makes a repeat a no-op.
         */
        public void onActivityDestroyed(Activity destroyed) {
            if (destroyed == activity || destroyed == owner) finish("{\"ok\":true,\"cancelled\":true}");
        }
    }

    /**
     * Request data held between open and attach: the opening activity, the parsed request and the
     * callback to answer.
     */
    private static final class Pending { final Activity owner; final JSONObject value; final Callback cb;
        Pending(Activity owner, JSONObject value, Callback cb) { this.owner = owner; this.value = value; this.cb = cb; } }
    /**
     * Exceptions from the callback are swallowed, so a failing reply cannot break the screen or
     * its close.
     */
    private static void reply(Callback cb, String value) { try { cb.invoke(value); } catch (Exception ignored) {} }
    /**
     * Converts dp to pixels rounded to the nearest pixel: 15dp at density 1.5 is 22.5, plus 0.5
     * gives 23.
     */
    private static int dp(Context context, float value) { return (int)(value * context.getResources().getDisplayMetrics().density + 0.5f); }
    /**
     * Loaded by reflection; if the class or method is absent or throws, an empty object is used,
     * and every colour and image falls back to its default.
     */
    private static JSONObject branding(Context context) {
        try { return new JSONObject((String)Class.forName("com.tv.hdobox.branding.LoginBranding")
                .getMethod("forReact", Context.class).invoke(null, context)); } catch (Exception ignored) { return new JSONObject(); }
    }
    /**
     * Reads theme.colors[key]; enabled defaults to true. A theme with enabled false, a missing key
     * or an unparseable colour all give the fallback.
     */
    private static int colour(JSONObject brand, String key, String fallback) {
        try {
            JSONObject theme = brand.getJSONObject("theme");
            if (!theme.optBoolean("enabled", true)) return Color.parseColor(fallback);
            return Color.parseColor(theme.getJSONObject("colors").getString(key));
        } catch (Exception ignored) { return Color.parseColor(fallback); }
    }
    /**
     * Uses the bundled Inter fonts when the assets load, and system sans-serif otherwise.
     */
    private static Typeface font(Context context, boolean strong) {
        try { return Typeface.createFromAsset(context.getAssets(), strong ? "fonts/Inter_bold.ttf" : "fonts/Inter.ttf"); }
        catch (Exception ignored) { return Typeface.create("sans-serif", strong ? Typeface.BOLD : Typeface.NORMAL); }
    }
    /**
     * Draws a rectangle with 8dp corners; width is in dp, and 0 leaves it without a stroke.
     */
    private static GradientDrawable shape(Context context, int fill, int stroke, int width) {
        GradientDrawable value = new GradientDrawable(); value.setColor(fill); value.setCornerRadius(dp(context, 8));
        if (width > 0) value.setStroke(dp(context, width), stroke); return value;
    }
    /**
     * Focused or pressed states draw a 2dp border in selected, and all other states a 1dp border
     * in normal. The empty state set matches anything, so it must stay last or it would hide the
     * others.
     */
    private static StateListDrawable focus(Context context, int fill, int normal, int selected) {
        StateListDrawable value = new StateListDrawable();
        value.addState(new int[]{android.R.attr.state_focused}, shape(context, fill, selected, 2));
        value.addState(new int[]{android.R.attr.state_pressed}, shape(context, fill, selected, 2));
        value.addState(new int[0], shape(context, fill, normal, 1)); return value;
    }
    /**
     * Decodes a logo or background, preferring a branding file, otherwise the bundled drawable,
     * scaled down by a power of two near the target size; returns null if neither exists or
     * decoding fails.
     */
    private static Bitmap bitmap(Activity activity, JSONObject brand, String role, int width, int height) {
        try {
            File selected = null;
            String selectedUri = brand.optString(role + "_local_uri", "");
            // Only file URIs are considered; canonical paths resolve ".." and links before the
            // directory check.
            if (selectedUri.startsWith("file:///")) {
                selected = new File(Uri.parse(selectedUri).getPath()).getCanonicalFile();
                File branding = new File(activity.getFilesDir(), "hdo-branding").getCanonicalFile();
                // Only files inside the app's branding directory are accepted.
                if (!selected.getPath().startsWith(branding.getPath() + File.separator) || !selected.isFile()) selected = null;
            }
            // Picks the bundled drawable by role name; getIdentifier returns 0 when it does not
            // exist.
            int resource = activity.getResources().getIdentifier(role.equals("logo") ? "src_assets_icon_app"
                    : "hdo_startup_background", "drawable", activity.getPackageName());
            // The first pass reads only the dimensions into options, without decoding pixels.
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true;
            if (selected != null) BitmapFactory.decodeFile(selected.getPath(), options);
            else if (resource != 0) BitmapFactory.decodeResource(activity.getResources(), resource, options);
            // The sample size doubles while halving still covers the target, then doubles while
            // the image is over twice the target. 3840x2160 to 960x540 gives 4 (960x540);
            // 8000x1000 stays 1 after the first loop, then becomes 8 so the width fits within
            // 1920.
            int sample = 1;
            while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) sample *= 2;
            while (options.outWidth / sample > width * 2 || options.outHeight / sample > height * 2) sample *= 2;
            options.inJustDecodeBounds = false;
            // inScaled false stops resources from being rescaled for screen density, so the sample
            // size alone sets the decoded size.
            options.inScaled = false; options.inSampleSize = sample; options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            if (selected != null) return BitmapFactory.decodeFile(selected.getPath(), options);
            return resource == 0 ? null : BitmapFactory.decodeResource(activity.getResources(), resource, options);
        } catch (Exception ignored) { return null; }
    }
}
