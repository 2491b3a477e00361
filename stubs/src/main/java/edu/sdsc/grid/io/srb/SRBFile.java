/*
 * Stand-in for JARGON's edu.sdsc.grid.io.srb.SRBFile (JARGON is served by no registry).
 * The SRB path /a/b is the file <srb.root>/a/b of the local folder that plays the SRB server.
 */
package edu.sdsc.grid.io.srb;

import edu.sdsc.grid.io.GeneralFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;

/**
 * A file or collection on the SRB.
 */
public class SRBFile extends GeneralFile {

    private final SRBFileSystem fileSystem;

    /**
     * @param fileSystem the connected file system
     * @param path the SRB path
     */
    public SRBFile(SRBFileSystem fileSystem, String path) {
        super(new File(fileSystem.getRoot(), path), new File(path).getPath());
        this.fileSystem = fileSystem;
    }

    /**
     * @param parent the collection
     * @param child the name in it
     */
    public SRBFile(SRBFile parent, String child) {
        this(parent.fileSystem, parent.getAbsolutePath() + "/" + child);
    }

    /**
     * @return true if the file or collection exists
     */
    public boolean exists() {
        return file.exists();
    }

    /**
     * @return true if this is a collection
     */
    public boolean isDirectory() {
        return file.isDirectory();
    }

    /**
     * @return the size in bytes of a file
     */
    public long length() {
        return file.length();
    }

    /**
     * @return the last name of the path
     */
    public String getName() {
        return file.getName();
    }

    /**
     * @return the names in this collection, sorted, or null if this is not a collection
     */
    public String[] list() {
        String[] names = file.list();
        if (names != null) {
            Arrays.sort(names);
        }
        return names;
    }

    /**
     * @return the files in this collection, sorted by name, or null if this is not a collection
     */
    public GeneralFile[] listFiles() {
        String[] names = list();
        if (names == null) {
            return null;
        }
        GeneralFile[] files = new GeneralFile[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = new SRBFile(this, names[i]);
        }
        return files;
    }

    /**
     * @return the permissions of the file, such as rw-r--r--
     * @throws IOException if the file does not exist
     */
    public String getPermissions() throws IOException {
        return PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath()));
    }
}
