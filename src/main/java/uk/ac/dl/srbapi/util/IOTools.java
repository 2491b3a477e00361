package uk.ac.dl.srbapi.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 * File helpers for the downloads.
 */
public class IOTools {

    private static Logger log = Logger.getLogger(IOTools.class);

    /**
     * Zips the whole tree of a folder, the entries named relative to the folder.
     *
     * @param dir the folder to zip
     * @param zip the zip file to write
     * @param delete whether the folder is deleted afterwards
     * @throws IOException if the folder cannot be read or the zip written
     */
    public static void zip(File dir, File zip, boolean delete) throws IOException {
        log.debug("Zipping " + dir + " to " + zip);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            addToZip(out, dir, "");
        }
        if (delete) {
            deleteDirectory(dir);
        }
    }

    private static void addToZip(ZipOutputStream out, File dir, String prefix) throws IOException {
        for (File file : dir.listFiles()) {
            String name = prefix + file.getName();
            if (file.isDirectory()) {
                addToZip(out, file, name + "/");
            } else {
                out.putNextEntry(new ZipEntry(name));
                Files.copy(file.toPath(), out);
                out.closeEntry();
            }
        }
    }

    /**
     * Copies a file, replacing the target.
     *
     * @param from the file to copy
     * @param to the copy
     * @throws IOException if the copy fails
     */
    public static void fileCopy(File from, File to) throws IOException {
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Deletes a folder with all it holds, or a plain file.
     *
     * @param file the folder or file
     */
    public static void deleteDirectory(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        file.delete();
    }

    /**
     * The bytes of a file or of a whole folder tree, 0 for a path that does not exist.
     *
     * @param file the file or folder
     * @return the size in bytes
     */
    public static long getSize(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getSize(child);
        }
        return size;
    }
}
