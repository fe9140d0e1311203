// Stand-in for the NexPlayer engine SDK's caption renderer, which cannot be had: a plain View that
// keeps the caption it is given and the area it renders in.
package com.pelvelia.nexplayerengine;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

public class NexCaptionRenderer extends View {
    private NexClosedCaption caption;
    private final Rect renderArea = new Rect();

    public NexCaptionRenderer(Context context, int width, int height) {
        super(context);
        renderArea.set(0, 0, width, height);
    }

    public void SetData(NexClosedCaption caption) {
        this.caption = caption;
    }

    public void makeBlankData() {
        this.caption = null;
    }

    public void setRenderArea(int x, int y, int width, int height) {
        renderArea.set(x, y, x + width, y + height);
    }
}
