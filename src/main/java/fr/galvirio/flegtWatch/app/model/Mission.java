/*
 * Models a field mission owned by a user, whose id, owner and creation date are fixed at
 * construction. Title, status, check list, volume, upload flag, and the chosen monitored area and
 * target change through setters. New missions start in CREATE status with an empty check list and
 * zero volume, and the full private constructor is reached only through copy. The mission travels
 * between Android components as a Parcelable, and equals and hashCode rest on missionId alone.
 * Four static comparators order missions by volume or by creation date.
 */
package fr.galvirio.flegtWatch.app.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.utils.LonLat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class Mission implements Parcelable {

	/**
	 * Sets every field at once, so copy can reproduce a mission with its upload flag, area, target
	 * and polygon.
	 */
	private Mission(String id, String name, String owner, long creationDate, long volume, String checkList,
					ProgressStatus status, boolean uploaded, String maId, String maTitle, String targetId, String targetTitle,
					List<LonLat> polygon) {
		this.missionId = id;
		this.title = name;
		this.userId = owner;
		this.creationDate = creationDate;
		this.volume = volume;
		this.checkList = checkList;
		this.status = status;
		this.uploaded = uploaded;
		this.maId = maId;
		this.maTitle = maTitle;
		this.targetId = targetId;
		this.targetTitle = targetTitle;
		this.targetPolygon = polygon;
	}

	/**
	 * Generates the id from a random UUID with its hyphens removed, leaving 32 hex characters.
	 */
	public Mission(String name, String owner, long creationDate) {
		this(UUID.randomUUID().toString().replace("-",""), name, owner, creationDate);
	}

	/**
	 * Leaves the monitored area, target and polygon null and uploaded false until the setters fill
	 * them.
	 */
	public Mission(String id, String name, String owner, long creationDate) {
		this.missionId = id;
		this.userId = owner;
		this.creationDate = creationDate;
		this.title = name;
		this.status = ProgressStatus.CREATE;
		this.checkList = "";
		this.volume = 0;
	}

	protected Mission(Parcel in) {
		missionId = in.readString();
		userId = in.readString();
		creationDate = in.readLong();
		title = in.readString();
		volume = in.readLong();
		checkList = in.readString();
		// Status travels as its constant name, so valueOf here needs the same enum names the
		// writer used.
		status = ProgressStatus.valueOf(in.readString());
		// Booleans travel as an int, 1 for true and 0 for false.
		uploaded = in.readInt() != 0;
		maId = in.readString();
		maTitle = in.readString();
		targetId = in.readString();
		targetTitle = in.readString();
		targetPolygon = new ArrayList<>();
		in.readTypedList(targetPolygon, LonLat.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(missionId);
		dest.writeString(userId);
		dest.writeLong(creationDate);
		dest.writeString(title);
		dest.writeLong(volume);
		dest.writeString(checkList);
		dest.writeString(status.name());
		dest.writeInt(uploaded ? 1 : 0);
		dest.writeString(maId);
		dest.writeString(maTitle);
		dest.writeString(targetId);
		dest.writeString(targetTitle);
		dest.writeTypedList(targetPolygon);
	}

	public static final Creator<Mission> CREATOR = new Creator<Mission>() {
		@Override
		public Mission createFromParcel(Parcel in) {
			return new Mission(in);
		}

		@Override
		public Mission[] newArray(int size) {
			return new Mission[size];
		}
	};

	public enum ProgressStatus {
		CREATE("Preparation"),
		PERFORM("On field"),
		RETURN("Return"),
		COMPLETE("Completed");

		private String progress;

		ProgressStatus(String status) {
			this.progress = status;
		}

		/**
		 * Returns the localized label from string resources, whereas getProgress() returns the
		 * fixed English text given to the constant. The empty string is reached only by a constant
		 * that has no branch here.
		 */
		public String getProgress(Context context) {
			if (ProgressStatus.CREATE.equals(this)) {
				return context.getString(R.string.preparation_status);

			} else if (ProgressStatus.PERFORM.equals(this)) {
				return context.getString(R.string.perform_status);

			} else if (ProgressStatus.RETURN.equals(this)) {
				return context.getString(R.string.return_status);

			} else if (ProgressStatus.COMPLETE.equals(this)) {
				return context.getString(R.string.completed_status);
			} else {
				return "";
			}
		}

		public String getProgress() {
			return progress;
		}
	}

	private final String missionId;

	private final String userId;

	private final long creationDate;

	private ProgressStatus status;

	private String checkList;

	private String maId;

	private String maTitle;

	private String title;

	private String targetId;

	private String targetTitle;

	private List<LonLat> targetPolygon;

	private long volume;

	private boolean uploaded;

	public String getMissionId() {
		return missionId;
	}

	public String getTitle() {
		return title;
	}

	public String getUserId() {
		return userId;
	}

	public long getCreationDate() {
		return creationDate;
	}

	public String getCheckList() {
		return checkList;
	}

	public ProgressStatus getProgressStatus() {
		return status;
	}

	public boolean isClosed() {
		return status.equals(ProgressStatus.COMPLETE);
	}

	public boolean isUploaded() {
		return uploaded;
	}

	public String getMonitoredAreaId() {
		return maId;
	}

	public String getMonitoredAreaTitle() {
		return maTitle;
	}

	public String getTargetId() {
		return targetId;
	}

	public String getTargetTitle() {
		return targetTitle;
	}

	public List<LonLat> getTargetPolygon() {
		return targetPolygon;
	}

	public long getVolume() {
		return volume;
	}

	public void setVolume(long volume) {
		this.volume = volume;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setCheckList(String checkList) {
		this.checkList = checkList;
	}

	public void setStatus(ProgressStatus status) {
		this.status = status;
	}

	public void setUploaded(boolean uploaded) {
		this.uploaded = uploaded;
	}

	public void setMonitoredAreaId(String maId) { this.maId = maId; }

	public void setMonitoredAreaTitle(String maTitle) { this.maTitle = maTitle; }

	public void setTargetId(String targetId) { this.targetId = targetId; }

	public void setTargetTitle(String targetTitle) { this.targetTitle = targetTitle; }

	public void setTargetPolygon(List<LonLat> targetPolygon) { this.targetPolygon = targetPolygon; }

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Mission)) {
			return false;
		}
		Mission other_ = (Mission) other;
		// Two missions are equal when their ids match, whatever their other fields hold, so an
		// edited copy still equals the original and has the same hash.
		return other_.missionId.equals(missionId);
	}

	@Override
	public int hashCode() {
		return missionId.hashCode();
	}

	/**
	 * The copy shares this mission's targetPolygon list rather than getting a new one, so changes
	 * to the list's contents show through both objects.
	 */
	public Mission copy() {
		return new Mission(this.missionId
				, this.title
				, this.userId
				, this.creationDate
				, this.volume
				, this.checkList
				, this.status
				, this.uploaded
				, this.maId
				, this.maTitle
				, this.targetId
				, this.targetTitle
				, this.targetPolygon
		);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Mission [id=");
		sb.append(missionId).append(", owner=").append(userId).append(", creationDate=").append(creationDate)
				.append(", status=").append(status).append(", maId=").append(maId).append(", name=").append(title)
				.append(", checkList=").append(checkList).append(", targetId=").append(targetId);
		sb.append(", targetTile=").append(targetTitle).append(", targetPolygon=").append(targetPolygon).append("]");
		return sb.toString();
	}

	/**
	 * Puts larger volumes first. For volumes 5 and 3, o2 - o1 is -2, so it returns -1 and the
	 * mission with volume 5 sorts ahead.
	 */
	public static final Comparator<Mission> sortByVolumeDesc = (o1, o2) -> {
		if(o2.getVolume() - o1.getVolume() < 0) {
			return -1;
		}else if(o2.getVolume() == o1.getVolume()){
			return 0;
		}
		return 1;
	};


	/**
	 * Mirrors sortByVolumeDesc with the operands swapped, so smaller volumes come first.
	 */
	public static final Comparator<Mission> sortByVolumeAsc = (o1, o2) -> {
		if(o1.getVolume() - o2.getVolume() < 0) {
			return -1;
		}else if(o1.getVolume() == o2.getVolume()){
			return 0;
		}
		return 1;
	};

	/**
	 * Puts the newest creation dates first, using the same sign test as sortByVolumeDesc.
	 */
	public static final Comparator<Mission> sortByDateDesc = (o1, o2) -> {
		if(o2.getCreationDate() - o1.getCreationDate() < 0) {
			return -1;
		} else if (o2.getCreationDate() == o1.getCreationDate()) {
			return 0;
		}
		return 1;
	};

	public static final Comparator<Mission> sortByDateAsc = (o1, o2) -> {
		if(o1.getCreationDate() - o2.getCreationDate() < 0) {
			return -1;
		} else if (o1.getCreationDate() == o2.getCreationDate()) {
			return 0;
		}
		return 1;
	};

}
