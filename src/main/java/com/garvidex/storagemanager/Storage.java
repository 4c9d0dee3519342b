/*
 * Activity that lets the user choose a storage folder and returns that choice to its caller.
 * onCreate gets card paths from SdCardsFetcher, puts the root first, and fills an action-bar
 * drop-down; picking an entry makes StorageFragment list that card. The result comes either from
 * the select button with the fragment's current folder, or from onActivityResult with a URI from
 * the system picker, and both paths end in finishWithResult. Back moves up one folder in the
 * fragment until the fragment reports the card's top level.
 */
package com.garvidex.storagemanager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.garvidex.basetools.Logger;
import com.garvidex.libsdcards.SdCard;
import com.garvidex.libsdcards.SdCardsFetcher;

import java.util.ArrayList;
import java.util.List;

public class Storage extends AppCompatActivity implements ActionBar.OnNavigationListener {

    private static final String TAG = "Storage";

    /**
     * Extras key under which finishWithResult stores the chosen path or URI string, or null.
     */
    public static final String ActivityForResultExtrasKey = "path";

    private StorageFragment filesFragment;
    private List<StorageCardsListItem> cardsListItems;
    private StorageCardsAdapter cardsAdapter;
    private ActionBar actionBar;
    private String currentCardPath;
    /**
     * Set from the data of a returned picker intent. If it is still null when onActivityResult
     * ends, the activity finishes with RESULT_CANCELED.
     */
    private Uri currentUri = null;

    public StorageCardsAdapter getCardsAdapter() { return cardsAdapter; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storage);

        // start logger
        Logger.setLevel(Logger.LEVEL_ON);

        SdCardsFetcher fetcher = new SdCardsFetcher();

        List<SdCard> cardsList = fetcher.findSdCards();
        // The root "/" goes in at index 0 so it is the first drop-down entry, and the loop below
        // labels it with the internal memory string instead of a folder name.
        cardsList.add(0, new SdCard("/","/"));

        // adding items for list into actionbar
        cardsListItems = new ArrayList<>();
        cardsAdapter = new StorageCardsAdapter(
                getApplicationContext(),
                R.layout.fragment_storage_cards_list_item,
                cardsListItems);

        for (SdCard item : cardsList) {
            Log.d(TAG, "Creating cards entries:");
            if (item.getPath().equalsIgnoreCase("/")) {
                cardsAdapter.add(new StorageCardsListItem(item.getPath(), getText(R.string.internal_memory).toString()));
            } else {
                // Other entries are labelled with their last path segment, so "/storage/extSdCard"
                // shows as "extSdCard".
                String[] itemParts = item.getPath().split("/");
                Log.d(TAG, "Entry: [" + item.getPath() + "][" + itemParts[itemParts.length - 1] + "]");
                cardsAdapter.add(new StorageCardsListItem(item.getPath(), itemParts[itemParts.length - 1]));
            }
        }

        // getting actionbar for further use
        actionBar = getSupportActionBar();
        // In list navigation mode the action bar shows cardsAdapter as a drop-down and reports
        // each choice to onNavigationItemSelected.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setListNavigationCallbacks(cardsAdapter, this);

        actionBar.setDisplayShowTitleEnabled(false);

        // onNavigationItemSelected uses this fragment without a null check, so the layout has to
        // supply it under R.id.fragment.
        filesFragment = (StorageFragment) getFragmentManager()
                .findFragmentById(R.id.fragment);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_storage, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code other than RESULT_OK skips all branches, so currentUri keeps its earlier
        // value.
        if (resultCode == RESULT_OK) {
            if (requestCode == SAFAccess.PICK_DIR_REQUEST_CODE) {
                if (data != null) {
                    currentUri = data.getData();
                    Logger.log("WYBRANE MIEJSCE ZAPISU", currentUri.toString());
                }
            } else if (requestCode == 11) {
                if (data != null) {
                    currentUri = data.getData();
                    SAFAccess.writeFileContent(this, currentUri, "przykladowe dane przy create");
                }
            } else if (requestCode == 13) {
                if (data != null) {
                    currentUri = data.getData();
                    SAFAccess.writeFileContent(this, currentUri, "przykladowe dane");
                }
            }

        }

        // Every activity result closes the activity. The caller gets the URI string if one is
        // held, and RESULT_CANCELED otherwise.
        if (currentUri != null) {
            finishWithResult(currentUri.toString());
        } else {
            finishWithResult(null);
        }
    }

    /**
     * The adapter filled cardsListItems in drop-down order, so itemPosition picks the matching
     * card and its path is passed to the fragment.
     */
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // calling fragment to update
        filesFragment.updateCardPath(cardsListItems.get(itemPosition).cardLocationPath);
        return true;
    }

    /**
     * Back first moves up through folders inside the current card. It closes the activity only at
     * the card's top level or when there is no fragment.
     */
    @Override
    public void onBackPressed() {
        // collecting fragment that handles back action
        if (filesFragment != null && filesFragment.canGoDirUp()) {
            filesFragment.goDirUp();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * This reuses the launching intent and reports RESULT_OK with the path, or RESULT_CANCELED when
     * resultPath is null (no folder was picked).
     */
    public void finishWithResult(String resultPath) {
        Bundle conData = new Bundle();
        conData.putString(ActivityForResultExtrasKey, resultPath);
        Intent intent = getIntent();
        intent.putExtras(conData);
        setResult(resultPath == null ? RESULT_CANCELED : RESULT_OK, intent);
        finish();
    }

    /**
     * Only btnSelectDir acts here; it returns the folder the fragment is currently listing.
     */
    public void doClick(View view){
        int viewId = view.getId();
        if (viewId == R.id.btnSelectDir) {
            String path = filesFragment.getCurrentFilePath();
            finishWithResult(path);
        }
    }
}
