package com.zalderio.mahindra.xuv500.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.database.DbHelper;

/**
 * Adapter to display trip history list view dialog with operations.
 *
 */
public class TripHistoryAdapter extends BaseAdapter {
    /** Context */
    private Context context;
    /** LayoutInflater */
    private LayoutInflater inflater;
    /** List of trip details */
    private ContentValues[] trips;
    /** Total trip count */
    private int count = 0;
    /**
     * This holder is shared across getView calls and always points at the last row bound.
     */
    private TripViewHolder holder;

    /**
     * Create custom adapter of TripHistoryAdapter
     *
     * @param context
     *            Context of the parent
     */
    public TripHistoryAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // All history trips are loaded here, and count starts at the array length.
        trips = DbHelper.getInstance().getHistoryAloneTrips();
        count = trips.length;
    }

    /**
     * Create custom adapter of TripHistoryAdapter
     *
     * @param context
     *            Context of the parent
     * @param trips
     *            List of trips
     * @param count
     *            Number of trips to show
     */
    public TripHistoryAdapter(Context context, ContentValues[] trips, int count) {
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.trips = trips;
        // count may be smaller than trips.length, so that only the first rows show. It must never
        // exceed it, because getView indexes trips by position.
        this.count = count;
    }

    /**
     * The list only picks up a new count after notifyDataSetChanged is called.
     */
    public void setCount(int cnt) {
        this.count = cnt;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_history_list, null);
            holder = new TripViewHolder();
            holder.tripIdView = (TextView) convertView.findViewById(R.id.txtTripId);
            holder.sourceView = (TextView) convertView.findViewById(R.id.txtSourceLocation);
            holder.destinationView = (TextView) convertView.findViewById(R.id.txtDestinationLocation);
            holder.scoreView = (TextView) convertView.findViewById(R.id.txtTripScore);
            convertView.setTag(holder);
        } else {
            holder = (TripViewHolder) convertView.getTag();
        }
        // String.valueOf turns a missing key into the text "null" rather than throwing.
        holder.tripIdView.setText(String.valueOf(trips[position].getAsString("trip_id")));
        // trip_score is read as an Integer. A value that cannot be converted also comes back null
        // and shows as "null".
        holder.scoreView.setText(String.valueOf(trips[position].getAsInteger("trip_score")));
        holder.sourceView.setText(String.valueOf(trips[position].getAsString("source_location")));
        holder.destinationView.setText(String.valueOf(trips[position].getAsString("destination_location")));
        return convertView;
    }

    /**
     * TextView handler
     *
     */
    private class TripViewHolder {
        /** To display the trip number */
        private TextView tripIdView;
        /** To display the trip source location */
        private TextView sourceView;
        /** To display the trip destination location */
        private TextView destinationView;
        /** To display the trip score */
        private TextView scoreView;
    }

}
