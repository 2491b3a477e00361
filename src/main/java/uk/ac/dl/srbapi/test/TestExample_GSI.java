/*
 * Fetches one SRB file through SRBFileManager with a Globus proxy, then prints the manager's
 * timing figures and exits the JVM. Optional arguments override the default SRB URL, host, port
 * and proxy path. Credentials are set twice, first from a loaded proxy and then from the proxy
 * file path, before getSRBFile runs.
 */
package uk.ac.dl.srbapi.test;

import java.io.File;

import org.apache.log4j.PropertyConfigurator;
import org.globus.common.CoGProperties;

import uk.ac.dl.srbapi.cog.CogUtil;
import uk.ac.dl.srbapi.srb.SRBFileManager;

/**
 * Test example of how to use gsi and SRBFileManager
 * Usage java TestExample_GSI 
 *
 */
public class TestExample_GSI {

    private String srbfile = "srb://server/ngs/home/alex-sample.ngs/test";
    private String hostname = "srb1.grid.example";
    /**
     * The default proxy path comes from the CoG Kit default properties when each instance is
     * created.
     */
    private String proxy_file_location = CoGProperties.getDefault().getProxyFile();
    private int port = 5544;

    public TestExample_GSI(String[] args) throws Exception {
        int length = args.length;
        String conf = "log4j.properties";
        PropertyConfigurator.configure(getClass().getResource(conf));

        if (!(length == 0)) {

            if (args[0] != null && args[0].equalsIgnoreCase("usage")) {
                System.out.println("Usage:  java TestExample_GSI srbFile hostname port proxy_file_location");
                return;
            } else {
                if (args[0] != null) {
                    srbfile = args[0];
                }
                if (length > 2 && args[2] != null) {
                    hostname = args[1];
                    // Port text that is not a number throws NumberFormatException out of the
                    // constructor.
                    port = new Integer(args[2]);
                    System.out.println("Hostname: " + hostname + " and port: " + port);
                }
                if (length > 3 && args[3] != null) {
                    proxy_file_location = args[3];
                }
            }
        }

        SRBFileManager th = new SRBFileManager();
        th.setCredentials(hostname, port, CogUtil.loadProxy(proxy_file_location));
        th.setCredentials(hostname, port, new File(proxy_file_location));

        File file1 = th.getSRBFile(srbfile);

        System.out.println("" + th.getTimeStats());

        th = null;
        System.exit(0);
    }

    public static void main(String[] args) throws Exception {
        TestExample_GSI e = new TestExample_GSI(args);
    }
}
