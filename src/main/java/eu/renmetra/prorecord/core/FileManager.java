/*
 * Defines the storage contract the recorder uses for either one file or one directory, plus static
 * helpers for names, sizes and durations. getInstance picks the concrete class by platform level,
 * and callers then work through the abstract methods. Those methods share the fields declared
 * here: the mode fixed at construction, the base path, the ByteBuffer and FileChannel set when a
 * file is opened, and fileState. A usual sequence opens a file for read or write, moves data
 * through the shared buffer or the channel methods, and then calls closeFile; fileState records
 * which phase the object is in.
 */
package eu.renmetra.prorecord.core;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.garvidex.basetools.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public abstract class FileManager {
    //GLOBAL FILEMANAGER MODES
    public static final int MODE_FILE = 100;
    /**
     * Mode is fixed at construction. MODE_DIR objects list files and build child paths, while
     * MODE_FILE objects open, read and write one file. FileManager43 throws
     * FileManagerStateException when a method is used in the other mode.
     */
    public static final int MODE_DIR = 101;

    //FILEMANAGER STATES
    public static final int STATE_OPEN_WRITE = 1;
    /**
     * fileState becomes an open state when a file is opened and returns to STATE_UNKNOWN on
     * closeFile. read, write and getWrittenBytesSize check it before touching the channel.
     */
    public static final int STATE_OPEN_READ = 2;
    public static final int STATE_UNKNOWN = 3;

    //FILENAMING MODES
    public static final int FILENAME_MODE_DATE = 11;
    /**
     * Selects how getNewName builds a name: from a date-time stamp, or from the lowest free
     * counter.
     */
    public static final int FILENAME_MODE_NEXT = 12;

    //BASIC FIELDS
    protected String fileName;
    protected int mode;
    /**
     * buf and channel stay null until a file is opened. FileManager43's read and write use this
     * shared buf, not a parameter.
     */
    protected ByteBuffer buf;
    protected String baseDirectory;
    protected FileChannel channel;
    public int fileState;

    //TAGS
    private static final String TAG = "FileManager";

    public FileManager() {

    }

    public abstract boolean isStorageDirSet();

    public abstract List<String> getFiles(FileFilter filter) throws FileManagerStateException;
    public abstract boolean fileExists();
    public abstract void read() throws FileManagerStateException;
    public abstract String getFullFilePath();
    public abstract void remove();

    public abstract void write() throws FileManagerStateException;

    public abstract void closeFile();

    public abstract long getWrittenBytesSize() throws FileManagerStateException;

    public abstract int channelWrite(ByteBuffer buf) throws IOException;
    public abstract int channelRead(ByteBuffer buf) throws IOException;

    public abstract void position(long pos) throws IOException;
    public abstract long position() throws IOException;

    public abstract int showFileState();

    public abstract String createFile(String fileName) throws FileManagerStateException;
    public abstract String createCustomFile(String filePath) throws FileManagerStateException;
    public abstract String createXmlFile(String filePath) throws FileManagerStateException;

    public abstract long getFileSize();
    public abstract long getFreeSpace();

    public abstract String renameTo(String newFileName);

    public abstract void openAndWriteAtPos(long startPosition, byte[] data, int offset, int count);
    public abstract String getOnlyFileName(String filePath);

    public abstract FileChannel openFileForRead(ByteBuffer correspondingBuf) throws FileManagerStateException;
    public abstract FileChannel openFileForWrite(ByteBuffer correspondingDirectBuffer) throws FileManagerStateException;

    public abstract FileOutputStream getOutputStream();
    public abstract FileInputStream getInputStream();
    public abstract long getLastModified();

    public abstract XmlData getXmlData();
    public abstract void renameXmlDataFile(String newName);
    public abstract void removeXMLDataFile();
    public abstract void saveXmlData(XmlData xmlData);

    //MISC. HELPER METHODS
    public static FileManager getInstance(Context ctx, String dir, int mode){
        // Levels up to JELLY_BEAN_MR2 get FileManager43, which only needs the path. Later levels
        // get FileManager5, which also receives the Context.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            //Android 4.3 and lower falls here.
            return new FileManager43(dir, mode);
        }
        else{
            //Android 4.4 and above falls here.
            return new FileManager5(ctx, dir, mode);
        }
    }

    public int getState(){
        return fileState;
    }

    /**
     * With FILENAME_MODE_NEXT the counter starts at 1 and rises until the built path doesn't
     * exist. For example, with prefix /rec/take and ext WAV, if take1.WAV and take2.WAV exist, the
     * result is /rec/take3.WAV. Existence is tested on the path exactly as built. With
     * FILENAME_MODE_DATE the current time is inserted in the pattern yyyy-MM-dd_HHmmss. Any other
     * mode returns an empty string.
     */
    public static String getNewName(String prefix, String ext, int mode){
        String fileNameToReturn ="";
        if(mode == FILENAME_MODE_NEXT){
            int i = 1;
            do{
                fileNameToReturn = prefix+Integer.toString(i)+"."+ext;
                File newFile = new File(fileNameToReturn);
                if(!newFile.exists()) break;
                i++;
            }while(true);
        }
        else if(mode == FILENAME_MODE_DATE){
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
            Date d = new Date();
            Log.d("FilePrefix", prefix);
            fileNameToReturn = prefix+ dateFormat.format(d)+"."+ext;
        }
        return fileNameToReturn;
    }

    @Override
    public String toString() {
        // Any mode other than MODE_DIR prints as FILE.
        return "FileManager.toString():" +
                "\nBaseDirectory: "+baseDirectory+
                "\nMode: "+ (mode == MODE_DIR ? "DIR" : "FILE") +
                "\nOpenState: "+getState()+
                "\nMemoryAddress: "+super.toString();
    }

    public static String readableFileSize(long size) {
        // Zero and negative sizes return "0" with no unit, which also keeps log10 away from zero
        // and negative input.
        if(size <= 0) return "0";
        final String[] units = new String[] {"B", "kB", "MB", "GB", "TB"};
        // digitGroups is the base-1024 exponent, truncated toward zero. For 1536,
        // log10(1536)/log10(1024) is about 1.06, giving 1, and 1536/1024 formats as 1.5 kB.
        // DecimalFormat applies the default locale's separators.
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.##").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
    public static String readableDuration(int ms){
        String sec, min;
        // Minutes are not rolled into hours. 125000 ms leaves 5000 ms within the minute, so sec is
        // 5, padded to 05, and min is 2, giving 2:05. 3725000 ms gives 62:05.
        int msInMinute = ms%60000;
        sec = String.valueOf(msInMinute/1000);
        if(sec.length()<2) sec="0"+sec;
        min = String.valueOf(ms/60000);
        return min+":"+sec;
    }
    /**
     * Strips at most one known suffix. .WAV.xml is checked before .WAV and .xml, so take.WAV.xml
     * becomes take rather than take.WAV. Matching is case-sensitive, so take.wav comes back
     * unchanged.
     */
    public static String cleanupExtensions(String fileName){
        Logger.log(TAG, "cleanupEx[IN]: "+fileName);
        String toRet;
        String wavExt, xmlExt, wavXmlExt;
        wavExt = ".WAV";
        xmlExt = ".xml";
        wavXmlExt= ".WAV.xml";
        toRet = fileName;
        if(toRet.endsWith(wavXmlExt)){
            toRet = toRet.substring(0, toRet.length()-wavXmlExt.length());
        }else if(toRet.endsWith(wavExt)){
            toRet = toRet.substring(0, toRet.length()-wavExt.length());
        }else if(toRet.endsWith(xmlExt)){
            toRet = toRet.substring(0, toRet.length()-xmlExt.length());
        }
        Logger.log(TAG, "cleanupEx[OUT]: "+toRet);
        return toRet;
    }

}
