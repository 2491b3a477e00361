package uk.ac.dl.srbapi.util;

/**
 * The read access of one SRB file or collection, filled in by SRBFileManager.checkAccess.
 */
public class AccessInfo {

    private long id;
    private String srbUrl;
    private boolean read;

    /**
     * @param id the caller's id for this entry
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * @return the SRB url to check
     */
    public String getSrbUrl() {
        return srbUrl;
    }

    /**
     * @param srbUrl the SRB url to check
     */
    public void setSrbUrl(String srbUrl) {
        this.srbUrl = srbUrl;
    }

    /**
     * @return true if the SRB url can be read
     */
    public boolean isRead() {
        return read;
    }

    /**
     * @param read whether the SRB url can be read
     */
    public void setRead(boolean read) {
        this.read = read;
    }
}
