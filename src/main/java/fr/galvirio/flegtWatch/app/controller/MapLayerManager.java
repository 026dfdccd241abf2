/*
 * Stores map tiles offline under the app's private files directory, in LAYERS/<repoName>/OSM and
 * LAYERS/<repoName>/BING, and serves them back when given tile URLs. A single shared instance is
 * built on the first getInstance call; it fixes the root path and creates that directory if
 * absent. Tile lookups match the URL against a regular expression, turn it into a file path inside
 * the repository and open that file, throwing FileNotFoundException on any miss. The other methods
 * create, delete, measure and inspect these directories, each rebuilding its path from the same
 * root.
 */
package fr.galvirio.flegtWatch.app.controller;

import android.app.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MapLayerManager {

    private static final String layerDirectory = "LAYERS";

    public static final String OSMDirectory = "OSM";

    public static final String BingDirectory = "BING";

    public static final String OpenStreetMap = "OpenStreetMap";

    public static final String Bing = "Bing";

    private static MapLayerManager instance = null;

    private final String absolutePath;

    /**
     * Maps the public layer names OpenStreetMap and Bing to their subdirectory names; only
     * removeLayerDir(repoName, regionType) reads it.
     */
    private final Map<String, String> map; // layer name / directory name

    /**
     * Matches a tile URL from the a, b or c server and captures zoom, column and row as named
     * groups, which are also numbered groups 1 to 3.
     */
    private static final String OSMRegex = "https://[a-c]\\.tile\\.openstreetmap\\.org/(?<z>\\d+)/(?<x>\\d+)/(?<y>\\d+)\\.png";
    private final static Pattern osmPattern = Pattern.compile(OSMRegex);

    /**
     * Only a URL with exactly this query string matches; group 1 captures the file name: an "a",
     * digits, then ".jpeg".
     */
    private static final String BingRegex = "https://tiles\\.virtualearth\\.net/tiles/a/(a\\d*\\.jpeg)\\?g=2732";
    private final static Pattern bingPattern = Pattern.compile(BingRegex);

    /**
     * Maps an OSM tile URL to <repo>/OSM/z/x/y.png, so a URL ending in /5/16/10.png reads
     * LAYERS/<repoName>/OSM/5/16/10.png. The caller owns the returned stream and must close it.
     */
    public InputStream getOSMTile(String urlString, String repoName) throws FileNotFoundException {
        // extracts the file path from the url

        Matcher m = osmPattern.matcher(urlString);

        if(m.matches())
        {
            int z = Integer.parseInt(m.group(1));
            int x = Integer.parseInt(m.group(2));
            int y = Integer.parseInt(m.group(3));
            File repo = getOSMDirectory(repoName);
            if(repo != null)
            {
                String path = repo.getPath() + File.separator + z + File.separator + x + File.separator + y + ".png";
                File file = new File(path);
                if(file.exists())
                {
                    return new FileInputStream(file);
                }
            }
        }
        // Reached for a URL that does not match, a missing OSM directory or a missing tile file,
        // so callers see one exception type for every kind of miss.
        throw new FileNotFoundException("Tile for " + urlString + " not found");
    }

    /**
     * Bing tiles are stored flat: the captured image name is used directly as the file name inside
     * <repo>/BING. The stream ownership and failure rules are the same as in getOSMTile.
     */
    public InputStream getBingTile(String urlString, String repoName) throws FileNotFoundException {

        Matcher m = bingPattern.matcher(urlString);

        if(m.matches())
        {
            String imageName = m.group(1);
            File repo = getBingDirectory(repoName);
            if(repo != null)
            {
                String path = repo.getPath() + File.separator + imageName;
                File file = new File(path);
                if(file.exists())
                {
                    return new FileInputStream(file);
                }
            }
        }
        throw new FileNotFoundException("Tile for " + urlString + " not found");
    }

    private MapLayerManager(Application application) {
        // getFilesDir is the app's private internal storage, and every other path in this class is
        // built from absolutePath.
        absolutePath = application.getFilesDir() + File.separator + layerDirectory;
        File layerRepository = new File(absolutePath);
        if(!layerRepository.exists())
        {
            // mkdirs also creates any missing parents. Other methods never create the root again;
            // their getters return null when a directory is absent.
            layerRepository.mkdirs();
        }
        map = new HashMap<>();
        map.put(OpenStreetMap, OSMDirectory);
        map.put(Bing, BingDirectory);
    }


    /**
     * Creates the instance lazily. The Application argument is used only on the first call; later
     * calls return the existing instance unchanged.
     */
    public static MapLayerManager getInstance(Application application) {
        if(instance == null)
        {
            instance = new MapLayerManager(application);
        }
        return instance;
    }

    /**
     * Returns true when the directory already exists or mkdirs created it, and false only when
     * creation fails.
     */
    public boolean createLayerDir(String repoName) {
        String path = absolutePath + File.separator + repoName;
        File layerRepository = new File(path);
        if(!layerRepository.exists())
        {
            return layerRepository.mkdirs();
        }
        return true;
    }

    /**
     * Returns null rather than a File when the directory is absent, so callers must check the
     * result before use. getOSMDirectory and getBingDirectory follow the same rule.
     */
    public File getDirectory(String repoName)
    {
        String path = absolutePath + File.separator + repoName;
        File repo = new File(path);
        if(repo.exists())
            return repo;
        return null;
    }

    public File getOSMDirectory(String repoName)
    {
        String path = absolutePath + File.separator + repoName + File.separator + OSMDirectory;
        File repo = new File(path);
        if(repo.exists())
            return repo;
        return null;
    }

    public File getBingDirectory(String repoName)
    {
        String path = absolutePath + File.separator + repoName + File.separator + BingDirectory;
        File repo = new File(path);
        if(repo.exists())
            return repo;
        return null;
    }

    public boolean createOSMDir(String repoName){
        String path = absolutePath + File.separator + repoName + File.separator + OSMDirectory;
        File layerRepository = new File(path);
        if(!layerRepository.exists()) {
            return layerRepository.mkdirs();
        }
        return true;
    }

    public boolean createBingDir(String repoName){
        String path = absolutePath + File.separator + repoName + File.separator + BingDirectory;
        File layerRepository = new File(path);
        if(!layerRepository.exists()) {
            return layerRepository.mkdirs();
        }
        return true;
    }

    public void removeLayerDir(String repoName) {
        String path = absolutePath + File.separator + repoName;
        File layerRepository = new File(path);
        if(layerRepository.exists()) {
            deleteRecursive(layerRepository);
        }
    }

    /**
     * regionType is a layer name (OpenStreetMap or Bing) that is translated through map to its
     * subdirectory. Any other value does nothing.
     */
    public void removeLayerDir(String repoName, String regionType)
    {
        String type = map.get(regionType);
        if(type != null)
        {
            String path = absolutePath + File.separator + repoName + File.separator + type;
            File layerRepository = new File(path);
            if(layerRepository.exists()) {
                deleteRecursive(layerRepository);
            }
        }
    }

    public void removeOSMDir(String repoName) {
        String path = absolutePath + File.separator + repoName + File.separator + OSMDirectory;
        File layerRepository = new File(path);
        if(layerRepository.exists()) {
            deleteRecursive(layerRepository);
        }
    }

    public void removeBingDir(String repoName) {
        String path = absolutePath + File.separator + repoName + File.separator + BingDirectory;
        File layerRepository = new File(path);
        if(layerRepository.exists()) {
            deleteRecursive(layerRepository);
        }
    }

    /**
     * Deletes the contents depth-first before the directory itself, because File.delete removes
     * only empty directories. When given a plain file, it simply deletes that file.
     */
    private void deleteRecursive(File file)
    {
        if(file.isDirectory())
        {

            for(File child : file.listFiles())
            {
                if(child.isDirectory())
                {
                    deleteRecursive(child);
                }
                else
                {
                    child.delete();
                }
            }

        }
        file.delete();
    }

    /**
     * Gives the total bytes of all files under the repository, or 0 when the repository does not
     * exist.
     */
    public long getVolume(String repoName)
    {
        String path = absolutePath + File.separator + repoName;
        File repo = new File(path);
        long volume = 0;
        if(repo.exists())
        {
            volume = getFileFolderSize(repo);
        }
        return volume;
    }

    /**
     * Sums file lengths recursively; directory entries themselves add nothing to the total.
     */
    private long getFileFolderSize(File fileFolder)
    {

        long size = 0;

        if(fileFolder.isDirectory())
        {

            for(File file : fileFolder.listFiles())
            {
                if (file.isFile()) {
                    size += file.length();
                }
                else
                    size += getFileFolderSize(file);
            }
        }
        else if(fileFolder.isFile())
        {
            size += fileFolder.length();
        }
        return size;
    }

    /**
     * Gives byte totals per layer. A layer whose directory is absent or holds no bytes gets no
     * entry, so an empty map means nothing is stored.
     */
    public Map<String, Long> getVolumeDetail(String repoName)
    {

        Map<String, Long> volumes = new HashMap<>();
        File osmRepository = getOSMDirectory(repoName);
        if(osmRepository != null)
        {
            long fileFolderSize = getFileFolderSize(osmRepository);
            if(fileFolderSize != 0)
            {
                volumes.put(OpenStreetMap, fileFolderSize);
            }
        }
        File bingRepository = getBingDirectory(repoName);
        if(bingRepository != null)
        {
            long fileFolderSize = getFileFolderSize(bingRepository);
            if(fileFolderSize != 0)
            {
                volumes.put(Bing, fileFolderSize);
            }
        }

        return volumes;
    }

    /**
     * Reports the highest zoom level for each layer from the file layout alone, without reading
     * any tile.
     */
    public Map<String, Integer> getDownloadedLevel(String repoName)
    {

        Map<String, Integer> levels = new HashMap<>();
        File osmRepository = getOSMDirectory(repoName);
        int maxLevel = 0;
        if(osmRepository != null && osmRepository.isDirectory())
        {
            String[] directories = osmRepository.list();
            if(directories.length > 0)
            {
                // Counts the entries in the OSM directory as one per zoom level, so folders 0, 1
                // and 2 give 2. This relies on levels starting at 0 with no gaps.
                maxLevel = directories.length - 1;
                levels.put(OpenStreetMap, maxLevel);
            }

        }
        File bingRepository = getBingDirectory(repoName);
        if(bingRepository != null && bingRepository.isDirectory())
        {
            // Reset so the Bing scan does not start from the OSM result.
            maxLevel = 0;
            String[] tiles = bingRepository.list();
            if(tiles.length > 0)
            {
                for(String imageName : tiles)
                {
                    // the image name is "a" + quadkey + ".jpeg" (5 characters),
                    // so the length minus 5 is the quadkey length plus one
                    int level = imageName.length() - 5;
                    if( level > maxLevel)
                    {
                        maxLevel = level;
                    }
                }
                // Turns the longest name's quadkey length plus one into the level. For example,
                // "a0123.jpeg" has 10 characters, 10 - 5 = 5, and subtracting 1 gives level 4, the
                // quadkey length.
                maxLevel -= 1;
                levels.put(Bing, maxLevel);
            }
        }
        return levels;
    }

}
