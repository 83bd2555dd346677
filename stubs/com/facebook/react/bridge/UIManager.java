// Stand-in for React Native's UIManager: resolves a React tag to its view.
package com.facebook.react.bridge;

import android.view.View;

public interface UIManager {
  View resolveView(int reactTag);
}
