/*
 * Builds the list of .wav recordings in a storage directory on whatever thread runs it, and
 * reports the result to the registered OnListLoadedListener. It first compares the caller's
 * current items with a cached list: by count, then by file URI and size position by position. If
 * all three match, the cached entries are reused. Otherwise it lists the directory through
 * FileManager and builds a RecordingsItem per file with size, duration and modification date,
 * skipping files it cannot read, then sorts the result. setOnListLoadedListener must be called
 * before run, which ends by calling the listener.
 */
package eu.renmetra.prorecord.activities.recordings;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.core.FileManager;
import eu.renmetra.prorecord.core.FileManagerStateException;
import eu.renmetra.prorecord.core.TextFormatterHelper;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

public class ListLoaderWorker implements Runnable {

    private static final String TAG = ListLoaderWorker.class.getSimpleName();

    /** INTERFACE LISTENER */
    public interface OnListLoadedListener { void onListLoaded(List<RecordingsItem> scannedList); }
    private OnListLoadedListener mListener;
    public void setOnListLoadedListener(OnListLoadedListener mListener) { this.mListener = mListener; }

    /**
     * cachedList may be null, which forces a reload from disk. itemsList is the caller's list and
     * is cleared and refilled in place on reload.
     */
    private List<RecordingsItem> cachedList;
    private List<RecordingsItem> itemsList;
    private Context context;
    private String storageDir;

    public ListLoaderWorker(Context context, String storageDir, List<RecordingsItem> itemsList, List<RecordingsItem> cachedList) {
        this.context = context;
        this.itemsList = itemsList;
        this.cachedList = cachedList;
        this.storageDir = storageDir;
    }


