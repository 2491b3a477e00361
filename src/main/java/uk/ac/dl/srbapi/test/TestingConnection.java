/*
 * Fetches one SRB collection with SRBFileManager, set up with a proxy file, folder-files-only
 * mode, and a default user, domain and password. c:/ddfg.zip is passed as the local target file.
 * main configures logging from a fixed file path before the constructor runs, so every log call
 * made during the download uses that setup.
 */
package uk.ac.dl.srbapi.test;

import java.io.File;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import uk.ac.dl.srbapi.srb.SRBFileManager;

/**
 * Connection test
 * Downloads the files of an SRB folder into a local zip file
 */
public class TestingConnection {

    private static Logger log = Logger.getLogger(TestingConnection.class);

    public TestingConnection() throws Exception {

        SRBFileManager man = new SRBFileManager();
        man.setCredentials("srb.project.example", 5544, new File("c:/x509up_u_user01"));
        man.setFolderFilesOnly(true);
        man.setDefaultUser("user01");
        man.setDefaultDomain("eminerals");
        man.setDefaultPass("<password>");

        File file1 = man.getSRBFile(new String[]{"srb://srb.project.example:5544/home/sam_sample.eminerals/urazole/KOXRIY_sym"}, new File("c:/ddfg.zip"));


    }

    public static void main(String[] args) throws Exception {
        PropertyConfigurator.configure("c:/log4j.properties");
        TestingConnection e = new TestingConnection();
    }
}
