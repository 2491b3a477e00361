package uk.ac.dl.srbapi.srb;

import java.io.File;

import org.apache.log4j.Logger;

import uk.ac.dl.srbapi.util.Constants;
import uk.ac.dl.srbapi.util.IOTools;
import uk.ac.dl.srbapi.util.SRBTools;

/**
 * This class is used to get the SRB files.  Once started it runs in its own thread
 * allowing you to check for the total download size and amount downloaded.
 *
 * This class should be extended and given an application feature.  All settings must be made before the get methods.
 *
 * @see uk.ac.dl.srbapi.srb.SRBFileManager
 * @see uk.ac.dl.srbapi.srb.GenericSRB
 * 
*/
public class SRBFileManagerThread extends GenericSRB {

    private static Logger log = Logger.getLogger(SRBFileManagerThread.class);
    /**
     * This is true when the caller supplied the size, so run skips the getSize calls to SRB.
     */
    private boolean gotTotalSize = false;
    private volatile boolean isfinished = false, isfinisheddownloading = false;
    private volatile Exception exception;
    private File downloaddir;
    private boolean copied = false;
    private volatile long downloadsize = 0;


    /**
     * The counter thread polls this to know when to stop measuring.
     */
    private boolean isFinishedDownloading() {
        return isfinisheddownloading;
    }

    /**
     * Returns true once the download has finished or failed, Exception will be null if all okay
     */
    public boolean isFinished() {
        return isfinished;
    }

    /**
     * If an exception was thrown, it will be stored here
     *
     * @return the exception thrown, or null if none
     */
    public Exception getException() {
        return exception;
    }

    /**
     * Uses the default mdas location.
     */
    public SRBFileManagerThread() {
    }

    /**
     * Uses the mdas location give
     *
     * @param mdasLocation location of the mdas i.e. "/mnt/mdas"
     */
    public SRBFileManagerThread(String mdasLocation) {
        setLocalMdasLocation(mdasLocation);
    }

    /**
     * Sets the SRB file URIs to download.  Once the thread is started you must check the getSize() and getTotlalSize()
     * to see when it has finished.
     *
     * @param srb_URL the urls of the SRB files
     */
    public void setSRBFile(String[] srb_URL)throws Exception{
         setSRBFileImpl(srb_URL, 0, null);
    }

    /**
     * Sets the SRB file URIs to download.  Once the thread is started you must check the getSize() and getTotlalSize()
     * to see when it has finished.
     *
     * @param srb_URL the urls of the SRB files
     */
    public void setSRBFile(String[] srb_URL, File dest)throws Exception{
         setSRBFileImpl(srb_URL, 0, dest);
    }

    /**
     * Sets the SRB file URIs to download.  Once the thread is started you must check the getSize() and getTotlalSize()
     * to see when it has finished.  <b>Providing the total size of the download will speed up the total time since this
     * will not have to be determined</b>
     *
     * @param srb_URL the urls of the SRB files
     * @param bytes the total number of bytes to be downloaded
     */
    public void setSRBFile(String[] srb_URL, long bytes)throws Exception{
         setSRBFileImpl(srb_URL, bytes, null);
    }

    /**
     * Sets the SRB file URIs to download.  Once the thread is started you must check the getSize() and getTotlalSize()
     * to see when it has finished.  <b>Providing the total size of the download will speed up the total time since this
     * will not have to be determined</b>
     *
     * @param srb_URL the urls of the SRB files
     * @param bytes the total number of bytes to be downloaded
     */
    public void setSRBFile(String[] srb_URL, long bytes, File dest)throws Exception{
         setSRBFileImpl(srb_URL, bytes, dest);
    }


     /**
     * Sets a SRB file URI to download.  Once the thread is started you must check the getSize() and getTotlalSize()
     * to see when it has finished.
     *
     * @param srb_URL the url of the SRB file
     */
    public void setSRBFile(String srb_URL)throws Exception{
         setSRBFileImpl(srb_URL, 0, null);
    }

    /**
     * Sets a SRB file URI to download.  Once the thread is started you must check the getSize() and getTotlalSize()
     * to see when it has finished.
     *
     * @param srb_URL the url of the SRB file
     */
    public void setSRBFile(String srb_URL, File dest)throws Exception{
         setSRBFileImpl(srb_URL, 0, dest);
    }

