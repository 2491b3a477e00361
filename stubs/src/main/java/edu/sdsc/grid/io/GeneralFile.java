/*
 * Stand-in for JARGON's edu.sdsc.grid.io.GeneralFile (JARGON is served by no registry).
 * Every file of the stand-in, local or SRB, is backed by a local file.
 */
package edu.sdsc.grid.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;

/**
 * A local or SRB file, backed by a local file.
 */
public abstract class GeneralFile {

    /**
     * The local file that holds the data.
     */
    protected final File file;
    private final String path;

    /**
     * @param file the local file that holds the data
     * @param path the path that getAbsolutePath gives
     */
    protected GeneralFile(File file, String path) {
        this.file = file;
        this.path = path;
    }

    /**
     * @return the path of this file in its own file system
     */
    public String getAbsolutePath() {
        return path;
    }

    /**
     * @return true if this is a plain file
     */
    public boolean isFile() {
        return file.isFile();
    }

    /**
     * @return true if the owner-read bit of the backing file is set
     */
    public boolean canRead() {
        try {
            return Files.getPosixFilePermissions(file.toPath()).contains(PosixFilePermission.OWNER_READ);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies this file or folder to target, or into target when it is an existing folder.
     * Folders are copied with all they hold; missing parent folders are made.
     *
     * @param target where the copy goes
     * @throws IOException if the copy fails
     */
    public void copyTo(GeneralFile target) throws IOException {
        copy(file, target.file.isDirectory() ? new File(target.file, file.getName()) : target.file);
    }

    /**
     * Copies source to this file, or into this file when it is an existing folder.
     *
     * @param source what is copied
     * @throws IOException if the copy fails
     */
    public void copyFrom(GeneralFile source) throws IOException {
        source.copyTo(this);
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File child : from.listFiles()) {
                copy(child, new File(to, child.getName()));
            }
        } else {
            to.getAbsoluteFile().getParentFile().mkdirs();
            try (InputStream in = new FileInputStream(from)) {
                Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
