package com.pelvelia.nexplayerengine;

/**
 * It's Track Information
 */
public final class NexTrackInformation {
    /**
     * The reason why track not supported .
     */
    public static final int REASON_TRACK_NOT_SUPPORT_VIDEO_CODEC  = 0x00000001;
    public static final int REASON_TRACK_NOT_SUPPORT_AUDIO_CODEC  = 0x00000002;
    /**
     * These are single codes, not bits. 0x3 equals 0x1 | 0x2, so OR-ing reasons together would be
     * read as the resolution code. Compare mReason with ==.
     */
    public static final int REASON_TRACK_NOT_SUPPORT_VIDEO_RESOLUTION = 0x00000003;
    public static final int REASON_TRACK_NOT_SUPPORT_VIDEO_RENDER = 0x00000004;

    public int mTrackID;
    public int mCustomAttribID;
    public int mBandWidth;
    /**
     * The Media Type
     */
    public int mType;
    /**
     * Valid Flag
     */
    public int mValid;
    /**
     * The reason why track not supported.
     */
    public int mReason;

    /**
     * NexTrackInformation (int TrackID, int CustomAttribID, int BandWidth, int Type, int Valid, int Reason)
     * @param TrackID TrackID
     * @param CustomAttribID Custom attribute ID
     * @param BandWidth Bandwidth.
     * @param Type  The Media Type
     * @param Valid Valid Flag
     * @param Reason    The reason why track not supported.
     */
    public NexTrackInformation(int TrackID, int CustomAttribID, int BandWidth, int Type, int Valid, int Reason){
        // Every argument is kept as-is. mReason is not checked against the REASON_ constants.
        this.mTrackID = TrackID;
        this.mCustomAttribID = CustomAttribID;
        this.mBandWidth = BandWidth;
        this.mType = Type;
        this.mValid = Valid;
        this.mReason = Reason;
    }
}
