package com.garvidex.storagemanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter for the storage cards list in the action bar. The row layout is a single TextView that
 * shows the card's label, both in the bar and in its drop-down list.
 */
public class StorageCardsAdapter extends ArrayAdapter<StorageCardsListItem> {

    private LayoutInflater layoutInflater;
    private int resource;

    /* objects is kept by ArrayAdapter itself, so add() appends to the caller's list. */
    public StorageCardsAdapter(Context context, int resource, List<StorageCardsListItem> objects) {
        super(context, resource, objects);
        this.layoutInflater = LayoutInflater.from(context);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getLabelView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getLabelView(position, convertView, parent);
    }

    private View getLabelView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        if (convertView == null) {
            textView = (TextView) layoutInflater.inflate(resource, parent, false);
        } else {
            textView = (TextView) convertView;
        }
        textView.setText(getItem(position).getLabel());
        return textView;
    }
}