    /**
     * Sets a SRB file URI to download.  Once the thread is started you must check the getSize() and getTotlalSize()
     * to see when it has finished.  <b>Providing the total size of the download will speed up the total time since this
     * will not have to be determined</b>
     *
     * @param srb_URL the url of the SRB file
     * @param bytes the total number of bytes to be downloaded
     */
    public void setSRBFile(String srb_URL, long bytes)throws Exception{
         setSRBFileImpl(srb_URL, bytes, null);
    }

    /**
     * Sets a SRB file URI to download.  Once the thread is started you must check the getSize() and getTotlalSize()
     * to see when it has finished.  <b>Providing the total size of the download will speed up the total time since this
     * will not have to be determined</b>
     *
     * @param srb_URL the url of the SRB file
     * @param bytes the total number of bytes to be downloaded
     */
    public void setSRBFile(String srb_URL, long bytes, File dest)throws Exception{
         setSRBFileImpl(srb_URL, bytes, dest);
    }

    private void setSRBFileImpl(String srb_URL, long bytes, File dest)throws Exception{
        setSRBFileImpl(new String[]{srb_URL}, bytes, dest);
    }

    private void setSRBFileImpl(String[] srb_URL, long bytes, File dest)throws Exception{
        checkSRBFiles(srb_URL);

        // A call without a destination clears the one an earlier call gave.
        this.dest = dest;
        // 0 means the size is unknown, and run then fetches it from SRB.
        if(bytes!=0){
            log.debug("total size given as "+bytes);
            gotTotalSize=true;
            totalsize=bytes;
        }

        isThread=true;
        // Each call picks a new random scratch directory.
        downloaddir = SRBUtil.setDownloadDir(Constants.DOWNLOAD_DIR+Math.random());
        log.debug("Downloaded file is " + downloaddir.getAbsolutePath());
    }

    /**
     * Stops the download and deletes the downloaded files.
     */

    public void stopDownload() {
        try {
            // The flags are set first so the counter thread exits and isFinished is true even if a
            // later step throws. A failed disconnect, or none yet to close, does not skip the rest.
            isfinisheddownloading = true;
            isfinished = true;
            try{srb.disconnect();}catch(Exception e){}
            if(!isFile){
                IOTools.deleteDirectory(downloaddir);
            }
            this.stop();
        } catch (Exception d) {
           
        }

    }

    protected void setSize(long size) {

        downloadsize=size;

    }

    protected void setisFinished(boolean finished) {
        // This is stamped on every call, including failures, so the total time runs to the moment
        // of finishing or failing.
        totaltime = System.currentTimeMillis();
        isfinished = finished;
    }

    /**
     * The current size of downloaded files
     *
     * @return the current size of downloaded file/s
     */
    public long getSize() {
        return downloadsize;
    }

    /**
     * Gets the total download size
     *
     * @return the total size of download in bytes
     */
    public long getTotalSize() {
        return totalsize;
    }

    /**
     * Returns the precentage complete of the file/s being downloaded.  <b>By no means is this a valid
     * number it is just a guide.</b>
     * 
     * @return the percentage complete 1-99
     */
    public int getPercentageComplete() {

        // Once the data has arrived, this stays at 99 and never reports 100.
        if (isfinisheddownloading) {
            return 99;
        }
        if ((totalsize != 0 && totalsize == downloadsize)) {
            // zipping and copying may still follow, so this never reports 100
            copied = true;
            return 99;
        }


        // When the total is unknown, 1 is returned to show the download has started.
        if (totalsize == 0) {
            return 1;
        }

        log.info("Downloaded " + downloadsize + " bytes from a total of " + totalsize + " bytes");
        // For example, 512 of 1024 gives 50. 1 of 1000 rounds to 0 and is shown as 1. 995 of 1000
        // rounds to 100 and is shown as 99.
        int percent = Math.round(((float) downloadsize / totalsize) * 100);
        if (percent == 100) {
            // getFile() should be called to get the file
            return 99;
        } else if (percent == 0) {
            percent = 1;
        }
        return percent;
    }

