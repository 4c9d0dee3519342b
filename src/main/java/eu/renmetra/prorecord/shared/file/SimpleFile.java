/*
 * Holds one file record's metadata (id, a slash-separated name, date, checksum,
 * part/online/encryption flags with a hash, and an optional note and geotag pair) as plain fields
 * set by the constructor and the setters. The name also works as a path: getFileName and
 * getFileDir split it on "/" to give the last segment and the rebuilt parent directory, and
 * getAbsoluteFile returns it unchanged. The date has a getter but no setter, so only the
 * constructor sets it.
 */
package eu.renmetra.prorecord.shared.file;

public class SimpleFile {

	private long id;
	private String name;
	private long date;
	private String checksum;
	private boolean isPart;
	private boolean isOnline;
	private boolean isEncrypted;
	private String encriptionHash;
	private boolean hasNote;
	private boolean hasGeoTag;
	private String note;
	/**
	 * toString reads indices 0 and 1 of this array, so it must hold at least two entries whenever
	 * toString is called.
	 */
	private String[] geoTag;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public boolean isPart() {
		return isPart;
	}

	public void setPart(boolean isPart) {
		this.isPart = isPart;
	}

	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}

	public boolean isEncrypted() {
		return isEncrypted;
	}

	public void setEncrypted(boolean isEncrypted) {
		this.isEncrypted = isEncrypted;
	}

	public String getEncriptionHash() {
		return encriptionHash;
	}

	public void setEncriptionHash(String encriptionHash) {
		this.encriptionHash = encriptionHash;
	}

	public boolean hasNote() {
		return hasNote;
	}

	public void setHasNote(boolean hasNote) {
		this.hasNote = hasNote;
	}

	public boolean hasGeoTags() {
		return hasGeoTag;
	}

	public void setHasGeoTags(boolean hasGeoTag) {
		this.hasGeoTag = hasGeoTag;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String[] getGeoTags() {
		return geoTag;
	}

	public void setGeoTags(String[] geoTag) {
		this.geoTag = geoTag;
	}
	
	public long getDate() {
		return date;
	}

	/**
	 * Builds one "key:\tvalue\n" line per key, in the order of the keys array; isPart, isOnline,
	 * isEncrypted and encriptionHash are not printed, and a null name or note prints as "null"
	 * through string concatenation.
	 */
	@Override
	public String toString() {
		String[] keys = new String[] {"id", "name", "date", "checksum", "hasNote", "hasGeoTag", "note", "geoTag"};
		String[] values = new String[] {Long.toString(this.id), this.name, Long.toString(this.date), this.checksum, Boolean.toString(this.hasNote), Boolean.toString(this.hasGeoTag), this.note, this.geoTag[0] + " / " + this.geoTag[1]};
		String toReturn = "";
		for(int i = 0; i < keys.length; i++) {
			toReturn += keys[i] + ":\t" + values[i] +"\n";
		}
		return toReturn;
	}

	public SimpleFile(long id, String name, long date, String checksum,
			boolean isPart, boolean isOnline, boolean isEncrypted,
			String encriptionHash, boolean hasNote, boolean hasGeoTag,
			String note, String[] geoTag) {
		this.id = id;
		this.name = name;
		this.date = date;
		this.checksum = checksum;
		this.isPart = isPart;
		this.isOnline = isOnline;
		this.isEncrypted = isEncrypted;
		this.encriptionHash = encriptionHash;
		this.hasNote = hasNote;
		this.hasGeoTag = hasGeoTag;
		this.note = note;
		this.geoTag = geoTag;
	}

	/**
	 * Returns the text after the last slash, e.g. "music/take1.wav" splits into ["music",
	 * "take1.wav"] and gives "take1.wav"; a name without a slash is returned whole.
	 */
	public String getFileName() {
		String[] filePathParts = this.getName().split("/");
		return filePathParts[filePathParts.length - 1];
	}

	/**
	 * Joins every segment except the last, each followed by "/", after a leading "/":
	 * "music/live/take1.wav" gives "/music/live/", and a name without a slash gives just "/".
	 */
	public String getFileDir() {
		String[] filePathParts = this.getName().split("/");
		String fileDir = "/";
		for(int i = 0; i < filePathParts.length - 1; i++) {
			fileDir += filePathParts[i] + "/";
		} 
		return fileDir;
	}

	public String getAbsoluteFile() {
		return this.getName();
	}
}
