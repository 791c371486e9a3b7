package sdk.blinkar.lib;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.HttpUrl;
import okhttp3.ResponseBody;

import retrofit2.Response;

import sdk.blinkar.api.Api;
import sdk.blinkar.api.ApiCallBuilder;

/**
 * File helpers for the data folder: read, write, copy, delete, unzip and download.
 */
public class UtilFiles {

    /**
     * Writes content as UTF-8 to folderPath/name, creating the folder. With overwrite false the
     * content is appended.
     */
    public static void writeFile(Context context, String content, String name, String folderPath, boolean overwrite) throws IOException {
        File folder = new File(folderPath);
        if (!folder.exists())
            folder.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(folder, name), !overwrite)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Returns the content of folderPath/name, or null when the file is missing or unreadable.
     */
    public static String readFromFile(Context context, String name, String folderPath) {
        File file = new File(folderPath, name);
        if (!file.isFile())
            return null;
        try {
            return readStream(new FileInputStream(file));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String readFileFromAssets(Context context, String fileName) throws IOException {
        return readStream(context.getAssets().open(fileName));
    }

    private static String readStream(InputStream inputStream) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            char[] buffer = new char[8192];
            int read;
            while ((read = reader.read(buffer)) != -1)
                stringBuilder.append(buffer, 0, read);
        }
        return stringBuilder.toString();
    }

    /**
     * Copies the stream into file, creating its folder, and closes the stream.
     */
    public static void writeFileFromInputStream(InputStream inputStream, File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists())
            parent.mkdirs();
        try (InputStream in = inputStream; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
        }
    }

    /**
     * Writes the body of a successful response to file. Returns false when there is no body or
     * the write fails.
     */
    public static boolean writeFileFromResponseBody(Context context, Response<ResponseBody> response, File file) {
        ResponseBody body = response.body();
        if (body == null)
            return false;
        try {
            writeFileFromInputStream(body.byteStream(), file);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void copy(File source, File destination) throws IOException {
        writeFileFromInputStream(new FileInputStream(source), destination);
    }

    /**
     * Unzips zipFile into destinationFolder, keeping the folders the zip holds.
     */
    public static void unzipFile(File zipFile, File destinationFolder) throws IOException {
        if (!destinationFolder.exists())
            destinationFolder.mkdirs();
        try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                File file = new File(destinationFolder, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    File parent = file.getParentFile();
                    if (parent != null && !parent.exists())
                        parent.mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = zipInputStream.read(buffer)) != -1)
                            out.write(buffer, 0, read);
                    }
                }
            }
        }
    }

    /**
     * Like unzipFile, but reports failure as false. A null destination means the zip's own
     * folder.
     */
    public static boolean unzip(File zipFile, File destinationFolder) {
        try {
            unzipFile(zipFile, destinationFolder != null ? destinationFolder : zipFile.getParentFile());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes a file, or a folder with all it holds. A missing file is left alone.
     */
    public static void forceDelete(File file) {
        if (file == null || !file.exists())
            return;
        if (file.isDirectory())
            deleteRecursive(file);
        else
            file.delete();
    }

    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null)
                for (File child : children)
                    deleteRecursive(child);
        }
        fileOrDirectory.delete();
    }

    /**
     * Size in bytes of a file, or of everything below a folder.
     */
    public static long getFileSize(File file) {
        if (file == null || !file.exists())
            return 0;
        if (!file.isDirectory())
            return file.length();
        long size = 0;
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                size += getFileSize(child);
        return size;
    }

    /**
     * Downloads url into file through the SDK's client. Progress is published as bytes written
     * and total bytes, only when the total is known. The result is true when the whole file was
     * written.
     */
    public static class AsyncDownloader extends AsyncTask<Void, Long, Boolean> {
        private final Context context;
        private final String url;
        private final File file;

        public AsyncDownloader(Context context, String url, File file) {
            this.context = context;
            this.url = url;
            this.file = file;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HttpUrl httpUrl = HttpUrl.get(url);
                Response<ResponseBody> response = ApiCallBuilder.createCall(Api.class, httpUrl.resolve("/").toString()).downloadFile(url).execute();
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null)
                    return false;
                long total = body.contentLength();
                File parent = file.getParentFile();
                if (parent != null && !parent.exists())
                    parent.mkdirs();
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long written = 0;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        written += read;
                        if (total > 0)
                            publishProgress(written, total);
                    }
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                forceDelete(file);
                return false;
            }
        }
    }
}
