/*
 * Bridges a React Native poster row: config, items, ratings and select take JS props, feed sizes
 * into a PosterLayout and the selection into a PosterRowModel, and onDraw paints each visible item
 * through PosterPainter using the AndroidCanvas adapter. D-pad keys, touches and the scroll wheel
 * move the model's index and report focus, press, longPress, blur and visible actions back to JS
 * through emit. rebind keeps Slots over a window around the visible range, asks PosterImages for
 * covers at a priority taken from band(), and sends Slots back to a pool when they leave the
 * window or the row stays hidden. When focus arrives, alignPage may scroll the nearest ScrollView
 * ancestor, and settle keeps correcting later layouts until a short deadline. Nothing binds or
 * draws until config has run, since configured gates both rebind and onDraw.
 */
package com.tv.hdobox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Native, virtualized poster row. Cells are painted directly on this view from the
 * current item list; focus is an index move, not a view move. Covers are bound from
 * the shared image cache through a small pool of slots around the visible window.
 */
public final class PosterRowView extends View implements ViewTreeObserver.OnScrollChangedListener {

  /**
   * Length in ms of the settle window after a top alignment; endSettle is posted at 850 ms, so it
   * runs after the deadline that settle() compares against.
   */
  static final long SETTLE_MS = 800L;

  /** One catalogue item. Ratings can also arrive by key separately. */
  static final class Item {
    /**
     * Strings default to empty rather than null, and items() fills them through str(), which never
     * returns null, so rebind, onDraw and emit can call equals and length on them directly.
     */
    String key = "", title = "", uri = "", rating = "", sub = "";
    /**
     * NaN means no progress value; items() keeps NaN when the key is absent or does not parse.
     */
    float progress = Float.NaN;
    boolean contain; // logo/contain art: fit, don't center-crop
  }

  /** One live bitmap holder for the item at [index]. */
  final class Slot implements PosterImages.Target {
    /**
     * -1 while the slot is pooled or recycled; onImage drops any delivery that arrives then.
     */
    int index = -1;
    /**
     * The url this slot last requested. A delivery for any other url is counted in images.stale
     * and ignored, so a late decode cannot land in a slot that has since moved to another item.
     */
    String url = "";
    Bitmap bitmap;
    /**
     * retryAt is an uptime in ms before which rebind will not request this url again; deliveredAt
     * is cleared once onDraw has recorded a sample.
     */
    long retryAt, deliveredAt; // deliveredAt: bind->draw sample for PosterPerf
    @Override public void onImage(String u, Bitmap b) {
      if (dead || !u.equals(url) || index < 0) { images.stale++; return; }
      bitmap = b;
      deliveredAt = SystemClock.uptimeMillis();
      // Only a redraw is requested here; onDraw picks the bitmap up when the slot's url still
      // matches the item's uri.
      invalidate();
    }
    @Override public void onFailed(String u, long at) {
      if (dead || !u.equals(url)) return;
      retryAt = at;
      // Schedules a rebind at least 50 ms out and 50 ms past the cache's retry time. For example,
      // at = now + 200 gives a delay of 250 ms, and a time already past gives 50 ms. Until then
      // rebind skips this slot because now < retryAt.
      postDelayed(PosterRowView.this::rebind, Math.max(50, at - SystemClock.uptimeMillis() + 50));
    }
  }

  /**
   * Pixel geometry filled in by measureLayout; the model's stride is copied from it, so the
   * model's offsets are only valid after measureLayout has run.
   */
  final PosterLayout layout = new PosterLayout();
  final PosterRowModel model = new PosterRowModel();
  final PosterPainter.Colors colors = new PosterPainter.Colors();
  final PosterImages images;
  final AndroidCanvas canvas = new AndroidCanvas();
  /**
   * One Cell is reused for every item in onDraw, so each field is overwritten before each paint
   * call.
   */
  final PosterPainter.Cell cell = new PosterPainter.Cell();
  /**
   * items() replaces this array with a new one and the shown code never writes into it, so onDraw
   * and emit read a complete list.
   */
  Item[] items = new Item[0];
  /**
   * Key to label. onDraw prefers an entry here over the item's own rating, and ratings() replaces
   * the whole map.
   */
  final Map<String, String> ratings = new HashMap<>();
  /**
   * Live slots keyed by item index. Slots that drop out of the window move to pool, and rebind
   * takes from pool before allocating a new one.
   */
  final SparseArray<Slot> slots = new SparseArray<>();
  final ArrayDeque<Slot> pool = new ArrayDeque<>();
  /**
   * configured becomes true with the first config. dead is set by drop() and cleared by
   * onAttachedToWindow; it blocks events, key handling and image callbacks.
   */
  boolean configured, active = true, dead, anchorParent;
  /**
   * pendingIndex keeps a selection requested while the list was empty until the next non-empty
   * items() call. lastClear100 and lastPage are set by alignPage and sent with every event.
   */
  int pendingIndex = -1, anchorTag, lastClear100, lastPage;
  String align = "none";
  /**
   * Every value here is in dp; alignPage and clearance multiply them by layout.density.
   */
  float revealGap = 6f, clearTop, revealInset, revealHeight;
  /**
   * An uptime deadline in ms for settle corrections; zero means no correction. Key and touch input
   * zero it.
   */
  long settleUntil;
  ScrollView settleScroll;
  /**
   * settleY is the scrollY that settle last saw or set, or -1 when no settle has run.
   */
  int initialIndex, settleY = -1;
  /**
   * A single listener instance, so the add in startSettle and the remove in endSettle refer to the
   * same object.
   */
  final ViewTreeObserver.OnGlobalLayoutListener settleLayout = this::settle;
  /**
   * decodeW and decodeH hold the inner art size in px, at least 1, and are passed as decode bounds
   * for every request. revision goes up by one on each items() call.
   */
  int decodeW = 1, decodeH = 1, revision;
  boolean longPressEnabled = true, initialApplied, blockLeft, blockRight;
  /**
   * Scratch array for getLocationOnScreen and getLocationInWindow, shared by band, clearance and
   * onFocusChanged; each of them reads it right after filling it.
   */
  final int[] location = new int[2];

