/*
 * Runs an SRB collection download on an SRBFileManagerThread and polls its progress every two
 * seconds, calling stopDownload once progress passes 5 percent. Zipping, folder mode, the file and
 * the credentials are all set before start(). Afterwards it logs either the result path and
 * timings or the stored exception, then exits the JVM.
 */
package uk.ac.dl.srbapi.test;

import java.io.File;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import uk.ac.dl.srbapi.srb.SRBFileManagerThread;

/**
 * Thread Test Example
 * Example that shows how to use the thread
 */
public class ThreadTest {

    private static Logger log = Logger.getLogger(ThreadTest.class);

    public ThreadTest() throws Exception {
        String conf = "log4j.properties";
        PropertyConfigurator.configure(getClass().getResource(conf));

        SRBFileManagerThread th = new SRBFileManagerThread();
        th.setZipeFile(true);
        th.setFolderFilesOnly(true);
        th.setSRBFile(new String[]{"srb://srb.project.example:5544/home/sam_sample.eminerals/urazole/KOXRIY_sym"});
        //set credentials
        th.setCredentials("srb.project.example", 5544, new File("c:/x509up_u_user01"));
        th.setDefaultUser("user01");
        th.setDefaultDomain("eminerals");
        th.setDefaultPass("<password>");
        //start the thread
        th.start();
        //keep polling to see if we are finished, stop once past 5 percent

        while (!th.isFinished() && th.getException() == null) {
            if (th.getException() == null) {
                log.info(th.getPercentageComplete() + " %");
                Thread.sleep(2000);
                // Progress is read again after the sleep, so readings of 3 and then 7 percent
                // trigger stopDownload on the second pass. Polling goes on until isFinished is
                // true or an exception appears.
                if (th.getPercentageComplete() > 5) {
                    th.stopDownload();
                }
            }


        }

        log.info("");
        //check for any exceptions
        if (th.getException() == null) {
            log.info("No errors");
            log.info(th.getFile().getAbsolutePath());
            log.info(th.getTimeStats());
        } else {
            log.info("Exception: " + th.getException());
        }

        // This pause runs before System.exit, which ends the JVM whether or not the worker thread
        // is still alive.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        th = null;
        System.exit(0);
    }

    public static void main(String[] args) throws Exception {
        ThreadTest e = new ThreadTest();
    }
}
