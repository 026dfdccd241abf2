/*
 * Holds a monitored area as read from JSON by Gson, with an id, a name and a polygon of coordinate
 * pairs, and carries it between Android components as a Parcelable. The polygon is kept as nested
 * lists and turned into other shapes on demand: a JSON string by getPolygonAsString and LonLat
 * points by getPolygonLonLat.
 */
package fr.galvirio.flegtWatch.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import fr.galvirio.flegtWatch.app.utils.LonLat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class MonitoredArea implements Parcelable {
    @SerializedName("id") private String id;
    @SerializedName("name") private String name;
    @SerializedName("polygon") private List<List<Double>> polygon;

    /**
     * Reads the id, the name and the vertex lists in the order writeToParcel writes them, so the
     * two methods must change together.
     */
    protected MonitoredArea(Parcel in) {
        id = in.readString();
        name = in.readString();
        polygon = new ArrayList<>();
        in.readList(polygon, this.getClass().getClassLoader());
    }

    public MonitoredArea(String id, String name, List<List<Double>> polygon) {
        this.id = id;
        this.name = name;
        this.polygon = polygon;
    }

    public String getId() {return this.id;}
    public String getName() {return this.name;}

    /**
     * Takes only the first two numbers of each vertex, as Event.getPolygonAsString does.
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

    /**
     * Reads index 0 as longitude and index 1 as latitude, so the vertex [2.5, 4.0] becomes
     * LonLat(2.5, 4.0). Each call builds a new list.
     */
    public List<LonLat> getPolygonLonLat() {
        List<LonLat> listPolygon = new ArrayList<>();
        for (List<Double> vertex : this.polygon) {
            double lon = vertex.get(0), lat = vertex.get(1);
            listPolygon.add(new LonLat(lon, lat));
        }
        return listPolygon;
    }

    public List<List<Double>> getPolygon() {return this.polygon;}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeList(polygon);
    }

    public static final Parcelable.Creator<MonitoredArea> CREATOR = new Parcelable.Creator<MonitoredArea>() {
        @Override
        public MonitoredArea createFromParcel(Parcel in) {
            return new MonitoredArea(in);
        }

        @Override
        public MonitoredArea[] newArray(int size) {
            return new MonitoredArea[size];
        }
    };

    public String toString() {
        return "MonitoredArea:[" + "id=" +this.id+ ", name=" + this.name + ", polygon=" + this.polygon + "]";
    }
}
