package uk.ac.dl.srbapi.cog;

import org.apache.log4j.Logger;
import org.globus.common.CoGProperties;
import org.ietf.jgss.GSSCredential;

/**
 * Gives the proxy of the portal.
 */
public class PortalCredential {

    private static Logger log = Logger.getLogger(PortalCredential.class);

    /**
     * Loads the portal's proxy from the CoG default proxy location.
     *
     * @return the portal's proxy
     * @throws Exception if the proxy cannot be loaded
     */
    public static GSSCredential getPortalProxy() throws Exception {
        String location = CoGProperties.getDefault().getProxyFile();
        log.debug("Loading portal proxy from " + location);
        return CogUtil.loadProxy(location);
    }
}
