/*
 * Stand-in for JARGON's edu.sdsc.grid.io.local.LocalFile (JARGON is served by no registry).
 */
package edu.sdsc.grid.io.local;

import edu.sdsc.grid.io.GeneralFile;

import java.io.File;

/**
 * A file on the local disk.
 */
public class LocalFile extends GeneralFile {

    /**
     * @param file the local file
     */
    public LocalFile(File file) {
        super(file, file.getAbsolutePath());
    }

    /**
     * @param dir the folder, which need not exist yet
     * @param name the name of the file in it
     */
    public LocalFile(File dir, String name) {
        this(new File(dir, name));
    }

    /**
     * @return the local file
     */
    public File getFile() {
        return file;
    }
}
