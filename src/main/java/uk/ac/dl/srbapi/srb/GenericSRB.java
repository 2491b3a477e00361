package uk.ac.dl.srbapi.srb;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.ietf.jgss.GSSCredential;

import uk.ac.dl.srbapi.cog.CogUtil;
import uk.ac.dl.srbapi.cog.PortalCredential;
import uk.ac.dl.srbapi.util.AccessInfo;
import uk.ac.dl.srbapi.util.Constants;
import uk.ac.dl.srbapi.util.IOTools;
import uk.ac.dl.srbapi.util.SRBTools;

/**
 * This class implements and wraps the JARGON SRB API.
 *
 * @see SRBFileManager
 */
public abstract class GenericSRB extends Thread {

    protected File dest;
    protected String[] srbURL;
    protected Srb srb = null;
    protected boolean isFile = false;
    protected boolean zipFile = false;
    protected boolean folderFileOnly = false;
    protected File srbfile;
    protected long starttime, findsizetime, totaltime, totalsize;
    protected boolean isThread;
    private String defaultUser, defaultPass, defaultDomain;

    
    private static Logger log = Logger.getLogger(GenericSRB.class);

    /**
     * Sets the range for the firewall
     * @param min the minimum port number
     * @param max the maximum port number
     */
    public static void setPorts(int min, int max) {
        log.debug("setting port range to " + min + ":" + max);
        // These are static, so the range applies to every instance. It is read each time
        // getMdasLocation builds a new Srb.
        MAX_PORT = max;
        MIN_PORT = min;
    }

    /**
     * The defaults are copied from Constants when the class loads. Later changes to Constants do
     * not reach these fields.
     */
    protected static int MAX_PORT=Constants.MAX_PORT, MIN_PORT=Constants.MIN_PORT;
    protected static String mdasLocation;
    protected String mdasLocalLocation;

    protected GSSCredential proxy;
    protected String username, password, hostname;
    protected int port;

    protected static String getGlobalMdasLocation() {
        return mdasLocation;
    }

    /**
     * Sets the Mdas Location.  If unset the srb normal defaults will be used.
     * It is probably best to set this before using any of the methods.
     *
     * @param mdasStringLocation the location of the mdas folder i.e. "/mdas".
     */
    public static void setGlobalMdasLocation(String mdasStringLocation) {
        log.debug("setting mdas location to " + mdasStringLocation);
        mdasLocation = mdasStringLocation;
    }

    /**
     * Sets the Mdas Location.  If unset the srb normal defaults will be used.
     * It is probably best to set this before using any of the methods.
     *
     * @param mdasFileLocation the location of the mdas folder i.e. "/mdas".
     */
    public static void setGlobalMdasLocation(File mdasFileLocation) {
        log.debug("setting mdas location to " + mdasFileLocation);
        mdasLocation = mdasFileLocation.getPath();
    }

    /**
     * mdasLocalLocation belongs to this instance, so a location set through one instance's
     * constructor applies to that instance only.
     */
    protected void setLocalMdasLocation(String mdasLocation) {
        log.debug("setting local mdas location to " + mdasLocation);
        mdasLocalLocation = mdasLocation;
    }

    
    /**
     * 0 means unset and checkCreds throws. 1 is the default connection, 2 the portal proxy, 3 user
     * plus proxy, 4 user plus password, 5 host, port and proxy, and 6 host, port and proxy with
     * the default user, password and domain. Any other value falls back to the default connect.
     */
    protected int connectionType = 0;

    /**
     * Sets the connection type directly.  Types 1 and any unknown non-zero type use the
     * normal SRB default values, for example the first connection in the .srb/.MdasEnv file
     * located in your home directory.  Type 2 uses the portal proxy.
     */
    public void setCredentials(int type) {
        // There is no range check. An unknown non-zero value connects with the defaults, and 0
        // leaves credentials unset.
        connectionType=type;
    }

    /**
     * Username/password credentials.  Note this should only be used with a secure connection
     *
     * @param user SRB username
     * @param password SRB password
     */
    public void setCredentials(String user, String password) {
        this.username = user;
        this.password = password;
        // Each overload overwrites the type, so the last call wins. Fields set by earlier calls
        // stay but are ignored.
        connectionType=4;
    }

