/*
 * Keeps one shared in-memory list of observations in step with JSON files in the app's private
 * OBSERVATION directory, one file per observation named from the prefix and its date. getInstance
 * builds the single instance and loads every matching file, newest first, into a LiveData list
 * that screens observe. save, edit and remove write or delete the file first and only then touch
 * the list. Successful saves and edits, and every file removal, ask MissionManager to refresh the
 * mission volume. The volume methods add the JSON file length to the size of the linked media, and
 * a second LiveData holds the current selection.
 */
package fr.galvirio.flegtWatch.app.controller;

import android.app.Application;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.net.Uri;
import android.util.Log;

import fr.galvirio.flegtWatch.app.model.Mission;
import fr.galvirio.flegtWatch.app.model.Observation;
import fr.galvirio.flegtWatch.app.model.Resource;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ObservationManager implements Manager<Observation>
{

	/**
	 * Created once by getInstance and shared by every caller; the Application passed on later
	 * calls is ignored.
	 */
	private static ObservationManager        instance;

	private final Application                application;
	/**
	 * add and remove change this list in place and then call setValue again so observers are told
	 * of the change.
	 */
	private final MutableLiveData<List<Observation>> observationsList = new MutableLiveData<>();
	private final MutableLiveData<Observation>       selected         = new MutableLiveData<>();

	/**
	 * A file name is this prefix plus the date, so the date acts as the file key: two observations
	 * with the same date map to the same file.
	 */
	private static final String   prefix         = "OBS_";
	public static final String    sharedName                     = "observation";
	private static final String   observationDir                 = "OBSERVATION";
	private static final Charset  charset                        = Charset.forName("UTF-8");
	private static final boolean debug = false;

	private ObservationManager(Application app) {
		this.application = app;
	}

	public static ObservationManager getInstance(Application app) {
		if (instance == null)
		{
			instance = new ObservationManager(app);
			instance.loadAll();
		}
		return instance;
	}

	/*
	 * Load all Observation
	 */
	private void loadAll() {
		// Creating the directory on first run makes sure listFiles below lists an existing
		// directory.
		File obs_dir = new File(application.getFilesDir()+File.separator+observationDir);
		List<Observation> obsl = new ArrayList<>();

		if (!obs_dir.exists()) {obs_dir.mkdirs();}
		for (File f : obs_dir.listFiles())
		{
			// A file that cannot be opened is logged and one whose JSON is invalid yields null;
			// both are skipped, so one bad file does not stop the rest from loading.
			if (f.getName().startsWith(prefix))
			{
				try {
					Observation obs = readFile(f);
					if (obs != null) {
						obsl.add(obs);
					}
				}
				catch (IOException e) {
					Log.e(getClass().getSimpleName(), "Can not open file " + f.getPath()); //$NON-NLS-1$
				}
			}
		}
		if (!obsl.isEmpty())
		{
			Collections.sort(obsl, Observation.sortByDateDesc);
		}
		// LiveData.setValue must run on the main thread, so getInstance and getObservations must
		// be called from it.
		observationsList.setValue(obsl);
	}

	/**
	 * Create a new file to save an Observation
	 *
	 * @param obs
	 * @return File : created file or null
	 */
	private File createFile(Observation obs) {
		if (obs == null) return null;

		// For a date of 1500000000000 this gives OBSERVATION/OBS_1500000000000 under the app files
		// directory.
		return new File(application.getFilesDir()+File.separator+observationDir+File.separator+prefix+obs.getDate());
	}

	/**
	 * Find the file of the observation if it exists
	 *
	 * @param obs
	 * @return the file or null
	 */
	private File findFile(Observation obs) {
		File ret = null;
		if (obs == null) return ret;

		// Matching is by name prefix, so the first listed file whose name starts with the prefix
		// and date is returned.
		String prefixDate = prefix+obs.getDate();
		final File obs_dir = new File(application.getFilesDir()+File.separator+observationDir);
		for (final File fileEntry : obs_dir.listFiles()) {
			if (fileEntry.getName().startsWith(prefixDate)) {
				return fileEntry;
			}
		}

		return ret;
	}


	/**
	 * Remove a file is exist
	 * @param obs
	 * @return true if sucess
	 */
	private boolean removeFile(Observation obs) {

		// The result is the last deletion tried: the JSON file's delete when that file is found,
		// otherwise the media deletion.
		boolean ostatus = true;
		// remove first the resource in Gallery
		// check if the resource is in Gallery and extrenal to FLAG Watch Repository
		Resource resource = obs.getResource();
		if (resource != null) {
			Uri uri = resource.getPath();
			if (uri != null) {
				// Content URIs count as deleted when the resolver removes at least one row; file
				// URIs are deleted straight from disk.
				if ("content".equals(uri.getScheme()))
				{
					if (application.getContentResolver().delete(uri, null, null) > 0)
					{
						ostatus = true;
					} else { ostatus = false;}
				}
				else if ("file".equals(uri.getScheme()))
				{
					String fullPath = uri.getPath();
					File fileToDelete = new File(fullPath);
					ostatus = fileToDelete.delete();
				}
			}
		}

		// remove FlagWatch file
		File file = findFile(obs);
		if (file != null)
		{
			ostatus = file.delete();
		}
		// Runs even when a deletion failed, so the mission volume is always recomputed.
		MissionManager.getInstance(application).notifyVolumeChanged(obs.getMissionId());
		return ostatus;
	}

	/**
	 *
	 * @param file
	 * @return Observation or null
	 * @throws IOException
	 */
	private Observation readFile(File file) throws IOException {
	 	StringBuilder stringBuffer = new StringBuilder();
		try
		{
			try (InputStream is = new FileInputStream(file);
				InputStreamReader isr = new InputStreamReader(is, charset);
				BufferedReader reader = new BufferedReader(isr))
			{
				String line;
				// Lines are joined without separators, which JSON parsing tolerates.
				while ((line = reader.readLine()) != null) {stringBuffer.append(line);}
			}
			JSONObject obsJson = new JSONObject(stringBuffer.toString());
			// obsId, title, date, longitude, latitude, origId, mimeType and resourcePath are
			// required: a missing one throws JSONException and the file loads as null. comment,
			// missionId, uploaded and compressed fall back to defaults.
			String obsId = obsJson.getString("obsId");
			String title = obsJson.getString("title");
			long date = obsJson.getLong("date");
			double longitude = obsJson.getDouble("longitude");
			double latitude = obsJson.getDouble("latitude");
			String comment = null;
			if (obsJson.has("comment")) {
				comment = obsJson.getString("comment");
			}
			long origId = obsJson.getLong("origId");
			String mimeType = obsJson.getString("mimeType");
			String resource = obsJson.getString("resourcePath");
			// writeFile stores a missing path as the text "null".
			if ("null".equals(resource)) resource = null;
			String missionId = null;
			if (obsJson.has("missionId")) {
				missionId = obsJson.getString("missionId");
			}
			boolean uploaded = false;
			if (obsJson.has("uploaded")) {
				uploaded = obsJson.getBoolean("uploaded");
			}
			boolean compressed = false;
			if (obsJson.has("compressed")) {
				compressed = obsJson.getBoolean("compressed");
			}
			Observation obs = new Observation(obsId, title, date, longitude, latitude,
					resource, origId, mimeType, comment, compressed);
			obs.setMissionId(missionId);
			obs.setUploaded(uploaded);
			return obs;
		}
		catch (JSONException e) {
			Log.e("MainActivity", "Loading of " + file.getName() + " FAILED", e);
			return null;
		}
	}

	/**
	 *
	 * @param file to write
	 * @param obs to save in JSON format
	 * @return true if success
	 */
	private boolean writeFile(File file, Observation obs) {

		// FileOutputStream truncates an existing file, so an edit rewrites the whole record.
		try (FileOutputStream os = new FileOutputStream(file);
			 OutputStreamWriter osw = new OutputStreamWriter(os, charset);
			 BufferedWriter writer = new BufferedWriter(osw))
		{
			JSONObject obsJson = new JSONObject();
			obsJson.put("obsId", obs.getObsId());
			obsJson.put("title", obs.getTitle());
			obsJson.put("date", obs.getDate());
			obsJson.put("longitude", obs.getLongitude());
			obsJson.put("latitude", obs.getLatitude());
			// In org.json, put with a null value drops the key, so a null comment or missionId is
			// left out and readFile's has checks restore null.
			obsJson.put("comment", obs.getComment());
			Resource resource = obs.getResource();
			// A null path is written as text because dropping the key would make readFile's
			// required getString fail.
			if (resource != null && resource.getPath() == null)
			{
				obsJson.put("resourcePath", "null");
				obsJson.put("origId", resource.getOrigId());
				obsJson.put("mimeType", resource.getMimeType());
			}
			else
			{
				obsJson.put("resourcePath", resource.getPath());
				obsJson.put("origId", resource.getOrigId());
				obsJson.put("mimeType", resource.getMimeType());
			}
			obsJson.put("missionId", obs.getMissionId());
			obsJson.put("uploaded", obs.isUploaded());
			obsJson.put("compressed", obs.isCompressed());

			writer.write(obsJson.toString());
		}
		catch (JSONException | IOException e) {
			Log.e("MainActivity", "Can not write file " + file.getName(), e);
			return false;
		}
		return true;
	}

	/**
	 * Add an Observation to the list and sort
	 * @param obs
	 */
	private void add(Observation obs)
	{
		// The list is sorted again after each insert so it stays newest first.
		List<Observation> obsl = observationsList.getValue();
		if (obsl == null)
		{
			obsl = new ArrayList<>();
		}
		obsl.add(obs);
		Collections.sort(obsl, Observation.sortByDateDesc);
		observationsList.setValue(obsl);
	}

	@Override
	public boolean edit(Observation obs) {
		File file;
		boolean ostatus = false;

		// Returns false when no file is found, the write fails, or no in-memory observation has
		// the same obsId; in the last case the file has already been rewritten.
		if ((file = findFile(obs)) != null)
		{
			if ( writeFile(file, obs))
			{
				List<Observation> obsl = observationsList.getValue();
				if (obsl != null) {
					// Only title, comment, uploaded flag, mission and compressed flag are copied;
					// date, coordinates and resource keep their loaded values. No setValue
					// follows, so observers are not triggered.
					for (Observation o : obsl) {
						if (o.getObsId().equals(obs.getObsId())) {
							o.setTitle(obs.getTitle());
							o.setComment(obs.getComment());
							o.setUploaded(obs.isUploaded());
							o.setMissionId(obs.getMissionId());
							o.setCompressed(obs.isCompressed());
							MissionManager.getInstance(application).notifyVolumeChanged(obs.getMissionId());
							return true;
						}
					}
				}
			}
		}

		return ostatus;
	}

	@Override
	public boolean save(Observation obs) {
		if (obs == null) return false;

		// Writes to the date-based path, replacing any file already there, then inserts into the
		// list.
		File file = createFile(obs);
		if (writeFile(file, obs))
		{
			add(obs);
			MissionManager.getInstance(application).notifyVolumeChanged(obs.getMissionId());
			return true;
		}
		return false;
	}

	@Override
	public void remove(Observation obs)
	{
		List<Observation> obsl = observationsList.getValue();
		if (obsl != null && obs != null)
		{
			// The observation leaves the list only when removeFile reports success; removal uses
			// equals.
			if (removeFile(obs))
			{
				obsl.remove(obs);
			}
		}

		// setValue runs even when nothing was removed, so observers are notified anyway.
		observationsList.setValue(obsl);
	}

	@Override
	public void removeAll(List<Observation> obsl)
	{
		List<Observation> list = observationsList.getValue();
		for (Observation obs : obsl)
		{
			// Each item goes through the same check as remove, and observers are notified once at
			// the end.
			if (removeFile(obs))
			{
				list.remove(obs);
			}
		}

		observationsList.setValue(list);
	}

	public List<Observation> getObservations()
	{
		// An empty list triggers a fresh directory scan, so with no observations every call
		// rescans.
		if (observationsList.getValue() == null || observationsList.getValue().isEmpty())
		{
			loadAll();
		}
		return observationsList.getValue();
	}

	public List<Observation> getObservations(String missionId)
	{
		List<Observation> list = new ArrayList<>();

		if (observationsList != null && observationsList.getValue() != null)
		{
			for (Observation obs : observationsList.getValue())
			{
				// Membership is decided by Observation.isAttachedTo; the result is a new list,
				// newest first.
				if (obs.isAttachedTo(missionId)) list.add(obs);
			}
		}
		return list;
	}

	public List<Observation> getObservationsNotUploaded(String missionId)
	{
		List<Observation> list = new ArrayList<>();

		if (observationsList != null && observationsList.getValue() != null)
		{
			for (Observation obs : observationsList.getValue())
			{
				if (obs.isAttachedTo(missionId) && !obs.isUploaded()) list.add(obs);
			}
		}
		return list;
	}

	public void observeObservations(LifecycleOwner owner, Observer<List<Observation>> observer)
	{
		observationsList.observe(owner, observer);
	}

	public void select(int position) throws IllegalArgumentException
	{
		List<Observation> list = observationsList.getValue();
		// Throws when no list is loaded or the position is outside 0 to size minus one.
		if (list != null && position >= 0 && position < list.size())
		{
			Observation obs = list.get(position);
			selected.setValue(obs);
		}
		else
		{
			throw new IllegalArgumentException("The item at position " + position + " does not exist");
		}
	}

	public void select(Observation obs)
	{
		if (obs != null)
		{
			// Matches by equals; the last match is selected, and nothing changes when none
			// matches.
			for (Observation m : observationsList.getValue())
			{
				if (m.equals(obs))
				{
					selected.setValue(m);
				}
			}
		}
	}

	public void deselect()
	{
		selected.setValue(null);
	}

	public Observation getSelected()
	{
		return selected.getValue();
	}

	/**
	 * Return the volume of each observation attached to the mission
	 * @param mid mission id
	 * @return map of observation to its volume in bytes
	 */
	public Map<Observation,Long> getVolumePerObs(String mid)
	{
		// Keys are ordered by date, so observations the comparator treats as equal share a single
		// entry.
		Map<Observation,Long> mapRet = new TreeMap<>(Observation.sortByDateDesc);

		for (Observation obs : observationsList.getValue())
		{
			if (obs.isAttachedTo(mid))
			{
				Long vol = 0L;
				// File.length returns 0 for a missing file, so only the media then counts.
				final File file = new File(application.getFilesDir()+File.separator+observationDir+File.separator+prefix+obs.getDate());
				vol = vol + file.length();

				// check if the resource is in Gallery and extrenal to FLAG Watch Repository
				Uri uri = obs.getResource().getPath();
				if (uri != null && uri.getScheme() != null) {
					if (uri.getScheme().equals("content")) {
						// For content URIs the size is the stream's available byte count; any
						// error is ignored and leaves only the JSON size.
						try (InputStream stream = application.getContentResolver().openInputStream(uri)) {
							if (stream != null) {
								vol = vol + stream.available();
							}
						} catch (Exception e) {
						}
					} else if (uri.getScheme().equals("file")) {
						String fullPath = uri.getPath();
						try {
							File iFile = new File(fullPath);
							vol = vol + iFile.length();
						} catch (Exception e) {
						}
					}
				}
				mapRet.put(obs,vol);
			}
		}

		return mapRet;
	}

	public Long getVolume(Mission mission)
	{
		Long volume = 0L;
		// Sums getVolume of each attached observation, e.g. 1,000,400 plus 600 bytes gives
		// 1,001,000.
		for (Observation obs : observationsList.getValue())
		{
			if (obs.isAttachedTo(mission.getMissionId()))
			{
				volume = volume + getVolume(obs);
			}
		}
		return volume;
	}

	public Long getVolume(Observation obs)
	{
		Long vol = 0L;

		// Same sum as getVolumePerObs: for a 400-byte JSON file and a 2,000,000-byte file URI the
		// result is 2,000,400.
		final File file = new File(application.getFilesDir()+File.separator+observationDir+File.separator+prefix+obs.getDate());
		vol = vol + file.length();

		// check if the resource is in Gallery and extrenal to FLAG Watch Repository
		Uri uri = obs.getResource().getPath();
		if (uri != null && uri.getScheme() != null) {
			if (uri.getScheme().equals("content")) {
				try (InputStream stream = application.getContentResolver().openInputStream(uri)) {
					if (stream != null) {
						vol = vol + stream.available();
					}
				} catch (Exception e) {
				}
			} else if (uri.getScheme().equals("file")) {
				String fullPath = uri.getPath();
				try {
					File iFile = new File(fullPath);
					vol = vol + iFile.length();
				} catch (Exception e) {
				}
			}
		}

		return vol;
	}
}
