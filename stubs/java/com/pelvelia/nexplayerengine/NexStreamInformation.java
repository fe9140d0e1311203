// Stand-in for the NexPlayer engine SDK's stream information, which cannot be had: one stream of the
// content with its tracks and attributes.
package com.pelvelia.nexplayerengine;

public class NexStreamInformation {
    public int mID;
    public int mType;
    public NexID3TagText mName;
    public NexID3TagText mLanguage;
    public int mCurrTrackID;
    public int mCurrCustomAttrID;
    public int mAttrCount;
    public NexCustomAttribInformation[] mArrCustomAttribInformation;
    public int mTrackCount;
    public NexTrackInformation[] mArrTrackInformation;
}
