/*
 * List fragment that browses one card's folders and lets the user step into them and back out.
 * Storage sets the card through updateCardPath, which resets the listing to the card root.
 * updateFilesList then refills the shared filesList with folders first and files after, notifies
 * the adapter and relabels the select button with the current folder name. Tapping a folder opens
 * it, and goDirUp moves up one level using the path text. From Lollipop on, the browser is not set
 * up and the system directory picker is opened instead.
 */
package com.garvidex.storagemanager;

import android.app.ListFragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.garvidex.basetools.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageFragment extends ListFragment {

    private static final String TAG = "StorageFragment";

    private StorageAdapter filesAdapter;
    /**
     * This backing list is shared with filesAdapter and is cleared and refilled in place, so the
     * adapter shows the new entries after notifyDataSetChanged.
     */
    private List<StorageListItem> filesList = new ArrayList<>();
    private String currentCardPath;
    private String currentFilePath;
    private Button btnSelect;

    public StorageFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_storage, container, false);
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        int currentapiVersion = Build.VERSION.SDK_INT;
        // filesAdapter and btnSelect are assigned only in the branch below KitKat; without them
        // updateFilesList lists nothing.
        if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
            Logger.log(TAG, "Wersja systemu: LOLLIPOP (>=5.0)");
            // Starting an activity that lets the user pick a directory.
            SAFAccess.safPickDirIntent(getActivity());
        } else {
            if (currentapiVersion >= Build.VERSION_CODES.KITKAT) {
                Logger.log(TAG, "Wersja systemu: KITKAT (>=4.4)");
                Logger.log(TAG, "Obsluga kart dla kitkat chwilowo niedostepna");
            } else {
                Logger.log(TAG, "Wersja systemu: ( <= 4.3)");
                filesAdapter = new StorageAdapter(getActivity().getApplicationContext(),
                        R.layout.fragment_storage_list_item,
                        filesList);

                setListAdapter(filesAdapter);

                // bind buttons
                btnSelect = (Button) view.findViewById(R.id.btnSelectDir);
            }
        }


    }

    public void updateCardPath(String path) {
        currentCardPath = path;
        // Cleared here; updateFilesList sets it to the card path right after.
        currentFilePath = "";
        updateFilesList(currentCardPath);
    }

    public void updateFilesList(String filePath) {
        // The folder browser exists only below KitKat; newer systems pick in their own picker.
        if (filesAdapter == null) return;
        currentFilePath = filePath;
        filesList.clear();

        // Folders are added before files, so they appear at the top, and each row keeps its
        // absolute path for later navigation.
        List<File> folders = ListFilesUtil.listFolders(filePath);
        List<File> files = ListFilesUtil.listFiles(filePath);

        for (File item : folders) {
            filesList.add(new StorageListItem(item.getAbsolutePath(), true));
        }

        for (File item : files) {
            filesList.add(new StorageListItem(item.getAbsolutePath(), false));
        }

        filesAdapter.notifyDataSetChanged();

        // updating button text
        String selectedDirName = File.separator;
        // Removing the card prefix leaves the part chosen inside the card. For example, card
        // "/mnt/sd" and folder "/mnt/sd/music" give "/music", which splits to ["", "music"] and
        // labels the button "music". At the card root nothing remains, so the label is the
        // separator.
        String selectedPath = currentFilePath.replaceFirst(currentCardPath, "");
        Logger.log("selectedPath", "[" + selectedPath + "]");
        String[] parts = new String[0];
        if (selectedPath.length() > 0) {
            parts = selectedPath.split(File.separator);
        }

        if (parts.length > 0) {
            selectedDirName = parts[parts.length - 1];
        }

        btnSelect.setText(getText(R.string.select_folder).toString() + ": " + selectedDirName);
    }

    public String getCurrentFilePath() {
        return currentFilePath;
    }

    public boolean canGoDirUp() {
        // At the card's top level isTopDir returns true, so this returns false and Back is handled
        // by the activity.
        return !ListFilesUtil.isTopDir(currentCardPath, currentFilePath);
    }

    public void goDirUp() {
        updateFilesList(ListFilesUtil.getParentDir(currentFilePath));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Only folder rows react to a tap, and the folder's stored absolute path becomes the new
        // listing; taps on files do nothing.
        StorageListItem file = filesList.get(position);

        if (file.isDirectory()) {
            updateFilesList(filesList.get(position).getFileName());
        }

    }
}
