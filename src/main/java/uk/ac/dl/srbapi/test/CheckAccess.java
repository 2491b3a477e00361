/*
 * Builds two AccessInfo records with ids 0 and 1 that point at the same SRB URL, has an
 * SRBFileManager holding a proxy file check them, and prints each record's read flag. Logging is
 * configured from a classpath resource first. The call to checkAccess comes after setCredentials,
 * and the results are read back from the same objects that were passed in.
 */
package uk.ac.dl.srbapi.test;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import uk.ac.dl.srbapi.srb.SRBFileManager;
import uk.ac.dl.srbapi.util.AccessInfo;

public class CheckAccess {

    private static Logger log = Logger.getLogger(TestManager.class);

    public CheckAccess() throws Exception {
        String conf = "log4j.properties";
        PropertyConfigurator.configure(getClass().getResource(conf));
        Collection<AccessInfo> info = new ArrayList<AccessInfo>();
        for (int i = 0; i < 2; i++) {
            AccessInfo in = new AccessInfo();
            // The int is joined to an empty string and then parsed, so the ids come out as 0L and
            // 1L.
            in.setId(Long.parseLong(i + ""));
            in.setSrbUrl("srb://dfdfd:676/ngs/home/alex-sample.ngs");
            info.add(in);
        }

        SRBFileManager man = new SRBFileManager();

        man.setCredentials("srb1.grid.example", 5544, new File("c:/x509up_u_user01"));
        log.info("fdf");
        System.out.println("tt");
        man.checkAccess(info);
        for (AccessInfo in2 : info) {
            System.out.println("" + in2.isRead());
        }
    }

    public static void main(String[] args) throws Exception {
        CheckAccess e = new CheckAccess();
    }
}
