package com.tv.hdobox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.View;

/** Compile-only placeholder for the programme guide view (issue 4 replaces it). */
public final class LiveGuideView extends View {
    public interface Owner {
        void guideAction(int action, int value);
        Bitmap guideLogo(String url, Runnable ready);
        void guideVisible(int first, int count, int row);
        void guideWindow(int first, int count);
    }

    final LiveGuidePainter.Theme theme = new LiveGuidePainter.Theme();
    final LiveGuidePainter.Scene scene = new LiveGuidePainter.Scene();
    final LiveGuideStore store = new LiveGuideStore();
    LiveGuideModel.State state = LiveGuideModel.start(0, 0, 1, 0L);
    Typeface regular = Typeface.DEFAULT, bold = Typeface.DEFAULT_BOLD;
    boolean suspended;

    public LiveGuideView(Context context, Owner owner) { super(context); }
    public void setStrip(float strip) {}
    public void openSession(String key, int epoch, int total, int row, String category, String provider, boolean providerOn) {}
    public void searchScene(String query, int results) {}
    public void restore(long at, boolean tools) {}
    public void suspend() { suspended = true; }
    public void resume() { suspended = false; }
    public void closeSession() {}
    public void window(String key, int epoch, int total, LiveGuideStore.Row[] batch) {}
    public float toolLeft(int index) { return 0f; }
    public void toolFocus(int index) {}
}
