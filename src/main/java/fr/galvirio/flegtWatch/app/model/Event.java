/*
 * Holds one detected event as read from JSON by Gson, whose annotations map keys such as uuid onto
 * eventId, and carries it between Android components as a Parcelable. The constructor or Gson
 * fills the fields, and getPolygonAsString and getTitle render them for display. writeToParcel and
 * the Parcel constructor must keep the same field order, because a parcel holds bare values
 * without names.
 */
package fr.galvirio.flegtWatch.app.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import fr.galvirio.flegtWatch.app.utils.Tools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class Event implements Parcelable {
    public static final String sharedName = "event";
    @SerializedName("uuid") private String eventId;
    @SerializedName("thematic") private String thematic;
    @SerializedName("monitoredArea") private String monitoredArea;
    @SerializedName("doDate") private long doDate;
    @SerializedName("eventDate") private long eventDate;
    @SerializedName("confidence") private double confidence;
    /**
     * Vertices of the polygon; each is a list whose first two numbers are the coordinates, and any
     * further numbers are kept but never rendered.
     */
    @SerializedName("polygon") private List<List<Double>> polygon;


    public Event(String eventId, String thematic, String monitoredArea, long doDate, long eventDate, double confidence, List<List<Double>> polygon) {
        this.eventId = eventId;
        this.thematic = thematic;
        this.monitoredArea = monitoredArea;
        this.doDate = doDate;
        this.eventDate = eventDate;
        this.confidence = confidence;
        this.polygon = polygon;
    }

    public String getEventId() { return eventId;}
    public String getThematic() { return thematic;}
    public String getMonitoredArea() { return monitoredArea;}
    public long getDoDate() { return doDate;}
    public long getEventDate() { return eventDate;}
    public double getConfidence() { return confidence;}
    public List<List<Double>> getPolygon() { return polygon;}

    /**
     * Builds a JSON array of pairs from the first two numbers of each vertex, so a vertex with
     * fewer than two numbers throws IndexOutOfBoundsException.
     */
    public String getPolygonAsString() {
        JSONArray polygonStr = new JSONArray();
        JSONArray vertex;
        for (List<Double> points : this.polygon) {
            vertex = new JSONArray();
            vertex.put(points.get(0));
            vertex.put(points.get(1));
            polygonStr.put(vertex);
        }
        return  polygonStr.toString();
    }

    public String toString() {
        return "Event=[" + "eventId=" + eventId +
                " thematic=" + thematic +
                " MA=" + monitoredArea +
                " doDate=" + doDate +
                " eventDate=" + eventDate +
                " confidence=" + confidence +
                " polygon=" + polygon + "]";
    }

    @Override
    public int describeContents() { return 0;}

    protected Event(Parcel in) {
        eventId = in.readString();
        thematic = in.readString();
        monitoredArea = in.readString();
        doDate = in.readLong();
        eventDate = in.readLong();
        confidence = in.readDouble();
        polygon = new ArrayList<List<Double>>();
        // Reads the vertices back into a fresh list, in the same place writeToParcel wrote them,
        // after the three scalar fields.
        in.readList(polygon, this.getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(eventId);
        dest.writeString(thematic);
        dest.writeString(monitoredArea);
        dest.writeLong(doDate);
        dest.writeLong(eventDate);
        dest.writeDouble(confidence);
        dest.writeList(polygon);
    }

    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    /**
     * Joins the formatted event date, the id, the first character of thematic and the confidence,
     * so thematic "alert" with confidence 0.8 gives "<date> - <id> - a - 0.8". An empty thematic
     * makes substring throw.
     */
    public String getTitle(Context cxt) {
        String formattedEventDate = Tools.getDateAsString(cxt, this.eventDate);
        String title = this.thematic.substring(0, 1);
        return formattedEventDate + " - " + this.eventId + " - " + title + " - " + this.confidence;
    }
}
