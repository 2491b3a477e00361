package uk.ac.dl.srbapi.srb;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

import org.apache.log4j.Logger;

import uk.ac.dl.srbapi.util.AccessInfo;
import uk.ac.dl.srbapi.util.Constants;
import uk.ac.dl.srbapi.util.IOTools;
import uk.ac.dl.srbapi.util.SRBTools;

/**
 * This class is used to get the SRB files.  This is blocking and it wait for the SRB files to be downloaded.
 * This class should be extended and given an application feature.  All settings must be made before the get methods.
 * SRBFileManagerThread will allow this to be non blocking allowing you to check for the total download size and amount
 * downloaded.
 *
 * Download time information in Milliseconds  or seconds is provided, primarily aimed at benchmarking and analysing file transfer
 * rates.</br>
 * <ul/> <i>totalTime</i> is time to get file using SRB API and create a file. </li>
 * <li><i>sRBDownloadTime</i> is time to retrieve file from SRB with the given SRB location (application layer)</li>
 * <li><i>sRBGetFileSizeTime</i> is time to get file size from SRB (application layer)</li>
 * </p>
 * @see uk.ac.dl.srbapi.srb.SRBFileManagerThread
 * @see uk.ac.dl.srbapi.srb.GenericSRB
 * 
 * 
 */
public class SRBFileManager extends GenericSRB{

    private static Logger log = Logger.getLogger(SRBFileManager.class);
    /**
     * This shadows GenericSRB.totalsize, so the rate figures in GenericSRB never see the size
     * summed here.
     */
    private long totalsize;

    /**
     * dest shadows GenericSRB.dest. Only this class's copy is set and read here.
     */
    private File downloaddir, dest;

