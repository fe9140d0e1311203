// Stand-in for the NexPlayer engine SDK's ID3 text tag, which cannot be had: it holds the text bytes.
package com.pelvelia.nexplayerengine;

public class NexID3TagText {
    private final byte[] textData;

    public NexID3TagText(byte[] textData) {
        this.textData = textData;
    }

    public byte[] getTextData() {
        return textData;
    }
}
