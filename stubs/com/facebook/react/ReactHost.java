// Stand-in for React Native's ReactHost: the bridgeless host; nothing here calls into it.
package com.facebook.react;

public interface ReactHost {}