    /**
     * Credentials if a proxy is already loaded for example by using the portal loader then
     * you would get the proxy object from the portal.
     *
     * @param user the SRB username
     * @param proxy the proxy already loaded
     */
    public void setCredentials(String user, GSSCredential proxy) {
        this.username = user;
        this.proxy = proxy;
        connectionType=3;
    }

    /**
     * Load the proxy from the location on disk and use that to get an SRB connection.
     * @param user the srb username
     * @param proxy_location the location of the proxy on disk i.e. "/tmp/x509up_32622"
     * 
     * @throws Exception if something goes wrong loading the proxy
     */
    public void setCredentials(String user, File proxy_location) throws Exception {
        // If loading fails, the exception propagates before the type changes, so the previous
        // credentials stay in effect.
        GSSCredential cred=CogUtil.loadProxy(proxy_location);
        setCredentials(user, cred);
    }

    /**
     * A proxy is already loaded for example by using the portal loader then
     * you would get the proxy object from the portal.  You need the hostname and port of the srb.
     *
     * @param hostname the hostname of the SRB service
     * @param port the port number of the service
     * @param proxy the proxy of the user
     */
    public void setCredentials(String hostname, int port, GSSCredential proxy) throws Exception {
        this.proxy = proxy;
        this.hostname = hostname;
        this.port = port;
        connectionType=5;
    }

    /**
     * Loads the proxy from the location on disk.  You need the hostname and port of the srb.
     *
     * @param hostname the hostname of the SRB service
     * @param port the port number of the service
     * @param proxy_location the location of the proxy on disk i.e. "/tmp/x509up_32622"
     * 
     * @throws Exception if something goes wrong loading the proxy
     */
    public void setCredentials(String hostname, int port, File proxy_location) throws Exception {
        // If loading fails, the exception propagates before the type changes, so the previous
        // credentials stay in effect.
        GSSCredential cred=CogUtil.loadProxy(proxy_location);
        setCredentials(hostname, port, cred);
    }

    /**
     * This must pass before any connection. 0 means neither setCredentials nor setDefaultUser has
     * been called.
     */
    protected void checkCreds() throws IllegalStateException{
        if(connectionType==0){
            throw new IllegalStateException("Credentials not yet set.  Use srbfilemanager.setCredentials(..)");
        }
    }

    /**
     * srbURL is only set by checkSRBFiles.
     */
    protected void check() throws IllegalStateException {
        if (srbURL == null) {
            throw new IllegalStateException("SRB file(s) to download must be set.  Use srbfilemanager.setSRBFile(..)");
        }
    }

    protected void getConnection() throws Exception {

            // srb is created by getMdasLocation, which must run before this.
            try {
                log.debug("Connection type is "+connectionType);
                if(connectionType==1){
                    srb.connect();
                }else if (connectionType==2){
                    srb.connect(PortalCredential.getPortalProxy());
                }else if (connectionType==3){
                    srb.connect(username, proxy);
                }else if (connectionType==4){
                    srb.connect(username, password);
                }else if (connectionType==5){
                    srb.connect(hostname, port, proxy);
                }else if (connectionType==6){
                    srb.connect(hostname, port, proxy, defaultUser, defaultPass, defaultDomain);
                }
                else {
                    srb.connect();
                }

                if (log.isDebugEnabled()) {
                    log.debug("SRB user information:" + srb.toString());
                }
            } catch (Exception connectException) {
                log.error("Error connecting to SRB", connectException);

                // A failure to disconnect is swallowed so the connect exception is the one that
                // reaches the caller.
                try {
                    srb.disconnect();
                } catch (Exception e) {
                }
                throw connectException;
            }



    }

    protected void getMdasLocation() {

        // An instance location wins over the global one. When both are null, the Srb defaults are
        // used.
        if (mdasLocalLocation == null && mdasLocation == null) {
            srb = new Srb();
        } else {
            String mdas=(mdasLocalLocation ==null) ? mdasLocation : mdasLocalLocation;
            srb = new Srb(mdas);
        }
        // The port range is applied to every new Srb using the current static values.
        srb.setPortRange(MIN_PORT, MAX_PORT);


    }

