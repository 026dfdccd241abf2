/*
 * Keeps missions as one JSON file each under the app's files directory, with missions that have no
 * user id in a local folder and the rest in a shared folder, and mirrors each folder in a LiveData
 * list sorted newest first. The single instance comes from getInstance, which reads both folders
 * once. Save and edit write the file first and touch the in-memory list only if the write
 * succeeded, while remove deletes the file before dropping the list entry. Files are named from
 * the creation date and found again by it, so a mission's creation date and user id must not
 * change after it is saved. Each mission's volume is its file size plus the sizes reported by the
 * observation, GPS track and map layer managers.
 */
package fr.galvirio.flegtWatch.app.controller;

import android.app.Application;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.util.Log;

import fr.galvirio.flegtWatch.app.model.Mission;
import fr.galvirio.flegtWatch.app.utils.LonLat;
import fr.galvirio.flegtWatch.app.utils.Tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MissionManager implements Manager<Mission> {
    /**
     * Start of every mission file name; the loaders skip files in the folders that do not begin
     * with it.
     */
    private final static String prefix = "MISSION_";
    /**
     * JSON keys shared by readFile and writeFile; renaming one makes existing files lose that
     * field or fail to load.
     */
    private final static String mMissionId = "missionId";
    private final static String mTitle = "title";
    private final static String mUserId = "userId";
    private final static String mCreationDate = "creationDate";
    private final static String mCheckList = "checkList";
    private final static String mProgressStatus = "progressStatus";
    private final static String mMaId = "maId";
    private final static String mMaTitle = "maTitle";
    private final static String mTargetId = "targetId";
    private final static String mTargetTitle = "targetTitle";
    private final static String mTargetPolygon = "targetPolygon";
    private final static String mUploaded = "uploaded";
    private final static boolean debug = false;
    /**
     * Folder names under getFilesDir; the folder is always chosen by whether the mission's user id
     * is null.
     */
    private final static String localMissionDir = "LOCAL_MISSION";
    private final static String sharedMissionDir = "SHARED_MISSION";
    public static final String sharedName = "mission";
    public static final int CREATE_NEW_MISSION = 150;

    private final static Charset charset = Charset.forName("UTF-8");

    /**
     * Missions whose user id is null; sharedList holds the others, and both are replaced wholesale
     * by the loaders.
     */
    private final MutableLiveData<List<Mission>> missionsList;
    private final MutableLiveData<List<Mission>> sharedList;
    /**
     * Current selection, independent of the two lists, so removing a mission does not clear it.
     */
    private final MutableLiveData<Mission> selected;
    /**
     * Last total volume per mission id, filled only by setVolume.
     */
    private final Map<String, Long> volumes;
    private final Application application;
    private static MissionManager instance;

    private MissionManager(Application application) {
        this.application = application;
        missionsList = new MutableLiveData<>();
        sharedList = new MutableLiveData<>();
        selected = new MutableLiveData<>();
        volumes = new HashMap<>();
    }

    /**
     * Only the first call creates and loads the instance; the application passed on later calls is
     * ignored.
     */
    public static MissionManager getInstance(Application application) {
        if (instance == null) {
            instance = new MissionManager(application);
            instance.loadAll();
        }
        return instance;
    }

    /**
     * Builds new Mission objects from disk for both lists, so objects held from an earlier load
     * are no longer the ones inside the lists.
     */
    public void loadAll() {
        loadLocalMissions();
        loadSharedMissions();
    }

    private File createFile(Mission mission) {
        if (mission == null)
            return null;
        boolean local = mission.getUserId() == null;
        // For a local mission with creation date 1500000000000 this gives
        // <filesDir>/LOCAL_MISSION/MISSION_1500000000000.
        return new File(application.getFilesDir() + File.separator +
                (local ? localMissionDir : sharedMissionDir) + File.separator +
                prefix + mission.getCreationDate());
    }

    /**
     * find the file associated to a mission
     * @param mission
     * @return the file of the mission, null if not exist
     */
    private File findFile(Mission mission) {
        if (mission == null)
            return null;
        String prefixed = prefix + mission.getCreationDate();
        File dir = new File(application.getFilesDir() + File.separator +
                (mission.getUserId() == null ? localMissionDir : sharedMissionDir));
        // Matches by prefix rather than full name and returns the first hit in listing order.
        for (File f : dir.listFiles())
            if (f.getName().startsWith(prefixed)) {
                return f;
            }
        return null;
    }

    private boolean removeFile(Mission mission) {
        File f = findFile(mission);
        // A mission with no file counts as removed, so the caller still drops it from the list.
        return f != null ? f.delete() : true;
    }

    /**
     * Read a file to instantiate a mission
     * @param file to read
     * @return the mission associated to the file, null if the file content can not be parsed
     * @throws IOException
     */
    private Mission readFile(File file) throws IOException {
        StringBuilder content = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), charset))) {
            // readLine drops line breaks, which is harmless because writeFile stores the JSON on a
            // single line.
            for (String line; (line = reader.readLine()) != null;) {
                content.append(line);
            }
            JSONObject json = new JSONObject(content.toString());
            // missionId, title, creationDate and progressStatus are required: a missing one throws
            // JSONException, which is caught below and turns into null; every other field falls
            // back to a default.
            String id = json.getString(mMissionId);
            String title = json.getString(mTitle);
            // writeFile puts a null user id, which org.json treats as removing the key, so a local
            // mission reads back with null and stays in the local folder and list.
            String userId = json.has(mUserId) ? json.getString(mUserId) : null;
            long creationDate = json.getLong(mCreationDate);
            String checklist = json.has(mCheckList) ? json.getString(mCheckList) : "";
            Mission.ProgressStatus status = Mission.ProgressStatus.valueOf(
                    json.getString(mProgressStatus));
            // A missing flag reads as not uploaded.
            boolean uploaded = json.has(mUploaded) && json.getBoolean(mUploaded);
            String maId = json.has(mMaId) ? json.getString(mMaId) : null;
            String maTitle = json.has(mMaTitle) ? json.getString(mMaTitle) : null;
            String targetId = json.has(mTargetId) ? json.getString(mTargetId) : null;
            String targetTitle = json.has(mTargetTitle) ? json.getString(mTargetTitle) : null;
            List<LonLat> targetPolygon = json.has(mTargetPolygon) ? Tools.parsePolygon(
                    json.getString(mTargetPolygon)) : null;

            Mission mission = new Mission(id, title, userId, creationDate);
            mission.setCheckList(checklist);
            mission.setStatus(status);
            mission.setUploaded(uploaded);
            mission.setMonitoredAreaId(maId);
            mission.setMonitoredAreaTitle(maTitle);
            mission.setTargetId(targetId);
            mission.setTargetTitle(targetTitle);
            mission.setTargetPolygon(targetPolygon);
            return mission;
        } catch (JSONException e) {
            // Null tells the loaders to skip this file without stopping the scan.
            Log.e("MainActivity", "Loading of " + file.getName() + " FAILED", e);
            return null;
        }
    }

    /**
     * write a mission into a file
     * @param file where to write
     * @param mission to write
     * @return true if the mission was written, false otherwise
     */
    private boolean writeFile(File file, Mission mission) {
        // FileOutputStream truncates an existing file, which is how edit replaces a mission's
        // content.
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(file), charset))) {
            JSONObject json = new JSONObject();
            json.put(mMissionId, mission.getMissionId());
            json.put(mTitle, mission.getTitle());
            json.put(mUserId, mission.getUserId());
            json.put(mCreationDate, mission.getCreationDate());
            json.put(mCheckList, mission.getCheckList());
            json.put(mProgressStatus, mission.getProgressStatus().name());
            json.put(mUploaded, mission.isUploaded());
            json.put(mMaId, mission.getMonitoredAreaId());
            json.put(mMaTitle, mission.getMonitoredAreaTitle());
            List<LonLat> polygon = mission.getTargetPolygon();
            // Target id and title are stored only with a non-empty polygon, so a mission with a
            // target id but no polygon reloads with a null target id.
            if (polygon != null && !polygon.isEmpty()) {
                json.put(mTargetId, mission.getTargetId());
                json.put(mTargetTitle, mission.getTargetTitle());
                json.put(mTargetPolygon, Tools.stringifyPolygon(polygon));
            }
            writer.write(json.toString());
        } catch (IOException | JSONException e) {
            Log.e("MainActivity", "Can not write file " + file.getName(), e);
            return false;
        }
        // Runs after the writer is closed, so file.length sees the complete content.
        setVolume(file, mission);
        return true;
    }

    /**
     * Add a mission on the live data
     * @param newMission
     */
    private void add(Mission newMission) {
        // LiveData.setValue below must be called on the main thread; the list is picked by the
        // same null-user-id rule as the folder.
        MutableLiveData<List<Mission>> list = newMission.getUserId() == null
                ? missionsList
                : sharedList;
        List<Mission> array = list.getValue();
        if (array == null) array = new ArrayList<>();
        array.add(newMission);
        // Re-sorting after each add keeps the newest creation date first; setValue then notifies
        // observers.
        Collections.sort(array, Mission.sortByDateDesc);
        list.setValue(array);
    }

    @Override
    public boolean edit(Mission mission) {
        // Returns false when the file is missing, the write fails or no listed mission has the
        // same id; in that last case the file has already been rewritten. On a match only title,
        // checklist, uploaded flag, monitored area and status are copied onto the listed object,
        // and the list is neither re-sorted nor set again.
        File f = findFile(mission);
        if (f != null) {
            if (writeFile(f, mission)) {
                MutableLiveData<List<Mission>> list = mission.getUserId() == null
                        ? missionsList
                        : sharedList;
                List<Mission> array = list.getValue();
                if (array != null) {
                    for (Mission m : array) {
                        if (m.getMissionId().equals(mission.getMissionId())) {
                            m.setTitle(mission.getTitle());
                            m.setCheckList(mission.getCheckList());
                            m.setUploaded(mission.isUploaded());
                            m.setMonitoredAreaTitle(mission.getMonitoredAreaTitle());
                            m.setMonitoredAreaId(mission.getMonitoredAreaId());
                            m.setStatus(mission.getProgressStatus());
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean save(Mission mission) {
        if (mission == null)
            return false;
        // The path comes from the creation date, so saving a mission whose date already has a file
        // overwrites that file.
        File newFile = createFile(mission);
        if (writeFile(newFile, mission)) {
            add(mission);
            return true;
        }
        return false;
    }

    @Override
    public void remove(Mission mission) {
        MutableLiveData<List<Mission>> list = mission.getUserId() == null
                ? missionsList
                : sharedList;
        List<Mission> array = list.getValue();
        if (array == null) return;
        // Only when the file is deleted does the mission leave the list, but the list is set again
        // either way, so observers are notified even when deletion failed.
        if (isRemovable(mission)) {
            if (removeFile(mission)) {
                // Removes the first element equal to the mission under Mission.equals.
                array.remove(mission);
            }
            if (mission.getUserId() == null) {
                missionsList.setValue(array);
            }
            else {
                sharedList.setValue(array);
            }
        }
    }

    @Override
    public void removeAll(List<Mission> missions) {
        // Each mission is handled on its own, and its list is set again after every one, so
        // observers may be notified several times.
        for (Mission mission : missions) {
            List<Mission> array = mission.getUserId() == null
                    ? missionsList.getValue()
                    : sharedList.getValue();
            if (array == null) continue;
            if (isRemovable(mission) && removeFile(mission)) {
                array.remove(mission);
            }
            if (mission.getUserId() == null) {
                missionsList.setValue(array);
            }
            else {
                sharedList.setValue(array);
            }
        }
    }

    /**
     * Get a list of all local mission
     * @return the local missions
     */
    public List<Mission> getMissions() {
        // An empty list also triggers a reload, so with no local missions every call reads both
        // folders from disk.
        if (missionsList.getValue() == null || missionsList.getValue().isEmpty()) {
            loadAll();
        }
        return missionsList.getValue();
    }

    public void observeMissions(LifecycleOwner owner, Observer<List<Mission>> observer) {
        missionsList.observe(owner, observer);
    }

    /**
     * Get a list of all shared mission
     * @return the shared missions
     */
    public List<Mission> getSharedMissions() {
        if (sharedList.getValue() == null || sharedList.getValue().isEmpty()) {
            loadAll();
        }
        return sharedList.getValue();
    }

    /**
     * get opened missions
     * @return the local and shared missions that are not closed, newest first
     */
    public List<Mission> getOpenedMissions() {
        List<Mission> missions = new ArrayList<>();
        // Reloads both lists if either one is null or empty; after loadAll neither is null, so the
        // loops below can run.
        if (missionsList.getValue() == null || missionsList.getValue().isEmpty() ||
                sharedList.getValue() == null || sharedList.getValue().isEmpty()) loadAll();
        List<Mission> localList = missionsList.getValue();
        List<Mission> sharedList = this.sharedList.getValue();
        for (Mission mission : localList) {
            if (!mission.isClosed())
                missions.add(mission);
        }
        for (Mission mission : sharedList) {
            if (!mission.isClosed())
                missions.add(mission);
        }
        // Local and shared missions are merged and then sorted together by date, newest first.
        Collections.sort(missions, Mission.sortByDateDesc);
        return missions;
    }

    public void observeSharedMissions(LifecycleOwner owner, Observer<List<Mission>> observer) {
        sharedList.observe(owner, observer);
    }

    public Mission getSelected() {
        return selected.getValue();
    }

    public void select(Mission mission) {
        selected.setValue(mission);
    }

    public void deselect() {
        selected.setValue(null);
    }

    /**
     * A complete mission is always removable; otherwise shared missions are, and local ones only
     * if not yet uploaded. For example, an uploaded local mission in progress is kept.
     */
    private boolean isRemovable(Mission mission) {
        if ((mission.getProgressStatus().equals(Mission.ProgressStatus.COMPLETE))) return true;
        return mission.getUserId() != null || !mission.isUploaded();
    }

    private void loadLocalMissions() {
        // load local missions
        File directory = new File(application.getFilesDir() +
                File.separator + localMissionDir);
        List<Mission> array = new ArrayList<>();
        // Creating the folder on first run keeps listFiles from returning null in the loop below.
        if (!directory.exists())
            directory.mkdirs();
        for (File f : directory.listFiles()) {
            if (f.getName().startsWith(prefix)) {
                try {
                    Mission mission = readFile(f);
                    if (mission != null) {
                        // Volume is computed at load time, so each listed mission starts with a
                        // total.
                        setVolume(f, mission);
                        array.add(mission);
                    }
                } catch (IOException e ){
                    Log.e(getClass().getSimpleName(), "Can not open file " + f.getPath(), e);
                }
            }
        }
        // Sorted once after the scan, since listFiles gives no guaranteed order.
        Collections.sort(array, Mission.sortByDateDesc);
        missionsList.setValue(array);
    }

    private void loadSharedMissions() {
        // load shared missions
        File directory = new File(application.getFilesDir() +
                File.separator + sharedMissionDir);
        List<Mission> array = new ArrayList<>();
        if (!directory.exists())
            directory.mkdirs();
        for (File f : directory.listFiles()) {
            if (f.getName().startsWith(prefix)) {
                try {
                    Mission mission = readFile(f);
                    if (mission != null) {
                        setVolume(f, mission);
                        array.add(mission);
                    }
                } catch (IOException e ){
                    Log.e(getClass().getSimpleName(), "Can not open file " + f.getPath(), e);
                }
            }
        }
        Collections.sort(array, Mission.sortByDateDesc);
        sharedList.setValue(array);
    }

    private void setVolume(File file, Mission mission) {
        // Adding to 0L makes the sum a long from the start. For example, a 2 KB file with 10 KB of
        // observations, 3 KB of tracks and no map layers gives 15 KB.
        Long totalSize = 0L + file.length();
        totalSize += ObservationManager.getInstance(application).getVolume(mission);
        totalSize += GPSTrackManager.getInstance(application).getVolume(mission.getMissionId());
        totalSize += MapLayerManager.getInstance(application).getVolume(mission.getMissionId());
        volumes.put(mission.getMissionId(), totalSize);
        mission.setVolume(totalSize);
    }

    /**
     * Searches local missions before shared ones and returns the first id match, or null when
     * neither list has it.
     */
    private Mission getMission(String missionId) {
        List<Mission> array = missionsList.getValue();
        if (array != null) {
            for (Mission mission : array) {
                if (mission.getMissionId().equals(missionId))
                    return mission;
            }
        }
        array = sharedList.getValue();
        if (array != null) {
            for (Mission mission : array) {
                if (mission.getMissionId().equals(missionId))
                    return mission;
            }
        }
        return null;
    }

    /**
     * For callers holding only an id: it updates the object stored in the list, so observers of
     * the lists see the new volume on that object.
     */
    public void notifyVolumeChanged(String missionId) {
        Mission mission = getMission(missionId);
        if (mission != null) {
            File file = findFile(mission);
            if (file != null)
                setVolume(file, mission);
        }
    }

    /**
     * Updates the given object, which need not be the instance stored in a list; no file found
     * means no update.
     */
    public void notifyVolumeChanged(Mission mission) {
        if (mission != null) {
            File file = findFile(mission);
            if (file != null)
                setVolume(file, mission);
        }
    }
}
