/*
 * Immutable longitude and latitude pair that Gson reads and writes under the keys lon and lat, and
 * that Android can pass between components as a Parcelable.
 */
package fr.galvirio.flegtWatch.app.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Java object representing GPS coordinates (with SRS 4326).
 */
public class LonLat implements Parcelable {

    @SerializedName("lon")
    private final double longitude;

    @SerializedName("lat")
    private final double latitude;

    /**
     * Default constructor.
     *
     * @param longitude longitude
     * @param latitude  latitude
     */
    public LonLat(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    /**
     * Reads longitude and then latitude, the same order writeToParcel writes them; changing either
     * order alone would swap the coordinates.
     */
    protected LonLat(Parcel in) {
        longitude = in.readDouble();
        latitude = in.readDouble();
    }

    public static final Creator<LonLat> CREATOR = new Creator<LonLat>() {
        @Override
        public LonLat createFromParcel(Parcel in) {
            return new LonLat(in);
        }

        @Override
        public LonLat[] newArray(int size) {
            return new LonLat[size];
        }
    };

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    @Override
    public int describeContents() {
        // no file descriptors or other special objects in this parcelable
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(longitude);
        dest.writeDouble(latitude);
    }

    @Override
    public String toString() {
        // Longitude comes first, e.g. longitude 1.5 and latitude -3.25 give "1.5,-3.25".
        return longitude + "," + latitude;
    }
}
