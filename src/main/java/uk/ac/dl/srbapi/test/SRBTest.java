/*
 * Connects to SRB with a password account and encrypted authentication, and sets a firewall port
 * range. It prints the home collection's permissions, connection state and listing. Next it lists
 * a second collection and prints read access for that collection and for each plain file inside
 * it, then closes the file system.
 */
package uk.ac.dl.srbapi.test;

import edu.sdsc.grid.io.GeneralFile;
import edu.sdsc.grid.io.srb.SRBAccount;
import edu.sdsc.grid.io.srb.SRBFile;
import edu.sdsc.grid.io.srb.SRBFileSystem;

public class SRBTest {

    public SRBTest() throws Exception {

        SRBAccount acc = new SRBAccount("srb.project.example", 5544, "user01", "<password>", "/eminzone/home/user01.eminerals", "eminerals", "eminerals");

        // 53 = ENCRYPT1
        acc.setOptions(53);

        acc.setVersion("SRB-3.3.1jargon_v1.4.25&G");
        System.out.println(acc.getVersion());

        SRBFileSystem srbFileSystem = new SRBFileSystem(acc);
        // The range 64000 to 65250 is set before the first permission or listing call on this file
        // system.
        srbFileSystem.setFirewallPorts(64000, 65250);
        SRBFile rootSRBFile = new SRBFile(srbFileSystem, "/eminzone/home/user01.eminerals");

        System.out.println(rootSRBFile.getPermissions());

        System.out.println("" + srbFileSystem.isConnected());
        String[] files = rootSRBFile.list();
        System.out.println("List home directory");
        for (int i = 0; i < files.length; i++) {
            System.out.println(files[i]);
        }

        SRBFile empty2 = new SRBFile(srbFileSystem, "/home/sam_sample.eminerals/urazole/KOXRIY_sym");

        GeneralFile[] files2 = empty2.listFiles();
        System.out.println(empty2.canRead());

        for (GeneralFile file2 : files2) {
            // Only entries that report isFile get a canRead line, so subcollections in the listing
            // are skipped.
            if (file2.isFile()) {

                System.out.println(file2.canRead());
            }
        }

        srbFileSystem.close();
        srbFileSystem = null;
    }

    public static void main(String[] args) throws Exception {
        SRBTest e = new SRBTest();
    }
}