    protected void checkSRBFiles(String[] srb_URL) throws Exception {
        // A null or empty array is rejected before any element is read.
        if (srb_URL == null || srb_URL.length==0) {
            throw new IllegalArgumentException("Number of SRB file URLs cannot be null of of length 0");
        }
        for(int i=0;i<srb_URL.length;i++){
            // A null element is also rejected, because "".equals(null) is false and the second
            // test catches it.
            if("".equals(srb_URL[i])||srb_URL[i]==null ){
                throw new IllegalArgumentException("SRB file URLs cannot be null of of length 0");
            }

        }

        // The caller's array is stored and rewritten in place, so afterwards it holds SRB paths
        // rather than the URLs passed in.
        srbURL=srb_URL;
        for(int i=0;i<srbURL.length;i++){
            log.debug("Getting path for: "+srbURL[i]);
            srbURL[i]=SRBTools.getSRBPath(srbURL[i]);
            log.debug("Path is: "+srbURL[i]);
        }


    }

    protected void checkSRBFiles(String srbFiles) throws Exception {
        checkSRBFiles(new String[]{srbFiles});
    }

    /**
     * This throws unless checkSRBFiles and getMdasLocation have both run. The flag is set afresh
     * on each call, so it is about the current download.
     */
    protected boolean isFile() throws Exception{
        if (srbURL == null||srb==null) {
            throw new IllegalStateException("SRB information not yet set");
        }
        // Only a single URL that names a file counts as a file. Several URLs, or a folder, count
        // as not a file.
        isFile = srbURL.length == 1 && srb.isFile(srbURL[0]);
        if (isFile) {
            log.debug("Downloading single file only");
        }
        return isFile;
    }

    /**
     * Returns a zip file if the srb uri is a folder. If a file then
     * default is not to zip
     */
    public void setZipeFile(boolean zipFile){
        this.zipFile=zipFile;
    }

    /**
     * Ignores any sub-directories
     */
    public void setFolderFilesOnly(boolean folderFilesOnly){
        this.folderFileOnly=folderFilesOnly;
    }

    protected void zipFile(File downloaddir) throws FileNotFoundException, IOException {

        // The zip is placed beside the directory, e.g. /tmp/dl0.42 becomes /tmp/dl0.42.zip.
        File zip = new File(downloaddir.getAbsolutePath() + ".zip");
        log.debug("zipping dir " + downloaddir + " to file " + zip.getAbsolutePath());
        IOTools.zip(downloaddir, zip, false);
        // srbfile now names the zip. The directory itself is left in place for the caller to
        // delete.
        srbfile = zip;
        log.debug("Zip file is " + srbfile.getAbsolutePath());

    }

    /**
     * Gets the file from SRB
     */
    public File getFile() {
        return srbfile;
    }



    /*
     * Returns the download time from the SRB
     *
     * @param type 0 secs, 1 mins, 2 millisecs
    */
    protected float getDownloadTime(int type) {
        // This measures milliseconds after the size lookup ended.
        float time = totaltime - findsizetime;
        return workOut(type, time);
    }
        /*
     * Returns the total download time using SRB API
     *
     * @param type 0 secs, 1 mins, 2 millisecs
    */
    protected float getTotalTime(int type) {
        float time = totaltime - starttime;
        return workOut(type, time);
    }

    /*
     * Returns the time to get the file size from the SRB
     *
     * @param type 0 secs, 1 mins, 2 millisecs
    */
    protected float getFileSizeTime(int type) {
        float time = findsizetime - starttime;
        return workOut(type, time);
    }

    /**
     * A type outside 0..3 becomes 0, and types 1 and 3 both give minutes. For example, 90000 ms
     * gives 90.0 for type 0, 1.5 for type 1 and 90000 for type 2.
     */
    private float workOut(int type, float time) {
        float secs = 1000, mins = secs * 60;
        if (type > 3 || type < 0) {
            type = 0;
        }
        if (type == 2) {
            return time;
        }
        return (type == 0) ? time / secs : time / mins;
    }

        /*
     * Returns the download rate using JARGON API
     * in Megabit/sec
    */
    protected float getDownloadRate() {

        // totalsize*8 is divided by 1048576 in float arithmetic, so fractions are kept. For
        // example, 1,000,000 bytes gives 8,000,000/1,048,576 = 7.63.
        float bits = (totalsize * 8) / (1024f * 1024);
        float timeSecs = getTotalTime(0);
        // With zero elapsed seconds, the float division gives Infinity or NaN rather than
        // throwing.
        return bits / timeSecs;
    }

