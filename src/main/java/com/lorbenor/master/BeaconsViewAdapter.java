package com.lorbenor.master;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorbenor.beacotini.models.TiniModel;

import java.util.ArrayList;

/**
 * Adapter for the beacons BeacoTini reports as visualized. Each row shows the beacon's message and,
 * under it, its content.
 */
public class BeaconsViewAdapter extends ArrayAdapter<TiniModel> {
    private Activity mActivity;

    public BeaconsViewAdapter(Activity activity, ArrayList<TiniModel> list) {
        super(activity, android.R.layout.simple_list_item_2, list);
        this.mActivity = activity;
    }

    /**
     * Caches the row's two text views, stored as the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        private TextView textViewMessage;
        private TextView textViewContent;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        if (view == null) {
            view = LayoutInflater.from(mActivity).inflate(android.R.layout.simple_list_item_2, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.textViewMessage = view.findViewById(android.R.id.text1);
            viewHolder.textViewContent = view.findViewById(android.R.id.text2);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        TiniModel tiniModel = getItem(position);
        viewHolder.textViewMessage.setText(tiniModel.getMessage());
        viewHolder.textViewContent.setText(tiniModel.getContent());

        return view;
    }
}
