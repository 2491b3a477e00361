/*
 * Stand-in for JARGON's edu.sdsc.grid.io.srb.SRBAccount (JARGON is served by no registry).
 * It holds what SRBFileSystem, the stand-in server, needs to log in.
 */
package edu.sdsc.grid.io.srb;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.ietf.jgss.GSSCredential;

/**
 * The account used to connect to an SRB server.
 */
public class SRBAccount {

    private static String version = "SRB-3.4jargon_v1.4.25&G";

    String host;
    int port;
    String userName;
    String password;
    String homeDirectory;
    String domainName;
    String defaultStorageResource;
    /**
     * 53 is ENCRYPT1 (password login), 51 GSI_AUTH.
     */
    int options = 53;
    GSSCredential gssCredential;

    /**
     * Reads the account from .MdasEnv and .MdasAuth in the .srb folder of the user's home.
     *
     * @throws IOException if .MdasEnv cannot be read
     */
    public SRBAccount() throws IOException {
        this(new File(System.getProperty("user.home"), ".srb").getPath());
    }

    /**
     * Reads the account from .MdasEnv and .MdasAuth in the given folder.  .MdasEnv holds lines
     * such as srbUser 'user01'; .MdasAuth holds the password.
     *
     * @param mdasLocation the folder of .MdasEnv
     * @throws IOException if .MdasEnv cannot be read
     */
    public SRBAccount(String mdasLocation) throws IOException {
        Map<String, String> env = new HashMap<String, String>();
        for (String line : Files.readAllLines(new File(mdasLocation, ".MdasEnv").toPath())) {
            String[] pair = line.trim().split("\\s+", 2);
            if (pair.length == 2 && !pair[0].startsWith("#")) {
                env.put(pair[0], pair[1].replace("'", ""));
            }
        }
        userName = env.get("srbUser");
        domainName = env.get("mdasDomainName");
        host = env.get("srbHost");
        port = Integer.parseInt(env.getOrDefault("srbPort", "0"));
        homeDirectory = env.get("mdasCollectionName");
        defaultStorageResource = env.get("defaultResource");
        File auth = new File(mdasLocation, ".MdasAuth");
        if (auth.isFile()) {
            password = new String(Files.readAllBytes(auth.toPath())).trim();
        }
    }

    /**
     * @param host the SRB host
     * @param port the SRB port
     * @param userName the user
     * @param password the password, or for GSI_AUTH the path of the proxy file
     * @param homeDirectory the home collection, or "" for the default
     * @param domainName the user's domain
     * @param defaultStorageResource the default resource
     */
    public SRBAccount(String host, int port, String userName, String password, String homeDirectory,
            String domainName, String defaultStorageResource) {
        this.host = host;
        this.port = port;
        this.userName = userName;
        this.password = password;
        this.homeDirectory = homeDirectory;
        this.domainName = domainName;
        this.defaultStorageResource = defaultStorageResource;
    }

    /**
     * A GSI_AUTH account whose user is the one the server maps to the credential.
     *
     * @param host the SRB host
     * @param port the SRB port
     * @param credential the proxy
     */
    public SRBAccount(String host, int port, GSSCredential credential) {
        this.host = host;
        this.port = port;
        this.gssCredential = credential;
        this.options = 51;
    }

    /**
     * @param credential the proxy to log in with
     */
    public void setGSSCredential(GSSCredential credential) {
        this.gssCredential = credential;
    }

    /**
     * @param userName the user
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * @return the user, or null if the server is to map it from the credential
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @param password the password
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @param options the authentication scheme: 53 ENCRYPT1, 51 GSI_AUTH
     */
    public void setOptions(int options) {
        this.options = options;
    }

    /**
     * The stand-in checks no certificate chain, so the folder is not used.
     *
     * @param certificateAuthority the folder of trusted certificates
     */
    public void setCertificateAuthority(String certificateAuthority) {
    }

    /**
     * @return the version of the client, such as SRB-3.4jargon_v1.4.25&amp;G
     */
    public static String getVersion() {
        return version;
    }

    /**
     * @param newVersion the version of the client
     */
    public static void setVersion(String newVersion) {
        version = newVersion;
    }
}
