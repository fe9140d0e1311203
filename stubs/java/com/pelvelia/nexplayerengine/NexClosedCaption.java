// Stand-in for the NexPlayer engine SDK's closed caption, which cannot be had: its text type and bytes.
package com.pelvelia.nexplayerengine;

public class NexClosedCaption {
    private final int textType;
    private final byte[] textData;

    public NexClosedCaption(int textType, byte[] textData) {
        this.textType = textType;
        this.textData = textData;
    }

    public int getTextType() {
        return textType;
    }
}
