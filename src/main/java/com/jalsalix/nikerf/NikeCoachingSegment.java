/*
 * Holds one coaching segment and flattens it into an Android Parcel. The segment type and id are
 * fixed at construction; goal and warning settings are filled in afterwards through setters.
 * writeToParcel and the Parcel constructor both handle the same ten fields in the same order and
 * with the same call kinds (serializable for enums, string, int). If one side is reordered without
 * the other, every later field is read as the wrong value. The three repeat fields travel through
 * the parcel but have no accessor here, so they are only filled when the object is rebuilt from a
 * parcel.
 */
package com.jalsalix.nikerf;

import android.os.Parcel;
import android.os.Parcelable;

public class NikeCoachingSegment implements Parcelable {

    @Override
    public int describeContents() {
        // Returns 0 because none of the written fields is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order below is the wire layout and must match the constructor that reads it. Enums
        // go through writeSerializable and ints through writeInt, so a read with the wrong kind
        // misreads the stream.
        out.writeSerializable(segment_type);
        out.writeString(segment_id);
        out.writeInt(repeat_count);
        out.writeInt(repeat_from);
        out.writeString(repeat_from_id);
        out.writeSerializable(goal_type);
        out.writeInt(goal_value);
        out.writeSerializable(warning_type);
        out.writeInt(warning_upper_limit);
        out.writeInt(warning_lower_limit);
    }

    /**
     * Android finds this static CREATOR field by name to rebuild instances from a parcel, as the
     * Parcelable contract requires.
     */
    public static final Parcelable.Creator<NikeCoachingSegment> CREATOR = new NikeCoachingSegmentCreator();

    // create the object reading from parcel
    NikeCoachingSegment(Parcel in){
        segment_type = (NikeConstants.CoachingSegmentType) in.readSerializable();
        segment_id = in.readString();
        repeat_count = in.readInt();
        repeat_from = in.readInt();
        repeat_from_id = in.readString();
        goal_type = (NikeConstants.CoachingGoalType) in.readSerializable();
        goal_value = in.readInt();
        warning_type = (NikeConstants.CoachingWarningType) in.readSerializable();
        warning_upper_limit = in.readInt();
        warning_lower_limit = in.readInt();
    }

    /**
     * Only the type and id are set here. The goal and warning enums stay null and all int fields
     * stay 0 until the setters run.
     */
    public NikeCoachingSegment(NikeConstants.CoachingSegmentType type, String id) {
        segment_type = type;
        segment_id = id;
    }

    // getters / setters

    public NikeConstants.CoachingSegmentType getSegmentType() { return segment_type; }

    public String getSegmentId() { return segment_id; }

    // goal

    public void setGoalType(NikeConstants.CoachingGoalType goalType) { goal_type = goalType; }

    public NikeConstants.CoachingGoalType getGoalType() { return goal_type; }

    public void setGoalValue(int goalValue) { goal_value = goalValue; }

    public int getGoalValue() { return goal_value; }

    // warning

    public void setWarningType(NikeConstants.CoachingWarningType warningType) { warning_type = warningType; }

    public NikeConstants.CoachingWarningType getWarningType() { return warning_type; }

    public void setWarningUpperLimit(int warningUpperLimit) { warning_upper_limit = warningUpperLimit; }

    public int getWarningUpperLimit() { return warning_upper_limit; }

    public void setWarningLowerLimit(int warningLowerLimit) { warning_lower_limit = warningLowerLimit; }

    public int getWarningLowerLimit() { return warning_lower_limit; }

    /**
     * The repeat fields are only ever set by the Parcel constructor.
     */
    private String segment_id;
    private NikeConstants.CoachingSegmentType segment_type;
    private int repeat_count;
    private int repeat_from;
    private String repeat_from_id;
    private NikeConstants.CoachingGoalType goal_type;
    private int goal_value;
    private NikeConstants.CoachingWarningType warning_type;
    private int warning_upper_limit;
    private int warning_lower_limit;
}
