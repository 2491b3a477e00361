/*
 * Throws an SRBException with the message "Error", catches it, and prints that message.
 */
package uk.ac.dl.srbapi.test;

import edu.sdsc.grid.io.srb.SRBException;

public class d {

    public static void main(String[] args) {
        try {
            throw new SRBException("Error");
        } catch (edu.sdsc.grid.io.srb.SRBException e) {
            System.out.println(e.getMessage());
        }

    }
}
