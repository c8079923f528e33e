package com.zalderio.mahindra.xuv500.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalderio.mahindra.xuv500.R;

/**
 * Adapter to handle names for list view with their respective operations.
 */
public class DriverNameAdapter extends BaseAdapter {
    /** Context */
    private Context context;
    /** LayoutInflater */
    private LayoutInflater inflater;
    /** Array of names */
    private String[] names;

    /**
     * Create custom adapter for the driver name list view
     *
     * @param context
     *            Context of the parent
     * @param names
     *            Array of driver names
     */
    public DriverNameAdapter(Context context, String[] names) {
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.names = names;
    }

    @Override
    public int getCount() {
        // names must not be null, and its length is the row count.
        return names.length;
    }

    @Override
    public Object getItem(int position) {
        // getItem and getItemId carry no data, so callers must read names directly.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DriverNameHolder holder;
        // Rows are recycled: a holder is built once per inflated view, stored as its tag, and
        // reused on later calls.
        if (convertView == null) {
            // Inflating with a null parent means the layout root's own layout params are not
            // applied.
            convertView = inflater.inflate(R.layout.item_driver_name_list, null);
            holder = new DriverNameHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.txtDriverName);
            convertView.setTag(holder);
        } else {
            holder = (DriverNameHolder) convertView.getTag();
        }
        holder.nameView.setText(names[position]);
        return convertView;
    }

    /**
     * TextView handler
     */
    private class DriverNameHolder {
        /** Helps to hold the drivers name */
        private TextView nameView;
    }

}
