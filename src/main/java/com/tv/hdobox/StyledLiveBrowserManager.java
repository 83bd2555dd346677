/*
 * Exposes StyledLiveBrowserView to React Native under the name TwistedStyledLiveBrowser and
 * forwards each JS prop to a matching view setter. getCommandsMap gives JS command names the
 * numeric ids 1 to 13, and receiveCommand maps each id back to a view method, reading optional
 * arguments from the first entry of the args array. The view reports to JS through four direct
 * events, and each dropped view is disposed before the superclass finishes dropping it.
 */
package com.tv.hdobox;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.HashMap;
import java.util.Map;

public final class StyledLiveBrowserManager extends SimpleViewManager<StyledLiveBrowserView> {
  @Override public String getName() { return "TwistedStyledLiveBrowser"; }
  @Override protected StyledLiveBrowserView createViewInstance(ThemedReactContext context) { return new StyledLiveBrowserView(context); }

  @ReactProp(name = "testConfig") public void config(StyledLiveBrowserView view, ReadableMap map) {
    // A null testConfig is skipped, but otherwise total and categories are both read without a
    // hasKey check, so JS must send both keys.
    if (map != null) view.configure(map.getInt("total"), map.getInt("categories"));
  }
  /**
   * Unlike testConfig and palette, the map props here are passed on even when null, so the view
   * receives null when JS clears them.
   */
  @ReactProp(name = "liveModel") public void liveModel(StyledLiveBrowserView view, ReadableMap map) { view.liveModel(map); }
  @ReactProp(name = "liveWindow") public void liveWindow(StyledLiveBrowserView view, ReadableMap map) { view.liveWindow(map); }
  @ReactProp(name = "liveStatus") public void liveStatus(StyledLiveBrowserView view, String status) { view.liveStatus(status); }
  @ReactProp(name = "pageVisible") public void pageVisible(StyledLiveBrowserView view, boolean visible) { view.pageVisible(visible); }
  @ReactProp(name = "liveActive") public void liveActive(StyledLiveBrowserView view, boolean active) { view.liveActive(active); }
  @ReactProp(name = "liveFilter") public void filter(StyledLiveBrowserView view, String filter) { view.filter(filter); }
  @ReactProp(name = "ownerEpoch") public void owner(StyledLiveBrowserView view, int epoch) { view.ownerEpoch(epoch); }
  @ReactProp(name = "upTarget") public void upTarget(StyledLiveBrowserView view, int target) { view.upTarget(target); }
  @ReactProp(name = "provider") public void provider(StyledLiveBrowserView view, String name) { view.setProviderName(name); }
  @ReactProp(name = "guideEnabled") public void guideEnabled(StyledLiveBrowserView view, boolean enabled) {
    view.setGuideEnabled(enabled);
  }
  @ReactProp(name = "menuRetry") public void menuRetry(StyledLiveBrowserView view, boolean enabled) {
    view.setMenuRetry(enabled);
  }
  @ReactProp(name = "palette") public void palette(StyledLiveBrowserView view, ReadableMap map) {
    // A null palette is dropped, so clearing the prop in JS makes no call to the view.
    if (map != null) view.palette(map);
  }
  @ReactProp(name = "liveGuide") public void liveGuide(StyledLiveBrowserView view, ReadableMap map) {
    view.liveGuide(map);
  }
  @ReactProp(name = "liveGuideWindow") public void liveGuideWindow(StyledLiveBrowserView view, ReadableMap map) {
    view.liveGuideWindow(map);
  }

  /**
   * These ids must stay in step with the branches of receiveCommand. For example, JS dispatches
   * "barrier", which becomes 8 and reaches view.barrier.
   */
  @Override public Map<String, Integer> getCommandsMap() { return MapBuilder.<String, Integer>builder()
    .put("back", 1).put("focusChannels", 2).put("categories", 3).put("restoreTools", 4)
    .put("activateFirst", 5).put("searchField", 6).put("focusService", 7)
    .put("barrier", 8).put("focusRow", 9).put("focusXcTop", 10)
    .put("focusChannel", 11).put("showChannel", 12).put("landChannel", 13).build(); }
  /**
   * An id outside 1 to 13 matches no branch and is ignored. For barrier, a missing args array,
   * first map or token key sends token 0.
   */
  @Override public void receiveCommand(StyledLiveBrowserView view, int command, ReadableArray args) {
    if (command == 1) view.back();
    else if (command == 2) view.enterFromTools();
    else if (command == 3) view.openDrawer();
    else if (command == 4) view.restoreTools();
    else if (command == 5) view.activateFirst();
    else if (command == 6) view.focusSearch();
    else if (command == 7) view.focusService();
    else if (command == 8) view.barrier(args != null && args.size() > 0 && args.getMap(0) != null && args.getMap(0).hasKey("token")
      ? args.getMap(0).getInt("token") : 0);
    else if (command == 9) view.focusRow();
    else if (command == 10) view.focusXcTop();
    else if (command == 11) {
      // The channel commands read an optional first map. A missing key becomes null, and a missing
      // index becomes -1 here and in showChannel.
      ReadableMap map = args != null && args.size() > 0 ? args.getMap(0) : null;
      view.focusChannel(map != null && map.hasKey("key") ? map.getString("key") : null,
        map != null && map.hasKey("index") ? map.getInt("index") : -1);
    } else if (command == 12) {
      ReadableMap map = args != null && args.size() > 0 ? args.getMap(0) : null;
      // search is true only when the key exists and holds true.
      view.showChannel(map != null && map.hasKey("key") ? map.getString("key") : null,
        map != null && map.hasKey("index") ? map.getInt("index") : -1,
        map != null && map.hasKey("search") && map.getBoolean("search"));
    } else if (command == 13) {
      ReadableMap map = args != null && args.size() > 0 ? args.getMap(0) : null;
      // Unlike focusChannel and showChannel, a missing index defaults to 0 here rather than -1.
      view.landChannel(map != null && map.hasKey("key") ? map.getString("key") : null,
        map != null && map.hasKey("index") ? map.getInt("index") : 0);
    }
  }
  /**
   * Each name N registers topN as the native event whose JS handler prop is onN. For example,
   * "Exit" gives topExit mapped to onExit.
   */
  @Override public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    Map<String, Object> result = new HashMap<>();
    for (String name : new String[] { "Settled", "Exit", "Drawer", "LiveEvent" })
      result.put("top" + name, MapBuilder.of("registrationName", "on" + name));
    return result;
  }
  /**
   * dispose runs first, then the superclass finishes dropping the view.
   */
  @Override public void onDropViewInstance(StyledLiveBrowserView view) { view.dispose(); super.onDropViewInstance(view); }
}
