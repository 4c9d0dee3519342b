package eu.renmetra.prorecord.core;

/**
 * The sidecar data of a recording: its note and the coordinates it was made at. Fields are never
 * null ("" when not set), because the XML serializer cannot write null.
 */
public class XmlData {
    private String coordsX = "";
    private String coordsY = "";
    private String note = "";

    public String getCoordsX() {
        return coordsX;
    }

    public void setCoordsX(String coordsX) {
        this.coordsX = coordsX == null ? "" : coordsX;
    }

    public String getCoordsY() {
        return coordsY;
    }

    public void setCoordsY(String coordsY) {
        this.coordsY = coordsY == null ? "" : coordsY;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note == null ? "" : note;
    }
}
