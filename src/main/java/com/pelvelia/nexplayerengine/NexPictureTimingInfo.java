package com.pelvelia.nexplayerengine;

/**
 * Values are stored exactly as passed, with no range or flag checks. The constructor is
 * package-private, so only code in this package can create instances.
 */
public class NexPictureTimingInfo {
	public int mClockTimeStampFlag;		/** Clock Timestamp flag */
	public int mCtType;					/** Clock Timestamp Type */
	public int mNuitFieldBasedFlag; 	/** Unified Interpretation of Top and Bottom field flag(nuit_field_based_flag) */
	public int mCountingType;			/** Counting Type (n_frames) is valid or not */
	public int mFullTimestampFlag; 		/** Full Clock Timestamp flag */
	public int mDiscontinuityFlag; 		/** Discontinuity flag */
	public int mCountDroppedFlag; 		/** Clock Count Dropped flag */
	public int mNFrames; 				/** Clock Counting value */
	public int mSeconds; 				/** Seconds of the clock timestamp */
	public int mMinutes; 				/** Minutes of the clock timestamp */
	public int mHours; 					/** Hours of the clock timestamp */
	public int mTimeOffset; 			/** Time offset */

	/**
	 * All twelve parameters are ints, so passing two of them in the wrong order still compiles.
	 * Callers must keep this exact order.
	 */
	NexPictureTimingInfo(int clock_timestamp_flag, int ct_type, int nuit_field_based_flag, int counting_type,
						 int full_timestamp_flag, int discontinuity_flag, int cnt_dropped_flag,
						 int n_frames, int seconds, int minutes, int hours, int time_offset) {
		mClockTimeStampFlag = clock_timestamp_flag;
		mCtType = ct_type;
		mNuitFieldBasedFlag = nuit_field_based_flag;
		mCountingType = counting_type;
		mFullTimestampFlag = full_timestamp_flag;
		mDiscontinuityFlag = discontinuity_flag;
		mCountDroppedFlag = cnt_dropped_flag;
		mNFrames = n_frames;
		mSeconds = seconds;
		mMinutes = minutes;
		mHours = hours;
		mTimeOffset = time_offset;
	}
}
