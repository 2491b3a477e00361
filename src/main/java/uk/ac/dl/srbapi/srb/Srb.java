package uk.ac.dl.srbapi.srb;

import edu.sdsc.grid.io.GeneralFile;
import edu.sdsc.grid.io.local.LocalFile;
import edu.sdsc.grid.io.srb.SRBAccount;
import edu.sdsc.grid.io.srb.SRBException;
import edu.sdsc.grid.io.srb.SRBFile;
import edu.sdsc.grid.io.srb.SRBFileSystem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.ietf.jgss.GSSCredential;

import uk.ac.dl.srbapi.cog.CogUtil;
import uk.ac.dl.srbapi.util.Constants;

/**
 *	This does not handle any multi-threading.  This does the basic calls to a srb file system server.
 *  Does not do IO checking
 */
public class Srb
{

    private static Logger log = Logger.getLogger(Srb.class);
    private SRBAccount srb;
    private SRBFileSystem srbFileSystem;
    private String home;
    private String mdasLocation;
    /**
     * These are static, so setPortRange changes the range for every instance. It only takes effect
     * at the next connect call, because the ports are applied when the file system is built.
     */
    private static int MAX_PORT = Constants.MAX_PORT;
    private static int MIN_PORT = Constants.MIN_PORT;


    //Create a file manager and initialise it later
    public Srb(String mdasLocation)
    {
        this.mdasLocation = mdasLocation;
    }

    public Srb()
    {
    }

    /**
     * This needs a prior connect; before that, or after disconnect, srbFileSystem is null.
     */
    public String getHome()
    {
        return srbFileSystem.getHomeDirectory();
    }

    public String getUser()
    {
        return srbFileSystem.getUserName();
    }

    public void setPortRange(int min, int max)
    {
        MIN_PORT = min;
        MAX_PORT = max;
    }

    /**
     * Connects to the server constructed with using a proxy with the given SRB user.  User must be setup as GSI_AUTH type and
     * DN must have been added to the SRB server for this to work.
     * @param srbUser SRB user name
     * @param proxyLocation location of the proxy certificate
     * @throws java.lang.Exception
     */
    public boolean connect(String srbUser, File proxyLocation) throws Exception
    {
        GSSCredential cred = CogUtil.loadProxy(proxyLocation);
        return connect(srbUser, cred);
    }

    public boolean connect() throws Exception
    {
        // This local account shadows the field. Only srbFileSystem is kept after connect.
        SRBAccount srb = null;

        if (mdasLocation == null)
        {
            srb = new SRBAccount();
        } else
        {
            srb = new SRBAccount(mdasLocation);
        }
        log.info("Mdas location is " + mdasLocation);


        srbFileSystem = new SRBFileSystem(srb);
        srbFileSystem.setFirewallPorts(MIN_PORT, MAX_PORT);

        return true;
    }

    /**
     * Connects to the server constructed with using a proxy.  User must be setup as GSI_AUTH type and
     * DN must have been added to the SRB server for this to work.
     * @param proxy proxy credential
     * @throws java.lang.Exception
     */
    public boolean connect(GSSCredential proxy) throws Exception
    {
        SRBAccount srb = null;

        if (mdasLocation == null)
        {
            srb = new SRBAccount();
        } else
        {
            srb = new SRBAccount(mdasLocation);
        }
        log.info("Mdas location is " + mdasLocation);

        srb.setGSSCredential(proxy);
        // 51 = GSI_AUTH
        srb.setOptions(51);

        srbFileSystem = new SRBFileSystem(srb);
        srbFileSystem.setFirewallPorts(MIN_PORT, MAX_PORT);

        return true;
    }

