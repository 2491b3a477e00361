/*
 * Downloads one SRB file on an SRBFileManagerThread with a username and password. It prints the
 * percentage every two seconds until the worker finishes or records an exception. Then it prints
 * the returned path and timings, or the exception, and exits the JVM. Optional arguments replace
 * the defaults for the file, user, password and expected size.
 */
package uk.ac.dl.srbapi.test;

import uk.ac.dl.srbapi.srb.SRBFileManagerThread;

/**
 * Thread Test Example
 * Example that shows how to use the thread (SRBFileManagerThread)
 */
public class ThreadTestExample {

    private String srbfile = "srb://server//ESCPC10/home/user0.test1/file1";
    private String password = "<password>";
    private String username = "user0";
    /**
     * The expected size passed along with the file stays 0 unless a fourth argument is given.
     */
    private long size = 0;

    public ThreadTestExample(String[] args) throws Exception {
        int length = args.length;

        // Arguments are positional: file, user, password, size. User and password are taken
        // together only when at least three arguments are given. For example "f u p 2048" sets the
        // size to 2048, while "f u" keeps the default user and password.
        if (!(length == 0)) {

            if (args[0] != null && args[0].equalsIgnoreCase("usage")) {
                System.out.println("Usage:  java ThreadTestExample srbFile srbUsername srbPassword srbFileSize");
                return;
            } else {
                if (args[0] != null) {
                    srbfile = args[0];
                }
                if (length > 2 && args[2] != null) {
                    username = args[1];
                    password = args[2];
                    // Only the username is echoed, and the password is masked.
                    System.out.println("Username: " + username + " and password: ********");
                }
                if (length > 3 && args[3] != null) {
                    size = Long.parseLong(args[3]);
                }
            }
        }

        SRBFileManagerThread th = new SRBFileManagerThread();
        //set remote file
        th.setSRBFile(srbfile, size);
        th.setCredentials(username, password);
        // start the thread / file download/copy
        th.start();
        //keep polling to see if we are finished
        System.out.println("Percent complete...");
        // The loop ends on either condition, and getFile is read only when no exception was
        // recorded.
        while (!th.isFinished() && th.getException() == null) {
            if (th.getException() == null) {
                System.out.println(th.getPercentageComplete() + " %");
                Thread.sleep(2000);
            }


        }

        System.out.println("");
        //check for any exceptions
        if (th.getException() == null) {
            System.out.println("No errors");
            System.out.println("Returned file path is: " + th.getFile().getAbsolutePath());
            System.out.println(th.getTimeStats());
        } else {
            System.out.println("Exception: " + th.getException());
        }
        th = null;
        System.exit(0);
    }

    public static void main(String[] args) throws Exception {
        ThreadTestExample e = new ThreadTestExample(args);
    }
}
