// Stand-in for the NexPlayer engine SDK's OpenGL renderer, which cannot be had: a plain View that
// reports its size to its listener as the GL surface size.
package com.pelvelia.nexplayerengine;

import android.content.Context;
import android.view.View;

public class GLRenderer extends View {
    public interface IListener {
        void onGLChangeSurfaceSize(int width, int height);
    }

    public boolean mClearScreen = false;
    private final IListener listener;

    public GLRenderer(Context context, NexPlayer player, IListener listener, int renderMode) {
        super(context);
        this.listener = listener;
    }

    public void requestRender() {
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        listener.onGLChangeSurfaceSize(width, height);
    }
}
