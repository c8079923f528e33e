/*
 * Shows reminder rows in a list, each with a checkbox, built from maps whose keys match the
 * REMINDER columns. The caller passes the items and a parallel checkedStates list of "1"/"0"
 * values in the same order, and the adapter changes both. Ticking a checkbox saves the new state
 * to ReminderDb and to checkedStates. Tapping a row opens AddReminder for that id. A long press
 * asks for confirmation, deletes the row, reloads both lists from the database and refreshes the
 * view.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.utils.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;

public class ReminderListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
private Activity activity;
/**
 * Each adapter keeps its own inflater, built from its activity.
 */
private LayoutInflater inflater = null;
private ArrayList<HashMap<String, String>> items;
/**
 * Scratch map that is reused while items is rebuilt after a delete.
 */
HashMap<String, String> currentRow;
/**
 * Holds each row's state at the same position as in items. Clicks update this list ahead of the
 * maps, so it decides what the checkbox finally shows.
 */
ArrayList<String> checkedStates;

public ReminderListAdapter(Activity a, ArrayList<HashMap<String, String>> items,ArrayList<String> checkedStates) {
    activity = a;
    this.items = items;
    inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.checkedStates = checkedStates;
}

public int getCount() {
    return items.size();
}

/**
 * Returns the position itself, not the row map.
 */
public Object getItem(int position) {
    return position;
}

public long getItemId(int position) {
    return position;
}

/**
 * If the map at this position is null, binding is skipped and convertView is returned as passed.
 */
