/*
 * Binds a list of Account objects to rows of the accounts_item layout and shows each account's
 * name. getView inflates a row only when the ListView offers no recycled view. It stores the row's
 * text and image views in a ViewHolder set as the row's tag, and on every call it rewrites only
 * the name text.
 */
package eu.renmetra.prorecord.activities.setup;

import android.accounts.Account;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.renmetra.prorecord.R;

import java.util.List;

public class AccountsSetupAdapter extends ArrayAdapter<Account> {

    final private static String TAG = "RecordingsListAdapter";

    protected final Context context;

    /**
     * AccountsSetupAdapter constructor
     * @param c Application Context.
     * @param objects List of Account objects.
     */
    public AccountsSetupAdapter(Context c, List<Account> objects) {
        super(c, R.layout.accounts_item, objects);
        this.context = c;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final ViewHolder viewHolder;
        // A null convertView means no row can be reused, so one is inflated with attachToRoot
        // false because the ListView adds the row itself.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.accounts_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.accountName = (TextView) convertView.findViewById(R.id.accountName);
            viewHolder.googleIcon = (ImageView) convertView.findViewById(R.id.accountIcon);
            viewHolder.selectedIcon = (ImageView) convertView.findViewById(R.id.selectedIcon);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Account item = getItem(position);
        // Only the name is bound, so the two image views keep whatever visibility a recycled row
        // was last given.
        viewHolder.accountName.setText(item.name);

        return convertView;
    }

    private static class ViewHolder {
        TextView accountName;
        ImageView googleIcon;
        ImageView selectedIcon;
    }
}