    /**
     *
     * @param file the file to insert
     * @param folderURI the srb uri or path; null or empty for the home collection
     * @param resource the resource
     * @throws Exception
     */
    public void putFile(File file, String folderURI, String resource)throws Exception{
        // This fails fast, before a connection is opened.
        checkCreds();
        try {
            getMdasLocation();
            getConnection();
            srb.putFile(file, SRBTools.getSRBPath(folderURI), resource);
        } catch (Exception e) {
            log.error("Exception throw getting connection", e);

            try {
                srb.disconnect();
            } catch (Exception ee) {
            }
            throw e;
        } finally{
            try {
                srb.disconnect();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Use default mdas location
     */
    public SRBFileManager() {

    }

    /**
     * Set the local mdas location.
     * @param mdasLocation the location i.e. "/mnt/mdas"
     */
    public SRBFileManager(String mdasLocation) {
        setLocalMdasLocation(mdasLocation);
    }

    /**
     * Gets a file from SRB and returns as file
     *
     * @param srbURL the url of the SRB file
     *
     * @return the SRB file which could be zip if more than one file
     *
     * @throws Exception if something went wrong getting the SRB file
     */
    public File getSRBFile(String srbURL) throws Exception {

        getSRBFileImpl(new String[]{srbURL}, null);
        return srbfile;
    }

    /**
     * Gets files from SRB and returns as file
     *
     * @param srbURL the url of the SRB file
     *
     * @return the SRB file which could be zip if more than one file
     *
     * @throws Exception if something went wrong getting the SRB file
     */
    public File getSRBFile(String[] srbURL) throws Exception {

        getSRBFileImpl(srbURL, null);
        return srbfile;
    }


    /**
     * Gets the total size of a SRB file or directory from SRB
     *
     * @param srbURL the url to check
     *
     * @return the size in bytes
     *
     * @throws Exception if something went wrong getting the SRB file
     */
    public long getTotalSRBSize(String srbURL)throws Exception{
      return getTotalSRBSize(new String[]{srbURL});
    }

    /**
     * Gets the total size of SRB files or directories from SRB
     *
     * @param srbURL the urls to check
     *
     * @return the sum of all file sizes in bytes
     *
     * @throws Exception if something went wrong getting the SRB file
     */
    public long getTotalSRBSize(String[] srbURL)throws Exception{
        checkCreds();
        try {
            getMdasLocation();
            getConnection();
            for(int i=0;i<srbURL.length;i++){
                // The caller's array is rewritten in place with SRB paths.
                srbURL[i]= SRBTools.getSRBPath(srbURL[i]);
            }
            log.debug("Getting size of file");
            // The field is reset, so each call returns the size of what it was asked about.
            totalsize = 0;
            for(int i=0;i<srbURL.length;i++){
                totalsize += srb.getSize(srbURL[i]);
            }


            log.info("Total size of download is " + totalsize);

        } catch (Exception e) {
            log.error("Exception throw getting connection", e);

            try {
                srb.disconnect();
            } catch (Exception ee) {
            }
            throw e;
        } finally {
            try {
                srb.disconnect();
            } catch (Exception e) {
            }
        }
        return totalsize;
    }

    /**
    * Gets a file from SRB and stores as file file on disk
    *
    * @param srbURL the url of the SRB file
    * @param dest the file to stored
    *
    * @throws Exception if something went wrong getting the SRB file
    */
    public void getSRBFile(String srbURL, File dest) throws Exception {
        getSRBFileImpl(new String[]{srbURL}, dest);
    }

    /**
    * Gets the SRB files and stores as file to dest on disk
    *
    * @param srbURL the url of the SRB file
    * @param dest the file to stored
    *
    * @return the file stored, dest
    *
    * @throws Exception if something went wrong getting the SRB file
    */
    public File getSRBFile(String[] srbURL, File dest) throws Exception {
        getSRBFileImpl(srbURL, dest);
        return srbfile;
    }

    /**
     * Checks read access for files or directories
     *
     * @param info a collection of access information which will contain the read access after the method returns
     * @throws Exception if something went wrong getting the SRB file or proxy
     */

    public void checkAccess(Collection<AccessInfo> info)throws Exception{
        checkCreds();
        try {
            getMdasLocation();
            getConnection();
            getAccessInformation(info);

        } catch (Exception e) {
            log.error("Exception throw getting connection", e);

            try {
                srb.disconnect();
            } catch (Exception ee) {
            }
            throw e;
        } finally {
            try {
                srb.disconnect();
            } catch (Exception e) {
            }
        }

    }

    private void getSRBFileImpl(String[] srb_URL, File dest) throws Exception {

        checkCreds();
        checkSRBFiles(srb_URL);


        // A call without a destination clears the one an earlier call gave, and the result of an
        // earlier call is dropped, so a failure here never deletes it.
        this.dest = dest;
        srbfile = null;

        // A random suffix gives each call its own scratch directory.
        downloaddir = SRBUtil.setDownloadDir(Constants.DOWNLOAD_DIR + Math.random());

        // Not threaded, so showTimeStats logs only the total API time.
        isThread = false;

        // 100 only appears in the error log message.
        this.getSRBFileActionImpl(srb_URL, 100);

        log.debug("Downloaded file is " + srbfile.getAbsolutePath());
    }


    private void getSRBFileActionImpl(String[] srbURL, int operation) throws Exception {



        try {
            starttime = System.currentTimeMillis();
            // The size is not fetched on this path, so the size time is zero and the download time
            // equals the total time.
            findsizetime = starttime;
            getMdasLocation();
            getConnection();
            // A single file is left unzipped unless zipFile was set.
            isFile = isFile();

        } catch (Exception e) {
            log.error("Exception throw getting connection", e);

            try {
                srb.disconnect();
            } catch (Exception ee) {
            }
            throw e;
        }


        try {
            log.debug("Downloading to " + downloaddir);

            for(int i=0;i<srbURL.length;i++){
                // With several URLs, srbfile ends up as the last result. In that case it is then
                // replaced by the zip.
                srbfile = srb.getFile(srbURL[i], downloaddir, folderFileOnly);
                log.debug("Downloaded "+srbURL[i]);
            }

            log.debug("Download complete");

            // The result is zipped when asked for, or whenever more than one file or a folder was
            // fetched.
            if(zipFile){
                zipFile(downloaddir);
            }
            else if (!isFile) {

                zipFile(downloaddir);


            }


            if (dest != null) {

                log.debug("Copying file from " + srbfile.getAbsolutePath() + " to " + dest.getAbsolutePath());

                // After the copy, the source is removed and srbfile points at dest.
                IOTools.fileCopy(srbfile, dest);
                IOTools.deleteDirectory(srbfile);
                srbfile = dest;
            }

            totaltime = System.currentTimeMillis();

            showTimeStats(0);



        } catch (Exception retrieveException) {

            log.error("Error with SRB operation " + operation + ": " + Arrays.toString(srbURL), retrieveException);

            // srbfile may already be dest if the failure came after the copy, so dest is deleted
            // too.
            if (srbfile != null) {
                //srbfile in the case it was given the location of the actual file
                log.info("Deleting created file: " + srbfile.getAbsolutePath());
                srbfile.delete();
            }

            throw retrieveException;
        } finally{

            try{srb.disconnect();}catch(Exception e){}
            // The scratch directory is only removed when the result was zipped beside it. A single
            // unzipped file keeps its directory.
            if(!isFile){
                IOTools.deleteDirectory(downloaddir);
            }

            
        }
    }


}
