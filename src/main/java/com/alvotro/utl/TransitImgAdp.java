/*
 * Builds grid tiles from a list of label strings. Each tile's image and description are chosen by
 * comparing its label with the Utl constants for stream, map and event log, and any other label
 * gets the matrix image. The map tile is built disabled and greyed out. getCount follows the label
 * list, while getItem and getItemId return fixed null and zero, so tiles are told apart only by
 * position.
 */
package com.alvotro.utl;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvotro.cavu3.R;

import java.util.ArrayList;

public class TransitImgAdp extends BaseAdapter {
    private Context context;
    /**
     * Held by reference, so getCount reads the current size of the list passed to the constructor.
     */
    private ArrayList<String> labels;

    public TransitImgAdp(Context context, ArrayList<String> labels) {
        this.context = context;
        this.labels = labels;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View gridView;
        TextView transitLabel;
        TextView transitLabelInfo;
        ImageView transitImgView;
        LinearLayout transitLayout;

        // Tile contents are set only when a new view is inflated. A recycled convertView is
        // returned as it is only when it already shows this position's label, which decides the
        // whole tile.
        if (convertView == null || !labels.get(position).equals(((TextView) convertView
                .findViewById(R.id.transit_label)).getText().toString())) {
            gridView = inflater.inflate(R.layout.transit_img, null);
            transitLabel = (TextView) gridView
                    .findViewById(R.id.transit_label);
            transitLabel.setText(labels.get(position));
            transitLabelInfo = (TextView) gridView
                    .findViewById(R.id.transit_label_info);
            transitImgView = (ImageView) gridView
                    .findViewById(R.id.transit_image);
            // Compared with equals, so a label must match a Utl constant exactly, letter case
            // included, to get its own tile.
            String item = labels.get(position);
            if (item.equals(Utl.STREAM)) {
                transitImgView.setImageResource(R.drawable.stream1);
                transitLabelInfo.setText(R.string.stream_video_and_location_from_the_device);
            } else if (item.equals(Utl.MAP)) {
                transitImgView.setImageResource(R.drawable.map1);
                transitLabelInfo.setText(R.string.map_with_cameras_locations);

                //Disable the Map Tile.
                transitLayout = (LinearLayout) gridView.findViewById(R.id.transit_grid_item);
                // The map tile is the only one marked not clickable and disabled; the other
                // branches leave these flags as inflated.
                transitLayout.setClickable(false);
                transitLayout.setEnabled(false);
                //Set Grey Label and lessen the opacity for the image and info.
                transitLabel.setTextColor(Color.GRAY);
                transitLabelInfo.setAlpha(0.7f);
                transitImgView.setAlpha(0.7f);

            } else if (item.equals(Utl.ELOG)) {
                transitImgView.setImageResource(R.drawable.eventlog1);
                transitLabelInfo.setText(R.string.list_of_events_and_alerts_refreshed_often);
            } else {
                // The fallback for every label that matches none of the three constants, so an
                // unknown label still shows as a matrix tile.
                transitImgView.setImageResource(R.drawable.matrix1);
                transitLabelInfo
                        .setText(R.string.matrix_with_accessible_camera_snapshots_refreshed_often);
            }

        } else {
            // Reused untouched, keeping the image, text, colours and alpha it was built with for
            // the same label.
            gridView = convertView;
        }

        return gridView;
    }

    @Override
    public int getCount() {
        return labels.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
