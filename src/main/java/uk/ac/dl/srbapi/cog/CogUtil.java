package uk.ac.dl.srbapi.cog;

import java.io.File;
import java.io.FileInputStream;

import org.apache.log4j.Logger;
import org.gridforum.jgss.ExtendedGSSCredential;
import org.gridforum.jgss.ExtendedGSSManager;
import org.ietf.jgss.GSSCredential;

/**
 * This class creates a GSSCredential given a proxy location using GSI.  
 */
public class CogUtil {

    private static Logger log = Logger.getLogger(CogUtil.class);


    /**
     * Loads a proxy.
     *
     * @param location   The location of the proxy (pem or p12 file)
     * @return the Credentials of the proxy
     *
     * @throws  Exception if unable to load the GSI credential
     */
    public static GSSCredential loadProxy(File location) throws Exception {

		try {
            
                    // The buffer is sized to the whole file so the proxy bytes reach the GSS
                    // manager as one array.
                    byte[] data = new byte[(int) location.length()];

                    FileInputStream in = new FileInputStream(location);

                    in.read(data); //load proxycertificate
                    in.close();		
            
                    ExtendedGSSManager manager = (ExtendedGSSManager)ExtendedGSSManager.getInstance();
                    // The manager is given the raw file bytes; no parsing of the proxy is done in
                    // this class.
                    return manager.createCredential(data, ExtendedGSSCredential.IMPEXP_OPAQUE,
                        GSSCredential.DEFAULT_LIFETIME, null, GSSCredential.INITIATE_AND_ACCEPT);
		}catch(Exception e) {
                        log.error("Unable to create proxy", e);
			// The original exception is rethrown after logging, so callers see its real type.
			throw e;
		}
	
    }

    /**
     * Loads a proxy.
     *
     * @param location   The location of the proxy (pem or p12 file)
     * @return the Credentials of the proxy
     *
     * @throws  Exception if unable to load the GSI credential
     */
    public static GSSCredential loadProxy(String location) throws Exception {
        return loadProxy(new File(location));    
    }


}
