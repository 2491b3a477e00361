/*
 * Stand-in for JARGON's edu.sdsc.grid.io.srb.SRBException (JARGON is served by no registry).
 */
package edu.sdsc.grid.io.srb;

import java.io.IOException;

/**
 * An error reported by the SRB server or client.
 */
public class SRBException extends IOException {

    /**
     * @param message what went wrong
     */
    public SRBException(String message) {
        super(message);
    }
}
