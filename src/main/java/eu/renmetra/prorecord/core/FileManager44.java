/*
 * Reads, writes and manages recordings through Android's Storage Access Framework. Every operation
 * goes through one DocumentFile, which the constructor builds from a URI string as a directory
 * tree or as a single document, depending on mode. In file mode, openFileForRead or
 * openFileForWrite stores a descriptor, stream and channel in shared fields. read, write, position
 * and closeFile then use those fields, while fileState records which side is open until closeFile
 * resets it. Directory mode lists and creates child documents. Metadata goes to a companion .xml
 * document through XmlParser44.
 */
package eu.renmetra.prorecord.core;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.support.v4.provider.DocumentFile;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.garvidex.basetools.Logger;
import com.garvidex.storagemanager.SAFAccess;

import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;

@TargetApi(19)
public class FileManager44 extends FileManager {

	protected Context context;
	protected Uri uriPath;
	/**
	 * Built once in the constructor. Every document operation below uses its URI.
	 */
	protected DocumentFile f;
	/**
	 * Descriptor and streams of the file opened last. Each open method and stream getter
	 * overwrites them, and closeFile releases them according to fileState.
	 */
	private ParcelFileDescriptor pfd;
	private FileOutputStream fos;
	private FileInputStream fis;
	/**
	 * Size from the last successful getFileSize. It is 0 before any success, and a failed lookup
	 * returns it again.
	 */
	private long fileSize;
	
