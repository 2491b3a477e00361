/*
 * Prints the total size of a local directory twice every two seconds, once from the recursive walk
 * below and once from IOTools.getSize, so the two figures can be compared. The loop never ends by
 * itself.
 */
package uk.ac.dl.srbapi.test;

import java.io.File;

import uk.ac.dl.srbapi.util.IOTools;

public class Size {

    public Size() throws Exception {
        while (true) {
            System.out.println(getSRBFileSize(new File("c:/jargondownload")));

            System.out.println(IOTools.getSize(new File("c:/jargondownload")));
            try {
                Thread.sleep(2000);
            } catch (Exception e) {
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Size e = new Size();
    }

    public static long getSRBFileSize(File srbFile) throws Exception {
        return getSize(srbFile);
    }

    /**
     * Sums lengths depth-first. A directory holding a 10-byte file and a subfolder with a 5-byte
     * file gives 15, and a plain file gives its own length.
     */
    private static long getSize(File srbfile) throws Exception {
        long size = 0;
        if (srbfile.isDirectory()) {
            String[] children = srbfile.list();
            for (int i = 0; i < children.length; i++) {
                size += getSize(new File(srbfile, children[i]));
            }
        } else {
            size += srbfile.length();
        }
        return size;
    }
}
