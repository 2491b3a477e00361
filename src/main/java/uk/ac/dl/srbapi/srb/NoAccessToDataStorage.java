package uk.ac.dl.srbapi.srb;

/**
 * Thrown when a certificate is not registered to any SRB user.
 */
public class NoAccessToDataStorage extends Exception {

    /**
     * @param message why there is no access
     */
    public NoAccessToDataStorage(String message) {
        super(message);
    }
}
