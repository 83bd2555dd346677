/*
 * Reskins an existing login screen with branding data for the configured panel. install finds the
 * screen's views by resource name, by exact text and by position, snapshots their original
 * backgrounds, drawables and colors, applies the cached branding (or defaults) at once, and starts
 * a worker thread. The worker shows image files already on disk, downloads the branding JSON from
 * the panel, caches it in SharedPreferences, posts apply to the main thread, then downloads any
 * missing logo and background images. close stops a binding by flagging it, disconnecting its open
 * connection and interrupting the worker. forReact reads the same cache and file names so another
 * UI layer can reuse downloaded images.
 */
package com.tv.hdobox.branding;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tv.hdobox.KBConfig;
import com.tv.hdobox.TwistedLogin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class LoginBranding {
    /**
     * Weak keys, so a destroyed activity that was never closed does not stay reachable through
     * this map. The binding holds the activity's views, so it is held weakly too; its worker, and
     * what the worker posts to the main thread, keep it while they run.
     */
    private static final Map<Activity, WeakReference<Binding>> live = new WeakHashMap<>();

    /**
     * Returns the SHA-256 digest of the UTF-8 bytes as 64 lowercase hex characters; "& 255" turns
     * each signed byte into 0..255, so a byte of -1 prints as "ff". Used in preference keys and
     * image file names.
     */
    private static String hash(String value) throws Exception {
        byte[] raw = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte item : raw) hex.append(String.format(Locale.US, "%02x", item & 255));
        return hex.toString();
    }

    /**
     * Strips every trailing slash, so a base ending in one or two slashes gives the same cache key
     * as one with none, and "/api/branding.php" appends without a doubled slash.
     */
    private static String base() {
        String value = KBConfig.getPanelBase();
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        return value;
    }

    /**
     * One preference entry per panel base, so switching panels never shows another panel's cached
     * branding.
     */
    private static String cacheKey(String panel) throws Exception {
        return "branding_" + hash(panel);
    }

    /**
     * Returns "" when nothing is cached or any step throws; callers hand the result to
     * BrandingData.normalize, which may then return null.
     */
    public static String cached(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("hdo_public_branding_v63", Context.MODE_PRIVATE);
            return prefs.getString(cacheKey(base()), "");
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Adds a "<role>_local_uri" entry for each image already downloaded. The file name is built
     * exactly as imageFile builds it (panel hash, role, hash of "url|revision"), so the two must
     * change together or files are never found. Returns "" on any failure.
     */
    public static String forReact(Context context) {
        try {
            JSONObject branding = BrandingData.normalize(cached(context));
            if (branding == null) return "";
            for (String role : new String[]{"logo", "background"}) {
                String url = branding.getJSONObject("login").optString(role + "_url", "");
                if (!BrandingData.imageUrl(url)) continue;
                File directory = new File(context.getFilesDir(), "hdo-branding");
                File file = new File(directory, hash(base()) + "-" + role + "-" +
                        hash(url + "|" + branding.optLong("revision")) + ".img");
                // Only non-empty files of at most 8388608 bytes (8 × 1024 × 1024, the same cap
                // images() uses) are offered; the directory is not created here.
                if (file.isFile() && file.length() > 0 && file.length() <= 8388608L)
                    branding.put(role + "_local_uri", Uri.fromFile(file).toString());
            }
            return branding.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Worked example for one channel: base red 100, accent red 200 gives (400 + 200) / 5 = 120.
     * The base alpha is ignored; the result always carries alpha 0xeb.
     */
    public static int panelTint(int base, int accent) {
        // Blends 20% of the accent into the base color, with a fixed alpha.
        int red = ((base >> 16 & 255) * 4 + (accent >> 16 & 255)) / 5;
        int green = ((base >> 8 & 255) * 4 + (accent >> 8 & 255)) / 5;
        int blue = ((base & 255) * 4 + (accent & 255)) / 5;
        return 0xeb000000 | red << 16 | green << 8 | blue;
    }

    /**
     * Order matters: close drops any earlier binding for this activity, the new one is registered,
     * the current data is applied synchronously (so this must run on the main thread), and only
     * then does the worker start. A missing or mistyped view makes the Binding constructor throw,
     * which leaves the bundled look and only logs a warning.
     */
    public static void install(Activity activity) {
        try {
            close(activity);
            Binding binding = new Binding(activity, base());
            live.put(activity, new WeakReference<>(binding));
            binding.apply(binding.current);
            binding.worker = new Thread(binding, "HDO-LoginBranding");
            binding.worker.start();
        } catch (Exception ignored) {
            Log.w("HDO-Branding", "Using bundled login branding");
        }
    }

    /**
     * Does nothing when no binding is live. Setting closed makes alive() false, so later posts and
     * loops stop; disconnect unblocks a read in fetch, and interrupt is checked before each
     * request.
     */
    public static void close(Activity activity) {
        WeakReference<Binding> held = live.remove(activity);
        Binding binding = held == null ? null : held.get();
        if (binding == null) return;
        binding.closed = true;
        if (binding.connection != null) binding.connection.disconnect();
        if (binding.worker != null) binding.worker.interrupt();
    }

    /**
     * Resolves the id by name at runtime in the activity's package rather than through a compiled
     * R reference.
     */
    private static View find(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return activity.findViewById(id);
    }

    /**
     * Depth-first search for the first plain TextView (EditText and Button excluded) whose text
     * equals wanted exactly; returns null when none matches.
     */
    private static TextView text(View view, String wanted) {
        if (view instanceof TextView && !(view instanceof EditText) && !(view instanceof Button)) {
            TextView value = (TextView) view;
            if (wanted.contentEquals(value.getText())) return value;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = text(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Prefers the text match; otherwise takes the card child at index if it is a TextView. Once
     * apply has replaced the heading or description text, a later install on the same screen finds
     * them only by this position fallback.
     */
    private static TextView label(ViewGroup parent, int index, TextView byText) {
        if (byText != null) return byText;
        View child = parent.getChildAt(index);
        return child instanceof TextView ? (TextView) child : null;
    }

    /**
     * Depth-first search that returns the view itself or the first ImageView beneath it, or null.
     */
    private static ImageView logo(View view) {
        if (view instanceof ImageView) return (ImageView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView found = logo(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Clones through the constant state and mutates the clone, so later color filters on it cannot
     * change the stored snapshot or other drawables sharing that state. Null, and drawables
     * without constant state, are returned as they are.
     */
    private static Drawable copy(Drawable drawable) {
        return drawable == null || drawable.getConstantState() == null ? drawable
                : drawable.getConstantState().newDrawable().mutate();
    }

    /**
     * setBackground can replace padding with the drawable's own padding, so the padding is saved
     * first and restored afterwards to keep the layout unchanged.
     */
    private static void background(View view, Drawable drawable) {
        if (view == null) return;
        int left = view.getPaddingLeft(), top = view.getPaddingTop();
        int right = view.getPaddingRight(), bottom = view.getPaddingBottom();
        view.setBackground(drawable);
        view.setPadding(left, top, right, bottom);
    }

    /**
     * Holds one activity's views plus their original appearance. The constructor and apply run on
     * the main thread; run is the worker body and returns results to the main thread through the
     * main handler.
     */
    private static final class Binding implements Runnable {
        final WeakReference<Activity> activity;
        final Context context;
        final Handler main = new Handler(Looper.getMainLooper());
        final String panel;
        final View root;
        final EditText username, password;
        final Button button;
        final ProgressBar progress;
        final ViewGroup card;
        final ImageView image, secureIcon;
        final TextView badge, heading, description, footer;
        final Drawable oldSecureIcon, oldLogo, oldProgress;
        final ColorStateList userHint, passHint;
        /**
         * Original backgrounds keyed by view; apply restores copies of them, never the stored
         * drawables themselves, so they stay untouched for the next apply.
         */
        final Map<View, Drawable> original = new HashMap<>();
        final Map<TextView, ColorStateList> textColors = new HashMap<>();
        Thread worker;
        volatile boolean closed;
        /**
         * Volatile so close on the main thread sees the request the worker currently has open.
         */
        volatile HttpURLConnection connection;
        /**
         * Last data applied; image callbacks compare against it by identity to drop images of
         * outdated branding.
         */
        JSONObject current;

        /**
         * The four hax_ views must exist with these types, or the casts and username.getParent()
         * throw. The card is assumed to hold the logo at child 0 and labels at children 1 to 3;
         * text matches must equal the view text exactly, trailing spaces included.
         */
        Binding(Activity activity, String panel) throws Exception {
            this.activity = new WeakReference<>(activity);
            context = activity.getApplicationContext();
            this.panel = panel;
            // First child of the content frame, i.e. the layout set with setContentView; it later
            // receives the background image.
            root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            username = (EditText) find(activity, "hax_username");
            password = (EditText) find(activity, "hax_password");
            button = (Button) find(activity, "hax_login");
            progress = (ProgressBar) find(activity, "hax_loading");
            card = (ViewGroup) username.getParent();
            image = logo(card.getChildAt(0));
            badge = label(card, 1, text(root, "WELCOME BACK"));
            heading = label(card, 2, text(root, "Sign in to continue"));
            description = label(card, 3, text(root, "Enter service account details                 "));
            footer = text(root, "SECURE ACCESS");
            // The secure icon is taken as the first ImageView inside the footer's parent.
            secureIcon = footer == null ? null : logo((View) footer.getParent());
            oldSecureIcon = secureIcon == null ? null : copy(secureIcon.getDrawable());
            userHint = username.getHintTextColors();
            passHint = password.getHintTextColors();
            oldLogo = image == null ? null : copy(image.getDrawable());
            oldProgress = progress == null ? null : copy(progress.getIndeterminateDrawable());
            // Snapshots backgrounds of the main views; the logo's parent is included because apply
            // gives it a framed shape.
            for (View view : new View[]{root, card, username, password, button,
                    image == null ? null : (View) image.getParent()})
                if (view != null) original.put(view, copy(view.getBackground()));
            // Children whose class is exactly View (subclasses excluded) are snapshotted here and
            // filled with the accent color in apply.
            for (int i = 0; i < card.getChildCount(); i++)
                if (card.getChildAt(i).getClass() == View.class)
                    original.put(card.getChildAt(i), copy(card.getChildAt(i).getBackground()));
            if (footer != null)
                original.put((View) footer.getParent(), copy(((View) footer.getParent()).getBackground()));
            for (TextView view : new TextView[]{username, password, button, badge,
                    heading, description, footer}) if (view != null)
                textColors.put(view, view.getTextColors());
            // Starts from cached branding so the first apply needs no network; defaults cover an
            // empty or unusable cache.
            current = BrandingData.normalize(cached(activity));
            if (current == null) current = BrandingData.defaults();
        }

        /**
         * False after close, after the activity is collected, or once it is finishing; every view
         * update checks it first.
         */
        boolean alive() {
            Activity value = activity.get();
            return !closed && value != null && !value.isFinishing();
        }

        /**
         * Converts dp to pixels; at density 2, a 12 dp corner becomes 24 px.
         */
        float dp(float value) {
            return value * context.getResources().getDisplayMetrics().density;
        }

        /**
         * Rounded rectangle with a 12 dp radius and a 3 dp stroke when focused, otherwise 1 dp.
         */
        GradientDrawable shape(int fill, int stroke, boolean focused) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(fill);
            drawable.setCornerRadius(dp(12));
            drawable.setStroke((int) dp(focused ? 3 : 1), stroke);
            return drawable;
        }

        /**
         * StateListDrawable uses the first matching entry, so focused wins over pressed, and the
         * empty state set must stay last as the fallback. Disabled views use the stroke color as
         * fill.
         */
        StateListDrawable states(int fill, int focusFill, int focus, int stroke) {
            StateListDrawable state = new StateListDrawable();
            state.addState(new int[]{android.R.attr.state_focused}, shape(focusFill, focus, true));
            state.addState(new int[]{android.R.attr.state_pressed}, shape(focusFill, focus, true));
            state.addState(new int[]{-android.R.attr.state_enabled}, shape(stroke, stroke, false));
            state.addState(new int[]{}, shape(fill, stroke, false));
            return state;
        }

        /**
         * A missing key yields white.
         */
        int color(JSONObject colors, String key) {
            return Color.parseColor(colors.optString(key, "#FFFFFF"));
        }

        /**
         * Compound drawables are mutated before filtering so the tint does not spread to other
         * views sharing them; a null overlay removes any earlier tint.
         */
        void icons(TextView view, Integer overlay) {
            for (Drawable drawable : view.getCompoundDrawables()) {
                if (drawable == null) continue;
                drawable = drawable.mutate();
                if (overlay == null) drawable.clearColorFilter();
                else drawable.setColorFilter(overlay, PorterDuff.Mode.SRC_IN);
            }
        }

        /**
         * First resets every view to its snapshot, then applies overrides only when the theme is
         * enabled, so turning theming off on a later call leaves no branded colors behind.
         */
        void apply(JSONObject data) {
            if (!alive()) return;
            current = data;
            JSONObject login = data.optJSONObject("login");
            JSONObject theme = data.optJSONObject("theme");
            JSONObject colors = theme.optJSONObject("colors");
            if (heading != null) heading.setText(login.optString("heading"));
            if (description != null) description.setText(login.optString("description"));
            button.setText(login.optString("button_text"));
            // Restore native background and text colors before optional overrides,
            // so disabling custom colors can never leave branded colors behind.
            for (Map.Entry<View, Drawable> entry : original.entrySet()) if (entry.getKey() != root)
                background(entry.getKey(), copy(entry.getValue()));
            for (Map.Entry<TextView, ColorStateList> entry : textColors.entrySet())
                entry.getKey().setTextColor(entry.getValue());
            username.setHintTextColor(userHint);
            password.setHintTextColor(passHint);
            icons(username, null);
            icons(password, null);
            icons(button, null);
            if (secureIcon != null) {
                secureIcon.clearColorFilter();
                secureIcon.setImageDrawable(copy(oldSecureIcon));
            }
            if (progress != null && oldProgress != null)
                progress.setIndeterminateDrawable(copy(oldProgress));
            // With a background URL present, the root keeps its current background until images()
            // posts the bitmap.
            if (login.optString("background_url").isEmpty())
                background(root, copy(original.get(root)));
            if (image != null && login.optString("logo_url").isEmpty())
                image.setImageDrawable(copy(oldLogo));
            // Texts and resets above always apply; everything below needs theme.enabled.
            if (!theme.optBoolean("enabled")) return;
            int accent = color(colors, "accent"), focus = color(colors, "focus_border");
            int surface = color(colors, "surface"), text = color(colors, "text");
            int muted = color(colors, "muted_text");
            int active = color(colors, "selected_background"), accentText = color(colors, "on_accent");
            // Stroke color mixing three parts surface with one part muted text; surface red 40 and
            // muted red 200 give (120 + 200) / 4 = 80.
            int edge = Color.argb(255, (Color.red(surface) * 3 + Color.red(muted)) / 4,
                    (Color.green(surface) * 3 + Color.green(muted)) / 4,
                    (Color.blue(surface) * 3 + Color.blue(muted)) / 4);
            background(card, shape(panelTint(surface, accent), edge, false));
            for (EditText field : new EditText[]{username, password}) {
                background(field, states(surface, surface, focus, edge));
                field.setTextColor(text);
                field.setHintTextColor(muted);
                icons(field, muted);
            }
            background(button, states(accent, active, focus, edge));
            // The color order must match the state order: focused and pressed use text, disabled
            // uses muted, and the empty-state fallback uses on_accent.
            button.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_focused},
                    {android.R.attr.state_pressed}, {-android.R.attr.state_enabled}, {}},
                    new int[]{text, text, muted, accentText}));
            icons(button, accentText);
            if (secureIcon != null) secureIcon.setColorFilter(accent, PorterDuff.Mode.SRC_IN);
            if (badge != null) badge.setTextColor(accent);
            if (heading != null) heading.setTextColor(text);
            if (description != null) description.setTextColor(muted);
            if (footer != null) {
                footer.setTextColor(muted);
                background((View) footer.getParent(), shape(surface, edge, false));
            }
            if (image != null) background((View) image.getParent(), shape(surface, edge, false));
            // Mutated first so the filter does not tint other progress bars sharing the drawable.
            if (progress != null && progress.getIndeterminateDrawable() != null)
                progress.getIndeterminateDrawable().mutate().setColorFilter(color(colors, "loading_bar"), PorterDuff.Mode.SRC_IN);
            for (int i = 0; i < card.getChildCount(); i++)
                if (card.getChildAt(i).getClass() == View.class)
                    card.getChildAt(i).setBackgroundColor(accent);
            // Runs last, only with theming enabled, after all colors are set.
            TwistedLogin.decorate(root, data);
        }

        /**
         * Follows redirects by hand, so every hop is checked with BrandingData.imageUrl and a
         * relative Location is resolved against the current URL. At most 4 requests run: three
         * redirects then a 200 succeeds; a fourth redirect ends in "redirect count". The branding
         * JSON request goes through the same check, so the panel URL must pass it too.
         */
        byte[] fetch(String value, int limit) throws Exception {
            String url = value;
            for (int redirects = 0; redirects < 4; redirects++) {
                if (closed || Thread.currentThread().isInterrupted()) throw new IOException("closed");
                if (!BrandingData.imageUrl(url)) throw new IOException("invalid URL");
                HttpURLConnection next = (HttpURLConnection) new URL(url).openConnection();
                // Published so close can disconnect it from the main thread.
                connection = next;
                try {
                    next.setConnectTimeout(2000);
                    next.setReadTimeout(2500);
                    next.setInstanceFollowRedirects(false);
                    next.setUseCaches(false);
                    next.setRequestProperty("Accept", "*/*");
                    int status = next.getResponseCode();
                    if (status >= 300 && status <= 399) {
                        String location = next.getHeaderField("Location");
                        if (location == null) throw new IOException("redirect");
                        url = new URL(new URL(url), location).toString();
                        continue;
                    }
                    // An unknown length (-1) passes this check; the loop below enforces the limit
                    // as bytes arrive.
                    if (status != 200 || next.getContentLength() > limit)
                        throw new IOException(status == 200 ? "size" : "HTTP status");
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    InputStream input = next.getInputStream();
                    try {
                        byte[] buffer = new byte[8192];
                        int read;
                        // Caps the whole body at 4 seconds; it is checked only between reads,
                        // while the 2.5 s read timeout bounds each single read.
                        long deadline = System.nanoTime() + 4_000_000_000L;
                        while ((read = input.read(buffer)) != -1) {
                            // Checked before writing, so the buffer never exceeds limit.
                            if (closed || output.size() + read > limit || System.nanoTime() > deadline)
                                throw new IOException("limit");
                            output.write(buffer, 0, read);
                        }
                        return output.toByteArray();
                    } finally {
                        input.close();
                    }
                } finally {
                    // Always runs, so the connection field never points to a finished request.
                    next.disconnect();
                    connection = null;
                }
            }
            throw new IOException("redirect count");
        }

        /**
         * Including the revision in the name means a new revision or URL gets a new file instead
         * of reusing a stale one.
         */
        File imageFile(JSONObject data, String role) throws Exception {
            String url = data.getJSONObject("login").optString(role + "_url");
            File directory = new File(context.getFilesDir(), "hdo-branding");
            directory.mkdirs();
            return new File(directory, hash(panel) + "-" + role + "-" +
                    hash(url + "|" + data.optLong("revision")) + ".img");
        }

        /**
         * Reads only the bounds first, then decodes with a power-of-two sample size under a pixel
         * cap. A 4000 × 3000 background: 12M pixels, then 2000 × 1500 = 3M, then 1000 × 750 =
         * 750K, so the sample is 4. Undecodable bytes or running out of memory give null.
         */
        Bitmap bitmap(byte[] bytes, boolean logo) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if (options.outWidth <= 0 || options.outHeight <= 0) return null;
                long pixels = logo ? 262_144 : 2_200_000;
                int sample = 1;
                while (((long) (options.outWidth / sample)) * (options.outHeight / sample) > pixels)
                    sample *= 2;
                options = new BitmapFactory.Options();
                options.inSampleSize = sample;
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            } catch (OutOfMemoryError ignored) {
                return null;
            }
        }

        /**
         * With network false only files already on disk are used; with true, missing ones are
         * downloaded. A failure in one role skips just that role, while running out of memory
         * stops both.
         */
        void images(JSONObject data, boolean network) {
            for (String role : new String[]{"logo", "background"}) {
                if (closed) return;
                try {
                    String url = data.getJSONObject("login").optString(role + "_url");
                    if (url.isEmpty()) continue;
                    File file = imageFile(data, role);
                    byte[] bytes = null;
                    // A file above 8 MiB is not read; it is downloaded again when network is true.
                    if (file.isFile() && file.length() <= 8388608) {
                        InputStream input = new FileInputStream(file);
                        try {
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            byte[] buffer = new byte[8192];
                            int read;
                            while ((read = input.read(buffer)) != -1)
                                output.write(buffer, 0, read);
                            bytes = output.toByteArray();
                        } finally {
                            input.close();
                        }
                    } else if (network) bytes = fetch(url, 8_388_608);
                    if (bytes == null) continue;
                    Bitmap loaded = bitmap(bytes, role.equals("logo"));
                    if (loaded == null) continue;
                    // Writes to a .tmp file then renames, so a partly written file never sits
                    // under the final name. Afterwards other files of this panel and role, older
                    // URLs or revisions, are deleted.
                    if (!file.isFile()) {
                        File part = new File(file.getPath() + ".tmp");
                        FileOutputStream output = new FileOutputStream(part);
                        try { output.write(bytes); } finally { output.close(); }
                        if (!part.renameTo(file)) part.delete();
                        String prefix = hash(panel) + "-" + role + "-";
                        File[] files = file.getParentFile().listFiles();
                        if (files != null) for (File old : files)
                            if (old.getName().startsWith(prefix) && !old.equals(file)) old.delete();
                    }
                    main.post(new Runnable() {
                        public void run() {
                            // Drops the bitmap if the binding closed or newer data has been
                            // applied since.
                            if (!alive() || current != data) return;
                            if (role.equals("logo")) {
                                if (image != null) image.setImageBitmap(loaded);
                            } else background(root, new BitmapDrawable(context.getResources(), loaded));
                        }
                    });
                } catch (OutOfMemoryError ignored) {
                    return;
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * Shows cached images first, then fetches at most 64 KiB of branding JSON. apply is posted
         * before the image downloads, and the main handler runs posts in order, so current already
         * equals data when the image callbacks check it. Any failure keeps the cached or bundled
         * look.
         */
        public void run() {
            try {
                images(current, false);
                byte[] bytes = fetch(panel + "/api/branding.php", 65_536);
                JSONObject data = BrandingData.normalize(new String(bytes, "UTF-8"));
                if (data == null || closed) return;
                context.getSharedPreferences("hdo_public_branding_v63", Context.MODE_PRIVATE).edit()
                        .putString(cacheKey(panel), data.toString()).apply();
                main.post(new Runnable() {
                    public void run() { apply(data); }
                });
                images(data, true);
            } catch (Exception ignored) {
                Log.i("HDO-Branding", "Public branding unavailable; keeping cached or bundled appearance");
            }
        }
    }
}