    @Override
    public void run() {

        Logger.log(TAG,"robimy liste plikow");
        FileManager fmForDir = FileManager.getInstance(this.context, storageDir, FileManager.MODE_DIR);

        Logger.log(TAG, fmForDir.toString());

        // The length flag starts false, so a missing cache fails the check; the name and size
        // flags start true and only a mismatch in the loop sets them false.
        boolean zgodnoscDlugosci = false;
        boolean zgodnoscNazw = true;
        boolean zgodnoscRozmiaru = true;

        if (cachedList == null) {
            Logger.log(TAG, "Odswiezanie listy: brak listy cache");
        }

        /**
         * Jezeli sa takie listy, we walizce cache to najpierw je porownamy
         * Zeby nie czytac duzo - sprawdzamy dlugosc, nazwy i rozmiar
         */
        if (cachedList != null) {
            if (cachedList.size() == itemsList.size()) {
                zgodnoscDlugosci = true;
            }
        }

        if (zgodnoscDlugosci) {

            // Dlugosc zgodna, wieć porowóujemy nazwy:
            for (int i = 0; i < cachedList.size(); i++) {
                // Entries are compared pairwise by position, and the loop stops at the first
                // difference. For example, a cache of [a, b] against items [b, a] counts as a name
                // mismatch.
                if (!cachedList.get(i).getsFileUri().contentEquals(itemsList.get(i).getsFileUri())) {
                    zgodnoscNazw = false;
                    break;
                } else {
                    // Dlugosc zgodna, nazwy zgodne wiec porownojemy rozmiary plikow:
                    if (cachedList.get(i).getFileSize() != itemsList.get(i).getFileSize()) {
                        zgodnoscRozmiaru = false;
                        break;
                    }
                }
            }
        }


        Logger.log(TAG, "Odswiezanie listy - test zgodnosci: Dlugosc: "+ zgodnoscDlugosci
                + " Nazwy: "+ zgodnoscNazw + " Rozmiar: "+ zgodnoscRozmiaru);


        /**
         *  Jezeli ktorys z wyzej wymienionych testow fail-uje, to znaczy, ze nalezy zaladowac
         *  na nowo liste z dysku
         */
        List<String> namesList = null;
        List<RecordingsItem> newCachedList = null;

        // All three checks must pass. For example, equal counts and names with one file grown in
        // size fail the size check and force a disk read.
        if (zgodnoscDlugosci && zgodnoscNazw && zgodnoscRozmiaru) {
            // Używamy cache:
            itemsList = cloneList(cachedList);
        } else {

            // Dane (listę plików) bierzemy z FS:
            try {
                // The filter keeps regular files whose path ends in .wav in any letter case, so
                // both TAKE.WAV and take.wav are listed.
                namesList = fmForDir.getFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        String fName = pathname.getPath();
                        return (fName.toLowerCase().endsWith(".wav") && pathname.isFile());
                    }
                });

            } catch (FileManagerStateException e) {
                e.printStackTrace();
                // A folder that can't be listed shows as empty.
                namesList = new ArrayList<String>();
            }


            Logger.log(TAG, "namesList size: "+namesList.size());

            itemsList.clear();
            for (Iterator<String> fListIterator = namesList.iterator(); fListIterator.hasNext();) {

                String sFileUri = fListIterator.next();
                String displayName =  fmForDir.getOnlyFileName(sFileUri);
                String ext = ".WAV";
                // Only an upper-case .WAV suffix is stripped, so Take1.WAV shows as Take1 while
                // take1.wav keeps its extension.
                if (displayName.endsWith(ext)) displayName = displayName.substring(0, displayName.length() - ext.length());

                // tworzymy item
                RecordingsItem recordingsItem = new RecordingsItem(sFileUri);
                recordingsItem.setsDisplayName(displayName);

                try {
                    // fillInFileInfo runs before add, so a file that fails partway is never added
                    // half-filled.
                    fillInFileInfo(recordingsItem);
                    itemsList.add(recordingsItem);
                } catch (Exception e) {
                    // pomijamy plik, ktorego nie udalo sie odczytac
                }
            }

            // Sortujemy dopiero po odczytaniu dat
            Collections.sort(itemsList, new RecordingsListComparator());
            // The copy passed to the listener is a separate list, so clearing itemsList on a later
            // run leaves it intact.
            newCachedList = cloneList(itemsList);
        }

        mListener.onListLoaded(newCachedList);
    }

    /**
     * // CLONING DATA TO ANOTHER BASE
     */
    public List<RecordingsItem> cloneList(List<RecordingsItem> list) {
        // A shallow copy: the new list is sized to the source and holds the same item references
        // in the same order.
        List<RecordingsItem> clone = new ArrayList<RecordingsItem>(list.size());
        for (RecordingsItem item : list){ clone.add(item); }
        return clone;
    }

    /**
     * Uzupelnia rozmiar, czas trwania i date modyfikacji pliku.
     */
    private void fillInFileInfo(RecordingsItem item) {
        // Size and modification date come from this FileManager, while the duration comes from the
        // media metadata.
        FileManager fm = FileManager.getInstance(context, item.getsFileUri(), FileManager.MODE_FILE);
        long fsize = fm.getFileSize();
        String readableSize = FileManager.readableFileSize(fsize);

        item.setFileSize(fsize);

        // The metadata duration is in milliseconds and is cast to int before formatting.
        String readableDuration = FileManager.readableDuration((int) getMetaDuration(context, item.getsFileUri()));

        long lastModified = fm.getLastModified();
        String readableTime = TextFormatterHelper.timestampToString(lastModified);
        fm.closeFile();

        item.setsDisplayDuration(readableDuration);
        item.setsDisplaySize(readableSize);
        item.setsDisplayDate(readableTime);
        item.setDateStamp(lastModified);
    }

    /**
     * SneakyThrows lets checked exceptions from the metadata calls escape without being declared.
     * Any failure, including a missing duration that makes parseLong throw, reaches run's catch
     * and drops the file.
     */
    @SneakyThrows
    private long getMetaDuration(Context mContext, String sFileUri) {

        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();

        try {
            // A content: URI needs a Context to resolve; any other string is treated as a file
            // path.
            if (sFileUri.startsWith("content:")) metaRetriever.setDataSource(mContext, Uri.parse(sFileUri));
            else metaRetriever.setDataSource(sFileUri);

            String songDuration =  metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return Long.parseLong(songDuration);
        } finally {
            // release runs on both success and failure, so the retriever's resources are freed
            // either way.
            metaRetriever.release();
        }
    }
}