    @Override
    public void run(){
            // A setup failure is never thrown out of run. It is stored before the finished flag is
            // set, so callers must poll isFinished and getException. Any failure ends the counter.
            try {
                setUpDownloadInfo();
                getMdasLocation();
                getConnection();
                isFile = isFile();
                getTotalDownloadSize();
            } catch (Exception e) {
                exception = e;
                isfinisheddownloading = true;
                setisFinished(true);
                try {
                    srb.disconnect();
                } catch (Exception ee) {
                }
                return;
            }
            


            try {
            log.debug("Downloading to " + downloaddir);

            for(int i=0;i<srbURL.length;i++){
                srbfile = srb.getFile(srbURL[i], downloaddir, folderFileOnly);
                log.debug("Downloaded "+srbURL[i]);
            }

            log.debug("Download complete");
            // This is set before zipping and copying, so the counter stops and the percentage
            // holds at 99 during those steps.
            isfinisheddownloading = true;

            if (zipFile) {
                zipFile(downloaddir);
            }
            else if (!isFile) {
                zipFile(downloaddir);
            }

            if (dest != null) {
                log.debug("Copying file from " + srbfile.getAbsolutePath() + " to " + dest.getAbsolutePath());

                IOTools.fileCopy(srbfile, dest);
                IOTools.deleteDirectory(srbfile);
                srbfile = dest;
            }

            showTimeStats(0);
            // The finished flag is set only after the copy to dest, so getFile then returns the
            // final location.
            setisFinished(true);


            }

            catch(Exception retrieveException){
                log.error("Error with SRB download", retrieveException);
                // The exception is stored before the finished flag, so a caller polling isFinished
                // can then read it.
                exception = retrieveException;
                isfinisheddownloading = true;
                setisFinished(true);
                

                // srbfile may already be dest if the failure came after the copy, so dest is
                // deleted too.
                if (srbfile != null) {
                    //srbfile in the case it was given the location of the actual file
                    log.info("Deleting created file: " + srbfile.getAbsolutePath());
                    srbfile.delete();
                }
            } finally{
                try{srb.disconnect();}catch(Exception e){}
                // The scratch directory is kept for a single unzipped file and removed otherwise.
                if(!isFile){
                    IOTools.deleteDirectory(downloaddir);
                }
                
            }
  
    }

    private void createCounterThread(final File file_directory) {



        // This polls the directory size once a second until isFinishedDownloading is true, so
        // getSize and getPercentageComplete lag by up to a second.
        Thread count = new Thread() {

            @Override
            public void run() {

                
                log.info("Starting counter thread on directory: " + file_directory);
                while (!isFinishedDownloading()) {
                    try {

                        // Exceptions are swallowed so a failed size read does not end the counter.
                        setSize(IOTools.getSize(file_directory));
                        

                        Thread.sleep(1000);
                    } catch (Exception hmmSpooky) {
                    }

                }
                log.info("Ending counter thread");

            }
        };
        // As a daemon, the counter thread never keeps the JVM alive on its own.
        count.setDaemon(true);
        count.start();
    }


    private void setUpDownloadInfo() throws Exception {
        log.debug("Checking download info");
        try {
            starttime = System.currentTimeMillis();
            // This throws if no setSRBFile call was made before start.
            check();
            // The counter starts before connecting, so it already runs during the size lookup.
            createCounterThread(downloaddir);
            for (int i = 0; i < srbURL.length; i++) {
                srbURL[i]=SRBTools.getSRBPath(srbURL[i]);
            }
        } catch (Exception e) {
            log.error("Error setting up SRB URLs", e);
            exception = e;
            setisFinished(true);
            throw e;
        }
    }

    private void getTotalDownloadSize() throws Exception {
        log.debug("Checking total size");
        try {
            if (!gotTotalSize) {
                for(int i=0;i<srbURL.length;i++){
                    totalsize += srb.getSize(srbURL[i]);
                }


                log.info("Total size of download is " + totalsize);
            }

            // This is stamped even when the size was given, so the size time then covers only
            // connection setup.
            findsizetime = System.currentTimeMillis();
        } catch (Exception t) {
            log.warn("Unable determine download size", t);
            exception = t;
            // The exception is recorded here as well as rethrown; run's catch then sets the
            // finished flag.
            throw t;
        }
    }
}
