// Stand-in for the NexPlayer engine SDK's stream attribute, which cannot be had: one name and value.
package com.pelvelia.nexplayerengine;

public class NexCustomAttribInformation {
    public int mID;
    public NexID3TagText mName;
    public NexID3TagText mValue;

    public NexCustomAttribInformation(int id, NexID3TagText name, NexID3TagText value) {
        mID = id;
        mName = name;
        mValue = value;
    }
}
