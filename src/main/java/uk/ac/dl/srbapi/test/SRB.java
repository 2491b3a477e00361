/*
 * Opens an SRB file system with a GSI account built from a local proxy file and a CA certificate
 * directory. It prints the home collection's permissions, connection state and listing, then
 * closes the connection. All of the work runs in the constructor, so main performs one connect,
 * list and close cycle.
 */
package uk.ac.dl.srbapi.test;

import edu.sdsc.grid.io.srb.SRBAccount;
import edu.sdsc.grid.io.srb.SRBFile;
import edu.sdsc.grid.io.srb.SRBFileSystem;

import java.io.File;

import org.apache.log4j.PropertyConfigurator;

public class SRB {

    public SRB() throws Exception {
        String conf = "log4j.properties";
        PropertyConfigurator.configure(getClass().getResource(conf));
        // On Windows, toURI().getPath() turns c:\x509up_u_user01 into /c:/x509up_u_user01, and
        // that text fills the account's password argument.
        String p = new File("c:\\x509up_u_user01").toURI().getPath();
        SRBAccount acc = new SRBAccount("srbhost.example", 7640, "user01", p, "/tdlszone/home/user01.tdls", "tdls", "tdlszone");
        // 51 = GSI_AUTH
        acc.setOptions(51);
        acc.setVersion("SRB-3.4jargon_v1.4.25&G");
        System.out.println(acc.getVersion());
        acc.setCertificateAuthority("C:/Documents and Settings/user01/.globus/certificates");
        SRBFileSystem srbFileSystem = new SRBFileSystem(acc);
        SRBFile rootSRBFile = new SRBFile(srbFileSystem, "/tdlszone/home/user01.tdls");

        System.out.println(rootSRBFile.getPermissions());
        System.out.println("" + srbFileSystem.isConnected());
        // list() returns the entry names of the home collection, and each one is printed on its
        // own line.
        String[] files = rootSRBFile.list();
        System.out.println("List home directory");
        for (int i = 0; i < files.length; i++) {
            System.out.println(files[i]);
        }
        SRBFile empty2 = new SRBFile(srbFileSystem, "/ngs/home/alex-sample.ngs/empty2");
        srbFileSystem.close();
        srbFileSystem = null;
    }

    public static void main(String[] args) throws Exception {
        SRB e = new SRB();
    }
}
