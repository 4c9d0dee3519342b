package eu.renmetra.prorecord.activities.recordings;

import android.content.Context;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.R;

import java.util.List;

/**
 * Row adapter over the list passed in, kept by reference. Each row has an overflow button that
 * opens a delete or share menu.
 */
public class RecordingsAdapter extends ArrayAdapter<RecordingsItem> {

    private static final String TAG = "RecordingsListAdapter";

    protected final Context context;

    private PopupMenuItemClickListener mListener;

    public RecordingsAdapter(Context context,
                             List<RecordingsItem> items,
                             PopupMenuItemClickListener popupListener) {

        // getView inflates this layout itself, so the resource passed here is used only by the
        // base class.
        super(context, R.layout.recordings_item, items);
        this.context = context;
        this.mListener = popupListener;
    }

    /**
     * Provides a quick view with all components as variables
     */
    private static class ViewHolder {
        TextView fileName;
        TextView fileDuration;
        TextView fileDate;
        TextView fileSize;
        ImageButton btnOverflow;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Hold all elements here for quick and easy access
        final RecordingsAdapter.ViewHolder viewHolder;

        // Check if we can reuse existing item
        if (convertView == null) {

            // When there are no item to recycle
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.recordings_item, parent, false);

            // Created once per inflated row and kept as the view tag, so recycled rows skip the
            // findViewById calls.
            viewHolder = new ViewHolder();

            // Now we do sequentially add all views into the holder object, to easily acces them
            viewHolder.fileName = (TextView) convertView.findViewById(R.id.fileName);
            viewHolder.fileDuration = (TextView) convertView.findViewById(R.id.fileDuration);
            viewHolder.fileDate = (TextView) convertView.findViewById(R.id.fileDate);
            viewHolder.fileSize = (TextView) convertView.findViewById(R.id.fileSize);
            viewHolder.btnOverflow = (ImageButton) convertView.findViewById(R.id.btnOverflow);

            // Attach this holder to the view, it will be retrieved the next time
            convertView.setTag(viewHolder);

        } else {
            // View is not null, so we reuse this convertView and convert tag
            // to obtain our views
            viewHolder = (RecordingsAdapter.ViewHolder) convertView.getTag();
        }

        // get current item from list
        RecordingsItem item = getItem(position);

        // Fill the views with item data
        viewHolder.fileName.setText(item.getsDisplayName());
        viewHolder.fileSize.setText(item.getsDisplaySize());
        viewHolder.fileDuration.setText(item.getsDisplayDuration());
        viewHolder.fileDate.setText(item.getsDisplayDate());

        // Set again on every bind because rows are recycled. A reused row must not keep the
        // previous position.
        viewHolder.btnOverflow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Logger.log(TAG, "lets show popup menu");
                // When we click
                final RecordingsItem recordingsItem = getItem(position);
                PopupMenu popupMenu = new PopupMenu(context, v);
                MenuInflater inflater = popupMenu.getMenuInflater();
                inflater.inflate(R.menu.recordings_item_popup, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_delete:

                                mListener.onItemDeleteAction(recordingsItem.getsFileUri());

                                break;
                            case R.id.action_share:

                                mListener.onItemShareAction(recordingsItem.getsFileUri());

                                break;
                        }
                        // Returns true for every item, so the click counts as handled even for
                        // unmatched ids.
                        return true;
                    }
                });

                // Shown through this helper instead of popupMenu.show() so that icons are forced
                // visible. The cast relies on the support PopupMenu's menu being a MenuBuilder.
                final MenuPopupHelper menuHelper = new MenuPopupHelper(context, (MenuBuilder) popupMenu.getMenu(), v);
                menuHelper.setForceShowIcon(true);
                menuHelper.show();
            }
        });

        return convertView;

    }

    public interface PopupMenuItemClickListener {
        void onItemDeleteAction(String sFileUri);
        void onItemShareAction(String sFileUri);
    }

}
