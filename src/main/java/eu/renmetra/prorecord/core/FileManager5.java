/*
 * Reads, writes and manages recordings through the Storage Access Framework. It passes the URI
 * string given at construction straight to DocumentsContract and ContentResolver calls and keeps
 * no DocumentFile. In directory mode that URI is a tree: children are listed and created under the
 * tree's own document ID, and free space is read from its root document. In file mode,
 * openFileForRead or openFileForWrite fills a shared descriptor, stream and channel. read, write,
 * position and closeFile then use those, with fileState recording the open side until closeFile
 * resets it. Metadata goes to an .xml document through XmlParser44, named from
 * FileManager.cleanupExtensions of the path.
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
import android.system.ErrnoException;
import android.system.Os;
import android.system.StructStatVfs;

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

	@TargetApi(21)
	public class FileManager5 extends FileManager {
		
		
		private static final String TAG = "FileManager5";
		
		protected Context context;
		protected Uri uriPath;
		
		/**
		 * Descriptor and streams of the file opened last. The open methods and stream getters
		 * overwrite them, and closeFile releases them according to fileState.
		 */
		private ParcelFileDescriptor pfd;
		private FileOutputStream fos;
		private FileInputStream fis;
		/**
		 * Size from the last successful getFileSize. It is 0 before any success, and a failed
		 * lookup returns it again.
		 */
		private long fileSize;
		
		/**
		 * Only directory mode takes persistent permissions. Nothing is opened or checked here, so
		 * a bad path only shows up in later calls.
		 */
		public FileManager5(Context context, String workingPath, int mode) {
			super();
			
			this.context = context;
			this.mode = mode;
			baseDirectory = workingPath;
			uriPath = Uri.parse(baseDirectory);
			

			if(mode == MODE_DIR) {
				SAFAccess.setPersistantPermissions(context, uriPath);
			} 
			
			
			fileState = STATE_UNKNOWN;

		}
		
		
		/**
		 * Valid only in file mode. The descriptor is opened with "rw" even for reading. The
		 * returned channel is the one that read(), channelRead and position act on.
		 */
		@Override
		public FileChannel openFileForRead(ByteBuffer correspondingDirectBuffer) throws FileManagerStateException {
			
			if(mode != MODE_FILE) {
				throw new FileManagerStateException("Trying to open file whilst in Directory mode.");
			}
			// The state is set before opening. If opening fails, it still reads STATE_OPEN_READ
			// and the earlier channel, or null, is returned.
			fileState = STATE_OPEN_READ;
			try {
				pfd = context.getContentResolver().openFileDescriptor(uriPath, "rw");
				// read() fills this buffer.
				buf = correspondingDirectBuffer;
				
				fis = new FileInputStream(pfd.getFileDescriptor());
				channel = fis.getChannel();
				    
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
	
			return channel;
		}

		/**
		 * Works like openFileForRead but wraps the descriptor in an output stream. write() drains
		 * the shared buffer into the returned channel.
		 */
		@Override
		public FileChannel openFileForWrite(ByteBuffer correspondingDirectBuffer) throws FileManagerStateException {
			
			if(mode != MODE_FILE) {
				throw new FileManagerStateException("Trying to open file whilst in Directory mode.");
			}
			// Set before opening. A failed open leaves STATE_OPEN_WRITE with the earlier channel,
			// or null.
			fileState = STATE_OPEN_WRITE;
			try {
				pfd = context.getContentResolver().openFileDescriptor(uriPath, "rw");
				buf = correspondingDirectBuffer;
			
				fos = new FileOutputStream(pfd.getFileDescriptor());
				channel = fos.getChannel();
			    
				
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
		 * A second call returns at once because the state ends as STATE_UNKNOWN. On the write side
		 * the channel closes before the stream is flushed and closed, then the descriptor. On the
		 * read side, closing the input stream also closes its channel. Streams from
		 * getOutputStream or getInputStream do not set fileState and are not closed here.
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
		 * The caller fills buf first. flip makes the filled part readable: 512 bytes put gives
		 * position 0 and limit 512. The loop repeats because one channel write may take fewer
		 * bytes. The buffer ends with position equal to limit and needs clearing before it is
		 * refilled.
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
		 * These pass straight through to the shared channel with no state check. They need an
		 * earlier openFileForRead or openFileForWrite.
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
		 * Uses its own descriptor, so the shared channel and its position stay unchanged while a
		 * file is open. For example, writePos 40, offset 2 and count 4 write buffer[2..5] into
		 * file bytes 40 to 43. The buffer is sized to the whole array, but flip limits it to count
		 * bytes. IO errors are only printed.
		 */
		@Override
		public void openAndWriteAtPos(long writePos, byte[] buffer, int offset, int count) {

			try {
				ParcelFileDescriptor pfdTmp = context.getContentResolver().openFileDescriptor(uriPath, "rw");
				FileOutputStream fosTmp = new FileOutputStream(pfdTmp.getFileDescriptor());
			    FileChannel channelTmp = fosTmp.getChannel();
			    channelTmp.position(writePos);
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
		 * Makes a single channel read into the buffer given at open time, from its current
		 * position. It may fill only part of the buffer. The byte count is not returned and no
		 * flip is done, so callers look at the buffer's position.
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
		 * Lists the tree's direct children through the provider. The mode check comes before any
		 * query.
		 */
		@Override
		public List<String> getFiles(FileFilter filter) throws FileManagerStateException {

			final List<String> toRet = new ArrayList<String>();
			if(mode != MODE_DIR) {

				throw new FileManagerStateException("Trying to get files list on a file.");
			}
			final ContentResolver contentResolver = context.getContentResolver();

			final Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uriPath,
					DocumentsContract.getTreeDocumentId(uriPath));

			Cursor childCursor = contentResolver.query(childrenUri, new String[]{
							DocumentsContract.Document.COLUMN_DISPLAY_NAME,
							DocumentsContract.Document.COLUMN_MIME_TYPE,
							DocumentsContract.Document.COLUMN_DOCUMENT_ID},
					null, null, null);
			try {

				while(childCursor.moveToNext()) {
					// Column index 2 is COLUMN_DOCUMENT_ID in the projection above. The ID is
					// turned back into a document URI under the same tree. Every child is added
					// whatever its type.
					Uri foundDocUri = DocumentsContract.buildDocumentUriUsingTree(uriPath, childCursor.getString(2));
					toRet.add(foundDocUri.toString());

				}
			} finally {
				IOUtils.closeQuietly(childCursor);

			}
			return toRet;

		}

		/**
		 * Builds a tree DocumentFile on each call. True only when it exists, is a directory and is
		 * writable.
		 */
		@Override
		public boolean isStorageDirSet() {
			boolean toRet = false;
			DocumentFile f = DocumentFile.fromTreeUri(context, uriPath);
			if(f.exists() && f.isDirectory() && f.canWrite()) {
				toRet = true;
			}
			return toRet;
		}

		/**
		 * The parent is given as the children URI of the tree's root document. SneakyThrows lets
		 * checked exceptions from createDocument escape without being declared. The returned URI,
		 * not fileName, identifies the new document.
		 */
		@SneakyThrows
		@Override
		public String createFile(String fileName) throws FileManagerStateException {
			if(mode != MODE_DIR) {
				throw new FileManagerStateException("Creating new file works only in DIR mode.");
			}
			final Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uriPath,
					DocumentsContract.getTreeDocumentId(uriPath));
			Uri newFileUri = DocumentsContract.createDocument(context.getContentResolver(), childrenUri, "audio/x-wav", fileName);

			return newFileUri.toString();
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
				result = filePath;
				int cut = result.lastIndexOf('/');
				if (cut != -1) {
					result = result.substring(cut + 1);
				}
			}
			return result;
		}

		/**
		 * Opens a separate descriptor, so it works whether or not the shared fields hold an open
		 * file.
		 */
		@Override
		public long getFileSize() {
			try {
				ParcelFileDescriptor pfdTmp = context.getContentResolver().openFileDescriptor(uriPath, "rw");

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

		/**
		 * Deletes only the document at the working URI. The .xml metadata is removed separately by
		 * removeXMLDataFile. SneakyThrows lets checked exceptions escape without being declared.
		 */
		@SneakyThrows
		@Override
		public void remove() {
			DocumentsContract.deleteDocument(context.getContentResolver(), uriPath);
		}

		/**
		 * SneakyThrows lets the FileNotFoundException from renameDocument escape without being
		 * declared.
		 */
		@SneakyThrows
		@TargetApi(21)
		@Override
		public String renameTo(String newFileName) {
			Uri newUri = DocumentsContract.renameDocument(context.getContentResolver(), uriPath, newFileName);
			// The full URI string of the renamed document is returned, so callers can keep using it.
			return newUri.toString();
		}

		/**
		 * Each call opens a fresh descriptor and replaces pfd and fos without touching fileState,
		 * so the caller must close the returned stream. On failure the stream stored earlier, or
		 * null, is returned.
		 */
		@Override
		public FileOutputStream getOutputStream() {
			try {
				pfd = context.getContentResolver().openFileDescriptor(uriPath, "rw");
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
				pfd = context.getContentResolver().openFileDescriptor(uriPath, "rw");
				fis = new FileInputStream(pfd.getFileDescriptor());
			} catch (IOException e) {
				e.printStackTrace();
			}
			return fis;
		}

		/**
		 * The metadata path is the working URI string after FileManager.cleanupExtensions, with
		 * .xml appended. Returns null when XmlParser44 reports that document missing.
		 */
		@Override
		public XmlData getXmlData() {
			XmlData data = null;
			XmlParser44 parser = new XmlParser44(context, FileManager.cleanupExtensions(baseDirectory) + ".xml");
			if(parser.xmlExists()) {
				data = parser.read();
			}
			return data;
		}

		/**
		 * Both the old and the new name go through cleanupExtensions, so the renamed .xml stays
		 * paired with the renamed recording.
		 */
		@Override
		public void renameXmlDataFile(String newFileName) {
			XmlParser44 parser = new XmlParser44(context, FileManager.cleanupExtensions(baseDirectory) + ".xml");
			parser.renameIfNeeded(FileManager.cleanupExtensions(newFileName)  + ".xml");
		}

		/**
		 * Builds the same .xml path as getXmlData.
		 */
		@Override
		public void removeXMLDataFile() {
			XmlParser44 parser = new XmlParser44(context, FileManager.cleanupExtensions(baseDirectory) + ".xml");
			parser.removeIfNeeded();

		}

		@Override
		public void saveXmlData(XmlData data) {
			XmlParser44 parser = new XmlParser44(context, FileManager.cleanupExtensions(baseDirectory) + ".xml");
			parser.write(data);
		}

		/**
		 * The name goes through cleanupExtensions and gets .xml appended before creation, so the
		 * created document's name ends in .xml.
		 */
		@SneakyThrows
		@Override
		public String createXmlFile(String fileName) throws FileManagerStateException {
			if(mode != MODE_DIR) {
				throw new FileManagerStateException("Creating new file works only in DIR mode.");
			}
			final Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uriPath,
					DocumentsContract.getTreeDocumentId(uriPath));
			fileName = FileManager.cleanupExtensions(fileName) + ".xml";
			Uri newFileUri = DocumentsContract.createDocument(context.getContentResolver(), childrenUri, "text/xml", fileName);
			return newFileUri.toString();
		}

		@Override
		public String createCustomFile(String fileName) throws FileManagerStateException {
			return null;
		}


		/**
		 * Reads COLUMN_LAST_MODIFIED from the first row, in milliseconds since the epoch. Returns
		 * 0 when there is no row or the query throws, including on a null cursor. The return
		 * inside catch still runs finally, so the cursor is closed either way.
		 */
		@Override
		public long getLastModified() {
			long toRet = 0;
			Cursor c = null;
			try {
				c = context.getContentResolver().query(uriPath, new String[]{DocumentsContract.Document.COLUMN_LAST_MODIFIED},null,null,null);
				if(c.getCount()>0){
					c.moveToFirst();
					toRet = c.getLong(0);
				}
			} catch (Exception e){
				return toRet;
			} finally {
				IOUtils.closeQuietly(c);
			}
			return toRet;
		}

		/**
		 * Queries the document ID column of the working URI, and any row means the document
		 * exists. Any exception, including one raised on a null cursor, leaves the result false.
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

		/**
		 * Opens the tree's root document read-only and asks its filesystem through fstatvfs. Free
		 * space is the blocks available to unprivileged users times the block size: 250000 blocks
		 * of 4096 bytes give 1024000000. Returns -1 when opening or the stat call fails.
		 */
		@Override
		public long getFreeSpace() {
			long retValue = -1;

			Uri docTreeUri = DocumentsContract.buildDocumentUriUsingTree(uriPath,
					DocumentsContract.getTreeDocumentId(uriPath));

			try {
				ParcelFileDescriptor lpfd = context.getContentResolver().openFileDescriptor(docTreeUri, "r");
				StructStatVfs stats = Os.fstatvfs(lpfd.getFileDescriptor());
				lpfd.close();
				retValue = stats.f_bavail * stats.f_bsize;
			} catch (IOException e) {
			} catch (ErrnoException ex) {
				ex.printStackTrace();
			}

			return retValue;
		}
}