  /**
   * touchDown and selectDown record which kind of press is in progress; longFired stops the
   * matching release from also clicking.
   */
  boolean touchDown, longFired, selectDown;
  boolean rebindQueued, focusedNow;
  final Runnable longPress = () -> {
    // Runs 650 ms after a press and long-clicks only if that press is still held, the view still
    // has focus and the list is not empty.
    if ((selectDown || touchDown) && focusedNow && model.count > 0 && longPressEnabled) performLongClick();
  };
  boolean focusEventPending;
  /**
   * The deferred focus emission used while an arrow key auto-repeats; focusEventPending tells
   * flushFocusEvent that it is still queued.
   */
  final Runnable focusEvent = () -> { focusEventPending = false; emit("focus", model.index); };
  /**
   * For each arrow keycode, whether panelKey consumed its DOWN. The matching UP reads and removes
   * the entry so both halves of a key go to the same handler.
   */
  final HashMap<Integer, Boolean> panelUpConsumed = new HashMap<>();
  final Runnable endSettle = this::endSettle;
  int lastFirst = -1, lastLast = -1;
  /**
   * Posted 180 ms after the visible range changes and re-posted on each new change, so only the
   * range in place once changes stop is reported.
   */
  final Runnable visibleEvent = () -> {
    if (!dead && isAttachedToWindow()) emit("visible", model.index, 0, 0, lastFirst, lastLast);
  };

  public PosterRowView(Context context) {
    super(context);
    // The image cache comes from a context-level getter, and every slot of this row sends its
    // requests and releases there.
    images = PosterImages.get(context);
    setFocusable(true);
    setFocusableInTouchMode(true);
    setClickable(true);
    setWillNotDraw(false);
  }

  // =============================================================
  // JS -> native
  // =============================================================

  public void config(ReadableMap m) {
    if (m == null) return;
    layout.mode = (int) num(m, "mode", 0);
    model.mode = layout.mode;
    layout.kind = (int) num(m, "kind", 0);
    // kind is read first because the default radius depends on it: 8 for DETAIL, 6 for tile
    // layouts, otherwise 7.
    layout.cardRadius = num(m, "radius", layout.kind == PosterLayout.DETAIL ? 8f : (layout.tile() ? 6f : 7f));
    layout.labelFont = num(m, "labelFont", 22);
    layout.nameFont = num(m, "nameFont", 16);
    layout.letterBigFont = num(m, "letterBigFont", 36);
    layout.letterFont = num(m, "letterFont", 24);
    layout.captionFont = num(m, "captionFont", 13);
    layout.captionLine = num(m, "captionLine", 16);
    layout.subFont = num(m, "subFont", 11);
    layout.subLine = num(m, "subLine", 14);
    // Unlike the other colors, border falls back to 0 instead of its previous value, so a config
    // without it resets the border.
    colors.border = color(m, "border", 0);
    colors.muted = color(m, "muted", colors.muted);
    colors.accent = color(m, "accent", colors.accent);
    colors.sub = color(m, "sub", colors.sub);
    anchorParent = flag(m, "anchorParent");
    clearTop      = num(m, "clearTop", 0f);
    blockLeft     = flag(m, "blockLeft");
    blockRight    = flag(m, "blockRight");
    layout.artWidth = num(m, "artWidth", 114);
    layout.artHeight = num(m, "artHeight", 169);
    layout.stride = num(m, "stride", 124);
    layout.cardLeft = num(m, "cardLeft", 10);
    layout.cellHeight = num(m, "cellHeight", 197);
    layout.titleGap = num(m, "titleGap", 5);
    layout.titleHeight = num(m, "titleHeight", 19);
    layout.titleFont = num(m, "titleFont", 11);
    layout.titleLine = num(m, "titleLine", 17);
    layout.badgeFont = num(m, "badgeFont", 10);
    layout.numbered = flag(m, "numbered");
    layout.numberedOffset = num(m, "numberedOffset", 72);
    layout.numeralFont = num(m, "numeralFont", 138);
    layout.numeralLine = num(m, "numeralLine", 150);
    layout.numeralLeft = num(m, "numeralLeft", 4);
    layout.numeralBottom = num(m, "numeralBottom", 10);
    layout.contain = flag(m, "contain");

    colors.focus = color(m, "focus", colors.focus);
    colors.badgeText = color(m, "badgeText", colors.badgeText);
    colors.progress = color(m, "progress", colors.progress);
    colors.text = color(m, "text", colors.text);
    colors.surface = color(m, "surface", colors.surface);
    colors.numeral = color(m, "numeral", colors.numeral);
    anchorTag = (int) num(m, "anchor", 0);
    align = m.hasKey("align") ? m.getString("align") : "none";
    revealGap = num(m, "revealGap", 6);
    revealInset = num(m, "revealInset", 0);
    revealHeight = num(m, "revealHeight", 0);
    initialIndex = (int) num(m, "initialIndex", 0);
    // A missing key keeps long press enabled.
    longPressEnabled = !m.hasKey("longPressEnabled") || flag(m, "longPressEnabled");
    // The framework long-click flag follows the same setting.
    setLongClickable(longPressEnabled);
    configured = true;
    // Geometry has to be recomputed before selecting, because selection uses the stride copied
    // into the model.
    measureLayout();
    if (!initialApplied) {
      initialApplied = true;
      // initialIndex is used only on the first config; later configs re-apply the current index so
      // that a user's selection survives a restyle.
      select(initialIndex, false);
    } else model.select(model.index); // re-apply the selection against the new geometry
    rebind();
    invalidate();
  }

  public void items(ReadableArray source) {
    // A null array counts as empty; a null entry becomes an Item with default fields.
    int n = source == null ? 0 : source.size();
    Item[] next = new Item[n];
    for (int i = 0; i < n; i++) {
      ReadableMap m = source.getMap(i);
      Item it = new Item();
      if (m != null) {
        it.key = str(m, "key");
        it.title = str(m, "title");
        it.uri = str(m, "uri");
        it.rating = str(m, "rating");
        it.progress = num(m, "progress", Float.NaN);
        it.sub = str(m, "sub");
        it.contain = flag(m, "contain");
      }
      next[i] = it;
    }
    items = next;
    // Each event carries this revision, so an index can be matched against the list it was
    // computed from.
    revision++;
    model.setCount(n);
    // A selection requested while the list was empty is applied now, once, and then cleared.
    if (pendingIndex >= 0 && n > 0) {
      model.select(pendingIndex);
      pendingIndex = -1;
    }
    // An empty row cannot take focus, so focus search passes over it.
    setFocusable(n > 0);
    describe();
    rebind();
    invalidate();
  }

  public void ratings(ReadableArray source) {
    ratings.clear();
    int n = source == null ? 0 : source.size();
    for (int i = 0; i < n; i++) {
      ReadableMap m = source.getMap(i);
      if (m != null) ratings.put(str(m, "key"), str(m, "label"));
    }
    // Covers do not depend on ratings, so a redraw is enough and no rebind is needed.
    invalidate();
  }

