package com.garvidex.storagemanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Rows show a StorageListItem label with a folder or file icon.
 */
public class StorageAdapter extends ArrayAdapter<StorageListItem> {

    /**
     * ViewHolder class
     */
    static class ViewHolder {
        TextView mTextView;
        ImageView mIconView;
    }

    private Context mContext;
    private LayoutInflater layoutInflater;
    private List<StorageListItem> items;


    /* here we must override the constructor for ArrayAdapter
    * the only variable we care about now is List<StorageListItem> objects,
    * because it is the list of objects we want to display.
    */
    public StorageAdapter(Context context, int textViewResourceId, List<StorageListItem> objects) {
        // items is the same list handed to super. The owner refills it in place and then calls
        // notifyDataSetChanged.
        super(context, textViewResourceId, objects);
        mContext = context;
        layoutInflater = LayoutInflater.from(mContext);
        items = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        ViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {
            // Inflating with a null parent drops the root layout parameters from the XML.
            convertView = layoutInflater.inflate(R.layout.fragment_storage_list_item, null);
            // Creates a ViewHolder and store references to the two children views
            // we want to bind data to.
            holder = new ViewHolder();
            holder.mTextView = (TextView) convertView.findViewById(R.id.textFileName);
            holder.mIconView = (ImageView) convertView.findViewById(R.id.iconView);

            // The holder is stored in the tag so recycled rows skip findViewById.
            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextView
            // and the ImageView.
            holder = (ViewHolder) convertView.getTag();
        }

        // Bind the data efficiently with the holder.
        holder.mTextView.setText(items.get(position).getLabel());

        int iconResourceId;
        // The icon is set on every bind, because a recycled row may have shown the other kind.
        if (items.get(position).isDirectory()) {
            iconResourceId = R.drawable.ic_folder;
        } else {
            iconResourceId = R.drawable.normal_file;
        }

        holder.mIconView.setImageDrawable(mContext.getResources().getDrawable(iconResourceId));

        return convertView;
    }
}