    /**
     * Connects to the server constructed with using a proxy with the given SRB user.  User must be setup as GSI_AUTH type and
     * DN must have been added to the SRB server for this to work.
     * @param srbUser SRB user name
     * @param proxy proxy credential
     * @throws java.lang.Exception
     */
    public boolean connect(String srbUser, GSSCredential proxy) throws Exception
    {
        SRBAccount srb = null;

        if (mdasLocation == null)
        {
            srb = new SRBAccount();
        } else
        {
            srb = new SRBAccount(mdasLocation);
        }
        log.debug("User name " + srbUser);
        log.info("Mdas location is " + mdasLocation);

        srb.setGSSCredential(proxy);
        srb.setUserName(srbUser);
        // 51 = GSI_AUTH
        srb.setOptions(51);

        srbFileSystem = new SRBFileSystem(srb);
        srbFileSystem.setFirewallPorts(MIN_PORT, MAX_PORT);


        return true;
    }

    /**
     * Connects to the server constructed with using a the given SRB user.
     * @param srbUser SRB user name
     * @param password SRB password
     * @throws java.lang.Exception
     */
    public boolean connect(String srbUser, String password) throws Exception
    {
        SRBAccount srb = null;

        if (mdasLocation == null)
        {
            srb = new SRBAccount();
        } else
        {
            srb = new SRBAccount(mdasLocation);
        }
        log.info("Mdas location is " + mdasLocation);

        srb.setUserName(srbUser);
        srb.setPassword(password);
        // 53 = ENCRYPT1
        srb.setOptions(53);

        srbFileSystem = new SRBFileSystem(srb);
        srbFileSystem.setFirewallPorts(MIN_PORT, MAX_PORT);

        return true;
    }

    /**
     * Connects to the server constructed with using a proxy with the given SRB user.  User must be setup as GSI_AUTH type and
     * DN must have been added to the SRB server for this to work.  Also looks at tickets that are one time use.
     * 
     * @param hostname SRB host
     * @param port SRB port
     * @param proxy proxy credential
     * @param defaultuser user used to look up the DN's account
     * @param defaultpass password of the default user
     * @param defaultdomain domain of the default user
     * @throws java.lang.Exception
     */
    public boolean connect(String hostname, int port, GSSCredential proxy, String defaultuser, String defaultpass, String defaultdomain) throws Exception
    {
        // The lookup through a default account is used only when user, password and domain are all
        // given. Otherwise the proxy alone is used.
        boolean retryWithDefault = (defaultuser != null) && (defaultpass != null) && (defaultdomain != null);

        String version = SRBAccount.getVersion();

        // The minor version is read between the last "." and the last "&". For example, "x.4.20&y"
        // gives 20, which passes, while 19 is rejected. A non-numeric value skips the check rather
        // than failing.
        int index = version.lastIndexOf("&");
        int index1 = version.lastIndexOf(".");

        try
        {
            int versionI = Integer.parseInt(version.substring(index1 + 1, index));
            if (versionI < 20)
            {
                throw new SRBException("This version of jargon is incompatible with this type of SRB authentication.  Please use version 1.4.20 or higher.");
            }
        } catch (NumberFormatException ex)
        {
            //Version string not numeric, skip the version check
        }
        log.debug("Mdas location is " + mdasLocation + " is not needed with AUTH_PROXY");

        SRBAccount srb = null;
        try
        {
            log.trace("Getting user associated with DN: " + proxy.getName());

            if (retryWithDefault)
            {
                log.trace("Using user: " + defaultuser + " to find information");
                // This connects as the default user only to find the account mapped to the proxy's
                // DN. The returned account is then used with the proxy credential, not the default
                // password.
                SRBFileSystem fs = new SRBFileSystem(new SRBAccount(hostname, port, defaultuser, defaultpass, "", defaultdomain, ""));
                srb = fs.srbGetUserByDn(0, proxy.getName().toString());
                fs.close();
                srb.setGSSCredential(proxy);
            } else
            {
                log.trace("Using user: ticketuser to find information");
                srb = new SRBAccount(hostname, port, proxy);
            }

            log.trace("User: " + srb.getUserName() + " is associated with DN: " + proxy.getName());
            srbFileSystem = new SRBFileSystem(srb);
        } catch (NullPointerException ex)
        {
            log.error("NullPointer thrown, means certificate not associated with user in srb", ex);
            throw new NoAccessToDataStorage(proxy.getName().toString() + " is not registered to SRB host: " + hostname);
        }

        srbFileSystem.setFirewallPorts(MIN_PORT, MAX_PORT);


        return true;
    }

