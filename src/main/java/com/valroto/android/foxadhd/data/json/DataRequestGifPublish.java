/*
 * Carries the settings for publishing a GIF between Android components as a Parcelable: a crop
 * rectangle, two caption lines, a frame set and type, and a start and end frame.
 */
package com.valroto.android.foxadhd.data.json;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true) //ignore attributes that are not declared in this class
public class DataRequestGifPublish implements Parcelable {
    public Rect bounds;
    public String frameset;
    public String lowerText;
    public String upperText;
    public String frameType;
    public int startFrame;
    public int endFrame;

    /**
     * Starts bounds as an empty Rect so callers can set its edges without a null check.
     */
    public DataRequestGifPublish() {
        bounds = new Rect();
    }

    public static final Parcelable.Creator<DataRequestGifPublish> CREATOR
            = new Parcelable.Creator<DataRequestGifPublish>() {
        public DataRequestGifPublish createFromParcel(Parcel in) {
            return new DataRequestGifPublish(in);
        }

        public DataRequestGifPublish[] newArray(int size) {
            return new DataRequestGifPublish[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them, upper text before lower;
     * changing one order alone would swap values between fields.
     */
    private DataRequestGifPublish(Parcel in) {
        bounds = in.readParcelable(Rect.class.getClassLoader());
        upperText = in.readString();
        lowerText = in.readString();
        frameset = in.readString();
        frameType = in.readString();
        startFrame = in.readInt();
        endFrame = in.readInt();
    }

    @Override
    public int describeContents() {
        // Zero reports no file descriptors among the parcelled contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(bounds, flags);
        dest.writeString(upperText);
        dest.writeString(lowerText);
        dest.writeString(frameset);
        dest.writeString(frameType);
        dest.writeInt(startFrame);
        dest.writeInt(endFrame);
    }

}
