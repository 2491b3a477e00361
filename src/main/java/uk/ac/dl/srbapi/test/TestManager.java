/*
 * Downloads one SRB collection through SRBFileManager with a proxy file plus a default user,
 * domain and password, then prints the absolute local path of the File it returns.
 */
package uk.ac.dl.srbapi.test;

import java.io.File;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import uk.ac.dl.srbapi.srb.SRBFileManager;

public class TestManager {

    private static Logger log = Logger.getLogger(TestManager.class);

    public TestManager() throws Exception {

        // BasicConfigurator attaches a console appender to the root logger first, and the property
        // file read next adds its own settings on top.
        BasicConfigurator.configure();
        String conf = "log4j.properties";
        PropertyConfigurator.configure(getClass().getResource(conf));

        SRBFileManager man = new SRBFileManager();
        man.setCredentials("srb.project.example", 5544, new File("c:/x509up_u_user01"));
        man.setDefaultUser("user01");
        man.setDefaultDomain("eminerals");
        man.setDefaultPass("<password>");
        man.setFolderFilesOnly(true);
        File file1 = man.getSRBFile(new String[]{"srb://srb.project.example:5544/home/sam_sample.eminerals/urazole/KOXRIY_sym"});


        System.out.println(file1.getAbsolutePath());
    }

    public static void main(String[] args) throws Exception {
        TestManager e = new TestManager();
    }
}