  public void active(boolean value) {
    active = value;
    // Going inactive cancels a press in progress; band() then returns -1, so rebind releases the
    // covers.
    if (!value) cancelPress();
    rebind();
  }

  public void select(int index, boolean take) {
    // With an empty list the index is kept in pendingIndex for items() to apply; take also
    // requests focus.
    if (model.count == 0) pendingIndex = index; else model.select(index);
    describe();
    rebind();
    invalidate();
    if (take) requestFocus();
  }

  public void preferredFocus(boolean want) {
    if (want) requestFocus();
  }

  static float num(ReadableMap m, String key, float fallback) {
    try {
      // Values are read with getString, so numbers arrive as text; an empty or unparsable string
      // gives the fallback.
      String value = str(m, key);
      return value.length() > 0 ? Float.parseFloat(value) : fallback;
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  static String str(ReadableMap m, String key) {
    if (!m.hasKey(key)) return "";
    String value = m.getString(key);
    return value == null ? "" : value;
  }

  static boolean flag(ReadableMap m, String key) {
    // Only the exact string "1" counts as true; a missing key, "true" or "0" all give false.
    return "1".equals(str(m, key));
  }

  static int color(ReadableMap m, String key, int fallback) {
    try {
      String value = str(m, key);
      // Parsing as long and then casting keeps the low 32 bits, so a color written as an unsigned
      // 32-bit decimal above Integer.MAX_VALUE still yields the intended int.
      return value.length() > 0 ? (int) Long.parseLong(value) : fallback;
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  void measureLayout() {
    layout.density = getResources().getDisplayMetrics().density;
    layout.scaled = getResources().getDisplayMetrics().scaledDensity;
    // If the fonts were sized after compute, the layout would measure text at stale sizes.
    canvas.sizes(layout); // font sizes must be set before the layout measures text
    layout.compute(canvas);
    model.stride = layout.strideX;
    // The decode size is rounded and kept at least 1, so a zero-width art area still gives a valid
    // request size.
    decodeW = Math.max(1, Math.round(layout.innerR - layout.innerL));
    decodeH = Math.max(1, Math.round(layout.innerB - layout.innerT));
  }

  @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
    super.onSizeChanged(w, h, ow, oh);
    // The model needs the new width to work out its visible range, and rebind then binds covers
    // for that range.
    model.setViewport(w);
    rebind();
  }

  // =============================================================
  // Keys + touch
  // =============================================================

  static boolean isSelectKey(int key) {
    return key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
        || key == KeyEvent.KEYCODE_NUMPAD_ENTER || key == KeyEvent.KEYCODE_BUTTON_SELECT
        || key == KeyEvent.KEYCODE_BUTTON_A;
  }

  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    int key = event.getKeyCode();
    // Keys pass to default handling when the row is inactive, dropped, unfocused or empty.
    if (!active || dead || !focusedNow || model.count == 0) return super.dispatchKeyEvent(event);
    settleUntil = 0; // user input ends any pending settle correction
    if (model.mode == PosterRowModel.PANEL) {
      Boolean panel = panelKey(event, key);
      if (panel != null) return panel;
    }
    switch (key) {
      case KeyEvent.KEYCODE_DPAD_LEFT:
      case KeyEvent.KEYCODE_DPAD_RIGHT: {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          PosterPerf.key(event.getEventTime(), false, images);
          // The step result is treated as whether the selection moved. Only a move redraws,
          // rebinds and reports; otherwise the perf claim is made and its key discarded.
          if (model.step(key == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1)) {
            perfKey = PosterPerf.claim(false); perfVertical = false;
            describe();
            invalidate();
            rebind();
            {
              removeCallbacks(focusEvent);
              // The first press emits focus at once. While the key repeats, each repeat re-posts
              // the deferred emission 120 ms out, so only the index where the repeat stops is
              // reported, or sooner if an UP flushes it.
              if (event.getRepeatCount() > 0) { focusEventPending = true; postDelayed(focusEvent, 120); }
              else { focusEventPending = false; emit("focus", model.index); }
            }
          } else PosterPerf.claim(false);
        } else if (event.getAction() == KeyEvent.ACTION_UP) flushFocusEvent();
        // Both the DOWN and the UP of LEFT/RIGHT are consumed even at the row's ends, so outside
        // panel mode focus never leaves the row sideways.
        return true;
      }
      case KeyEvent.KEYCODE_DPAD_UP:
      case KeyEvent.KEYCODE_DPAD_DOWN: {
        if (event.getAction() == KeyEvent.ACTION_DOWN) PosterPerf.key(event.getEventTime(), true, images);
        flushFocusEvent(); // deliver any deferred focus event before focus leaves
        // Vertical moves go to the normal focus search, which picks the row above or below.
        return super.dispatchKeyEvent(event);
      }
      default:
        if (isSelectKey(key)) {
          if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getRepeatCount() == 0) {
              // A new select press first clears any touch press and a long-press timer that is
              // still pending.
              cancelPress();
              selectDown = true;
              longFired = false;
              if (longPressEnabled) postDelayed(longPress, 650);
            }
          } else if (event.getAction() == KeyEvent.ACTION_UP) {
            removeCallbacks(longPress);
            // A click needs a DOWN that this view saw and no long press fired from it, so an UP
            // whose DOWN went to another view does nothing.
            boolean shortPress = selectDown && !longFired;
            selectDown = false;
            if (shortPress) performClick();
          }
          return true;
        }
        return super.dispatchKeyEvent(event);
    }
  }

  // --- panel key ownership ----------------------------------------------
  // A panel row is a grid of four columns: LEFT/RIGHT step one cell and, at an
  // edge, are kept only when that side is blocked; UP/DOWN page one row and hand
  // the key to the view tree when there is no page in that direction.

  /** Panel-mode arrow routing. Returns the event result, or null for keys the
   *  panel does not handle (the caller defers to the view tree). */
  Boolean panelKey(KeyEvent event, int key) {
    final boolean h = key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT;
    final boolean v = key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN;
    // Non-arrow keys return null so dispatchKeyEvent handles them with its own switch.
    if (!h && !v) return null;
    if (event.getAction() == KeyEvent.ACTION_UP) {
      flushFocusEvent();
      // An UP whose DOWN was declined belongs to the view tree.
      Boolean p = panelUpConsumed.remove(key);
      // An UP with no recorded DOWN is consumed, as is one whose DOWN the panel consumed.
      if (p != null && !p) return super.dispatchKeyEvent(event);
      return true;
    }
    // Any action other than DOWN or UP is swallowed.
    if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
    PosterPerf.key(event.getEventTime(), v, images);
    boolean moved;
    if (h) {
      int dir = key == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1;
      moved = model.step(dir);
      // At an edge that is blocked, the key is consumed without a move; at an edge that is not
      // blocked, the DOWN is passed on and its UP is marked to follow.
      if (!moved && (dir < 0 ? !blockLeft : !blockRight)) {
        // Unblocked edge: let focus leave the row.
        panelUpConsumed.put(key, false);
        flushFocusEvent();
        return super.dispatchKeyEvent(event);
      }
    } else {
      // The page result is read three ways: negative means no page in that direction and the key
      // is passed on, zero means consumed without a move, and positive means the selection moved.
      int p = model.page(key == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
      if (p < 0) {
        panelUpConsumed.put(key, false);
        flushFocusEvent();
        return super.dispatchKeyEvent(event);
      }
      moved = p > 0;
    }
    panelUpConsumed.put(key, true);
    if (!moved) {
      PosterPerf.claim(v);
      return true;
    }
    perfKey = PosterPerf.claim(v); perfVertical = v;
    describe();
    invalidate();
    rebind();
    {
      removeCallbacks(focusEvent);
      if (event.getRepeatCount() > 0) { focusEventPending = true; postDelayed(focusEvent, 120); }
      else { focusEventPending = false; emit("focus", model.index); }
    }
    return true;
  }

  int hit(float x, float y) {
    // A point below titleBottom, or any point when the stride is not positive, hits nothing.
    if (model.stride <= 0 || y < 0 || y > layout.titleBottom) return -1;
    // In panel mode the column comes from x within the current row. Otherwise x is shifted by the
    // scroll offset; for example, with stride 124, offset 300 and x 50, floor(350 / 124) = 2.
    int i = model.mode == PosterRowModel.PANEL
        ? model.row() * PosterRowModel.COLUMNS + (int) Math.floor(x / model.stride)
        : (int) Math.floor((model.offset + x) / model.stride);
    // In panel mode a point right of the last column, or one past the last item of the page,
    // misses.
    if (model.mode == PosterRowModel.PANEL
        && (x < 0 || x >= model.stride * PosterRowModel.COLUMNS || i > model.last())) return -1;
    if (i < 0 || i >= model.count) return -1;
    // local is x relative to the cell's left edge; points in the gap between cards fall outside
    // artL..artR and miss.
    float local = x - model.left(i);
    return local >= layout.artL && local <= layout.artR ? i : -1;
  }

  @Override public boolean onGenericMotionEvent(MotionEvent event) {
    if (model.mode == PosterRowModel.PANEL && active && !dead && model.count > 0
        && event.getActionMasked() == MotionEvent.ACTION_SCROLL) {
      // A negative vertical scroll value (wheel moved down) pages forward. Scroll events in panel
      // mode are consumed even when no page moves.
      float v = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
      if (v != 0) {
        if (model.page(v < 0 ? 1 : -1) > 0) {
          describe();
          invalidate();
          rebind();
          emit("focus", model.index);
        }
      }
      return true;
    }
    return super.onGenericMotionEvent(event);
  }

  /**
   * Set when a panel touch begins outside any poster, so the release can still page without
   * selecting.
   */
  boolean swipeDown; // panel drag that started outside a poster
  int touchIndex = -1;
  String touchKey = "";
  float touchX, touchY;

  void cancelPress() {
    removeCallbacks(longPress);
    touchDown = false;
    selectDown = false;
    touchKey = "";
  }

  void describe() {
    setContentDescription(model.index >= 0 && model.index < items.length ? items[model.index].title : "");
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    if (!active||dead||model.count==0) return false;
    int action = event.getActionMasked();
    settleUntil = 0;
    if (action == MotionEvent.ACTION_DOWN) {
      int i = hit(event.getX(), event.getY());
      if (i < 0) {
        // In panel mode a touch on a gap is kept and tracked as a possible swipe; outside panel
        // mode it returns false and goes to the parents.
        if (model.mode == PosterRowModel.PANEL) { swipeDown = true; touchX = event.getRawX(); touchY = event.getRawY(); return true; }
        return false;
      }
      cancelPress();
      longFired = false;
      touchDown = true;
      touchIndex = i;
      // The touched key is kept so that release and long press can tell when the list has changed
      // under the finger.
      touchKey = items[i].key;
      touchX = event.getRawX();
      touchY = event.getRawY();
      boolean wasFocused = focusedNow;
      select(i, false);
      requestFocus();
      // requestFocus on a view that is already focused does not call onFocusChanged, so focus is
      // reported here in that case; otherwise onFocusChanged reports it.
      if (wasFocused) emit("focus", model.index);
      if (longPressEnabled) postDelayed(longPress, 650);
      return true;
    }
    if (action == MotionEvent.ACTION_MOVE) {
      if (touchDown) {
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // Moving past the touch slop on either axis cancels the press, so neither a click nor a
        // long press follows.
        if (Math.abs(event.getRawX() - touchX) > slop || Math.abs(event.getRawY() - touchY) > slop) {
          cancelPress();
        }
      }
      return true;
    }
    if (action == MotionEvent.ACTION_CANCEL) { cancelPress(); return true; }
    if (action == MotionEvent.ACTION_UP) {
      int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
      float dy = event.getRawY() - touchY, dx = event.getRawX() - touchX;
      // In panel mode a long, mostly vertical drag pages one row, like UP/DOWN on the remote.
      if (model.mode == PosterRowModel.PANEL && (touchDown || swipeDown)
          && Math.abs(dy) > slop * 3 && Math.abs(dy) > Math.abs(dx)) {
        // The swipe needs more than three times the slop on the vertical axis, and more than the
        // horizontal movement; with a slop of 16 px that is over 48 px. An upward finger motion
        // (dy < 0) pages forward.
        swipeDown = false;
        cancelPress();
        if (model.page(dy < 0 ? 1 : -1) > 0) { describe(); invalidate(); rebind(); emit("focus", model.index); }
        return true;
      }
      swipeDown = false;
      // A click needs the same index as on DOWN, a finger still within the slop, no long press
      // fired, and the same key at that index, so a list replaced mid-press does not click the
      // wrong item.
      boolean shortPress = touchDown && !longFired && model.index == touchIndex
          && Math.abs(event.getRawX() - touchX) <= slop
          && Math.abs(event.getRawY() - touchY) <= slop
          && touchIndex < items.length && touchKey.equals(items[touchIndex].key);
      cancelPress();
      if (shortPress) performClick();
      return true;
    }
    // All other touch actions are consumed while the row is usable.
    return true;
  }

  @Override public boolean performClick() {
    if (active&&!dead&&model.count>0) {
      super.performClick();
      // A deferred focus emission goes out before the press, so JS sees focus for the index before
      // the press on it.
      flushFocusEvent();
      emit("press", model.index);
      return true;
    }
    return false;
  }

  @Override public boolean performLongClick() {
    if (active&&!dead&&longPressEnabled&&model.count>0) {
      // A touch long press is refused if the selection or the item under the touched index has
      // changed since DOWN.
      if (touchDown && (model.index != touchIndex || !touchKey.equals(items[model.index].key))) return false;
      super.performLongClick();
      longFired = true;
      emit("longPress", model.index);
      return true;
    }
    return false;
  }

  @Override public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    // Losing window focus cancels any press so a release later does not click.
    if (!focused) cancelPress();
  }

  void flushFocusEvent() {
    if (focusEventPending) {
      removeCallbacks(focusEvent);
      focusEventPending = false;
      emit("focus", model.index);
    }
  }

  /* Screen x of the focused poster's center and the time of the last blur, shared
   * across rows so a row entered vertically can pick the matching column. */
  static float blurCenterX;
  /**
   * blurCenterX and blurAt are static and shared by every row, written when a row blurs and read
   * by a grid row that gains vertical focus soon after.
   */
  static long blurAt;

  @Override
  protected void onFocusChanged(boolean gained, int direction, android.graphics.Rect previouslyFocused) {
    super.onFocusChanged(gained, direction, previouslyFocused);
    focusedNow = gained;
    if (gained) {
      boolean vert = !touchDown // focus from a touch press is not a directional move
          && (direction == View.FOCUS_UP || direction == View.FOCUS_DOWN);
      boolean horiz = !touchDown
          && (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT);
      // Entry from the side in panel mode goes to the side's edge. Vertical entry in panel or grid
      // mode picks the column under the previous rect's center, and that rect is in this view's
      // coordinates.
      if (model.mode == PosterRowModel.PANEL && horiz)
        model.enterSide(direction == View.FOCUS_RIGHT ? 1 : -1);
      else if (model.mode == PosterRowModel.PANEL && vert && previouslyFocused != null)
        model.select(model.column(previouslyFocused.exactCenterX()));
      else if (model.mode == PosterRowModel.GRID && vert && previouslyFocused != null)
        model.select(model.column(previouslyFocused.exactCenterX()));
      else if (model.mode == PosterRowModel.GRID && vert
          && SystemClock.uptimeMillis() - blurAt < 500) {
        // Without a previous rect, a grid entered vertically within 500 ms of a blur uses the
        // stored screen x, made local by subtracting this view's screen left. Any other case
        // re-selects the current index.
        getLocationOnScreen(location);
        model.select(model.column(blurCenterX - location[0])); // column under the row that just lost focus
      } else model.select(model.index);
      describe();
      perfVertical = !horiz;
      perfKey = PosterPerf.claim(perfVertical); // the draw is reported from onDraw
      // Alignment runs before the event so that its scrolled field can say whether the page moved.
      boolean paged = alignPage();
      rebind();
      invalidate();
      emit("focus", model.index, 1, paged ? 1 : 0, -1, -1);
    } else {
      getLocationOnScreen(location);
      // Records the screen x of the focused art's center for the next row's column match.
      blurCenterX = location[0] + model.left(model.index) + (layout.artL + layout.artR) / 2f;
      blurAt = SystemClock.uptimeMillis();
      endSettle(); // the user moved on: make no later correction
      cancelPress();
      flushFocusEvent();
      invalidate();
      rebind();
      emit("blur", model.index);
    }
  }

  /** Rect handed to ancestors (such as a ScrollView) that ask for the focused area. */
  @Override public void getFocusedRect(android.graphics.Rect outRect) {
    float x = model.left(model.index);
    // Spans the focused card's art horizontally and runs from 0 to titleBottom vertically, so a
    // parent that scrolls to the focused area brings the art and title into view.
    outRect.set(Math.round(x + layout.artL), 0, Math.round(x + layout.artR), Math.round(layout.titleBottom));
  }

  // =============================================================
  // Page alignment
  // =============================================================

  /** Turns off smooth scrolling on the nearest ScrollView ancestor when alignment is on. */
  void steadyPageScroll() {
    // Only the nearest ScrollView is changed, and only when alignment is on; this runs on attach.
    if ("none".equals(align)) return;
    for (ViewParent p = getParent(); p instanceof View; p = p.getParent()) {
      if (p instanceof ScrollView) {
        ScrollView scroll = (ScrollView) p;
        if (scroll.isSmoothScrollingEnabled()) scroll.setSmoothScrollingEnabled(false);
        return;
      }
    }
  }

  /** Nearest ScrollView ancestor, or null. */
  ScrollView pageScroll() {
    // The walk stops at the first ancestor that is not a View, such as the root's parent.
    for (ViewParent p = getParent(); p instanceof View; p = p.getParent()) {
      if (p instanceof ScrollView) return (ScrollView) p;
    }
    return null;
  }

  /**
   * The view whose top is aligned: the ancestor with id [anchorTag] below the scroller,
   * else the direct parent when [anchorParent] is set, else this view.
   */
  View anchor(ScrollView scroll) {
    View chosen = null;
    for (ViewParent p = getParent(); p instanceof View && p != scroll; p = p.getParent()) {
      // The search stops before the scroller itself; an anchorTag of zero or less skips it.
      if (anchorTag > 0 && ((View) p).getId() == anchorTag) { chosen = (View) p; break; }
    }
    if (chosen != null) return chosen;
    if (anchorParent && getParent() instanceof View && getParent() != scroll) {
      // Counts how often the parent is used because no tagged ancestor was found.
      PosterPerf.anchorFallbacks++;
      return (View) getParent();
    }
    return this;
  }

  float anchorTop(ScrollView scroll) {
    View walk = anchor(scroll);
    float y = 0;
    // Adds each view's top up to the scroller's direct child, giving the anchor's top in
    // scroll-content pixels; for example, an anchor 40 px inside a child whose top is 600 gives
    // 640.
    while (walk != null && walk.getParent() != scroll) {
      y += walk.getTop();
      walk = walk.getParent() instanceof View ? (View) walk.getParent() : null;
    }
    if (walk == null) return Float.NaN; // the anchor is not inside the scroller
    return y + walk.getTop();
  }

  float clearance(ScrollView scroll) {
    // The negated test also covers zero, negative and NaN clearTop.
    if (!(clearTop > 0)) return 0;
    scroll.getLocationInWindow(location);
    // For example, clearTop 80 dp at density 2 is 160 px; with the scroller 100 px down the window
    // that leaves 60 px still to clear. Negative results become 0.
    return Math.max(0, clearTop * layout.density - location[1]);
  }

  void startSettle(ScrollView scroll, int y) {
    PosterPerf.aligns++;
    // The layout listener is added only when no settle is running, and endSettle removes it, so
    // there is at most one registration.
    boolean first = settleScroll == null;
    settleScroll = scroll;
    settleY = y;
    settleUntil = SystemClock.uptimeMillis() + SETTLE_MS;
    if (first) {
      ViewTreeObserver observer = getViewTreeObserver();
      if (observer.isAlive()) observer.addOnGlobalLayoutListener(settleLayout);
    }
    removeCallbacks(endSettle);
    postDelayed(endSettle, 850);
  }

  void endSettle() {
    settleUntil = 0;
    if (settleScroll != null) {
      ViewTreeObserver observer = getViewTreeObserver();
      if (observer.isAlive()) observer.removeOnGlobalLayoutListener(settleLayout);
    }
    settleScroll = null;
    removeCallbacks(endSettle);
  }

  /** Until the settle deadline, pulls the scroller back up if a later layout left it past the anchor. */
  void settle() {
    ScrollView scroll = settleScroll;
    if (scroll == null) return;
    // Past the deadline the settle ends; while focus is lost or the view is dropped, passes inside
    // the deadline are skipped without ending it.
    if (!focusedNow||dead||SystemClock.uptimeMillis()>settleUntil) { if (SystemClock.uptimeMillis()>settleUntil) endSettle(); return; }
    float top = anchorTop(scroll);
    if (Float.isNaN(top)) return;
    int want = Math.max(0, Math.round(top - clearance(scroll)));
    int now = scroll.getScrollY();
    if (now != settleY) PosterPerf.laterScrolls++;
    // Corrections only pull the page back up when a later layout pushed it past the anchor; a page
    // that ends up above is left there.
    if (now > want) {
      scroll.scrollTo(scroll.getScrollX(), want);
      PosterPerf.corrections++;
    }
    // Keeps the position for the next pass, so laterScrolls counts only movement made by something
    // else.
    settleY = scroll.getScrollY();
  }

  /** Scrolls the page so the focused row sits per [align] ("top" or "reveal");
   *  returns whether the scroll position actually changed. */
  boolean alignPage() {
    if ("none".equals(align)) return false;
    ScrollView scroll = pageScroll();
    if (scroll == null) return false;
    // Smooth scrolling is turned off so scrollTo jumps and getScrollY is final on the next line.
    if (scroll.isSmoothScrollingEnabled()) scroll.setSmoothScrollingEnabled(false);
    float top = anchorTop(scroll);
    if (Float.isNaN(top)) return false;
    float clear = clearance(scroll);
    // Reported in hundredths of a dp.
    lastClear100 = Math.round(clear / layout.density * 100);
    lastPage = scroll.getId();
    int before = scroll.getScrollY();
    int want = before;
    if ("top".equals(align)) {
      // top pins the anchor just below the clearance and starts the settle window to hold it
      // there.
      want = Math.max(0, Math.round(top - clear));
      startSettle(scroll, want);
    } else if ("reveal".equals(align)) {
      float bottom = top + (revealHeight > 0 ? revealHeight * layout.density : getHeight());
      float view = scroll.getHeight(), gap = revealGap * layout.density, inset = revealInset * layout.density;
      // reveal scrolls only when needed. With top 1000, scrollY 1200, no inset or clearance and a
      // 6 dp gap at density 2, want = 988. With top 2000, height 400, view 1080 and scrollY 900,
      // the bottom 2400 is past 1980, so want = 2400 - 1080 + 12 = 1332.
      if (top < before + inset + clear) want = Math.max(0, Math.round(top - gap - clear));
      else if (bottom > before + view - inset) want = Math.max(0, Math.round(bottom - view + gap));
    }
    if (want == before) return false;
    scroll.scrollTo(scroll.getScrollX(), want);
    // scrollTo may clamp at the content's end, so the result compares the actual position.
    return scroll.getScrollY() != before;
  }

  // =============================================================
  // JS events
  // =============================================================

  void emit(String action, int index) {
    emit(action, index, 0, 0, -1, -1);
  }
  void emit(String action, int index, int enter, int scrolled, int first, int last) {
    // Events are dropped while the view is dropped or detached.
    if (dead || !isAttachedToWindow()) return;
    WritableMap event = Arguments.createMap();
    event.putString("action", action);
    event.putInt("index", index);
    // Every event carries the key at the index, or an empty key when the index is out of range.
    event.putString("key", index >= 0 && index < items.length ? items[index].key : "");
    event.putInt("revision", revision);
    // enter: focus gained; scrolled: the page scrolled for it; first/last: mounted range (-1 when unused).
    event.putInt("enter", enter);
    event.putInt("scrolled", scrolled);
    event.putInt("first", first);
    event.putInt("last", last);
    event.putInt("clear", lastClear100);
    event.putInt("page", lastPage);
    ThemedReactContext context = (ThemedReactContext) getContext();
    // Events go to JS under topPosterEvent, addressed by this view's id.
    context.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "topPosterEvent", event);
  }

  // =============================================================
  // Image cache <-> frame binding
  // =============================================================

  /** 0 when on screen and focused, 1 on screen, 2 within one root height of the screen,
   *  3 within two. -1 when hidden or farther away, which releases decoded art. */
  int band() {
    // Returns -1 when the row cannot show. For example, with a root height of 1080, a row at y
    // 1500 and 200 tall is 420 px below the screen, giving 2; a row whose bottom is at -2300 is
    // more than 2160 px away, giving -1.
    if (!active||dead||!isShown() || getWindowToken() == null || getHeight() <= 0) return -1;
    getLocationOnScreen(location);
    int rootHeight = getRootView().getHeight();
    int gap = location[1] + getHeight() <= 0 ? -(location[1] + getHeight())
        : (location[1] >= rootHeight ? location[1] - rootHeight : 0);
    if (gap == 0) return focusedNow ? 0 : 1;
    if (gap < rootHeight) return 2;
    if (gap < rootHeight * 2) return 3;
    return -1;
  }

  @Override public void onScrollChanged() {
    // settle runs at once so the correction lands in the same pass, while rebinds are folded into
    // one posted call however many scroll callbacks arrive.
    if (settleScroll != null) settle();
    if (!rebindQueued) {
      rebindQueued = true;
      post(rebindNow);
    }
  }

  final Runnable rebindNow = () -> {
    rebindQueued = false;
    rebind();
  };

  void rebind() {
    if (!configured || dead) return;
    int band = band();
    int visibleFirst = model.first(), visibleLast = model.last();
    if (band < 0) {
      // While hidden, each slot's hold on the cache is released but the slots stay. A rebind is
      // posted 5200 ms out, so even without scroll events a later pass finds the row hidden for
      // 5000 ms or more and recycles everything.
      for (int i = 0; i < slots.size(); i++) images.release(slots.valueAt(i));
      long now = SystemClock.uptimeMillis();
      if (hiddenSince == 0) {
        hiddenSince = now;
        postDelayed(rebindNow, 5200);
      } else if (now - hiddenSince >= 5000) recycleAll();
      return;
    }
    hiddenSince = 0;
    int first, last;
    if (model.mode == PosterRowModel.GRID) {
      // bind every item
      first = 0;
      last = model.count - 1;
    } else if (model.mode == PosterRowModel.PANEL) {
      // Panel mode keeps four items bound on each side; for visible 8..15 that is 4..19, limited
      // to the list.
      first = Math.max(0, visibleFirst - 4);
      last = Math.min(model.count - 1, visibleLast + 4);
    } else {
      // The default row keeps one item before and two after; for visible 3..8 that is 2..10.
      first = Math.max(0, visibleFirst - 1);
      last = Math.min(model.count - 1, visibleLast + 2);
    }
    // The loop runs backwards because removeAt shifts later entries down.
    for (int i = slots.size() - 1; i >= 0; i--) {
      Slot slot = slots.valueAt(i);
      if (slot.index < first || slot.index > last) {
        images.release(slot);
        slot.bitmap = null;
        slot.url = "";
        slot.index = -1;
        slots.removeAt(i);
        pool.add(slot);
      }
    }
    long now = SystemClock.uptimeMillis();
    for (int i = first; i <= last; i++) {
      Slot slot = slots.get(i);
      if (slot == null) {
        slot = pool.isEmpty() ? new Slot() : pool.poll();
        slot.index = i;
        slots.put(i, slot);
      }
      String url = i < items.length ? items[i].uri : "";
      // A new url for the slot drops the old hold and clears the bitmap and timers, so an old
      // cover is never shown for a new item.
      if (!url.equals(slot.url)) {
        images.release(slot);
        slot.url = url;
        slot.bitmap = null;
        slot.retryAt = 0;
        slot.deliveredAt = 0;
      }
      // Nothing is requested when the slot has a bitmap, the item has no uri, or the slot is
      // waiting out a retry.
      if (slot.bitmap != null || url.length() == 0 || now < slot.retryAt) continue;
      // Covers outside the visible range rank one step lower, capped at 3.
      int priority = Math.min(3, band + ((i >= visibleFirst && i <= visibleLast) ? 0 : 1));
      // A cover held in the cache comes back at once; otherwise it arrives later through the
      // slot's onImage. A priority of 0 goes only to visible covers of a focused, on-screen row,
      // and off-screen covers rank one step lower.
      Bitmap bitmap = images.request(slot, url, decodeW, decodeH, priority);
      if (bitmap != null) {
        slot.bitmap = bitmap;
        invalidate();
      }
    }
    // Visible range changes are reported through the delayed visibleEvent.
    if (visibleFirst != lastFirst || visibleLast != lastLast) {
      lastFirst = visibleFirst;
      lastLast = visibleLast;
      removeCallbacks(visibleEvent);
      postDelayed(visibleEvent, 180);
    }
  }

  /**
   * The uptime when the row was first found hidden, or 0 while it is shown.
   */
  long hiddenSince;

  void recycleAll() {
    for (int i = 0; i < slots.size(); i++) {
      Slot slot = slots.valueAt(i);
      images.release(slot);
      slot.bitmap = null;
      slot.url = "";
      slot.index = -1;
      pool.add(slot);
    }
    slots.clear();
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Attaching clears dead, so a dropped view that is attached again resumes binding and events.
    dead = false;
    getViewTreeObserver().addOnScrollChangedListener(this);
    steadyPageScroll();
    measureLayout();
    rebind();
  }

  @Override protected void onDetachedFromWindow() {
    cancelPress();
    ViewTreeObserver observer = getViewTreeObserver();
    if (observer.isAlive()) observer.removeOnScrollChangedListener(this);
    removeCallbacks(longPress);
    removeCallbacks(focusEvent);
    focusEventPending = false;
    removeCallbacks(visibleEvent);
    removeCallbacks(rebindNow);
    endSettle();
    recycleAll();
    // Every posted runnable is removed and every slot recycled before the view leaves the window.
    super.onDetachedFromWindow();
  }

  public void drop() {
    // After drop, events, key handling and image callbacks stop until the view is attached again.
    dead = true;
    cancelPress();
    recycleAll();
  }

  @Override protected void onVisibilityChanged(View changed, int visibility) {
    super.onVisibilityChanged(changed, visibility);
    // A visibility change affects band(), so it takes the scroll path: a settle check and a queued
    // rebind.
    onScrollChanged();
  }

  // =============================================================
  // Draw
  // =============================================================

  @Override protected void onDraw(Canvas source) {
    if (!configured) return;
    canvas.canvas = source;
    int first = model.first(), last = model.last();
    long drawAt = SystemClock.uptimeMillis();
    // Only the model's visible range is painted, and the loop also stops at the array's length.
    for (int i = first; i <= last && i < items.length; i++) {
      Item item = items[i];
      Slot slot = slots.get(i);
      cell.key = item.key;
      cell.title = item.title;
      // A rating sent separately through ratings() takes precedence over the item's own.
      String rating = ratings.get(item.key);
      cell.rating = rating != null ? rating : item.rating;
      cell.progress = item.progress;
      cell.sub = item.sub;
      cell.contain = item.contain;
      cell.hasUri = item.uri.length() > 0;
      // Numbers follow the item's position in the row.
      cell.numeral = layout.numbered ? String.valueOf(i + 1) : "";
      // The bitmap is used only when the slot still holds this item's uri, so a cover bound before
      // items() replaced the list is not shown.
      cell.image = slot != null && slot.url.equals(item.uri) ? slot.bitmap : null;
      // Only a focused view paints a focus ring.
      cell.focused = focusedNow && i == model.index;
      // The painter gets the cell's x from the model, so scrolling changes only model.left and no
      // view moves.
      PosterPainter.paint(canvas, layout, colors, cell, model.left(i));
      // Records one bind-to-draw sample for each delivered bitmap, then clears deliveredAt.
      if (slot != null && slot.deliveredAt != 0 && slot.bitmap != null) {
        images.bindToDrawMs.add(drawAt - slot.deliveredAt);
        slot.deliveredAt = 0;
      }
    }
    canvas.canvas = null;
    // The focus claim made on a move is reported once, from the first draw after it.
    if (perfKey != 0) {
      // Report the draw for the pending focus claim.
      PosterPerf.drawn(perfKey, perfVertical);
      perfKey = 0;
    }
  }
  long perfKey; boolean perfVertical; // a focus claim awaiting its draw

  /**
   * Adapts the painter's drawing calls to an Android Canvas. onDraw sets canvas before painting
   * and clears it afterwards, and the paints, path and rects are reused across calls.
   */
  static final class AndroidCanvas implements PosterCanvas, PosterLayout.Fonts {
    Canvas canvas;
    /** The nine PosterCanvas fonts. */
    final TextPaint[] fonts = new TextPaint[FONTS];
    final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Path path = new Path();
    final RectF rect = new RectF(), inner = new RectF();
    final Rect src = new Rect();
    /** Separate paint for gradient shaders. */
    final Paint shade = new Paint();

    AndroidCanvas() {
      for (int i = 0; i < fonts.length; i++) fonts[i] = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    }

    /** Numeric weight on SDK 28+, otherwise bold from 600 up. */
    static Typeface weight(int w) {
      // From SDK 28 the exact weight is used; earlier releases only have regular or bold, with
      // bold from 600 up.
      if (Build.VERSION.SDK_INT >= 28) return Typeface.create(Typeface.DEFAULT, w, false);
      return w >= 600 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
    }

    /** Applies weights and pixel sizes; layout.density must be current. */
    void sizes(PosterLayout layout) {
      // Every font's pixel size comes from layout.fontPx, so density must be set first, as
      // measureLayout does.
      for (int i = 0; i < fonts.length; i++) {
        fonts[i].setTypeface(weight(PosterCanvas.WEIGHTS[i]));
        fonts[i].setTextSize(layout.fontPx(i));
      }
    }

    /** Top/ascent/descent/bottom of a font. */
    public int[] metrics(int font) {
      // Returns a new array on each call, in the order top, ascent, descent, bottom.
      Paint.FontMetricsInt m = fonts[font].getFontMetricsInt();
      return new int[] {m.top, m.ascent, m.descent, m.bottom};
    }

    public void save() { canvas.save(); }
    public void restore() { canvas.restore(); }

    public void clipRound(float left, float top, float right, float bottom, float radius) {
      path.reset();
      rect.set(left, top, right, bottom);
      path.addRoundRect(rect, radius, radius, Path.Direction.CW);
      // The clip stays until the caller's matching restore.
      canvas.clipPath(path);
    }

    public void fillRect(float left, float top, float right, float bottom, int color) {
      fill.setColor(color);
      canvas.drawRect(left, top, right, bottom, fill);
    }

    public void fillRound(float left, float top, float right, float bottom, float radius, int color) {
      fill.setColor(color);
      rect.set(left, top, right, bottom);
      canvas.drawRoundRect(rect, radius, radius, fill);
    }

    public void ring(float left, float top, float right, float bottom, float radius, float width, int color) {
      path.reset();
      // Even-odd fill paints only the band between the outer and inner rounded rects; the inner
      // radius shrinks by the width but stays at least 0.
      path.setFillType(Path.FillType.EVEN_ODD);
      rect.set(left, top, right, bottom);
      path.addRoundRect(rect, radius, radius, Path.Direction.CW);
      inner.set(left + width, top + width, right - width, bottom - width);
      float innerRadius = Math.max(0, radius - width);
      path.addRoundRect(inner, innerRadius, innerRadius, Path.Direction.CW);
      fill.setColor(color);
      canvas.drawPath(path, fill);
      // The path is shared with clipRound, so its fill type goes back to winding.
      path.setFillType(Path.FillType.WINDING);
    }

    public boolean image(Object source, float left, float top, float right, float bottom, boolean fit) {
      // Returns false for a non-Bitmap source or a recycled bitmap.
      if (!(source instanceof Bitmap) || ((Bitmap) source).isRecycled()) return false;
      Bitmap b = (Bitmap) source;
      float w = b.getWidth(), h = b.getHeight();
      float areaW = right - left, areaH = bottom - top;
      // fit scales to fit the area and centers the result; a 200×100 bitmap in a 100×150 area
      // scales by 0.5 to 100×50, offset 50 px down.
      if (fit) {
        float scale = Math.min(areaW / w, areaH / h);
        float drawW = w * scale, drawH = h * scale;
        rect.set(left + (areaW - drawW) / 2, top + (areaH - drawH) / 2,
            left + (areaW + drawW) / 2, top + (areaH + drawH) / 2);
        canvas.drawBitmap(b, null, rect, bitmapPaint);
      } else {
        // center-crop rounded to whole source pixels
        float scale = Math.max(areaW / w, areaH / h);
        // Crop fills the area. For the same inputs the scale is 1.5, so a 66.67×100 source region
        // is centered and rounded to x 67..133.
        float sourceW = areaW / scale, sourceH = areaH / scale;
        src.set(Math.round((w - sourceW) / 2), Math.round((h - sourceH) / 2),
            Math.round((w + sourceW) / 2), Math.round((h + sourceH) / 2));
        rect.set(left, top, right, bottom);
        canvas.drawBitmap(b, src, rect, bitmapPaint);
      }
      return true;
    }

    public void text(String value, int font, float x, float y, int color,
        int shadowColor, float dx, float dy, float blur) {
      TextPaint p = fonts[font];
      p.setColor(color);
      // the paints are shared, so a shadow is cleared when not wanted
      if (shadowColor != 0) p.setShadowLayer(blur, dx, dy, shadowColor);
      else p.clearShadowLayer();
      canvas.drawText(value, x, y, p);
    }

    public float measure(String value, int font) { return fonts[font].measureText(value); }

    public String ellipsize(String value, int font, float maxWidth) {
      // Text longer than maxWidth is cut at the end with an ellipsis.
      return TextUtils.ellipsize(value, fonts[font], maxWidth, TextUtils.TruncateAt.END).toString();
    }

    public void gradient(float left, float top, float right, float bottom, int[] colors, float[] stops) {
      // Empty or inverted rects draw nothing.
      if (bottom <= top || right <= left) return;
      // The gradient is vertical, from top to bottom, and the shader is removed after the draw.
      shade.setShader(new LinearGradient(0, top, 0, bottom, colors, stops, Shader.TileMode.CLAMP));
      canvas.drawRect(left, top, right, bottom, shade);
      shade.setShader(null);
    }
  }

}
