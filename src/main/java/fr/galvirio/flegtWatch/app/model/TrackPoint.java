/*
 * Holds one located sample: a time, longitude, latitude, altitude, horizontal and vertical
 * accuracy, and an uploaded flag. Points made by the public constructor start as not uploaded.
 * toJSONObject and fromJSONObject use the same key names, so a point written with its status reads
 * back unchanged, while one written without it reads back as not uploaded.
 */
package fr.galvirio.flegtWatch.app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a track point
 */
public class TrackPoint {

    private long time;
    private double longitude;
    private double latitude;
    private double altitude;
    private float hAccuracy;
    private float vAccuracy;
    private boolean uploaded;

    /**
     * Only fromJSONObject uses this, to restore the stored uploaded flag.
     */
    private TrackPoint(long time, double longitude, double latitude, double altitude, float hAccuracy, float vAccuracy, boolean uploaded) {
        this.time = time;
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
        this.hAccuracy = hAccuracy;
        this.vAccuracy = vAccuracy;
        this.uploaded = uploaded;
    }

    /**
     * New samples always begin with uploaded set to false; Track.setUploaded changes it later.
     */
    public TrackPoint(long time, double longitude, double latitude, double altitude, float hAccuracy, float vAccuracy) {
        this.time = time;
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
        this.hAccuracy = hAccuracy;
        this.vAccuracy = vAccuracy;
        this.uploaded = false;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public float gethAccuracy() {
        return hAccuracy;
    }

    public void sethAccuracy(float hAccuracy) {
        this.hAccuracy = hAccuracy;
    }

    public float getvAccuracy() {
        return vAccuracy;
    }

    public void setvAccuracy(float vAccuracy) {
        this.vAccuracy = vAccuracy;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    /**
     * Passing withoutUploadStatus as true leaves out the isUploaded key; Track.toJSONObject uses
     * this to strip the status from every point.
     */
    public JSONObject toJSONObject(boolean withoutUploadStatus) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("time", time);
        json.put("longitude", longitude);
        json.put("latitude", latitude);
        json.put("altitude", altitude);
        json.put("hAccuracy", hAccuracy);
        json.put("vAccuracy", vAccuracy);
        if(!withoutUploadStatus) {
            json.put("isUploaded", uploaded);
        }
        return json;
    }

    public static TrackPoint fromJSONObject(JSONObject json) throws JSONException {
        double longitude = json.getDouble("longitude");
        double latitude = json.getDouble("latitude");
        long time = json.getLong("time");
        double altitude = json.getDouble("altitude");
        // Accuracies are read as doubles and narrowed to float to match the field type. The other
        // keys must be present or JSONException is thrown.
        float hAccuracy = (float) json.getDouble("hAccuracy");
        float vAccuracy = (float) json.getDouble("vAccuracy");
        boolean uploaded;
        // A missing isUploaded key, as written with withoutUploadStatus, means not uploaded.
        if( json.has("isUploaded") ) uploaded = json.getBoolean("isUploaded");
        else uploaded = false;
        return new TrackPoint(time, longitude, latitude, altitude, hAccuracy, vAccuracy, uploaded);
    }

    @Override
    public String toString() {
        // Shows only longitude and latitude, so Track.toString lists its points compactly.
        return "TrackPoint" +
                "[longitude=" + longitude +
                ", latitude=" + latitude +
                "]";
    }
}
