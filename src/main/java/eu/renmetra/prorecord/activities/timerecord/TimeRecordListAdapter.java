/*
 * Renders each TimeRecordingsItem as a row with its start and stop times, seven weekday labels
 * coloured by whether the item runs on that day, and a delete button. The adapter keeps the list
 * and listener it was given. A delete click reads the row position stored in the button's tag and
 * passes it through OnDeleteItemListener to the owner. The label colours come from two TypedArrays
 * that the constructor resolves once from the DayLabelOn and DayLabelOff styles.
 */
package eu.renmetra.prorecord.activities.timerecord;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import eu.renmetra.prorecord.R;
import eu.renmetra.prorecord.core.AppController;
import eu.renmetra.prorecord.core.TextFormatterHelper;

import java.util.List;

/**
 * Adapter aggregate list of active tasks.
 */
public class TimeRecordListAdapter extends ArrayAdapter<TimeRecordingsItem> {

    private static final String TAG = "FeaturesListAdapter";
    protected Context context;

    protected List<TimeRecordingsItem> items;

    /**
     * A single-attribute query, so index 0 in styleOn and styleOff is the text colour.
     */
    final int[] attrs = new int[] { android.R.attr.textColor };
    final TypedArray styleOn;
    final TypedArray styleOff;

    protected OnDeleteItemListener mListener;
    protected AppController appController;

    /**
     * Constructs adapter.
     * @param c context
     * @param objects list of time recordings items.
     * @param deleteListener listener to be added for delete feature
     */
    public TimeRecordListAdapter(Context c, List<TimeRecordingsItem> objects, OnDeleteItemListener deleteListener) {
        super(c, R.layout.features_list_item, objects);
        this.context = c;
        this.appController = (AppController) context.getApplicationContext();
        this.items = objects;
        this.mListener = deleteListener;
        // The textColor of each style is read here and the TypedArrays are held for the adapter's
        // lifetime, so getView only reads colours from them.
        this.styleOn = c.obtainStyledAttributes(R.style.DayLabelOn, attrs);
        this.styleOff = c.obtainStyledAttributes(R.style.DayLabelOff, attrs);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        final ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Rows are inflated from timerecord_list_item, which must contain every id looked up
            // below.
            convertView = inflater.inflate(R.layout.timerecord_list_item, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.startTime = (TextView) convertView.findViewById(R.id.textStartTime);
            viewHolder.stopTime = (TextView) convertView.findViewById(R.id.textStopTime);
            // Index 0 is Monday and 6 is Sunday, the same order that item.getDay and
            // setProperStyle use.
            viewHolder.days = new TextView[7];
            viewHolder.days[0] = (TextView) convertView.findViewById(R.id.textMon);
            viewHolder.days[1] = (TextView) convertView.findViewById(R.id.textTue);
            viewHolder.days[2] = (TextView) convertView.findViewById(R.id.textWed);
            viewHolder.days[3] = (TextView) convertView.findViewById(R.id.textThu);
            viewHolder.days[4] = (TextView) convertView.findViewById(R.id.textFri);
            viewHolder.days[5] = (TextView) convertView.findViewById(R.id.textSat);
            viewHolder.days[6] = (TextView) convertView.findViewById(R.id.textSun);
            viewHolder.delButton = (Button) convertView.findViewById(R.id.btnDelete);

            // The listener is attached once per inflated row and reads the position from the
            // button tag at click time, so a recycled row needs no new listener.
            viewHolder.delButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is an Integer unboxed to int, and getView sets it on every call
                    // before the row is shown.
                    mListener.onDeleteItem((Integer) v.getTag());
                }
            });

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Recycled rows must delete the item they currently show.
        viewHolder.delButton.setTag(position);

        TimeRecordingsItem item = getItem(position);
        // Hour and minute are passed separately, so a start at 8:05 goes in as (8, 5).
        viewHolder.startTime.setText(TextFormatterHelper.formatTimeString(item.getStartHour(), item.getStartMin()));
        viewHolder.stopTime.setText(TextFormatterHelper.formatTimeString(item.getEndHour(), item.getEndMin()));
        // Loops over all seven day labels, so each one is recoloured and a recycled row keeps no
        // colour from its earlier item.
        for (int i=0; i<viewHolder.days.length; i++) {
            setProperStyle(item, i, viewHolder.days[i]);
        }

        return convertView;
    }

    /**
     * Method change day textView color depending on whether the day is set
     * for this item or not.
     * @param item time recordings Item
     * @param dayNum number of weekday (mon - 0,     sun - 6)
     * @param t pointer to DaysOfWeek view to be modified
     */
    private void setProperStyle(TimeRecordingsItem item, int dayNum, TextView t) {
        // A task set for Monday and Friday gets the DayLabelOn colour on days[0] and days[4] and
        // the DayLabelOff colour on the other five; Color.BLUE and Color.BLACK apply only if a
        // style defines no textColor.
        if (item.getDay(dayNum) == true) {
            t.setTextColor(styleOn.getColor(0, Color.BLUE));
        } else {
            t.setTextColor(styleOff.getColor(0, Color.BLACK));
        }
    }

    /**
     * Object interfaces communication between adapter and owning
     * Fragment.
     */
    public interface OnDeleteItemListener {
        /**
         * id is the row's list position taken from the button tag, not an identifier stored in the
         * item.
         */
        void onDeleteItem(int id);
    }

    private static class ViewHolder {
        TextView startTime;
        TextView stopTime;
        TextView[] days;
        Button delButton;

    }

}