	/**
	 * mode, baseDirectory and fileState are set here but declared in FileManager. The URI string
	 * is parsed without being checked, so a bad path only shows up in later calls.
	 */
	public FileManager44(Context context, String workingPath, int mode) {
		super();
		this.context = context;
		this.mode = mode;
		baseDirectory = workingPath;
		uriPath = Uri.parse(baseDirectory);
		Logger.log("FileManager.getInstance", "Uri: " + uriPath);
		
		if(mode == MODE_DIR) {
			// Persistent permissions are requested only in directory mode. Every other mode
			// value is treated as a single file and opened with fromSingleUri.
			SAFAccess.setPersistantPermissions(context, uriPath);
			f = DocumentFile.fromTreeUri(context, uriPath);
		} else {
			f = DocumentFile.fromSingleUri(context, uriPath);
		}
		fileState = STATE_UNKNOWN;
		Logger.log("FileManager.getInstance.f", f.getUri().toString());
	}
	
	
	/**
	 * Valid only in file mode. The descriptor is opened with "rw" even for reading. The returned
	 * channel is the same one that read(), channelRead and position act on.
	 */
	@Override
	public FileChannel openFileForRead(ByteBuffer correspondingDirectBuffer) throws FileManagerStateException {
		
		if(mode != MODE_FILE) {
			throw new FileManagerStateException("Trying to open file whilst in Directory mode.");
		}
		// The state is set before the descriptor is opened. If opening fails, the state still
		// reads STATE_OPEN_READ and the returned channel is whatever was assigned earlier, or
		// null on first use.
		fileState = STATE_OPEN_READ;
		try {
			pfd = context.getContentResolver().openFileDescriptor(f.getUri(), "rw");
			// read() fills this buffer.
			buf = correspondingDirectBuffer;
			
			fis = new FileInputStream(pfd.getFileDescriptor());
			channel = fis.getChannel();
			    
			Logger.log("FILE_MANAGER", "File opened for read ("+fileState+")");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		Logger.log("openFileForRead", "state: "+fileState);
		return channel;
	}

	/**
	 * Works like openFileForRead but wraps the descriptor in an output stream. The returned
	 * channel is the one that write() drains the shared buffer into.
	 */
	@Override
	public FileChannel openFileForWrite(ByteBuffer correspondingDirectBuffer) throws FileManagerStateException {
		Log.d("openFileForWrite", "File mode:" + mode);
		if(mode != MODE_FILE) {
			throw new FileManagerStateException("Trying to open file whilst in Directory mode.");
		}
		// Set before opening, as in openFileForRead. A failed open leaves
		// STATE_OPEN_WRITE with the earlier channel, or null.
		fileState = STATE_OPEN_WRITE;
		try {
			pfd = context.getContentResolver().openFileDescriptor(f.getUri(), "rw");
			buf = correspondingDirectBuffer;
		
			fos = new FileOutputStream(pfd.getFileDescriptor());
			channel = fos.getChannel();
		
			Logger.log("FILE_MANAGER", "File opened for write ("+fileState+")");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return channel;
	}

	/**
	 * Reports the channel's current file size, not a count kept by this class. Returns -1 when
	 * size() throws.
	 */
	@Override
	public long getWrittenBytesSize() throws FileManagerStateException {
		long size = -1;
		if(fileState != STATE_OPEN_WRITE || channel == null) {
			throw new FileManagerStateException("Trying to get written data size where file is not open for write.");
		}
		try {
			size = channel.size();
		} catch (IOException e) {
			e.printStackTrace();
		}
			
		return size;
	}

	@Override
	public int showFileState() {
		return fileState;
	}

	/**
	 * A second call returns at once because the state ends as STATE_UNKNOWN. On the write side the
	 * channel closes before the stream is flushed and closed, then the descriptor. On the read
	 * side, closing the input stream also closes its channel. Streams from getOutputStream or
	 * getInputStream do not set fileState, so this method does not close them.
	 */
	@Override
	public void closeFile() {
		if(fileState == STATE_UNKNOWN) {
			return;
		}
		if(fileState == STATE_OPEN_WRITE) {
			try {
				channel.close();
				fos.flush();
				fos.close();
				pfd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}						
		} else if(fileState == STATE_OPEN_READ) {
			try {
				fis.close();
				pfd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}						
		}
		fileState = STATE_UNKNOWN;
	}

	/**
	 * The caller fills buf first. flip makes the filled part readable: 1024 bytes put gives
	 * position 0 and limit 1024. The loop repeats because one channel write may take fewer bytes.
	 * The buffer is left with position equal to limit, so it needs clearing before it is refilled.
	 */
	@Override
	public void write() throws FileManagerStateException {
		if(fileState != STATE_OPEN_WRITE) {
			
			throw new FileManagerStateException("Trying to write to closed file.");
		}
		try {
			
			((Buffer) buf).flip();
			while (buf.hasRemaining()) channel.write(buf);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * These pass straight through to the shared channel with no state check. They need an earlier
	 * openFileForRead or openFileForWrite.
	 */
	@Override
	public int channelWrite(ByteBuffer buf) throws IOException {
		return channel.write(buf);
	}
	
	@Override
	public int channelRead(ByteBuffer buf) throws IOException {
		return channel.read(buf);
		
	}
	
	/**
	 * Moves the shared channel, so the next read, write, channelRead or channelWrite starts at
	 * pos.
	 */
	@Override
	public void position(long pos) throws IOException {
		channel.position(pos);

	}
	
	@Override
	public long position() throws IOException {
		return channel.position();
	}
	
	/**
	 * Uses its own short-lived descriptor, so the shared channel and its position stay unchanged
	 * while a file is open. For example, writePos 4, offset 0 and count 4 write buffer[0..3] into
	 * file bytes 4 to 7. IO errors are only printed.
	 */
	@Override
	public void openAndWriteAtPos(long writePos, byte[] buffer, int offset, int count) {
		try {
			ParcelFileDescriptor pfdTmp = context.getContentResolver().openFileDescriptor(f.getUri(), "rw");
			FileOutputStream fosTmp = new FileOutputStream(pfdTmp.getFileDescriptor());
		    FileChannel channelTmp = fosTmp.getChannel();
		    channelTmp.position(writePos);
		    // The buffer is sized to the whole array, but after put and flip its limit is count,
		    // so only count bytes are written.
		    ByteBuffer bufTmp = ByteBuffer.allocateDirect(buffer.length);
			((Buffer) bufTmp).clear();
			bufTmp.put(buffer, offset, count);
			((Buffer) bufTmp).flip();
			while (bufTmp.hasRemaining()) channelTmp.write(bufTmp);
			channelTmp.close();
		    fosTmp.close();
		    pfdTmp.close();
		    
		    
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Makes a single channel read into the buffer given at open time, starting at its current
	 * position. It may fill only part of the buffer. The byte count is not returned, and no flip
	 * is done, so callers look at the buffer's position.
	 */
	@Override
	public void read() throws FileManagerStateException {
		if(fileState != STATE_OPEN_READ) {
			throw new FileManagerStateException("Trying to read from closed file.");
		}
		try {
			channel.read(buf);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getFullFilePath() {
		return baseDirectory;
	}

	/**
	 * Returns only direct children that are files with MIME type audio/x-wav, compared without
	 * case, as document URI strings.
	 */
	@TargetApi(19)
	@Override
	public List<String> getFiles(FileFilter filter) throws FileManagerStateException {
		if(mode != MODE_DIR) {
			throw new FileManagerStateException("Trying to get files list on a file.");
		}
		final DocumentFile[] fList = f.listFiles();
		final List<String> toRet = new ArrayList<String>();
		for (final DocumentFile item : fList) {
			if(item.isFile() && item.getType().equalsIgnoreCase("audio/x-wav")){
				toRet.add(item.getUri().toString());
			}
		}
		return toRet;
	}

	/**
	 * True only when the document exists, is a directory and is writable.
	 */
	@Override
	public boolean isStorageDirSet() {
		boolean toRet = false;
		
		if(f.exists() && f.isDirectory() && f.canWrite()) {
			toRet = true;
		}
		return toRet;
	}

	/**
	 * Returns the new document's URI string. Later calls locate the file by that URI, not by
	 * fileName.
	 */
	@Override
	public String createFile(String fileName) throws FileManagerStateException {
		if(mode != MODE_DIR) {
			throw new FileManagerStateException("Creating new file works only in DIR mode.");
		}
		Log.d("Creating file", "fileName:"+fileName);
		DocumentFile newFile = f.createFile("audio/x-wav", fileName);
		return newFile.getUri().toString();
	}
	
	@Override
	public String getOnlyFileName(String filePath) {
		String result = null;
		Uri uri = Uri.parse(filePath);
	    if ("content".equals(uri.getScheme())) {
	        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
	        try {
	            if (cursor != null && cursor.moveToFirst()) {
	                result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
	            }
	        } finally {
	            if (cursor != null) {
	                cursor.close();
	            }
	        }
	    }
	    if (result == null) {
	        result = uri.getPath();
	        int cut = result.lastIndexOf('/');
	        if (cut != -1) {
	            result = result.substring(cut + 1);
	        }
	    }
	    return result;
	}
	
	/**
	 * Opens a separate descriptor, so it works whether or not the shared fields hold an open file.
	 */
	@Override
	public long getFileSize() {
		try {
			ParcelFileDescriptor pfdTmp = context.getContentResolver().openFileDescriptor(f.getUri(), "rw");
			
			FileInputStream fisTmp = new FileInputStream(pfdTmp.getFileDescriptor());
			FileChannel channelTmp = fisTmp.getChannel();
			try {
				fileSize = channelTmp.size();
				channelTmp.close();
				fisTmp.close();
				pfdTmp.close();
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		return fileSize;
	}

	@Override
	public void remove(){
		f.delete();
		
	}

	/**
	 * SneakyThrows lets the FileNotFoundException from renameDocument escape without being
	 * declared. renameDocument needs API level 21.
	 */
	@SneakyThrows
	@TargetApi(21)
	@Override
	public String renameTo(String newFileName) {
		Uri newUri = DocumentsContract.renameDocument(context.getContentResolver(), f.getUri(), newFileName);
		return newUri.toString();
	}

	/**
	 * Each call opens a fresh descriptor and replaces pfd and fos without touching fileState, so
	 * the caller must close the returned stream. On failure the stream stored earlier, or null, is
	 * returned.
	 */
	@Override
	public FileOutputStream getOutputStream() {
		try {
			pfd = context.getContentResolver().openFileDescriptor(f.getUri(), "rw");
			fos = new FileOutputStream(pfd.getFileDescriptor());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return fos;
	}

	/**
	 * Same as getOutputStream but returns an input stream, also opened with "rw".
	 */
	@Override
	public FileInputStream getInputStream() {
		try {
			pfd = context.getContentResolver().openFileDescriptor(f.getUri(), "rw");
			fis = new FileInputStream(pfd.getFileDescriptor());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return fis;
	}

	/**
	 * The metadata path is the full working URI string with .xml appended. Returns null when
	 * XmlParser44 reports that document missing.
	 */
	@Override
	public XmlData getXmlData() {
		XmlData data = null;
		XmlParser44 parser = new XmlParser44(context, baseDirectory + ".xml");
		if(parser.xmlExists()) {
			data = parser.read();
		}
		return data;
	}

	/**
	 * Renames the same .xml document that getXmlData reads. The new name is newFileName as given,
	 * with .xml appended.
	 */
	@Override
	public void renameXmlDataFile(String newFileName) {
		XmlParser44 parser = new XmlParser44(context, baseDirectory + ".xml");
		parser.renameIfNeeded(newFileName + ".xml");
	}

	@Override
	public void removeXMLDataFile() {
		XmlParser44 parser = new XmlParser44(context, baseDirectory + ".xml");
		parser.removeIfNeeded();
		
	}

	@Override
	public void saveXmlData(XmlData data) {
		XmlParser44 parser = new XmlParser44(context, baseDirectory + ".xml");
		parser.write(data);
	}

	@Override
	public String createXmlFile(String fileName) throws FileManagerStateException {
		if(mode != MODE_DIR) {
			throw new FileManagerStateException("Creating new file works only in DIR mode.");
		}
		Log.d("Creating file", "fileName:"+fileName);
		DocumentFile newFile = f.createFile("text/xml", fileName);
		return newFile.getUri().toString();
	}

	/**
	 * Creates a child typed from the file name's extension rather than a fixed MIME type.
	 */
	@Override
	public String createCustomFile(String fileName) throws FileManagerStateException {
		if(mode != MODE_DIR) {
			throw new FileManagerStateException("Creating new file works only in DIR mode.");
		}
		Log.d("Creating file", "fileName:"+fileName);
		// The text after the last dot is the extension: take1.mp3 gives mp3 and then audio/mpeg. A
		// name with no dot is kept whole as the extension, and MimeTypeMap returns null for
		// extensions it does not know.
		String[] parts = fileName.split("\\.");
		String ext = "";
		if(parts.length >0) {
			ext = parts[parts.length-1];
		}


		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

		DocumentFile newFile = f.createFile(mimeType, fileName);
		return newFile.getUri().toString();
	}

	@Override
	public long getLastModified() {
		return f.lastModified();
	}


	/**
	 * Queries the document ID column of the working URI, and any row means the document exists.
	 * Any exception, including one raised on a null cursor, leaves the result false.
	 */
	@Override
	public boolean fileExists() {

		final ContentResolver resolver = context.getContentResolver();
		boolean toRet = false;
		Cursor c = null;
		try {
			c = resolver.query(uriPath, new String[] {
					DocumentsContract.Document.COLUMN_DOCUMENT_ID }, null, null, null);
			if (c.getCount() > 0) {
				toRet = true;
			} else {
				toRet = false;
			}
		} catch (Exception e) {
			// treated as not existing
		} finally {
			IOUtils.closeQuietly(c);
		}

		return toRet;
	}


	@Override
	public long getFreeSpace() {

		return 0;
	}
}
