package com.zalderio.mahindra.xuv500.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.activities.AudioControl;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter to handle audio playback date list.
 *
 */
public class DateGridAdapter extends BaseAdapter {
    /** Activity */
    private Activity activity;
    /** ArrayList of Time Stamps */
    private ArrayList<HashMap<String, String>> items;
    /** layoutInflater */
    private LayoutInflater inflater;
    /** Text colours of a freshly inflated date cell */
    private ColorStateList defaultTextColors;
    /** Selected Position */
    private int selectedPosition;

    /**
     * Create custom adapter for audio playback grid
     *
     * @param parentActivity
     *            Activity of the parent
     * @param timestamps
     *            ArrayList of timestamps
     * @param selectedPosition
     *            one-based selected position in grid, or -1 for none
     */
    public DateGridAdapter(Activity parentActivity, ArrayList<HashMap<String, String>> timestamps, int selectedPosition) {
        activity = parentActivity;
        items = timestamps;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // getItem returns the position itself, not the row's map.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View vi = view;
        if (view == null) {
            // Only a null view is inflated; otherwise the passed view is reused.
            vi = inflater.inflate(R.layout.coustomgrid, null);
            if (defaultTextColors == null) {
                defaultTextColors = ((TextView) vi.findViewById(R.id.date)).getTextColors();
            }
        }
        TextView date = (TextView) vi.findViewById(R.id.date);

        // Each row shows the "freq" value of its map. A map without that key gives empty text.
        date.setText(items.get(position).get("freq"));
        if (defaultTextColors != null) {
            date.setTextColor(defaultTextColors);
        }
        if (selectedPosition != -1) {
            // selectedPosition is one-based: 3 highlights grid position 2. A value of -1 skips
            // highlighting.
            if (position == selectedPosition - 1) {
                // The highlighted TextView is stored in the static AudioControl.dateText,
                // replacing any earlier one.
                AudioControl.dateText = date;
                date.setTextColor(Color.parseColor("#cbff02"));
            }
        }
        return vi;
    }
}
