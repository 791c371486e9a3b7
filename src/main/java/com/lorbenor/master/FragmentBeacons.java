/*
 * Shows a titled list of the beacons that BeacoTini reports as visualized, under a toolbar
 * coloured from the app style. onCreate reads and flattens the title argument; onCreateView binds
 * the views, applies colours and title, wires the back, close and drawer clicks and fills the list
 * adapter once; onViewCreated then hands the fragment to the activity's custom code hook.
 */
package com.lorbenor.master;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorbenor.beacotini.BeacoTini;
import com.lorbenor.master.backend.AppInfo;
import com.lorbenor.master.backend.Finals;
import com.lorbenor.master.lib.NoScrollListView;
import com.lorbenor.master.lib.Utils;
import com.lorbenor.master.models.Action;
import com.lorbenor.master.models.CloneInfo;

import sdk.blinkar.ArLorbenor;

public class FragmentBeacons extends Fragment {

    private View rootView;
    private LinearLayout layoutToolbar;
    private ImageView imageViewBack;
    private ImageView imageViewDrawer;
    private TextView textViewTitle;
    private ImageView imageViewClose;

    private TextView textViewInfoCampagne;
    private String keyInfoCampagne;
    private NoScrollListView listView;

    private BeaconsViewAdapter adapter;
    private ArLorbenor arLorbenor;
    private String title = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must return a bundle, so the fragment has to be created with arguments or
        // this line throws.
        title = getArguments().getString("title");
        if (!Utils.isNullOrWhiteSpaces(title)) {
            // Line breaks become spaces so the title fits one toolbar line, e.g. "Beacon\nList"
            // becomes "Beacon List".
            title = title.replace("\n", " ");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list, container, false);

        layoutToolbar = rootView.findViewById(R.id.layoutToolbar);
        imageViewBack = rootView.findViewById(R.id.imageViewBack);
        imageViewDrawer = rootView.findViewById(R.id.imageViewDrawer);
        textViewTitle = rootView.findViewById(R.id.textViewTitle);
        imageViewClose = rootView.findViewById(R.id.imageViewClose);

        textViewInfoCampagne = rootView.findViewById(R.id.textViewInfoCampagne);
        listView = rootView.findViewById(R.id.listView);

        arLorbenor = ArLorbenor.getInstance();

        final CloneInfo.AppStyle appStyle = AppInfo.getInstance().cloneInfo.getStyle();
        // Missing style colours fall back to fully transparent for the toolbar and white for the
        // title; a value that Color.parseColor cannot read throws IllegalArgumentException.
        layoutToolbar.setBackgroundColor(Color.parseColor(Utils.coalesce(appStyle.getNavigationBarColor(), "#00000000")));
        textViewTitle.setTextColor(Color.parseColor(Utils.coalesce(appStyle.getNavigationBarTextColor(), "#FFFFFF")));
        textViewTitle.setText(title);

        imageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ActivityMain) getActivity()).actionListener.onActionRequested(null, new Action(Finals.ActionType.BACK));
            }
        });

        // The close icon requests the same BACK action as the back arrow.
        imageViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ActivityMain) getActivity()).actionListener.onActionRequested(null, new Action(Finals.ActionType.BACK));
            }
        });

        imageViewDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ActivityMain) getActivity()).actionListener.onActionRequested(null, new Action(Finals.ActionType.DRAWER));
            }
        });

        // The adapter gets the beacon collection as it is at view creation; nothing in this class
        // refreshes it afterwards.
        adapter = new BeaconsViewAdapter(getActivity(), BeacoTini.getInstance().getVisualizedBeacons());

        listView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((ActivityMain) getActivity()).runCustomCodeInFragment(this);
    }
}
