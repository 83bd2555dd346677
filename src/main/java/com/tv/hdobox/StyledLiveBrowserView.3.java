package com.tv.hdobox;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.Locale;

public final class StyledLiveBrowserView extends FrameLayout {
  int channelHeight, groupHeight, headerHeight, providerBoxHeight, dividerHeight;
  int numberWidth;
  final LiveStyleState state = new LiveStyleState();
  boolean realMode = true;
  final LiveModeGate mode = new LiveModeGate();
  final Handler handler = new Handler(Looper.getMainLooper());

  final Rows channelRows = new Rows(false);
  final Rows groupRows = new Rows(true);
  int[] starts = LiveDenseLayout.groupStarts(50);
  int pinnedGroup = -1;
  int shownPosition = -1;

  String providerName = "";
  String searchHint = "Search channels";
  boolean guideEnabled = false;
  boolean typing = false;
  int toolFocus = -1;
  Typeface regular = Typeface.DEFAULT;
  Typeface bold = Typeface.DEFAULT_BOLD;
  int background = 0xFF080D13, surface = 0xFF111B23, text = 0xFFEEEEEE, muted = 0xFFAABAC6;
  int accent = 0xFFFF7A00, focus = 0xFFFF7A00, line = 0xFF53616C, selected = 0xFF263540;
  int onAccent = 0xFF000000;
  final TextPaint numbers = new TextPaint(Paint.ANTI_ALIAS_FLAG);
  int generation = 0;
  int attemptEpoch = 0;
  int upTarget = 0;
  final LiveLayoutGate layoutGate = new LiveLayoutGate();
  boolean dead = false;
  boolean leaving = false;
  boolean pendingFocus = false;
  boolean nativeUp = false;
  boolean holdingFocus = false;

  LiveGuideView guideView;
  final TextView heading;
  final TextView subtitle;
  final LinearLayout tools;
  SearchField search;
  final GuideButton guide;
  final ToolChip categories;
  final ToolChip provider;
  Refresh refresh;
  TextView results;
  TextView toolLabel;
  final RecyclerView channels;
  TextView listStatus;
  final LinearLayout drawer;
  final TextView drawerTitle;
  final LinearLayout drawerCounter;
  final PositionNumber drawerPosition;
  final TextView drawerTotal;
  SearchField drawerSearch;
  final ProviderBar pinnedBar;
  final RecyclerView groups;
  final Footer footer;

