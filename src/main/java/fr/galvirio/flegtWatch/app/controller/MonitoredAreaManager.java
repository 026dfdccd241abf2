/*
 * Stores each monitored area as a UTF-8 JSON file, named after the area's id, in a MONITORED_AREAS
 * folder under the app's files directory, and reads those files back. One lazily created instance
 * holds the folder path, and its constructor makes sure the folder exists. write serializes id,
 * name and the polygon as an array of two-number arrays, and read parses that same layout. The
 * lookup and listing methods scan the folder; files that fail to parse are skipped and the lists
 * are sorted by name.
 */
package fr.galvirio.flegtWatch.app.controller;

import android.app.Application;
import android.util.Log;

import fr.galvirio.flegtWatch.app.model.MonitoredArea;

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
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonitoredAreaManager {
    /**
     * Created by the first getInstance call; the Application passed on later calls is ignored, so
     * the first caller fixes the storage path.
     */
    private static MonitoredAreaManager instance;

    private static final Charset charset = Charset.forName("UTF-8");
    private final String absolutePath;
    private final String monitoredAreaDirectory = "MONITORED_AREAS";
    private static final boolean debug = false;

    /**
     * Uses String.compareTo, so ordering is case-sensitive: "Zone" sorts before "area".
     */
    private static final Comparator<MonitoredArea> compareName = (o1, o2) -> o1.getName().compareTo(o2.getName());

    private MonitoredAreaManager(Application application) {
        // Built once here; every read, write, lookup and delete resolves files against this path.
        this.absolutePath = application.getFilesDir() + File.separator + monitoredAreaDirectory;

        File monitoredAreaFolder = new File(absolutePath);

        if (!monitoredAreaFolder.exists()) {
            // mkdirs also creates any missing parent directories.
            monitoredAreaFolder.mkdirs();
        }
    }

    public static MonitoredAreaManager getInstance(Application application) {
        if (instance == null)
            instance = new MonitoredAreaManager (application);
        return instance ;
    }

    private MonitoredArea read(File file){
        StringBuilder monitoredAreaJSON = new StringBuilder();

        try (
                FileInputStream is = new FileInputStream(file);
                InputStreamReader isr = new InputStreamReader(is, charset);
                BufferedReader reader = new BufferedReader(isr)
        ) {
            String line;
            // readLine strips line terminators before the lines are joined; JSON treats newlines
            // between tokens only as whitespace, so parsing is unaffected.
            while ((line = reader.readLine()) != null) {
                monitoredAreaJSON.append(line);
            }

             JSONObject jsonObject = new JSONObject(monitoredAreaJSON.toString());
             String id = jsonObject.getString("id");
             String name = jsonObject.getString("name");
             List<List<Double>> polygon = new ArrayList<>();

             JSONArray polygonArray = jsonObject.getJSONArray("polygon");
             // Each entry must be an array with at least two numbers, and only the first two are
             // kept. A short or non-numeric entry makes getDouble throw JSONException, so the
             // whole file yields null.
             for (int i = 0; i < polygonArray.length(); i++) {
                 JSONArray latLng = polygonArray.getJSONArray(i);
                 List<Double> points = new ArrayList<>(2);
                 points.add(latLng.getDouble(0));
                 points.add(latLng.getDouble(1));
                 polygon.add(points);
             }
             return new MonitoredArea(id, name, polygon);
        }
    	catch (JSONException | IOException e) {
            // The failure is only logged; the null returned below tells the caller to skip this
            // file.
            Log.e("MainActivity", "Loading of " + file.getName() + " FAILED", e);
        }

        return null;
    }

    public void write(MonitoredArea monitoredArea) {
        // The id is the file name, so writing an area whose id already exists overwrites that
        // file, because FileOutputStream truncates it.
        final String fileName = monitoredArea.getId();
        File file = new File(absolutePath + File.separator + fileName);
        try (
                FileOutputStream fos = new FileOutputStream(file);
                OutputStreamWriter osr = new OutputStreamWriter(fos, charset);
                BufferedWriter writer = new BufferedWriter(osr);
        ) {
        	JSONObject jsonObject = new JSONObject();
        	jsonObject.put("id", monitoredArea.getId());
        	jsonObject.put("name", monitoredArea.getName());
            List<List<Double>> polygon = monitoredArea.getPolygon();
            JSONArray polygonArray = new JSONArray();

            for (List<Double> latLng : polygon) {
                JSONArray entry = new JSONArray();
                // Only indexes 0 and 1 of each point are written, mirroring what read expects.
                entry.put(latLng.get(0));
                entry.put(latLng.get(1));
                polygonArray.put(entry);
            }
            jsonObject.put("polygon",polygonArray);
            // The JSON is written as a single line. Closing the try-with-resources flushes the
            // buffered writer to disk.
            writer.write(jsonObject.toString());
        } catch (JSONException | IOException e) {
            // The error is only logged, so the caller cannot tell that the write failed.
            Log.e("MainActivity", "Can not write file for " + monitoredArea);
        }
    }

    public MonitoredArea getMonitoredArea (String id) {
        File monitoredAreaFolder = new File(absolutePath);
        for (File monitoredAreaFile : monitoredAreaFolder.listFiles()) {
            final String monitoredAreaFileName = monitoredAreaFile.getName();
            // Matching is by exact file name. The file is then fully parsed, so a matching but
            // corrupt file still returns null.
            if (monitoredAreaFileName.equals(id)) {
                return read(monitoredAreaFile);
            }
        }
        return null;
    }

    public List<MonitoredArea> getAllMonitoredAreas() {
        File monitoredAreaFolder = new File(absolutePath);
        List<MonitoredArea> monitoredAreaList = new ArrayList<>();
        for (File monitoredAreaFile : monitoredAreaFolder.listFiles()) {
            MonitoredArea monitoredArea = read(monitoredAreaFile);
            // Unparseable files are left out of the result rather than failing the whole listing.
            if (monitoredArea != null)
                monitoredAreaList.add(monitoredArea);
        }
       Collections.sort(monitoredAreaList, compareName);
       return monitoredAreaList;
    }

    public List<String> getAllMonitoredAreaName() {
        File monitoredAreaFolder = new File(absolutePath);
        List<String> monitoredAreaListName = new ArrayList<>();
        for (File monitoredAreaFile : monitoredAreaFolder.listFiles()) {
            MonitoredArea monitoredArea = read(monitoredAreaFile);
            if (monitoredArea != null)
                monitoredAreaListName.add(monitoredArea.getName());
        }
        // Natural String order matches compareName, so names come back in the same order as
        // getAllMonitoredAreas. Duplicate names are kept.
        Collections.sort(monitoredAreaListName);
        return monitoredAreaListName;
    }

    public void removeAll(){
        File[] all = new File(absolutePath).listFiles();

        for (File file : all) {
            // Deletes every entry in the folder, whether or not it parses as an area.
            file.delete();
        }
    }

    public static List<MonitoredArea> sortByName(List<MonitoredArea> monitoredAreaList) {
        // Sorts the given list in place and returns that same list.
        Collections.sort(monitoredAreaList, compareName);
        return monitoredAreaList;
    }
}
