package com.syviza.winefree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One row per id. Each row shows the message at the same position and tags both buttons with that
 * id, so the shared listener reads the id from the tag and tells the buttons apart by view id.
 */
public class RestoreAdapter extends ArrayAdapter<String> {
    private static final String TAG = RestoreAdapter.class.getName();

    private Context mContext;
    ArrayList<String> mIds;
    ArrayList<String> mMessages;
    private View.OnClickListener callbackListener;

    public RestoreAdapter(Context context, ArrayList<String> ids, ArrayList<String> messages, View.OnClickListener listener) {
        // The row count comes from ids, so messages must be at least as long as ids.
        super(context, 0, ids);
        mContext = context;
        mIds = ids;
        mMessages = messages;
        this.callbackListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        String id = mIds.get(position);
        String message = mMessages.get(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_restore, parent, false);
        }
        // Lookup view for data population
        TextView nTitle = convertView.findViewById(R.id.title);

        // Populate the data into the template view using the data object
        nTitle.setText(message);

        // Create the Restore button
        Button restore_button = convertView.findViewById(R.id.restore);
        // Tag and listener are set on every call, because a recycled row would otherwise keep the
        // id of an earlier row.
        restore_button.setTag(id);
        restore_button.setOnClickListener(callbackListener);

        // Create the Delete button
        Button delete_button = convertView.findViewById(R.id.delete);
        delete_button.setTag(id);
        delete_button.setOnClickListener(callbackListener);

        // Return the completed view to render on screen
        return convertView;
    }
}