   /*
     * Returns the download rate using SRB API
     * in Megabit/sec
    */
    protected float getSRBDownloadRate() {
        float bits = (totalsize * 8) / (1024f * 1024);
        float timeSecs = getDownloadTime(0);
        return bits / timeSecs;
    }

    protected void showTimeStats(int type){
        NumberFormat nf = NumberFormat.getNumberInstance();
        DecimalFormat df = (DecimalFormat) nf;
        df.applyPattern("0.0");
        String measure = "secs";
        measure = (type == 1) ? "mins" : measure;
        measure = (type == 2) ? "milliseconds" : measure;

        log.debug("Download time information in type: 0");
        log.debug("Total API time: " + df.format(getTotalTime(type)) + " " + measure);
        // Size and rate lines are only logged for threaded downloads, which record the time of the
        // size lookup.
        if (isThread) {
            log.debug("SRB Download time: " + df.format(getDownloadTime(type)) + " " + measure);
            log.debug("SRB get file size time: " + df.format(getFileSizeTime(type)) + " " + measure);
            log.debug("API download rate: " + df.format(getDownloadRate()) + " Mbps");
            log.debug("SRB download rate: " + df.format(getSRBDownloadRate()) + " Mbps");
        }
    }


    /**
     * Returns the time stats as a String
     */
    public String getTimeStats(){
        // If any timestamp is still zero, the placeholder text is returned instead of figures.
        if (totaltime == 0 || findsizetime == 0 || starttime == 0) {
            return "No details avaliable";
        }
        NumberFormat nf = NumberFormat.getNumberInstance();
        DecimalFormat df = (DecimalFormat) nf;
        df.applyPattern("0.0");
        String measure = "secs";
        StringBuffer buff = new StringBuffer();
        buff.append("Download time information.");
        // This is always reported in seconds, unlike showTimeStats, which takes a type.
        buff.append("\nTotal API time: " + df.format(getTotalTime(0)) + " " + measure);
        if (isThread) {
            buff.append("\nSRB Download time: " + df.format(getDownloadTime(0)) + " " + measure);
            buff.append("\nSRB get file size time: " + df.format(getFileSizeTime(0)) + " " + measure);
            buff.append("\nAPI download rate: " + df.format(getDownloadRate()) + " Mbps");
            buff.append("\nSRB download rate: " + df.format(getSRBDownloadRate()) + " Mbps");
        }
        return buff.toString();
    }

    /**
     *  Sets the port range for the SRB and GridFTP connection.
     * @param min the minimum port number
     * @param max  the maximum port number
     */
    public void setFireWallPorts(int min, int max) {
        // The range passed to Srb comes from MIN_PORT and MAX_PORT, so setPorts sets them too.
        Constants.MAX_PORT = max;
        Constants.MIN_PORT = min;
        setPorts(min, max);
    }

    /**
     * Sets the read access information for file and collections given in the Collection
     * 
     */
    public void getAccessInformation(Collection<AccessInfo> info) throws Exception {

        // srb must already be connected. Each entry is checked on its own, so a failure marks that
        // entry unreadable and the loop carries on.
        for (AccessInfo accessInfo : info) {
            try {
                srb.checkSRBFile(SRBTools.getSRBPath(accessInfo.getSrbUrl()));
                accessInfo.setRead(true);
            } catch (Exception ex) {
                log.info(accessInfo.getSrbUrl()+" exception checking access", ex);
                accessInfo.setRead(false);
            }
        }
    }

    /**
     * @return the defaultUser
     */
    public String getDefaultUser() {
        return defaultUser;
    }

    /**
     * @param defaultUser the defaultUser to set
     */
    public void setDefaultUser(String defaultUser) {
        // Setting the user alone switches to type 6. The password and domain are read at connect
        // time and are null if never set. A later setCredentials call overrides this.
        this.connectionType = 6;
        this.defaultUser = defaultUser;
    }

    /**
     * @return the defaultPass
     */
    public String getDefaultPass() {
        return defaultPass;
    }

    /**
     * @param defaultPass the defaultPass to set
     */
    public void setDefaultPass(String defaultPass) {
        this.defaultPass = defaultPass;
    }

    /**
     * @return the defaultDomain
     */
    public String getDefaultDomain() {
        return defaultDomain;
    }

    /**
     * @param defaultDomain the defaultDomain to set
     */
    public void setDefaultDomain(String defaultDomain) {
        this.defaultDomain = defaultDomain;
    }



}
