/*
 * Implements the storage contract with java.io, using a single File built from baseDirectory that
 * stands for either the target file or its directory, depending on mode. In file mode,
 * openFileForRead or openFileForWrite creates a RandomAccessFile and its channel and records the
 * caller's ByteBuffer. read, write, the channel methods and getWrittenBytesSize then use that
 * shared state, and closeFile releases it and sets fileState back to STATE_UNKNOWN. In directory
 * mode, getFiles lists regular files and createFile builds a child path. openAndWriteAtPos,
 * getFileSize and the stream getters open their own handles on the same file.
 */
package eu.renmetra.prorecord.core;

import android.util.Log;

import com.garvidex.basetools.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class FileManager43 extends FileManager {
    /**
     * Held from an open call until closeFile, which closes it after the channel.
     */
    private RandomAccessFile raf;
    private File f; //this is both directory or file depending on 'mode'
    /**
     * Cached by getFileSize and returned unchanged when that method can't read the size.
     */
    private long fileSize;

    public FileManager43(String directory, int mode){
        this.mode = mode;
        baseDirectory = directory;
        // Only the File object is created here; nothing on disk is checked or opened until a
        // method needs it.
        f = new File(baseDirectory);
        fileState = STATE_UNKNOWN;
    }

    @Override
    public FileChannel openFileForRead(ByteBuffer correspondingBuf) throws FileManagerStateException {
        if(mode != MODE_FILE) throw new FileManagerStateException("Trying to open file whilst in Directory mode.");
        // The state is set before the file is opened. If opening throws, the stack trace is
        // printed and the method returns whatever channel was already held, which is null on a
        // fresh object. Mode "rw" creates the file when it is missing.
        fileState = STATE_OPEN_READ;
        try{
            raf = new RandomAccessFile(f, "rw");
            buf = correspondingBuf;
            channel = raf.getChannel();
        }catch(FileNotFoundException e){
            e.printStackTrace();
        }
        return channel;
    }

    @Override
    public FileChannel openFileForWrite(ByteBuffer correspondingDirectBuffer) throws FileManagerStateException {
        // Same steps as openFileForRead, except for the state it records, which is what lets write
        // and getWrittenBytesSize run.
        if(mode != MODE_FILE) throw new FileManagerStateException("Trying to open file whilst in Directory mode.");
        fileState = STATE_OPEN_WRITE;
        try{
            raf = new RandomAccessFile(f, "rw");
            buf = correspondingDirectBuffer;
            channel = raf.getChannel();
        }catch(IOException e){
            Log.d("FileManager43", "Blad przy probie otwarcia do zapisu ..." );
        }
        return channel;
    }

    @Override
    public int channelWrite(ByteBuffer buf) throws IOException{
        return channel.write(buf);
    }

    @Override
    public int channelRead(ByteBuffer buf) throws IOException {
        return channel.read(buf);
    }

    @Override
    public void position(long pos) throws IOException {
        channel.position(pos);
    }

    @Override
    public long position() throws IOException {
        return channel.position();
    }

    @Override
    public int showFileState(){
        return fileState;
    }

    @Override
    public long getWrittenBytesSize() throws FileManagerStateException {
        // Valid only between openFileForWrite and closeFile. Returns the channel's current file
        // size, or -1 if querying it throws.
        if(fileState != STATE_OPEN_WRITE || channel == null) throw new FileManagerStateException("Trying to get written data size where file is not open for write.");
        long toRet = -1;
        try {
            toRet = channel.size();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return toRet;
    }

    @Override
    public void closeFile() {
        // Both open states close the channel before the RandomAccessFile. The state becomes
        // STATE_UNKNOWN even if closing threw, so a second call does nothing.
        if(fileState != STATE_UNKNOWN){
            if(fileState == STATE_OPEN_WRITE){
                try {
                    channel.close();
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }else if(fileState == STATE_OPEN_READ){
                try {
                    channel.close();
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        fileState = STATE_UNKNOWN;
    }

    @Override
    public void write() throws FileManagerStateException{
        // Callers put data into buf, then flip switches it to draining. The loop repeats because
        // one channel write may take fewer bytes than remain. On return buf's position equals its
        // limit, so the caller must clear it before filling it again.
        if(fileState != STATE_OPEN_WRITE) throw new FileManagerStateException("Trying to write to closed file.");
        try {
            buf.flip();
            while(buf.hasRemaining()) {
                channel.write(buf);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void openAndWriteAtPos(long startPosition, byte[] data, int offset, int count) {
        try {
            RandomAccessFile localRaf = new RandomAccessFile(f, "rw");
            FileChannel localChannel = localRaf.getChannel();
            localChannel.position(startPosition);
            Log.d("openAndWriteAtPos", "Writing data ...");
            ByteBuffer localBuf = ByteBuffer.allocateDirect(data.length);
            localBuf.clear();
            localBuf.put(data, offset, count);
            localBuf.flip();
            while(localBuf.hasRemaining()) {
                localChannel.write(localBuf);
            }
            localChannel.close();
            localRaf.close();
        }catch(IOException e){
            e.printStackTrace();
        }
    }

    @Override
    public void read() throws FileManagerStateException{
        // Makes one channel read into the shared buf, which may fill it only partly. The byte
        // count, including -1 at end of file, is not returned, so callers judge progress from
        // buf's position.
        if(fileState != STATE_OPEN_READ) throw new FileManagerStateException("Trying to read from closed file.");
        try {
            channel.read(buf);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public String getFullFilePath() {
        return f.getAbsolutePath();
    }

    @Override
    public List<String> getFiles(FileFilter filter) throws FileManagerStateException {
        // Returns only regular files, as absolute paths, skipping subdirectories. The filter is
        // applied by listFiles before the isFile check.
        if(mode != MODE_DIR) throw new FileManagerStateException("Trying to get files list on a file.");
        Logger.log("FileManager Class", f.getAbsolutePath());
        File[] fList = f.listFiles(filter);
        List<String> toRet = new ArrayList<String>();
        for(File item : fList){
            if(item.isFile()){
                toRet.add(item.getAbsolutePath());
            }
        }
        return toRet;
    }

    @Override
    public boolean isStorageDirSet() {
        // The directory counts as set only if it exists, is a directory and is writable.
        return f.exists() && f.isDirectory() && f.canWrite();
    }

    @Override
    public String createFile(String fileName) throws FileManagerStateException {
        // Only builds the child path under the directory; no file is created on disk.
        if(mode != MODE_DIR) throw new FileManagerStateException("Creating new file works only in DIR mode.");
        File newFile = new File(f.getAbsolutePath()+File.separator+fileName);
        return newFile.getAbsolutePath();
    }

    @Override
    public String getOnlyFileName(String filePath) {
        Logger.log("FileItem", filePath);
        // Splits on the separator and keeps the last piece, so /sdcard/rec/take1.WAV gives
        // take1.WAV. A path with no separator comes back whole.
        String[] pItems = filePath.split(File.separator);
        return pItems[pItems.length-1];
    }

    @Override
    public long getFileSize() {
        try {
            // Opening with "rw" creates an empty file if none exists, in which case the size read
            // is 0. On an exception, the last cached fileSize is returned, which is 0 if no size
            // was ever read.
            RandomAccessFile lraf = new RandomAccessFile(f, "rw");
            FileChannel lchannel = lraf.getChannel();
            try {
                fileSize = lchannel.size();
                lchannel.close();
                lraf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return fileSize;
    }

    @Override
    public void remove() {
        f.delete();
    }

    @Override
    public String renameTo(String newFileName) {
        // f keeps referring to the old path after renaming, because File objects don't change, so
        // later calls on this object use the old name. The new path is returned as a file URI
        // string whether or not the rename succeeded.
        File newFile = new File(newFileName);
        f.renameTo(newFile);
        return newFile.toURI().toString();
    }

    @Override
    public FileOutputStream getOutputStream() {
        FileOutputStream fos = null;
        try {
            // FileOutputStream truncates an existing file to zero length. Null is returned if the
            // stream can't be opened, and the caller is responsible for closing the stream.
            fos = new FileOutputStream(f);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fos;
    }

    @Override
    public FileInputStream getInputStream() {
        FileInputStream fis = null;
        try {
            // Null is returned when the file can't be opened; the caller closes the stream.
            fis = new FileInputStream(f);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fis;
    }

    @Override
    public XmlData getXmlData() {
        XmlData data = null;
        // Stays null when the parser reports that no XML exists.
        XmlParser43 parser = new XmlParser43(baseDirectory);
        if(parser.xmlExists()) {
            data = parser.read();
        }
        return data;
    }

    @Override
    public void renameXmlDataFile(String newFileName) {
        XmlParser43 parser = new XmlParser43(baseDirectory+".xml");
        // The .xml suffix is appended here, so callers pass the new name without it.
        parser.renameIfNeeded(newFileName+".xml");
    }

    @Override
    public void removeXMLDataFile() {
        XmlParser43 parser = new XmlParser43(baseDirectory+".xml");
        parser.removeIfNeeded();
    }

    @Override
    public void saveXmlData(XmlData data) {
        XmlParser43 parser = new XmlParser43(baseDirectory);
        parser.removeIfNeeded();
        parser.write(data);
    }

    @Override
    public String createXmlFile(String fileName) throws FileManagerStateException {
        return null;
    }

    @Override
    public String createCustomFile(String fileName) throws FileManagerStateException {
        return null;
    }

    @Override
    public long getLastModified() {
        // Milliseconds since the epoch, or 0 when the file doesn't exist.
        return f.lastModified();
    }

    @Override
    public boolean fileExists() {
        return f.exists();
    }

    @Override
    public long getFreeSpace() {
        return 0;
    }
}
