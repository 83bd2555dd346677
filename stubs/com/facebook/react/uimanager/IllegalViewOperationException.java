// Stand-in for React Native's IllegalViewOperationException: a failed view operation.
package com.facebook.react.uimanager;

public class IllegalViewOperationException extends RuntimeException {}
