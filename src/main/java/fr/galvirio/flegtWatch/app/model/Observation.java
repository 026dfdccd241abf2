/*
 * Records one field observation: a title, a date, a position, a comment and an attached Resource,
 * optionally tied to a mission by missionId and flagged as uploaded or compressed. The public
 * constructors take the resource as a URI string, an id and a MIME type and wrap them in a
 * Resource, generating a hyphen-free UUID when no id is given. missionId and uploaded are set
 * afterwards through setters. The observation passes between Android components as a Parcelable
 * with its Resource nested inside, and equality and hashing use obsId alone.
 */
package fr.galvirio.flegtWatch.app.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import fr.galvirio.flegtWatch.app.utils.Tools;

import java.util.Comparator;
import java.util.UUID;

/**
 * This class defines an Observation item.
 * 
 */
public class Observation implements Parcelable {
    /**
     * Reads the fields in the order writeToParcel writes them. The nested Resource is rebuilt
     * through its own CREATOR, so its thumbnail comes back empty.
     */
    protected Observation(Parcel in) {
        obsId = in.readString();
        title = in.readString();
        date = in.readLong();
        latitude = in.readDouble();
        longitude = in.readDouble();
        comment = in.readString();
        missionId = in.readString();
        uploaded = in.readInt() != 0;
        resource = in.readParcelable(Resource.class.getClassLoader());
        compressed = in.readInt() != 0;
    }

    @Override
    public int describeContents() {return 0;}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(obsId);
        dest.writeString(title);
        dest.writeLong(date);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(comment);
        dest.writeString(missionId);
        dest.writeInt(uploaded ? 1 : 0);
        dest.writeParcelable(resource, flags);
        dest.writeInt(compressed ? 1 : 0);
    }

    public static final Parcelable.Creator<Observation> CREATOR = new Parcelable.Creator<Observation>() {
        @Override
        public Observation createFromParcel(Parcel in) {
            return new Observation(in);
        }

        @Override
        public Observation[] newArray(int size) {
            return new Observation[size];
        }
    };
    /**
	 * Identifier of the mission the observation is attached to
	 */
	private String missionId = null;

	private final String obsId;

	private String title;

	private long date;

	private double longitude;

	private double latitude;

	private String comment;

	private Resource resource;

	private boolean uploaded;

	private boolean compressed;

	/**
	 * Takes a ready Resource, the mission id and the upload flag, which the public constructors do
	 * not set; only copy calls it.
	 */
	private Observation(String id,
        String title, 
        long date, 
        double longitude, 
        double latitude, 
        Resource resource, 
        String comment, String missionId, boolean uploaded, boolean compressed) {
		this.obsId = id;
		this.title = title;
		this.date = date;
		this.longitude = longitude;
		this.latitude = latitude;
        this.resource = resource;
		this.comment = comment;
		this.missionId = missionId;
		this.uploaded = uploaded;
		this.compressed = compressed;
	}

	/**
	 * Throws NullPointerException on a null title before anything else is stored. A null resource
	 * string yields a default Resource with no Uri and a text/plain type; any other string is
	 * parsed as a Uri.
	 */
	public Observation(String id, String title, long date, double longitude, double latitude, String resource, long resId, String mimeType, String comment, boolean compressed) {
		this.obsId = id;
		if (title == null) {
			throw new NullPointerException();
		}
		this.title = title;
		this.date = date;
		this.longitude = longitude;
		this.latitude = latitude;
		if(resource== null) {
			this.resource = new Resource();
		} else {
		    this.resource = new Resource(Uri.parse(resource), resId, mimeType);
		}
        this.comment = comment;
		this.compressed = compressed;
	}

	/**
	 * Delegates with position 0,0, no resource, no comment and compressed false, so the
	 * observation gets a default Resource and a fresh id.
	 */
	public Observation(String title, long date) {
		this(title, date, 0, 0, null, 0, null, null, false);
	}

	public Observation(String title, long date, double longitude, double latitude, String resource, long resId, String mimeType, String comment, boolean compressed) {
		this(UUID.randomUUID().toString().replace("-", ""), title, date, longitude, latitude, resource, resId, mimeType, comment, compressed);
	}

    public String getObsId() {
		return this.obsId;
	}

	public String getTitle() {
		return title;
	}

	public long getDate() {
		return date;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public Resource getResource() { return resource; }

	public String getComment() {
		return comment;
	}

	/**
	 * A null argument returns false, even when this observation has no mission either.
	 */
	public boolean isAttachedTo(String missionId) {
		if(missionId == null) {
			return false;
		} else {
			return missionId.equals(this.missionId);
		}
	}

	public String getMissionId() {
		return missionId;
	}

	public boolean isUploaded() {
		return uploaded;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setResource(Resource resource) {this.resource= resource;}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setMissionId(String missionId) {
		this.missionId = missionId;
	}

	public void setUploaded(boolean uploaded) {
		this.uploaded = uploaded;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public String getFormattedDate(Context context) {
		return Tools.getDateAsString(context, this.date);
	}

	/**
	 * Gives the copy its own Resource object, although Resource.copy shares the same Uri and
	 * thumbnail Bitmap; a null resource stays null.
	 */
	public Observation copy() {
        Resource resource = this.resource;
        if (resource != null) {
            resource = this.resource.copy();
        }
		return new Observation(this.obsId
            , this.title 
            , this.date
            , this.longitude
            , this.latitude 
            , resource
            , this.comment 
            , this.missionId 
            , this.uploaded
            , this.compressed);
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof Observation)) {
			return  false;
		}
		Observation other = (Observation) obj;
		// Equality ignores every field but obsId, so an edited copy still matches the original.
		return this.obsId.equals(other.obsId);
	}

	@Override
	public int hashCode() {
		return obsId.hashCode();
	}

	/**
	 * Orders the oldest first. Dates 10 and 20 give 10 - 20 = -10, so it returns -1 and the
	 * earlier observation sorts ahead.
	 */
	public static Comparator<Observation> sortByDateAsc = (o1, o2) -> {
		if(o1.getDate() - o2.getDate() < 0) {
			return -1;
		}else if(o1.getDate() == o2.getDate()){
			return 0;
		}
		return 1;

	};

	/**
	 * Uses the same test with the operands swapped, so the newest dates come first.
	 */
	public static Comparator<Observation> sortByDateDesc = (o1, o2) -> {
		 if(o2.getDate() - o1.getDate() < 0) {
			return -1;
		}else if(o2.getDate() == o1.getDate()){
			return 0;
		}
		return 1;
	};

}
