package eu.renmetra.prorecord.activities.setup;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.R;
import eu.renmetra.prorecord.core.AppController;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that create an instance of this fragment must implement
 * the {@link SetupStorageFragment.OnStorageSetupInteractionListener} interface
 * to handle interaction events.
 * Use the {@link SetupStorageFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SetupStorageFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private static final String TAG = "SetupStorageFragment";

    private String mParam1;
    private String mParam2;

    private LinearLayout lstorage;
    private LinearLayout lfinish;
    private LinearLayout laccount;

    private OnStorageSetupInteractionListener mListener;

    private Tracker mTracker;

    private List<Account> accountsList = new ArrayList<>();
    private AccountsSetupAdapter listAdapter;

    private Button accountSetupNext;

    /**
     * Position of the currently checked account row, or -1 when none has been picked. The Next
     * button reads accountsList at this position.
     */
    private int lastSelectedListItem = -1;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SetupStorageFragment.
     */
    public static SetupStorageFragment newInstance(String param1, String param2) {
        SetupStorageFragment fragment = new SetupStorageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Default constructor
     */
    public SetupStorageFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_setup_storage, container, false);

        Button btnSetupStorage = (Button) v.findViewById(R.id.btnSetupStorage);
        btnSetupStorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onStorageSetupButtonPressed();
            }
        });

        Button btnSetupFinish = (Button) v.findViewById(R.id.btnSetupFinish);
        btnSetupFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onCloseSetupScreen();
            }
        });

        lstorage = (LinearLayout) v.findViewById(R.id.storageSetupScreen);
        lfinish = (LinearLayout) v.findViewById(R.id.finishScreen);
        laccount = (LinearLayout) v.findViewById(R.id.accountSetupScreen);

        // All three screens start hidden. The account check below decides which one becomes
        // visible, or closes the activity.
        lfinish.setVisibility(View.GONE);
        lstorage.setVisibility(View.GONE);
        laccount.setVisibility(View.GONE);

        // GET_ACCOUNTS must be granted before accounts are listed. Without it the activity is
        // closed.
        String permission = Manifest.permission.GET_ACCOUNTS;
        int res = ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), permission);
        boolean granted = (res == PackageManager.PERMISSION_GRANTED) ? true : false;

        if (granted) {

            AccountManager manager = AccountManager.get(getActivity().getApplicationContext());
            // Only accounts of type "com.google" are offered.
            Account[] accounts = manager.getAccountsByType("com.google");
            Logger.log(TAG, "Accouts gethered.");
            // More than one account needs a choice from the list. Exactly one is used directly,
            // and none closes the activity.
            if (accounts.length > 1) {
                laccount.setVisibility(View.VISIBLE);

                final ListView list = (ListView) v.findViewById(R.id.accountsListView);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        Logger.log(TAG, "Item clicked: " + position);

                        // Clears the check on the previously chosen row before marking the new
                        // one, so at most one row shows it.
                        if (lastSelectedListItem > -1) {
                            // The previous row may have scrolled off screen. In that case the
                            // helper returns a freshly built view rather than the one on screen.
                            View deselect = getViewByPosition(lastSelectedListItem, list);
                            ImageView check = (ImageView) deselect.findViewById(R.id.selectedIcon);
                            check.setVisibility(View.GONE); // Hide the check of the previous selection
                        }

                        lastSelectedListItem = position;

                        ImageView check = (ImageView) view.findViewById(R.id.selectedIcon);
                        check.setVisibility(View.VISIBLE); // Show the check of the clicked item

                        // A row is now selected, so Next can read a valid position from
                        // lastSelectedListItem.
                        accountSetupNext.setEnabled(true);
                    }

                });

                // Cleared first so that creating the view again does not duplicate accounts in the
                // list.
                accountsList.clear();
                for (int i=0; i<accounts.length; i++) {
                    accountsList.add(accounts[i]);
                }

                listAdapter = new AccountsSetupAdapter(getActivity().getApplicationContext(), accountsList);
                list.setAdapter(listAdapter);
            } else if (accounts.length == 1) {
                // A single account skips the list and goes straight to the storage screen.
                accountSelected(accounts[0].name);
            } else {
                Toast.makeText(getActivity().getApplicationContext(), getText(R.string.account_needed_to_procced), Toast.LENGTH_LONG).show();

                // No accounts, finish activity.
                getActivity().finish();
            }
        } else {
            Toast.makeText(getActivity().getApplicationContext(), "Application needs access to your account name.", Toast.LENGTH_LONG).show();

            // No permission, finish activity.
            getActivity().finish();
        }

        // The item click listener above reads this field only when a row is clicked. That happens
        // after this method has returned and the field is set.
        accountSetupNext = (Button) v.findViewById(R.id.btnAccountSetupNext);
        accountSetupNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Indexes accountsList with the position recorded by the item click handler. The
                // adapter shows the accounts in the same order.
                accountSelected(accountsList.get(lastSelectedListItem).name);
            }
        });

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, because the buttons call it without a
        // null check.
        if (context instanceof OnStorageSetupInteractionListener) {
            mListener = (OnStorageSetupInteractionListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement OnStorageSetupInteractionListener.");
        }
    }

    /**
     * Switch to finish screen.
     */
    public void setFinishScreen() {
        // Expects onCreateView to have run, so that the layouts exist.
        lstorage.setVisibility(View.GONE);
        lfinish.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The tracker is fetched on every resume, and the screen is reported as
        // "View~SetupStorageFragment".
        AppController application = (AppController) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        mTracker.setScreenName("View~" + TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnStorageSetupInteractionListener {
        void onStorageSetupButtonPressed();
        void onCloseSetupScreen();
    }

    /**
     * Get view by position. Helper needed because there is no proper way to
     * assign specific check image view to corresponding list item.
     * @param pos position of item in the list
     * @param listView pointer to the list view.
     * @return the view object from AdapterView.
     */
    public View getViewByPosition(int pos, ListView listView) {
        // Visible rows are ListView children indexed from the first visible position. For example,
        // first visible 3 with 5 children covers positions 3 to 7, and position 5 is child 2.
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            // Outside the visible range a new view is built through the adapter, so changes made
            // to it do not appear on screen.
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * Method invoked when a user select an account.
     * @param accountName name of selected account.
     */
    protected void accountSelected(String accountName) {
        // Stores the name under "ACCOUNT_ACTIVE_NAME" and moves from the account screen to the
        // storage screen.
        Logger.log(TAG, "Account selected: " + accountName);
        AppController appController = (AppController) getActivity().getApplication();
        appController.appPreferences.setCurrentValue("ACCOUNT_ACTIVE_NAME", accountName);
        laccount.setVisibility(View.GONE);
        lstorage.setVisibility(View.VISIBLE);
    }

}
