/*
 * Stand-in for JARGON's edu.sdsc.grid.io.srb.SRBFileSystem and the SRB server it talks to
 * (neither is to be had here).  The local folder named by the system property srb.root plays
 * the server: it holds the data, users.properties (user=password) and grid-mapfile
 * (lines "<DN>" user).
 */
package edu.sdsc.grid.io.srb;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.gridforum.jgss.ExtendedGSSCredential;
import org.gridforum.jgss.ExtendedGSSManager;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;

/**
 * A connection to the SRB, logged in as one user.
 */
public class SRBFileSystem {

    private final SRBAccount account;
    private final File root;
    private final String userName;
    private final String homeDirectory;
    private boolean connected;
    private int minPort, maxPort;

    /**
     * Logs in.  With a proxy (or, for GSI_AUTH without one, the proxy file that the password
     * names) the DN must be in grid-mapfile, mapped to the account's user where it gives one;
     * otherwise the password must match users.properties.
     *
     * @param account the account to log in with
     * @throws IOException if there is no server or the login is refused
     */
    public SRBFileSystem(SRBAccount account) throws IOException {
        String rootName = System.getProperty("srb.root");
        if (rootName == null || !new File(rootName).isDirectory()) {
            throw new SRBException("Cannot connect: no SRB server folder at srb.root=" + rootName);
        }
        this.account = account;
        this.root = new File(rootName);
        GSSCredential credential = account.gssCredential;
        if (credential == null && account.options == 51 && account.password != null) {
            credential = loadProxy(new File(account.password));
        }
        if (credential != null) {
            String dn = getDn(credential);
            String mapped = readGridMap().get(dn);
            if (mapped == null || (account.userName != null && !account.userName.equals(mapped))) {
                throw new SRBException("GSI authentication refused for " + dn);
            }
            userName = mapped;
        } else {
            Properties users = new Properties();
            File usersFile = new File(root, "users.properties");
            if (usersFile.isFile()) {
                try (InputStream in = new FileInputStream(usersFile)) {
                    users.load(in);
                }
            }
            String expected = (account.userName == null) ? null : users.getProperty(account.userName);
            if (expected == null || !expected.equals(account.password)) {
                throw new SRBException("Authentication refused for user " + account.userName);
            }
            userName = account.userName;
        }
        String home = account.homeDirectory;
        homeDirectory = (home == null || home.isEmpty())
                ? "/home/" + userName + ((account.domainName == null) ? "" : "." + account.domainName)
                : home;
        connected = true;
    }

    private static GSSCredential loadProxy(File proxy) throws IOException {
        try {
            ExtendedGSSManager manager = (ExtendedGSSManager) ExtendedGSSManager.getInstance();
            return manager.createCredential(Files.readAllBytes(proxy.toPath()), ExtendedGSSCredential.IMPEXP_OPAQUE,
                    GSSCredential.DEFAULT_LIFETIME, null, GSSCredential.INITIATE_AND_ACCEPT);
        } catch (GSSException e) {
            throw new SRBException("Cannot load proxy " + proxy + ": " + e.getMessage());
        }
    }

    private static String getDn(GSSCredential credential) throws SRBException {
        try {
            return credential.getName().toString();
        } catch (GSSException e) {
            throw new SRBException("Cannot read the proxy's DN: " + e.getMessage());
        }
    }

    private Map<String, String> readGridMap() throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        File gridMap = new File(root, "grid-mapfile");
        if (gridMap.isFile()) {
            for (String line : Files.readAllLines(gridMap.toPath())) {
                int end = line.lastIndexOf('"');
                if (line.startsWith("\"") && end > 0) {
                    map.put(line.substring(1, end), line.substring(end + 1).trim());
                }
            }
        }
        return map;
    }

    File getRoot() {
        return root;
    }

    /**
     * Finds the account of the user that grid-mapfile maps to a DN.
     *
     * @param catalogType not used by the stand-in
     * @param dn the DN, such as /C=UK/O=eScience/CN=user01
     * @return the account, in this connection's domain, or null if no user is mapped
     * @throws IOException if grid-mapfile cannot be read
     */
    public SRBAccount srbGetUserByDn(int catalogType, String dn) throws IOException {
        String mapped = readGridMap().get(dn);
        if (mapped == null) {
            return null;
        }
        SRBAccount found = new SRBAccount(account.host, account.port, mapped, null, "", account.domainName,
                account.defaultStorageResource);
        found.setOptions(51);
        return found;
    }

    /**
     * @return the logged in user
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @return the user's domain
     */
    public String getDomainName() {
        return account.domainName;
    }

    /**
     * @return the home collection: the account's, else /home/user.domain
     */
    public String getHomeDirectory() {
        return homeDirectory;
    }

    /**
     * @return the zone: the first collection of the home path
     */
    public String getMcatZone() {
        return new File(homeDirectory).toPath().getName(0).toString();
    }

    /**
     * @return the account's default resource
     */
    public String getDefaultStorageResource() {
        return account.defaultStorageResource;
    }

    /**
     * @return the authentication scheme: 53 ENCRYPT1, 51 GSI_AUTH
     */
    public int getOptions() {
        return account.options;
    }

    /**
     * @return true until close is called
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Closes the connection.
     *
     * @throws IOException never in the stand-in
     */
    public void close() throws IOException {
        connected = false;
    }

    /**
     * Keeps the port range; the stand-in opens no ports.
     *
     * @param min the lowest port
     * @param max the highest port
     */
    public void setFirewallPorts(int min, int max) {
        minPort = min;
        maxPort = max;
    }
}