  int dp(float value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  float sp(float value) {
    // scaledDensity includes the user font scale, unlike dp.
    return value * getResources().getDisplayMetrics().scaledDensity;
  }

  TextView label(String value, float size) {
    TextView view = new TextView(getContext());
    view.setText(value);
    view.setTextSize(size);
    view.setTypeface(regular);
    view.setSingleLine(true);
    view.setEllipsize(TextUtils.TruncateAt.END);
    view.setTextColor(text);
    view.setFocusable(false);
    view.setIncludeFontPadding(false);
    return view;
  }

  RecyclerView list(Context context, Rows adapter) {
    // The group list never fades at its top edge.
    RecyclerView list =
        adapter.group
            ? new RecyclerView(context) {
              @Override
              protected float getTopFadingEdgeStrength() {
                return 0f;
              }
            }
            : new RecyclerView(context);
    list.setLayoutManager(new EdgeLayout(context, adapter.group));
    list.setAdapter(adapter);
    list.setHasFixedSize(true);
    // With no item animator, rebinds after notifyDataSetChanged do not animate.
    list.setItemAnimator(null);
    list.setOverScrollMode(OVER_SCROLL_NEVER);
    list.setItemViewCacheSize(4);
    list.setClipToPadding(false);
    list.setPadding(dp(2f), 0, dp(2f), dp(2f));
    list.setVerticalFadingEdgeEnabled(true);
    list.setFadingEdgeLength(dp(28f));
    return list;
  }

  void measureRows() {
    TextPaint paint = new TextPaint();
    paint.setTypeface(bold);
    paint.setTextSize(sp(12.5f));
    Paint.FontMetrics boldMetrics = paint.getFontMetrics();
    float groupContent = boldMetrics.bottom - boldMetrics.top;
    paint.setTypeface(regular);
    paint.setTextSize(sp(10.5f));
    Paint.FontMetrics normalMetrics = paint.getFontMetrics();
    float density = getResources().getDisplayMetrics().density;
    channelHeight =
        LiveDenseLayout.channelHeight(
            boldMetrics.descent - boldMetrics.ascent,
            normalMetrics.descent - normalMetrics.ascent,
            density);
    groupHeight = LiveDenseLayout.groupHeight(groupContent, density);
    numbers.setTypeface(regular);
    numbers.setTextSize(sp(11f));
    numbers.setFontFeatureSettings("tnum");
    // The column is sized for state.total plus 100, leaving headroom before the digit count grows.
    char[] digits = new char[LiveDenseLayout.digits(state.total + 100)];
    java.util.Arrays.fill(digits, '0');
    String mask = new String(digits);
    // Widest rendering of any digit repeated across the column.
    float width = 0f;
    // Each digit is measured repeated across the mask, and the widest is kept. A font that ignores
    // "tnum" would otherwise clip wide digits.
    for (char digit = '0'; digit <= '9'; digit++) {
      width = Math.max(width, numbers.measureText(mask.replace('0', digit)));
    }
    numberWidth = LiveDenseLayout.numberColumn(width, density);
    paint.setTypeface(bold);
    paint.setTextSize(sp(11.5f));
    Paint.FontMetrics headingMetrics = paint.getFontMetrics();
    headerHeight = LiveProviderHeading.rowHeight(headingMetrics.bottom - headingMetrics.top, density);
    providerBoxHeight =
        LiveProviderHeading.boxHeight(headingMetrics.bottom - headingMetrics.top, density);
    dividerHeight = dp(9f);
  }

  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    // Focus, first visible position and its offset are captured before the new configuration is
    // applied. Re-measuring changes row heights, so reading them afterwards would give positions
    // for the new layout.
    View focused = findFocus();
    RecyclerView[] lists = {channels, groups};
    int[] positions = new int[2];
    int[] tops = new int[2];
    for (int i = 0; i < 2; i++) {
      LinearLayoutManager manager = (LinearLayoutManager) lists[i].getLayoutManager();
      positions[i] = manager.findFirstVisibleItemPosition();
      View first = manager.findViewByPosition(positions[i]);
      // The offset is taken below the top padding because scrollToPositionWithOffset measures from
      // the padded edge. With no view at that position the offset is 0.
      tops[i] = first == null ? 0 : first.getTop() - lists[i].getPaddingTop();
    }
    super.onConfigurationChanged(newConfig);
    measureRows();
    fontLayout();
    // Rows rebind after measureRows so they pick up the new heights.
    channelRows.notifyDataSetChanged();
    groupRows.notifyDataSetChanged();
    for (int i = 0; i < 2; i++) {
      // A list with no visible item reports -1, and it is left where it is.
      if (positions[i] >= 0) {
        ((LinearLayoutManager) lists[i].getLayoutManager()).scrollToPositionWithOffset(positions[i], tops[i]);
      }
    }
    requestLayout();
    // Any later focus attempt also bumps attemptEpoch, which cancels this posted refocus. It only
    // runs if focus is still on the old row or has fallen back to the list itself.
    int epoch = ++attemptEpoch;
    if (focused instanceof Row) {
      Row row = (Row) focused;
      if (!row.header) {
        boolean group = row.group;
        handler.post(() -> {
          if (dead || epoch != attemptEpoch) return;
          View now = findFocus();
          if (now == focused || now == (group ? groups : channels)) {
            focus(group, group ? state.drawerTarget : state.target);
          }
        });
      }
    }
  }

