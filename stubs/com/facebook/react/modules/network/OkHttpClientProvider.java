// Stand-in for React Native's OkHttpClientProvider: the shared OkHttpClient, kept in one static field.
package com.facebook.react.modules.network;

import okhttp3.OkHttpClient;

public class OkHttpClientProvider {
  private static OkHttpClient client;

  public static synchronized OkHttpClient getOkHttpClient() {
    if (client == null) client = new OkHttpClient();
    return client;
  }
}
