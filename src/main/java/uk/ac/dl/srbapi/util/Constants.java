package uk.ac.dl.srbapi.util;

import java.io.File;

/**
 * Settings shared by the SRB classes.
 */
public class Constants {

    /**
     * The lowest port of the firewall range.  Not final: GenericSRB.setFireWallPorts changes it.
     */
    public static int MIN_PORT = 64000;

    /**
     * The highest port of the firewall range.  Not final: GenericSRB.setFireWallPorts changes it.
     */
    public static int MAX_PORT = 65250;

    /**
     * The prefix of the scratch download folders, in the system temp folder.  Callers append a
     * random number to it.
     */
    public static final String DOWNLOAD_DIR = new File(System.getProperty("java.io.tmpdir"), "jargondownload").getPath();
}