  void fontLayout() {
    heading.setTextSize(21f);
    subtitle.setTextSize(11.5f);
    search.setTextSize(11f);
    categories.setTextSize(11.5f);
    provider.setTextSize(11.5f);
    layoutTools();
    drawerTitle.setTextSize(19f);
    drawerPosition.font(10.5f);
    drawerTotal.setTextSize(10.5f);
    footer.resize();
    resizeLine(drawerTitle, 19f, 34, 4);
    pinnedBar.resize();
    Paint headingPaint = new Paint();
    headingPaint.setTypeface(bold);
    headingPaint.setTextSize(sp(21f));
    Paint.FontMetrics metrics = headingPaint.getFontMetrics();
    View rowView = (View) heading.getParent();
    if (rowView != null && rowView.getLayoutParams() != null) {
      ViewGroup.LayoutParams params = rowView.getLayoutParams();
      // The heading row is at least 30dp tall, otherwise the bold 21sp line height plus 2dp.
      params.height =
          Math.max(dp(30f), (int) Math.ceil(metrics.bottom - metrics.top) + dp(2f));
      rowView.setLayoutParams(params);
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // handler and drawer can be null here for the same constructor-time reason as in
    // requestLayout.
    if (handler != null) {
      handler.post(this::resumeLayout);
      handler.post(this::positionHost);
    }
    if (drawer != null) {
      LayoutParams params = (LayoutParams) drawer.getLayoutParams();
      // Font scale is capped at 1.1428572, so the base width never exceeds 256dp. At font scale
      // 1.0 it is 224dp.
      int base =
          dp(
              Math.round(
                  Math.min(getResources().getConfiguration().fontScale, 1.1428572f)
                  * 224f));
      // The drawer is clamped to the view width minus 8dp, but never below 160dp. For example, a
      // 200dp-wide view gives min(224, max(160, 192)) = 192dp. Below 168dp the drawer can be wider
      // than the view.
      int target = Math.min(base, Math.max(dp(160f), w - dp(8f)));
      // Layout params are only reassigned on a change, because setLayoutParams triggers another
      // layout request.
      if (params.width != target) {
        params.width = target;
        drawer.setLayoutParams(params);
      }
    }
  }

  /**
   * Final fields are still null while the FrameLayout constructor runs, and it can call this
   * method. That is why handler is null-checked here and in onSizeChanged.
   */
  @Override
  public void requestLayout() {
    super.requestLayout();
    // The gate decides whether a pass is already queued, so repeated requests within one frame
    // post at most one layoutPass.
    if (handler != null && !dead && layoutGate.request()) {
      handler.post(this::layoutPass);
    }
  }

  void layoutPass() {
    if (dead) return;
    if (layoutGate.run(isAttachedToWindow(), getWidth(), getHeight())) layoutNow();
  }

  void layoutNow() {
    if (dead || getWidth() <= 0 || getHeight() <= 0) return;
    // Measuring with EXACTLY at the current width and height keeps this view's own size fixed and
    // only relays out its children.
    measure(
        MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
    layout(getLeft(), getTop(), getRight(), getBottom());
    layoutGate.ran();
    trace("layout");
  }

  void resumeLayout() {
    if (handler == null || dead) return;
    if (layoutGate.resume(isAttachedToWindow(), getWidth(), getHeight(), isLayoutRequested())) {
      handler.post(this::layoutPass);
    }
  }

  /**
   * The first call always leaves realMode, even if the counts match. Later calls with an unchanged
   * total and category count return without resetting focus, scroll or the drawer.
   */
  public void configure(int total, int categoryCount) {
    if (realMode) {
      mode.configure();
      realMode = false;
      state.synthetic();
      drawerSearch.setVisibility(GONE);
      search.setVisibility(VISIBLE);
      listStatus.setVisibility(GONE);
    } else if (state.total == total && state.categories == categoryCount) {
      return;
    }
    // generation and attemptEpoch are bumped so callbacks posted for the previous configuration
    // see a mismatch and do nothing.
    generation++;
    attemptEpoch++;
    leaving = false;
    state.configure(total, categoryCount);
    starts = LiveDenseLayout.groupStarts(state.categories);
    shownPosition = -1;
    pinnedGroup = -1;
    showDrawer(false);
    enableBody(true);
    // Rows are re-measured because the number column width depends on state.total.
    measureRows();
    channelRows.notifyDataSetChanged();
    groupRows.notifyDataSetChanged();
    updateHeading();
    updateDrawerChrome();
  }

  public void upTarget(int tag) {
    upTarget = tag;
  }

  int color(ReadableMap colors, String key, int fallback) {
    try {
      // A missing key, a non-string value or an unparseable color all fall back to the current
      // value rather than throwing.
      return colors.hasKey(key) ? Color.parseColor(colors.getString(key)) : fallback;
    } catch (Exception ignored) {
      return fallback;
    }
  }

  public void palette(ReadableMap colors) {
    background = color(colors, "background", background);
    surface = color(colors, "surface", surface);
    text = color(colors, "text", text);
    muted = color(colors, "muted_text", muted);
    accent = color(colors, "accent", accent);
    focus = color(colors, "focus_border", focus);
    line = color(colors, "neutral_border", line);
    selected = color(colors, "selected_background", selected);
    onAccent = color(colors, "on_accent", onAccent);
    applyPalette();
  }

  GradientDrawable box(int fill, int stroke, int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(fill);
    drawable.setCornerRadius(dp(radius));
    if (stroke != Color.TRANSPARENT) drawable.setStroke(dp(1f), stroke);
    return drawable;
  }

  void applyPalette() {
    setBackgroundColor(background);
    heading.setTextColor(text);
    drawerTitle.setTextColor(text);
    drawerPosition.color(text);
    drawerTotal.setTextColor(text);
    drawerCounter.setBackground(box(selected, Color.TRANSPARENT, 40));
    pinnedBar.invalidate();
    listStatus.setTextColor(muted);
    footer.invalidate();
    search.colors();
    drawer.setBackground(box(alphaColor(surface, 219), line, 16));
    drawerSearch.colors();
    styleButton();
    updateHeading();
    refresh.invalidate();
    repaint(channels);
    repaint(groups);
  }

  // Brightens a color so its strongest channel reaches up to 18% more, capped at 255.
  int neon(int color) {
    // With color (100, 50, 0) the max is 100, the boost is min(1.18, 2.55) = 1.18, and the result
    // is (118, 59, 0). Black keeps a boost of 1, which avoids dividing by zero.
    int max = Math.max(Color.red(color), Math.max(Color.green(color), Color.blue(color)));
    float boost = max > 0 ? Math.min(1.18f, 255f / max) : 1f;
    return Color.rgb(
        Math.round(Color.red(color) * boost),
        Math.round(Color.green(color) * boost),
        Math.round(Color.blue(color) * boost));
  }

  int alphaColor(int color, int alpha) {
    return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
  }

  /**
   * Three layers: a faint halo at alpha 22, a ring at alpha 40 inset 1dp, and the stroked fill
   * inset 3dp. Radii shrink by 1 and 2 so the corners stay nested. radius must be at least 2.
   */
  Drawable glowBox(int fill, int radius) {
    int outer = neon(focus);
    LayerDrawable layers = new LayerDrawable(new Drawable[]{
        box(alphaColor(outer, 22), Color.TRANSPARENT, radius),
        box(alphaColor(outer, 40), Color.TRANSPARENT, radius - 1),
        box(fill, outer, radius - 2),
    });
    layers.setLayerInset(1, dp(1f), dp(1f), dp(1f), dp(1f));
    layers.setLayerInset(2, dp(3f), dp(3f), dp(3f), dp(3f));
    return layers;
  }

  void styleButton() {
    if (categories == null) return;
    View[] buttons = {categories, provider, guide, refresh};
    for (View button : buttons) {
      if (button == null) continue;
      if (button instanceof ToolChip) {
        ((ToolChip) button).setTextColor(button.isFocused() ? onAccent : text);
      }
      button.setBackground(
          button.isFocused() ? glowBox(neon(focus), 16) : box(surface, line, 16));
      button.invalidate();
    }
    if (toolLabel != null) {
      toolLabel.setTextColor(text);
      toolLabel.setBackground(box(selected, Color.TRANSPARENT, 6));
    }
    if (results != null) results.setTextColor(muted);
  }

  void repaint(RecyclerView rows) {
    if (rows == null) return;
    for (int i = 0; i < rows.getChildCount(); i++) rows.getChildAt(i).invalidate();
  }

  void updateHeading() {
    ((View) heading.getParent()).setVisibility(realMode ? GONE : VISIBLE);
    SpannableString value = new SpannableString("\u2039 " + categoryName(state.category));
    // Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE, and it covers the whole text.
    value.setSpan(new ForegroundColorSpan(accent), 0, value.length(), 33);
    subtitle.setText(value);
    if (realMode) {
      categories.setText("\u2039 " + categoryName(state.category));
      categories.setContentDescription("Categories, current " + categoryName(state.category));
    }
    searchHint = realMode
        ? "Search channels in " + categoryName(state.category)
        : "Search channels (sample)";
    // The hint only appears while typing, so the idle field stays blank.
    search.setHint(typing ? searchHint : "");
    updateResults();
    if (toolFocus >= 0) showToolLabel(toolFocus);
  }

  void emit(String type, int value) {
    // A detached view has no emitter to receive the event, so nothing is sent.
    if (dead || !isAttachedToWindow()) return;
    WritableMap event = Arguments.createMap();
    event.putInt("category", state.category);
    // "channel" clamps a missing playing index of -1 to 0, while "playing" keeps -1.
    event.putInt("channel", Math.max(0, state.playing));
    event.putInt("playing", state.playing);
    event.putInt("playingCategory", state.playingCategory);
    event.putInt("value", value);
    event.putInt("nativeUp", nativeUp ? 1 : 0);
    // Sample mode describes the playing channel from the bundled samples.
    if (!realMode && (type.equals("topSettled") || type.equals("topExit"))) {
      int index = state.playing;
      int slot = LiveDenseSamples.slot(index);
      event.putString("channelName", index >= 0 ? LiveDenseSamples.name(index) : "");
      event.putString("programme", index >= 0 ? LiveDenseSamples.SHOWS[slot] : "");
      event.putString("timeLeft", index >= 0 ? LiveDenseSamples.LEFT[slot] : "");
      event.putString("programmeTimes",
          index >= 0 ? LiveDenseSamples.TIMES[slot] : "");
      event.putString("description",
          index >= 0 ? LiveDenseSamples.DESCRIPTIONS[slot] : "");
      event.putString("mark",
          index >= 0 ? LiveDenseSamples.MARKS[slot] : "");
      event.putString("logoColor",
          String.format(Locale.US, "#%06X",
              LiveDenseSamples.COLORS[slot] & 0xFFFFFF));
      event.putInt("progress",
          index >= 0 ? Math.round(LiveDenseSamples.PROGRESS[slot] * 100f) : 0);
    }
    ((ThemedReactContext) getContext())
        .getJSModule(RCTEventEmitter.class)
        .receiveEvent(getId(), type, event);
  }

  /**
   * Focus is only taken when the window has focus and the current focus is inside this view.
   */
  boolean holdNativeFocus() {
    if (dead || !hasWindowFocus()) return false;
    View current = getRootView().findFocus();
    return inside(current) ? anchorFocus() : false;
  }

  // Moves focus onto this view itself while its descendants are blocked from taking it.
  boolean anchorFocus() {
    pendingFocus = false;
    attemptEpoch++;
    holdingFocus = true;
    int saved = getDescendantFocusability();
    setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    try {
      return super.requestFocus(FOCUS_DOWN, null);
    } finally {
      setDescendantFocusability(saved);
      holdingFocus = false;
    }
  }

  boolean searchKey(int key, KeyEvent event) {
    if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
    // Left is consumed because search is the first tool, so focus cannot leave the toolbar that
    // way.
    if (key == KeyEvent.KEYCODE_DPAD_LEFT) return true;
    if (key == KeyEvent.KEYCODE_DPAD_RIGHT) {
      focusTool(LiveToolbar.next(0, 1, toolEnabled()));
      return true;
    }
    if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
      focusChannels();
      return true;
    }
    if (key == KeyEvent.KEYCODE_DPAD_UP) {
      focusUp();
      return true;
    }
    if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) {
      if (realMode) search.showIme();
      else emit("topExit", 5);
      return true;
    }
    return false;
  }

