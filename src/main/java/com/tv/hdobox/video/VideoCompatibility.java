/*
 * Finds the first track type in Media3 Tracks that is present but has no track the device can
 * handle, and returns a message for it. Video is checked before audio, and null means nothing
 * blocks playback.
 */
package com.tv.hdobox.video;

import androidx.media3.common.C;
import androidx.media3.common.Tracks;

public final class VideoCompatibility {
  /** True when tracks of the given type exist but none of them can be handled. */
  private static boolean unsupported(Tracks tracks, @C.TrackType int type) {
    boolean found = false;

    for (Tracks.Group group : tracks.getGroups()) {
      if (group.getType() != type) continue;

      // One handled track in any group of the type makes the whole type supported. An empty group
      // still sets found.
      for (int index = 0; index < group.length; index++) {
        if (group.getTrackSupport(index) == C.FORMAT_HANDLED) {
          return false;
        }
      }
      found = true;
    }

    return found;
  }

  public static String issue(Tracks tracks) {
    if (tracks == null) return null;
    if (unsupported(tracks, C.TRACK_TYPE_VIDEO))
      return "Video format exceeds this device's decoder capabilities";
    if (unsupported(tracks, C.TRACK_TYPE_AUDIO))
      return "Audio format is unsupported by this device";
    return null;
  }
}
