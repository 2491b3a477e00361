package uk.ac.dl.srbapi.util;

/**
 * Helpers for SRB urls.
 */
public class SRBTools {

    private static final String SCHEME = "srb://";

    /**
     * Turns srb://[user@]host[:port]/path into /path.  A value that is not an srb:// url, null
     * included, is returned as it is, so a path can be passed through again.
     *
     * @param srbURL the url or path
     * @return the SRB path
     */
    public static String getSRBPath(String srbURL) {
        if (srbURL == null || !srbURL.startsWith(SCHEME)) {
            return srbURL;
        }
        int slash = srbURL.indexOf('/', SCHEME.length());
        return (slash < 0) ? "/" : srbURL.substring(slash);
    }
}
