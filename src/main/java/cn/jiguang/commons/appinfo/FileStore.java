/*
 * Maps a config id to a file under <filesDir>/jc_cache and reads, writes and deletes text files as
 * UTF-8, turning each I/O failure into a logged warning and a null or false result.
 * getCacheFilePath needs ContextHolder to hold a Context; the other methods take any path.
 */
package cn.jiguang.commons.appinfo;

import cn.jiguang.commons.log.Logger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * One cache file per config id under the app's files dir.
 */
public abstract class FileStore {
    private static final String CACHE_DIR = "jc_cache";

    public static String getCacheFilePath(int cid) {
        File dir = new File(ContextHolder.getContext().getFilesDir(), CACHE_DIR);
        return new File(dir, String.valueOf(cid)).getAbsolutePath();
    }

    /**
     * The file's text, or null when it is missing or unreadable.
     */
    public static String readFile(String path) {
        try {
            File file = new File(path);
            // isFile is false both for a missing path and for a directory, so neither is read.
            if (!file.isFile()) {
                return null;
            }
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Logger.warn("FileStore", "read err:" + path + ":" + e.getMessage());
            return null;
        }
    }

    public static boolean writeFile(String path, String text) {
        try {
            File file = new File(path);
            File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                return false;
            }
            // Files.write with no options creates the file or truncates an existing one, so the
            // text replaces the old content; null text leaves an empty file.
            Files.write(file.toPath(), (text != null ? text : "").getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            Logger.warn("FileStore", "write err:" + path + ":" + e.getMessage());
            return false;
        }
    }

    public static boolean deleteFile(String path) {
        try {
            return new File(path).delete();
        } catch (Exception e) {
            Logger.warn("FileStore", "delete err:" + path + ":" + e.getMessage());
            return false;
        }
    }
}
