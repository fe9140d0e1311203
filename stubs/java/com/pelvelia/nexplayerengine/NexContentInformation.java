// Stand-in for the NexPlayer engine SDK's content information, which cannot be had: what the stand-in
// player reads from the opened playlist.
package com.pelvelia.nexplayerengine;

public class NexContentInformation {
    public int mMediaType;
    public int mMediaDuration;
    public int mVideoCodec;
    public int mVideoWidth;
    public int mVideoHeight;
    public int mVideoBitRate;
    public int mAudioCodec;
    public int mAudioSamplingRate;
    public int mAudioNumOfChannel;
    public int mIsPausable;
    public int mIsSeekable;
    public int mStreamNum;
    public int mCurrVideoStreamID = -1;
    public int mCurrAudioStreamID = -1;
    public int mCurrTextStreamID = -1;
    public NexStreamInformation[] mArrStreamInformation = new NexStreamInformation[0];
    public NexID3TagInformation mID3Tag;
}
