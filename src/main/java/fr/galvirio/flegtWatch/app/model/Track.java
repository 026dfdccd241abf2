/*
 * Holds one recorded track of a mission: an id, a mission id, start and stop times, and an ordered
 * list of track points that callers append with addPoint. Tracks round-trip through JSON:
 * toJSONObject writes each point with TrackPoint.toJSONObject, and fromJSONObject rebuilds each
 * one with TrackPoint.fromJSONObject. The upload state lives only in the points, so isUploaded and
 * setUploaded read and write it point by point. Equality and hashing rest on the track id alone.
 */
package fr.galvirio.flegtWatch.app.model;

import android.content.Context;

import fr.galvirio.flegtWatch.app.utils.Tools;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a track, so a list of track points
 */
public class Track {

    /**
     * Orders tracks newest first. When A starts at 200 and B at 100, 100 - 200 is negative, so A
     * sorts before B; equal starts give 0.
     */
    public static Comparator<Track> sortByDateDesc = (trackA, trackB) -> {
        if( trackB.getDateStart() - trackA.getDateStart() < 0) {
            return -1;
        } else if( trackB.getDateStart() == trackA.getDateStart() ) {
            return 0;
        }
        return 1;
    };

    private String trackId;
    private String missionId;
    private long dateStart;
    private long dateStop;

    /**
     * Kept in insertion order. getTrackPoints hands out this same list, so changes made through it
     * change the track.
     */
    private List<TrackPoint> trackPoints;

    /**
     * Used by fromJSONObject; the given list becomes the track's own list without a copy.
     */
    private Track(String trackId, String missionId, long dateStart, long dateStop, List<TrackPoint> trackPoints) {
        this.trackId = trackId;
        this.missionId = missionId;
        this.dateStart = dateStart;
        this.dateStop = dateStop;
        this.trackPoints = trackPoints;
    }
    public Track(String trackId, String missionId, long dateStart, long dateStop) {
        this.trackId = trackId;
        this.missionId = missionId;
        this.dateStart = dateStart;
        this.dateStop = dateStop;
        this.trackPoints = new ArrayList<TrackPoint>();
    }

    /**
     * Starts a new track with a random 32-character hex id (a UUID with its dashes removed) and
     * both dates at 0 until setDateStart and setDateStop are called.
     */
    public Track(String missionId) {
        this.trackId = UUID.randomUUID().toString().replace("-", "");
        this.missionId = missionId;
        this.dateStart = 0;
        this.dateStop = 0;
        this.trackPoints = new ArrayList<>();
    }

    public void addPoint(TrackPoint p) {
        trackPoints.add(p);
    }

    public String getTrackId() {
        return trackId;
    }

    public long getDateStart() {
        return dateStart;
    }

    public long getDateStop() {
        return dateStop;
    }

    public List<TrackPoint> getTrackPoints() {
        return trackPoints;
    }

    public String getMissionId() {
        return missionId;
    }

    /**
     * Formats both ends with Tools.getDateAsString and joins them with " - ", so a track whose
     * dates were never set shows time 0 on both sides.
     */
    public String getTitle(Context context) {
        return Tools.getDateAsString(context, dateStart) + " - " + Tools.getDateAsString(context, dateStop);
    }

    public void setDateStart(long dateStart) {
        this.dateStart = dateStart;
    }

    public void setDateStop(long dateStop) {
        this.dateStop = dateStop;
    }

    public void setTrackPoints(List<TrackPoint> trackPoints) {
        this.trackPoints = trackPoints;
    }

    /**
     * True only when every point is uploaded; a track with no points counts as uploaded.
     */
    public boolean isUploaded() {
        for (TrackPoint tp: trackPoints) {
            if(!tp.isUploaded()) return false;
        }
        return true;
    }

    /**
     * Serialize the track to a json
     * @return the resulting json object
     * @throws JSONException when an item wrong value parsing occurred
     */
    public JSONObject toJSONObject(boolean locationsAsString, boolean withoutUploadStatus) throws JSONException {
        // locationsAsString decides whether "locations" holds the array itself or its text form.
        // withoutUploadStatus is passed to every point and drops their isUploaded key.
        JSONObject json = new JSONObject();
        json.put("trackId", trackId);
        json.put("missionId", missionId);
        json.put("dateStart", dateStart);
        json.put("dateStop", dateStop);
        JSONArray jsonLocations = new JSONArray();
        for (TrackPoint tp: trackPoints) {
            JSONObject jTp = tp.toJSONObject(withoutUploadStatus);
            jsonLocations.put(jTp);
        }
        if(locationsAsString) json.put("locations", jsonLocations.toString());
        else json.put("locations", jsonLocations);

        return json;
    }

    /**
     * Provides a Track deserialized from a JSONObject
     * @param jsonTrack contains the track description in JSON format
     * @return the resulting track
     * @throws JSONException when an item wrong value parsing occurred
     */
    public static Track fromJSONObject(JSONObject jsonTrack) throws JSONException {
        String trackId = jsonTrack.getString("trackId");
        String missionId = jsonTrack.getString("missionId");
        long dateStart = jsonTrack.getLong("dateStart");
        long dateStop = jsonTrack.getLong("dateStop");
        // Expects "locations" as a JSON array, the shape toJSONObject writes when
        // locationsAsString is false. Any missing key or bad point makes the whole call throw
        // JSONException.
        JSONArray jsonPoints = jsonTrack.getJSONArray("locations");
        List<TrackPoint> points = new ArrayList<>();
        for(int k=0; k < jsonPoints.length(); k++) {
            TrackPoint tp = TrackPoint.fromJSONObject(jsonPoints.getJSONObject(k));
            points.add(tp);
        }
        return new Track(trackId, missionId, dateStart, dateStop, points);
    }


    @Override
    public String toString() {
        return "Track" +
                "[trackId=" + trackId +
                ", missionId=" + missionId +
                ", dateStart=" + dateStart +
                ", dateStop=" + dateStop +
                ", trackPoints=" + trackPoints +
                "]";
    }

    /**
     * Only the track id counts to compare two tracks.
     * @param obj the object to compare
     * @return true if obj is a track and has the same id; false else.
     */
    @Override
    public boolean equals(Object obj) {
        if( !(obj instanceof Track) ) return false;

        Track another = (Track)obj;
        return trackId.equals(another.getTrackId());
    }

    @Override
    public int hashCode() {
        // Hashes the same id that equals compares, so tracks can serve as keys in hash sets and
        // maps; a null id hashes to 0.
        return trackId == null ? 0 : trackId.hashCode();
    }

    public void setUploaded(boolean isUploaded) {
        // Sets the same flag on every point. On an empty track this does nothing, and isUploaded
        // still reports true.
        for(TrackPoint tp: trackPoints) tp.setUploaded(isUploaded);
    }
}