public View getView(final int position, View convertView, ViewGroup parent) {

    if (items.get(position) != null) {
        final ViewHolder viewHolder;
        // A row is inflated once and its child views are cached in a ViewHolder tag, so recycled
        // rows skip the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.reminder_list_text, null);
            viewHolder = new ViewHolder();
            AppLogger.log("Id: " + position);
            viewHolder.textRow = (TextView)convertView.findViewById(R.id.textrow);
            viewHolder.textInv = (TextView)convertView.findViewById(R.id.textinv);
            viewHolder.itemNo = (TextView)convertView.findViewById(R.id.itemno);
            viewHolder.checkBox = (CheckBox)convertView.findViewById(R.id.checkbox);
            viewHolder.mainLayout = (RelativeLayout) convertView.findViewById(R.id.main);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        HashMap<String, String> map = items.get(position);
        // The checkbox's view id is set to the row's _id so its click handler knows which record
        // to update; _id must parse as an int.
        viewHolder.checkBox.setId(Integer.parseInt(map.get("_id")));
        viewHolder.itemNo.setText(map.get("_id"));
        // The position is kept on textRow as a tag, and handlers that run later use it to index
        // checkedStates.
        viewHolder.textRow.setTag(position);
        viewHolder.textRow.setText(map.get("name"));
        // The month text is parsed to index MONTH_NAMES, so "3" shows "Mar"; a value outside 1 to
        // 12 throws.
        viewHolder.textInv.setText(map.get("day") + " " + ReminderDb.MONTH_NAMES[Integer.parseInt(map.get("month"))] + " " + map.get("year"));

        if ("1".equals(map.get("state"))) {
            viewHolder.checkBox.setChecked(true);
        } else {
            viewHolder.checkBox.setChecked(false);
        }
        // Every bind replaces the old listener with a new one, so a recycled row acts on its
        // current record. Only a user click reaches this listener, not the setChecked calls made
        // during binding, so binding never writes to the database.
        viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ReminderDb reminderDb = new ReminderDb(ReminderListAdapter.this.activity);
                reminderDb.openWritable();
                AppLogger.log("On checked" + viewHolder.checkBox.isChecked());
                // isChecked already holds the toggled value by the time onClick runs.
                if (viewHolder.checkBox.isChecked()) {
                    checkedStates.set((int) viewHolder.textRow.getTag(), "1");
                    reminderDb.updateState(viewHolder.checkBox.getId(), 1);
                } else {
                    checkedStates.set((int) viewHolder.textRow.getTag(), "0");
                    reminderDb.updateState(viewHolder.checkBox.getId(), 0);
                }
                reminderDb.close();

            }
        });
        // The saved state overrides the map's state, which covers clicks made since items was
        // loaded.
        String state = checkedStates.get((int) viewHolder.textRow.getTag());
        AppLogger.log("State: " + viewHolder.textRow.getText().toString().trim() + " " + state);
        if ("1".equalsIgnoreCase(state)) {
            if (!viewHolder.checkBox.isChecked()) {
                viewHolder.checkBox.setChecked(true);
            }
        } else {
            if (viewHolder.checkBox.isChecked()) {
                viewHolder.checkBox.setChecked(false);
            }
        }
        // State changes are saved in the click listener above
        viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });
        viewHolder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The record's id travels as text in the edit_reminder extra, and request code 100
                // tags the result that comes back.
                Intent i = new Intent(activity, AddReminder.class);
                i.putExtra("edit_reminder", viewHolder.itemNo.getText().toString().trim());
                activity.startActivityForResult(i, 100);
            }
        });
        viewHolder.mainLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // A long press opens a borderless, centred confirm dialog before anything is
                // deleted.
                final Dialog dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

                dialog.setContentView(R.layout.coustomalertdialog);

                TextView customalertheader = (TextView) dialog.findViewById(R.id.alertheader);
                customalertheader.setText("Are you sure you want to delete this item?");

                customalertheader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);

                Window window = dialog.getWindow();
                window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                window.setGravity(Gravity.CENTER);

                Button ok = (Button) dialog.findViewById(R.id.ok);
                Button cancel = (Button) dialog.findViewById(R.id.cancel);

                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The id comes from the itemNo text, which holds this row's _id.
                        String selectedID = viewHolder.itemNo.getText().toString().trim();
                        AppLogger.log(selectedID);
                        ReminderDb reminderDb = new ReminderDb(ReminderListAdapter.this.activity);
                        reminderDb.openWritable();
                        reminderDb.deleteById(selectedID);
                        // After the delete the whole table is read again in name order, and items
                        // and checkedStates are rebuilt together so their positions keep matching.
                        Cursor c = reminderDb.queryAll();
                        items.clear();
                        checkedStates.clear();
                        if (c.moveToFirst()) {
                            while (c.isAfterLast() == false) {
                                currentRow = new HashMap<String, String>();
                                currentRow.put("_id", c.getString(c.getColumnIndex("_id")));
                                currentRow.put("name", c.getString(c.getColumnIndex("name")));
                                currentRow.put("day", c.getString(c.getColumnIndex("day")));
                                currentRow.put("month", c.getString(c.getColumnIndex("month")));
                                currentRow.put("year", c.getString(c.getColumnIndex("year")));
                                currentRow.put("hour", c.getString(c.getColumnIndex("hour")));
                                currentRow.put("mins", c.getString(c.getColumnIndex("mins")));
                                currentRow.put("remind", c.getString(c.getColumnIndex("remind")));
                                currentRow.put("state", c.getString(c.getColumnIndex("state")));
                                items.add(currentRow);
                                checkedStates.add(currentRow.get("state"));
                                c.moveToNext();
                            }
                        }
                        // The cursor is closed before the database, and then the list redraws from
                        // the rebuilt data.
                        c.close();
                        reminderDb.close();
                        notifyDataSetChanged();
                        dialog.dismiss();
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();

                // Returning true consumes the long press, so releasing it does not also open the edit screen.
                return true;
            }
        });
    }
    return convertView;
}

@Override
public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    AppLogger.log("Position: " + position);
    // A duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(activity, "Position: " + position, 1).show();
}

/**
 * Caches the views of one inflated row so getView can reach them without searching again.
 */
private static class ViewHolder {
    CheckBox checkBox;
    RelativeLayout mainLayout;
    TextView itemNo;
    TextView textRow;
    TextView textInv;
}
}
