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

import com.lorbenor.master.backend.AppInfo;
import com.lorbenor.master.backend.Finals;
import com.lorbenor.master.lib.NoScrollListView;
import com.lorbenor.master.lib.Utils;
import com.lorbenor.master.models.Action;
import com.lorbenor.master.models.CloneInfo;

import java.util.ArrayList;

import sdk.blinkar.ArLorbenor;
import sdk.blinkar.BLKBarcode;
import sdk.blinkar.BLKMarker;

/**
 * Lists the contents the SDK has viewed, under a toolbar titled from the "title" argument. The
 * "listType" argument keeps only markers ("ar") or only barcodes ("barcode"); "all" keeps both.
 * With "starred", only the favourites are listed.
 */
public class FragmentList extends Fragment {

    private View rootView;
    private LinearLayout layoutToolbar;
    private ImageView imageViewBack;
    private ImageView imageViewDrawer;
    private TextView textViewTitle;
    private ImageView imageViewClose;

    private TextView textViewInfoCampagne;
    private String keyInfoCampagne = "$_list_infoCampagne";
    private NoScrollListView listView;

    private ListViewAdapter adapter;
    private ArLorbenor arLorbenor;
    private AppInfo appInfo;
    private String title = "";
    private String listType = "all";
    private boolean starred;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be set, or this throws. A null or blank title is skipped because replace
        // would fail on null. Line breaks become spaces.
        title = getArguments().getString("title");
        if (!Utils.isNullOrWhiteSpaces(title)) {
            title = title.replace("\n", " ");
        }
        listType = getArguments().getString("listType");
        starred = getArguments().getBoolean("starred");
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
        appInfo = AppInfo.getInstance();

        final CloneInfo.AppStyle appStyle = appInfo.cloneInfo.getStyle();
        // Same toolbar colours as the beacons screen: transparent bar and white text by default.
        layoutToolbar.setBackgroundColor(Color.parseColor(Utils.coalesce(appStyle.getNavigationBarColor(), "#00000000")));
        textViewTitle.setTextColor(Color.parseColor(Utils.coalesce(appStyle.getNavigationBarTextColor(), "#FFFFFF")));
        textViewTitle.setText(title);

        // Back and close both send the same BACK action.
        imageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ActivityMain) getActivity()).actionListener.onActionRequested(null, new Action(Finals.ActionType.BACK));
            }
        });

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

        // The list is read each time the view is created, so coming back to the screen shows the
        // contents viewed meanwhile.
        ArrayList<Object> list = filterContents(arLorbenor.getViewedContents());

        adapter = new ListViewAdapter(this, getActivity(), list, starred);

        listView.setAdapter(adapter);

        // The info text is the list's empty view: it shows while there is nothing to list, also
        // after the last row is removed.
        textViewInfoCampagne.setText(AppInfo.getTranslatedText(keyInfoCampagne, appInfo.currentDictionary()));
        listView.setEmptyView(textViewInfoCampagne);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((ActivityMain) getActivity()).runCustomCodeInFragment(this);
    }

    /**
     * Keeps the contents of the list type and, when starred, only the favourites. Favourites are
     * keyed by URL for barcodes and by marker id for markers, as in ListViewAdapter.
     */
    private ArrayList<Object> filterContents(ArrayList<Object> contents) {
        ArrayList<Object> list = new ArrayList<>();
        for (Object content : contents) {
            String favouriteKey;
            if (content instanceof BLKMarker) {
                if (listType.equals("barcode"))
                    continue;
                favouriteKey = ((BLKMarker) content).getMarkerId();
            } else {
                if (listType.equals("ar"))
                    continue;
                favouriteKey = ((BLKBarcode) content).getUrl();
            }

            if (!starred || appInfo.favouritesList.contains(favouriteKey))
                list.add(content);
        }
        return list;
    }
}