  void enableBody(boolean on) {
    channels.setDescendantFocusability(on ? FOCUS_AFTER_DESCENDANTS : FOCUS_BLOCK_DESCENDANTS);
    if (guideView != null) {
      guideView.setFocusable(on);
      guideView.setFocusableInTouchMode(on);
    }
    search.setFocusable(on);
    categories.setFocusable(on);
    refresh.setFocusable(on);
    // Provider and guide are only focusable when they have content. This matches toolEnabled, so
    // toolbar navigation skips them.
    if (provider != null) provider.setFocusable(on && !providerName.isEmpty());
    if (guide != null) guide.setFocusable(on && guideEnabled);
  }

  LinearLayout.LayoutParams toolParams() {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(28f), dp(28f));
    params.leftMargin = LiveToolbar.gap(getResources().getDisplayMetrics().density);
    return params;
  }

  // Toolbar order: search, guide, categories, provider, refresh.
  View tool(int index) {
    if (index == 0) return search;
    if (index == 1) return guide;
    if (index == 2) return categories;
    if (index == 3) return provider;
    return refresh;
  }

  /**
   * Index order must match tool(): search, guide, categories, provider, refresh.
   */
  boolean[] toolEnabled() {
    return new boolean[] {true, guideEnabled, true, !providerName.isEmpty(), true};
  }

  void focusTool(int index) {
    // A negative index leaves focus where it is.
    if (index >= 0) tool(index).requestFocus();
  }

  boolean toolKey(int index, int key, KeyEvent event) {
    if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
    if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
      focusTool(LiveToolbar.next(index, key == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1, toolEnabled()));
      return true;
    }
    if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
      focusChannels();
      return true;
    }
    if (key == KeyEvent.KEYCODE_DPAD_UP) {
      focusUp();
      return true;
    }
    return false;
  }

  void layoutTools() {
    if (tools == null || search == null || guide == null || provider == null || refresh == null) return;
    float density = getResources().getDisplayMetrics().density;
    int width = tools.getWidth();
    // Before the toolbar has been laid out its width is 0, and nothing is resized.
    if (width <= 0) return;
    Paint button = new Paint();
    button.setTypeface(bold);
    button.setTextSize(sp(11.5f));
    Paint.FontMetrics metrics = button.getFontMetrics();
    int height = LiveToolbar.height(metrics.bottom - metrics.top, density);
    int gap = LiveToolbar.gap(density);
    int[] widths = LiveToolbar.widths(typing, width, density);
    for (int index = 0; index < 5; index++) {
      View view = tool(index);
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
      int margin = index == 0 ? 0 : gap;
      // Params are only reassigned on a change. setLayoutParams requests layout, and that request
      // posts a layout pass here. Weight is forced to 0 so the computed widths are used exactly.
      if (params.width != widths[index] || params.height != height
          || params.leftMargin != margin || params.weight != 0f) {
        params.width = widths[index];
        params.height = height;
        params.leftMargin = margin;
        params.weight = 0f;
        view.setLayoutParams(params);
      }
    }
    ViewGroup.LayoutParams row = tools.getLayoutParams();
    if (row != null && row.height != height) {
      row.height = height;
      tools.setLayoutParams(row);
    }
  }
}