    /**
     * Connects to the server constructed with using a proxy.  User must be setup as GSI_AUTH type and
     * DN must have been added to the SRB server for this to work.  Also looks at tickets that are one time use.
     * 
     * @param hostname SRB host
     * @param port SRB port
     * @param proxy proxy credential
     * @throws java.lang.Exception
     */
    public boolean connect(String hostname, int port, GSSCredential proxy) throws Exception
    {
        return connect(hostname, port, proxy, null, null, null);
    }

    /**
     * Closes the SRB connection
     */
    public void disconnect() throws IOException
    {
        log.debug("Disconnecting from SRB...");
        // This can be called more than once or before any connect. Afterwards every call that uses
        // srbFileSystem needs a new connect.
        if (srbFileSystem != null)
        {
            srbFileSystem.close();
        }
        srbFileSystem = null;
        log.debug("Disconnected");
    }

    /**
     * Lists the given path for the selected srbfilesystem.
     */
    public GeneralFile[] ls(String path)
    {
        SRBFile srbFile = new SRBFile(srbFileSystem, path);
        return srbFile.listFiles();
    }

    /**
     * Lists the full home directory for the selected srbfilesystem.
     */
    public GeneralFile[] ls()
    {
        SRBFile srbFile = new SRBFile(srbFileSystem, srbFileSystem.getHomeDirectory());
        log.debug("home dir is: " + srbFile.getAbsolutePath());
        return srbFile.listFiles();
    }

    /**
     * Gets the file from the srb, downloading it into a local directory...
     * 
     * @param path
     */
    public File getFile(String path) throws Exception
    {
        SRBFile srbFile = new SRBFile(srbFileSystem, path);
        // The download runs only after the check passes. A missing path, an empty directory or an
        // unreadable file stops it with an exception.
        checkSRBFile(path);
        // A null directory makes SRBUtil choose a new download directory under
        // Constants.DOWNLOAD_DIR.
        return SRBUtil.getSRBFile(srbFile, null);
    }

    /**
     * Gets the file from the srb, downloading it into a local directory specified
     * 
     * @param path
     * @param dir
     */
    public File getFile(String path, File dir) throws Exception
    {
        SRBFile srbFile = new SRBFile(srbFileSystem, path);
        checkSRBFile(srbFile);
        return SRBUtil.getSRBFile(srbFile, dir);
    }

    /**
     * Gets the file from the srb, downloading it into a local directory specified.  If folderfileonly is set and path
     * refers to a folder, only the files in the folder are downloaded.
     * 
     * @param path
     * @param dir
     * @param folderFilesOnly
     */
    public File getFile(String path, File dir, boolean folderFilesOnly) throws Exception
    {
        SRBFile srbFile = new SRBFile(srbFileSystem, path);
        checkSRBFile(srbFile);
        return SRBUtil.getSRBFile(srbFile, dir, folderFilesOnly);
    }

    public boolean isFile(String srbURL) throws Exception
    {
        SRBFile srbFile = new SRBFile(srbFileSystem, srbURL);

        return srbFile.isFile();
    }

