/*
 * Provides static file helpers: whole-file text read and write, recursive deletion, the external
 * storage root, and zip extraction. unzip passes every entry name through resolveEntry. Entries
 * that would land outside the destination directory are skipped rather than written.
 */
package com.jallatix.base.file;

import android.os.Environment;

import com.jallatix.base.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class FileUtils {

    /**
     * FileReader decodes with the platform default charset, which is UTF-8 on Android. The text is
     * gathered in chunks of 1024 characters.
     */
    public static String readFile(File file) throws IOException {
        StringBuffer sb = new StringBuffer();
        char[] buffer = new char[1024];
        FileReader reader = new FileReader(file);
        int count = 0;
        while ((count = reader.read(buffer)) != -1) {
            sb.append(buffer, 0, count);
        }
        IoUtils.closeQuietly(reader);
        
        return sb.toString();
    }
    
    // The file is always overwritten; append is not used.
    public static boolean writeFile(File file, String data, boolean append) throws IOException {
        if (file.exists()) {
            file.delete();
        }
        File dir = file.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        
        if (!file.exists()) {
            file.createNewFile();
        }
        
        FileWriter writer = new FileWriter(file, false);
        try {
            writer.write(data);
            writer.flush();
        } finally {
            // A failure while closing is ignored, since the data has already been flushed.
            try {
                writer.close();
            } catch (IOException e) {
                // ignored
            }
        }
        
        return true;
    }
    
    /**
     * Children are deleted first because a non-empty directory cannot be removed. The &= keeps
     * deleting the other entries after a failure. For example, if one file in a directory fails to
     * delete, its siblings are still removed and the result is false. A null argument returns
     * true.
     */
    public static boolean deleteRecursively(File file) {
        boolean result = true;
        if (file != null) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null && files.length > 0) {
                    for (File f : files) {
                        result &= deleteRecursively(f);
                    }
                }
            }
            result &= file.delete();
        }
        return result;
    }
    
    public static String getSdcardPath(int type) {
        // The path ends with a separator, so callers can append a file name directly.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    }
    
    /**
     * Entries are extracted in archive order, and files that already exist are replaced.
     */
    public static void unzip(File zipFilePath, File destDirectory) throws IOException {
        FileOutputStream os = null;
        if (!destDirectory.exists()) {
            destDirectory.mkdirs();
        }
        FileInputStream is = new FileInputStream(zipFilePath);
        ZipInputStream zis = new ZipInputStream(is);

        try {
            ZipEntry ze = null;
            String name = null;
            while ((ze = zis.getNextEntry()) != null) {
                name = ze.getName();
                if (ze.isDirectory()) {
                    // Directory entry names end with "/", which is stripped here, so "img/icons/"
                    // becomes "img/icons".
                    name = name.substring(0, name.length() - 1);
                    File folder = resolveEntry(destDirectory, name);
                    if (folder == null) {
                        continue;
                    }
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    continue;
                }
                // A skipped entry's remaining data is passed over by the next getNextEntry call.
                File destFile = resolveEntry(destDirectory, name);
                if (destFile == null) {
                    continue;
                }
                if (!destFile.getParentFile().exists()) {
                    destFile.getParentFile().mkdirs();
                }
                if (destFile.exists()) {
                    destFile.delete();
                }
                os = new FileOutputStream(destFile);
                int d = 0;
                byte[] buffer = new byte[1024];
                while ((d = zis.read(buffer)) != -1) {
                    os.write(buffer, 0, d);
                }
                os.flush();
                // Each entry's stream is closed here, so the later close only matters when the loop
                // stops on an error.
                IoUtils.closeQuietly(os);
            }
        } finally {
            IoUtils.closeQuietly(os);
            IoUtils.closeQuietly(zis);
            IoUtils.closeQuietly(is);
        }
    }

    // Returns the file for a zip entry, or null if it would lie outside the base directory.
    private static File resolveEntry(File base, String name) throws IOException {
        // Canonical paths resolve ".." segments and symbolic links before the comparison. The
        // separator on the prefix stops a sibling such as "/data/out2" from passing for the base
        // "/data/out". An entry named "../x" resolves outside the base and yields null.
        File target = new File(base, name);
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            return null;
        }
        return target;
    }
}
