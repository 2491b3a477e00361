package uk.ac.dl.srbapi.srb;

/**
 * Thrown when an SRB file exists but cannot be read.
 */
public class ReadAccessException extends Exception {

    /**
     * @param message what cannot be read
     */
    public ReadAccessException(String message) {
        super(message);
    }
}
