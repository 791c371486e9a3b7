/*
 * Extracts offline AR marker zips, first from an assets folder and then from a storage folder,
 * into the app's data folder, and reports which marker zips loaded and which failed. Each source
 * runs on an AsyncTask that copies or opens matching zips, unzips them into a scratch "temp" cache
 * folder, then sorts the extracted files into per-marker target folders or the data folder before
 * the scratch folder is deleted. The two runs share one pair of loaded/error lists, and the assets
 * run must finish before the storage run starts. The static name list gathers every marker seen in
 * any run until it is reset.
 */
package sdk.blinkar;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Pair;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sdk.blinkar.lib.LorbenorUtils;
import sdk.blinkar.lib.Persister;
import sdk.blinkar.lib.UtilFiles;
import sdk.blinkar.lib.Utils;
import sdk.blinkar.models.Marker;
import sdk.blinkar.models.Startup;

public class UtilsOffline {

    /**
     * Marker names without ".zip", added in the worker threads of both runs; reset swaps in a new
     * list, so a list fetched earlier keeps its old entries.
     */
    private static ArrayList<String> fullOfflineMarkerList = new ArrayList<>();

    /**
     * Unzips matching asset zips; the listener gets null lists when the folder lists as empty or
     * cannot be listed.
     */
    private static void unzipMarkersFromAssets(final String offlineMarkersFolder, final int idApp, final Context context, final UnzipOfflineMarkersInterface listener) {
        new AsyncTask<Void, Void, Pair<ArrayList<String>, ArrayList<String>>>() {
            @Override
            protected Pair<ArrayList<String>, ArrayList<String>> doInBackground(Void... params) {
                ArrayList<String> markersList = new ArrayList<>();
                ArrayList<String> markersWithError = new ArrayList<>();
                Pair<ArrayList<String>, ArrayList<String>> result = new Pair<>(markersList, markersWithError);
                // Scratch folder shared by every extraction step of this run; it is removed at the
                // end, on both the success and the empty path.
                File temp = new File(context.getCacheDir(), "temp");
                if (!temp.exists()) {
                    temp.mkdirs();
                }

                AssetManager assets = context.getAssets();
                String[] file_list = null;
                try {
                    file_list = assets.list(offlineMarkersFolder);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (file_list != null && file_list.length > 0) {
                    for (String file : file_list) {
                        // Each asset is first written to a real file in the scratch folder, since
                        // unzipping works on files rather than asset streams.
                        File f = new File(temp, file);

                        //UNZIP JUST OFFLINE MARKERS
                        if (isMarkerZip(f, idApp)) {
                            try {
                                // An empty or blank folder name means the zips sit at the assets
                                // root, so no folder prefix is added.
                                if (Utils.isNullOrWhiteSpaces(offlineMarkersFolder)) {
                                    UtilFiles.writeFileFromInputStream(assets.open(file), f);
                                } else {
                                    UtilFiles.writeFileFromInputStream(assets.open(offlineMarkersFolder + "/" + file), f);
                                }
                                UtilFiles.unzipFile(f, temp);
                                markersList.add(file);
                                fullOfflineMarkerList.add(getMarkerNameFromZipFile(f));
                            } catch (IOException e) {
                                e.printStackTrace();
                                markersWithError.add(file);
                            }
                            // Only the copied zip is deleted here; its extracted contents stay in
                            // the scratch folder for the sorting pass below.
                            UtilFiles.forceDelete(f);
                        }
                    }
                    // Runs once after every zip is extracted, so all of them are sorted in a
                    // single pass over the scratch folder.
                    unzipMediaAndXMLMarkerFiles(temp, markersList, markersWithError, context);

                    if (!markersWithError.isEmpty()) {
                        deleteMarkerFilesUnzippedWithError(markersWithError, context);
                    }
                } else {
                    result = null;
                }
                UtilFiles.deleteRecursive(temp);
                return result;
            }

            @Override
            protected void onPostExecute(Pair<ArrayList<String>, ArrayList<String>> listPair) {
                if (listener != null) {
                    if (listPair != null) {
                        // Success means no zip ended up in the error list, even when nothing
                        // matched and the loaded list is empty.
                        listener.onUnzip(listPair.second.size() == 0, listPair.first, listPair.second);
                    } else {
                        listener.onUnzip(false, null, null);
                    }
                }
                super.onPostExecute(listPair);
            }
        }.execute();
    }

    /**
     * Appends to the lists handed in, so storage results add to those from the assets run; without
     * read permission it skips the work and reports a permission failure instead.
     */
    private static void unzipMarkersFromPath(final String offlineMarkersFolder, final int idApp, final Context context, final ArrayList<String> markersLoaded, final ArrayList<String> markersError, final UnzipOfflineMarkersInterface listener) {
        if (Utils.hasReadStoragePermission(context)) {
            new AsyncTask<Void, Void, Pair<ArrayList<String>, ArrayList<String>>>() {
                @Override
                protected Pair<ArrayList<String>, ArrayList<String>> doInBackground(Void... params) {
                    Pair<ArrayList<String>, ArrayList<String>> result = new Pair<>(markersLoaded, markersError);
                    File temp = new File(context.getCacheDir(), "temp");
                    if (!temp.exists()) {
                        temp.mkdirs();
                    }

                    // listFiles gives null when the path is missing or not a readable folder; the
                    // lists gathered so far are then not passed on.
                    File[] files = new File(offlineMarkersFolder).listFiles();

                    if (files != null) {
                        for (File file : files) {
                            //UNZIP JUST OFFLINE MARKERS
                            if (canExtractMarkerZip(file, markersLoaded, idApp, context)) {
                                try {
                                    UtilFiles.unzipFile(file, temp);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    markersError.add(file.getName());
                                    // Undoes the bookkeeping that canExtractMarkerZip did before
                                    // extraction, moving the zip from loaded to error.
                                    markersLoaded.remove(file.getName());
                                    fullOfflineMarkerList.remove(getMarkerNameFromZipFile(file));
                                }
                            }
                        }
                        unzipMediaAndXMLMarkerFiles(temp, markersLoaded, markersError, context);

                        if (!markersError.isEmpty()) {
                            deleteMarkerFilesUnzippedWithError(markersError, context);
                        }
                    } else {
                        result = null;
                    }

                    UtilFiles.deleteRecursive(temp);
                    return result;
                }

                @Override
                protected void onPostExecute(Pair<ArrayList<String>, ArrayList<String>> listPair) {
                    if (listener != null) {
                        if (listPair != null) {
                            listener.onUnzip(listPair.second.size() == 0, listPair.first, listPair.second);
                        } else {
                            listener.onUnzip(false, null, null);
                        }
                    }
                    super.onPostExecute(listPair);
                }
            }.execute();
        } else {
            listener.onRequestPermissionsFailed();
        }
    }

    /**
     * Walks the extracted tree depth first. Each file is routed by the name of the folder that
     * holds it, used as the marker name: "info.json" is copied into that marker's target folder,
     * "MEDIA.zip" is kept as the target zip and unpacked into the target folder, and any other
     * file is unzipped straight into the data folder.
     */
    private static void unzipMediaAndXMLMarkerFiles(File temp, ArrayList<String> markersLoaded, ArrayList<String> markersError, Context context) {
        File[] files = temp.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            // Archive metadata folders made by macOS zipping are skipped whole, contents included.
            if (!file.getName().equals("__MACOSX")) {
                try {
                    if (file.isDirectory()) {
                        unzipMediaAndXMLMarkerFiles(file, markersLoaded, markersError, context);
                    } else {
                        if (file.getName().equals("info.json")) {
                            UtilFiles.copy(file, new File(LorbenorUtils.getTargetFolder(temp.getName(), context), "info.json"));
                        } else if (file.getName().equals("MEDIA.zip")) {
                            UtilFiles.copy(file, LorbenorUtils.getTargetZipFile(temp.getName(), context));
                            UtilFiles.unzipFile(file, LorbenorUtils.getTargetFolder(temp.getName(), context));
                        } else {
                            UtilFiles.unzipFile(file, LorbenorUtils.getDataFolder(context));
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // The marker's zip is named after the folder that holds the failed file.
                    removeMarkerFromLoadedList(temp.getName(), markersLoaded, markersError);
                }
            }
        }
    }

    /**
     * Records the zip as loaded before deciding; a true result means it should be unzipped. For
     * example, "12_shoe.zip" with an existing "12_shoe_target" is extracted only when the zip's
     * modified time is later than that folder's.
     */
    private static boolean canExtractMarkerZip(File f, ArrayList<String> markersList, int idApp, Context context) {
        if (isMarkerZip(f, idApp)) {
            markersList.add(f.getName());
            fullOfflineMarkerList.add(getMarkerNameFromZipFile(f));
            if (arFolderContainsMediaMarkerFolder(f, context)) {
                return f.lastModified() > LorbenorUtils.getTargetFolder(getMarkerNameFromZipFile(f), context).lastModified();
            } else
                return true;
        }
        return false;
    }

    private static void deleteMarkerFilesUnzippedWithError(ArrayList<String> markersWithError, Context context) {
        File dataFolder = LorbenorUtils.getDataFolder(context);
        // A snapshot of the data folder names is taken once, before any deletion.
        ArrayList<String> dataFolderFiles = new ArrayList<>(Arrays.asList(dataFolder.list()));

        // Every data entry of the marker is deleted. For example, "12_shoe" removes
        // "12_shoe_target" but not "12_shoes_target".
        for (String zipFile : markersWithError) {
            String markerName = getMarkerNameFromZipFile(new File(zipFile));
            for (String dataFile : dataFolderFiles) {
                // startsWith is a quick first filter; the exact marker-name comparison keeps
                // longer names that share the prefix from matching.
                if (dataFile.startsWith(markerName) && getMarkerNameFromFile(dataFile).equals(markerName)) {
                    File file = new File(dataFolder, dataFile);
                    file.delete();
                }
            }
        }
    }

    /**
     * With a positive app id, the file name must also begin with that id's digits. For idApp 12,
     * "12_shoe.zip" and "123_x.zip" both pass, while "7_x.zip" does not; zero or a negative id
     * accepts any zip.
     */
    private static boolean isMarkerZip(File f, int idApp) {
        boolean isZip = f.getAbsolutePath().endsWith(".zip");
        if (idApp > 0)
            return isZip && f.getName().startsWith(String.valueOf(idApp));
        else
            return isZip;
    }

    /**
     * A marker counts as already extracted when the data folder holds an entry named after it with
     * "_target".
     */
    private static boolean arFolderContainsMediaMarkerFolder(File f, Context context) {
        List<String> dataFolderContents = Arrays.asList(LorbenorUtils.getDataFolder(context).list());
        return dataFolderContents.contains(UtilsOffline.getMarkerNameFromZipFile(f) + "_target");
    }

    /**
     * Takes the text between the last "/" and the last ".zip", for example
     * "/cache/temp/12_shoe.zip" gives "12_shoe".
     */
    private static String getMarkerNameFromZipFile(File f) {
        String markerPath = f.getAbsolutePath();
        return markerPath.substring(markerPath.lastIndexOf("/") + 1, markerPath.lastIndexOf(".zip"));
    }

    /**
     * The suffix checks run in order, cutting at "_target", then "_marker", then the last dot:
     * "12_shoe_target" and "12_shoe_marker.xml" both give "12_shoe", and "12_shoe.dat" gives
     * "12_shoe". A name with none of these and no dot makes substring throw
     * StringIndexOutOfBoundsException.
     */
    private static String getMarkerNameFromFile(String fileName) {
        String markerName;
        if (fileName.contains("_target"))
            markerName = fileName.substring(0, fileName.lastIndexOf("_target"));
        else if (fileName.contains("_marker"))
            markerName = fileName.substring(0, fileName.lastIndexOf("_marker"));
        else
            markerName = fileName.substring(0, fileName.lastIndexOf("."));
        return markerName;
    }

    /**
     * Unzip offline markers files.
     *
     * @param offlineMarkerFolder assets folder where the files are saved.
     * @param publicFolder storage folder with further marker zip files.
     * @param appId      App Id to filter marker zip file names.
     * @param listener   callback to be executed after the unzip finishes.
     */
    static void unzipOfflineMarkers(final Context context, final String offlineMarkerFolder, final String publicFolder, final int appId, final UnzipOfflineMarkersInterface listener) {
        // The assets run goes first, and only its callback starts the storage run, so the two
        // never touch the shared lists at the same time.
        if (offlineMarkerFolder != null) {
            unzipMarkersFromAssets(offlineMarkerFolder, appId, context, new UnzipOfflineMarkersInterface() {
                @Override
                public void onUnzip(boolean success, ArrayList<String> markersLoaded, ArrayList<String> markersError) {
                    if (publicFolder != null) {
                        // The asset run gives null lists when its folder is empty or unreadable.
                        unzipMarkersFromPath(publicFolder, appId, context, markersLoaded != null ? markersLoaded : new ArrayList<String>(), markersError != null ? markersError : new ArrayList<String>(), new UnzipOfflineMarkersInterface() {
                            @Override
                            public void onUnzip(boolean success, ArrayList<String> markersLoaded, ArrayList<String> markersError) {
                                // The storage run's result is final, since its lists already hold
                                // the assets results.
                                listener.onUnzip(success, markersLoaded, markersError);
                            }

                            @Override
                            public void onRequestPermissionsFailed() {
                                listener.onRequestPermissionsFailed();
                            }
                        });
                    } else {
                        listener.onUnzip(success, markersLoaded, markersError);
                    }
                }

                @Override
                public void onRequestPermissionsFailed() {
                    listener.onRequestPermissionsFailed();
                }
            });
        } else {
            ArrayList<String> markersLoaded = new ArrayList<>();
            ArrayList<String> markersError = new ArrayList<>();
            if (publicFolder != null) {
                unzipMarkersFromPath(publicFolder, appId, context, markersLoaded, markersError, new UnzipOfflineMarkersInterface() {
                    @Override
                    public void onUnzip(boolean success, ArrayList<String> markersLoaded, ArrayList<String> markersError) {
                        listener.onUnzip(success, markersLoaded, markersError);
                    }

                    @Override
                    public void onRequestPermissionsFailed() {
                        listener.onRequestPermissionsFailed();
                    }
                });
            } else {
                // With neither source given, nothing runs and success is reported with null lists.
                listener.onUnzip(true, null, null);
            }
        }
    }

    static ArrayList<String> getFullOfflineMarkerList() {
        return fullOfflineMarkerList;
    }

    static void resetFullOfflineMarkerList() {
        fullOfflineMarkerList = new ArrayList<>();
    }

    /**
     * Adds one bean per marker name to the startup's marker list. An equal existing bean, as
     * judged by its equals, is removed first, so each name ends up once and moves to the end. The
     * persister is updated once, after all names are merged.
     */
    static void saveOfflineMarkersOnDisk(ArrayList<String> offlineMarkerList, Startup startup, Persister persister) {
        if (startup.getMarkers() == null) {
            startup.setMarkers(new ArrayList<Startup.MarkersBean>());
        }
        ArrayList<Startup.MarkersBean> markers = startup.getMarkers();

        for (String marker : offlineMarkerList) {
            Startup.MarkersBean markersBean = new Startup.MarkersBean(marker);
            if (markers.contains(markersBean))
                markers.remove(markersBean);
            markers.add(markersBean);
        }

        persister.update();
    }

    /**
     * Lists each marker name once for the app, taken from data folder entries that start with the
     * app id. For example, "12_shoe_target" and "12_shoe_marker.xml" yield the single name
     * "12_shoe".
     */
    static ArrayList<String> getAvailableTargetMarkers(int appId, Context context) {
        ArrayList<String> availableOfflineMarkers = new ArrayList<>();
        File arData = LorbenorUtils.getDataFolder(context);
        for (String file : arData.list()) {
            if (file.startsWith(String.valueOf(appId)) && !availableOfflineMarkers.contains(getMarkerNameFromFile(file)))
                availableOfflineMarkers.add(getMarkerNameFromFile(file));
        }
        return availableOfflineMarkers;
    }

    /**
     * Reads the marker's info JSON from its target folder and maps it to a TargetBean with Gson;
     * any failure, from reading or parsing, gives null.
     */
    static Marker.TargetBean getTargetForOfflineMarker(String offlineMarkerName, Context context) {
        try {
            File targetFolder = LorbenorUtils.getTargetFolder(offlineMarkerName, context);
            String targetInfo = UtilFiles.readFromFile(context, LorbenorUtils.getTargetInfoJsonFile(offlineMarkerName, context).getName(), targetFolder.getAbsolutePath());
            return new Gson().fromJson(targetInfo, Marker.TargetBean.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Normalises the name to end in ".zip" so it matches the entries in the lists. Nothing changes
     * unless both lists are non-null, and the error list never gets a duplicate.
     */
    static void removeMarkerFromLoadedList(String markerName, ArrayList<String> markersLoaded, ArrayList<String> markersError) {
        if (!markerName.endsWith(".zip")) {
            markerName += ".zip";
        }
        if (markersLoaded != null && markersError != null) {
            markersLoaded.remove(markerName);
            if (!markersError.contains(markerName))
                markersError.add(markerName);
        }
    }

    /**
     * Deletes every data folder entry whose name starts with the app id's digits, which covers
     * both target folders and marker files.
     */
    static void deleteAllMediaAndXmlFiles(int appId, Context context) {
        File[] contentFiles = LorbenorUtils.getDataFolder(context).listFiles();
        for (File file : contentFiles) {
            if (file.getName().startsWith(String.valueOf(appId))) {
                UtilFiles.forceDelete(file);
            }
        }
    }

    /**
     * Result callbacks from both unzip runs: onUnzip comes from AsyncTask's onPostExecute, and the
     * permission callback is called straight from the calling thread.
     */
    interface UnzipOfflineMarkersInterface {
        void onUnzip(boolean success, ArrayList<String> listLoaded, ArrayList<String> listError);

        void onRequestPermissionsFailed();
    }
}
