// Stand-in for react-native-video's ReactExoplayerView: the player view that the app's video helpers
// find by tag and read by reflection.
package com.brentvatne.exoplayer;

import android.content.Context;
import android.widget.FrameLayout;

public class ReactExoplayerView extends FrameLayout {
    public ReactExoplayerView(Context context) {
        super(context);
    }
}
