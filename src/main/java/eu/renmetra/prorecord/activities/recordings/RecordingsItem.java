/*
 * Holds one recording as shown in the list: its file URI plus ready-made display strings for name,
 * duration, size and date, and two numeric fields (date stamp and file size) that the display
 * strings don't cover. RecordingsAdapter reads the display getters to fill each row, and the
 * delete and share actions pass along getsFileUri. RecordingsListComparator sorts items by
 * getDateStamp.
 */
package eu.renmetra.prorecord.activities.recordings;

public class RecordingsItem implements Cloneable {

    /**
     * When we examine list it helps to determine what collection
     * contents are prepared to remove.
     */
    private String sFileUri;

    private String sDisplayName;
    private String sDisplayDuration;
    private String sDisplaySize;
    private String sDisplayDate;
    /**
     * Sort key for RecordingsListComparator, where a larger stamp sorts earlier; stays 0 unless
     * setDateStamp is called.
     */
    private long iDateStamp;
    private long fileSize;

    /**
     * Sets the URI and the four display strings; iDateStamp and fileSize stay 0 until their
     * setters run.
     */
    public RecordingsItem(
            String sFileUri,
            String sDisplayName,
            String sDisplayDuration,
            String sDisplaySize,
            String sDisplayDate) {

        this.sFileUri = sFileUri;
        this.sDisplayName = sDisplayName;
        this.sDisplayDuration = sDisplayDuration;
        this.sDisplaySize = sDisplaySize;
        this.sDisplayDate = sDisplayDate;

    }

    /**
     * Only the URI is set, so every display getter returns null and both numbers are 0 until set.
     */
    public RecordingsItem(String sFileUri) {

        this.sFileUri = sFileUri;

    }

    /**
     * Copies all seven fields, so changing the new item's fields later leaves the source
     * unchanged.
     */
    public RecordingsItem(RecordingsItem copy) {
        this.sFileUri = copy.sFileUri;
        this.sDisplayName = copy.sDisplayName;
        this.sDisplayDuration = copy.sDisplayDuration;
        this.sDisplaySize  = copy.sDisplaySize;
        this.sDisplayDate = copy.sDisplayDate;
        this.iDateStamp = copy.iDateStamp;
        this.fileSize = copy.fileSize;
    }

    public String getsFileUri() {
        return sFileUri;
    }

    public void setsFileUri(String sFileUri) {
        this.sFileUri = sFileUri;
    }

    public String getsDisplayName() {
        return sDisplayName;
    }

    public void setsDisplayName(String sDisplayName) {
        this.sDisplayName = sDisplayName;
    }

    public String getsDisplayDuration() {
        return sDisplayDuration;
    }

    public void setsDisplayDuration(String sDisplayDuration) {
        this.sDisplayDuration = sDisplayDuration;
    }

    public String getsDisplaySize() {
        return sDisplaySize;
    }

    public void setsDisplaySize(String sDisplaySize) {
        this.sDisplaySize = sDisplaySize;
    }

    public String getsDisplayDate() {
        return sDisplayDate;
    }

    public void setsDisplayDate(String sDisplayDate) {
        this.sDisplayDate = sDisplayDate;
    }

    public void setDateStamp(long stamp) {
        this.iDateStamp = stamp;
    }

    public long getDateStamp() {
        return iDateStamp;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

}
