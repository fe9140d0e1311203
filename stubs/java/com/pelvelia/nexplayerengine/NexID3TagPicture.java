// Stand-in for the NexPlayer engine SDK's ID3 picture tag, which cannot be had: it holds the picture bytes.
package com.pelvelia.nexplayerengine;

public class NexID3TagPicture {
    private final byte[] pictureData;

    public NexID3TagPicture(byte[] pictureData) {
        this.pictureData = pictureData;
    }
}