    /**
     * Checks the srb file exists and can be read
     * @param srbfile
     * @throws java.io.FileNotFoundException
     * @throws ReadAccessException
     */
    public static void checkSRBFile(SRBFile srbfile) throws FileNotFoundException, ReadAccessException
    {
        log.debug("Checking that the SRB file exists, can be read and if it is a single file.");
        if (!srbfile.exists())
        {
            throw new FileNotFoundException("SRB file not found: " + srbfile.getAbsolutePath());
        }
        log.info(srbfile.getAbsolutePath() + " " + srbfile.canRead());
        // A directory must have at least one entry. Only its direct child files are checked for
        // read access; subdirectories and their contents are not checked.
        if (!srbfile.isFile())
        {
            if (srbfile.list().length == 0)
            {
                throw new FileNotFoundException("SRB file: " + srbfile.getAbsolutePath() + " contains no data");
            }
            GeneralFile files[] = srbfile.listFiles();
            for (GeneralFile file : files)
            {
                if (file.isFile())
                {
                    if (!file.canRead())
                    {
                        throw new ReadAccessException("No read access for SRB file: " + file.getAbsolutePath());
                    }
                }
            }

        } else
        {
            // For a single file, the read permission is checked on the file itself.
            if (!srbfile.canRead())
            {
                throw new ReadAccessException("No read access for SRB file: " + srbfile.getAbsolutePath());
            }
        }
    }

    /**
     * Checks the srb file exists and can be read
     * @param path
     * @throws java.io.FileNotFoundException
     * @throws ReadAccessException
     */
    public void checkSRBFile(String path) throws FileNotFoundException, ReadAccessException
    {
        checkSRBFile(new SRBFile(srbFileSystem, path));
    }

    /**
     * Gets the size of the file on the system, calculated by walking the directory tree
     */
    public long getSize(String path) throws Exception
    {
        SRBFile srbFile = new SRBFile(srbFileSystem, path);
        // The check rejects an empty directory, so a size of 0 is returned only for a path that is
        // a single empty file or a non-empty tree with no data.
        checkSRBFile(path);
        return SRBUtil.getSRBFileSize(srbFile);
    }

    /**
     * Uploads the file to the detinatino store, will take path as to where the files will be held, use home path if want to upload there.
     * @param file
     * @param path
     * @param filename
     * @throws java.io.IOException
     */
    public void putFile(File file, String path, String filename) throws IOException
    {
        LocalFile localFile = new LocalFile(file);

        System.out.println("Home is " + home);
        System.out.println("Path is " + path);

        // A null or empty path means the upload goes to the home directory of the connected
        // account.
        if (path == null || path.equals(""))
        {
            path = srbFileSystem.getHomeDirectory();
        }
        System.out.println("path now " + path);
        System.out.println("file is " + file.getAbsolutePath());
        System.out.println("default resource is: " + srbFileSystem.getDefaultStorageResource());
        // The remote name is joined with "/", so path should not end with a separator. For
        // example, "/home/a" and "x.zip" give "/home/a/x.zip".
        SRBFile srbFile = new SRBFile(srbFileSystem, path + "/" + filename);
        srbFile.copyFrom(localFile);
    }

    @Override
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append(" User: " + srbFileSystem.getUserName() + ", ");
        buff.append("Domain: " + srbFileSystem.getDomainName() + ", ");
        buff.append("Zone: " + srbFileSystem.getMcatZone() + ", ");
        buff.append("Home directory: " + srbFileSystem.getHomeDirectory() + ", ");

        // These codes match the ones set in connect: 51 for proxy login and 53 for password login.
        // Any other code is shown as its number.
        int auth = srbFileSystem.getOptions();
        String authS = "";
        if (auth == 53)
        {
            authS = "ENCRYPT1";
        } else if (auth == 51)
        {
            authS = "GSI_AUTH";
        } else if (auth == 54)
        {
            authS = "GSI_DELEGATE";
        } else if (auth == 48)
        {
            authS = "PASSWD_AUTH";
        } else
        {
            authS = "" + auth;
        }

        buff.append("Auth type: " + authS + "");
        return buff.toString();
    }

    public static void main(String[] args)
    {
        SRBFileManager th = new SRBFileManager();
        try
        {
            th.setCredentials("srb.example", 5544, CogUtil.loadProxy("c:/x509up_u_user"));
            // An empty path here uploads into the home directory.
            th.putFile(new File("c:/df.zip"), "", "text.tx8t");
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
