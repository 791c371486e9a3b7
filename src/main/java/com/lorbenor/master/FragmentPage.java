/*
 * Shows one page screen built from the fragment's arguments. onCreate reads the title, the layout
 * id and the settings flag. onCreateView relies on those fields: it colours the toolbar from the
 * clone style, routes back, close and drawer taps to the host activity's action listener, then
 * inflates the chosen layout into the container and translates its texts. Once the view exists,
 * onViewCreated passes the fragment to the activity's custom code.
 */
package com.lorbenor.master;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorbenor.master.backend.AppInfo;
import com.lorbenor.master.backend.Finals;
import com.lorbenor.master.lib.Utils;
import com.lorbenor.master.models.Action;
import com.lorbenor.master.models.CloneInfo;

/**
 * Generic page for the PAGE action: a toolbar titled from the "title" argument over the layout
 * whose id is the "layout" argument. Texts in that layout are dictionary keys and are translated.
 */
public class FragmentPage extends Fragment {

    private LinearLayout layoutToolbar;
    private ImageView imageViewBack;
    private ImageView imageViewDrawer;
    private TextView textViewTitle;
    private ImageView imageViewClose;
    private FrameLayout pageContainer;

    private String title = "";
    /**
     * Layout resource id. getInt gives 0 when the argument is missing, which the check in
     * onCreateView treats as no page.
     */
    private int layout;
    /**
     * False when the argument is missing, so the drawer button stays visible by default.
     */
    private boolean settingsLink;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be set, or this throws. Line breaks in the title become spaces.
        title = getArguments().getString("title");
        if (!Utils.isNullOrWhiteSpaces(title)) {
            title = title.replace("\n", " ");
        }
        layout = getArguments().getInt("layout");
        settingsLink = getArguments().getBoolean("settingsLink");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_page, container, false);

        layoutToolbar = rootView.findViewById(R.id.layoutToolbar);
        imageViewBack = rootView.findViewById(R.id.imageViewBack);
        imageViewDrawer = rootView.findViewById(R.id.imageViewDrawer);
        textViewTitle = rootView.findViewById(R.id.textViewTitle);
        imageViewClose = rootView.findViewById(R.id.imageViewClose);
        pageContainer = rootView.findViewById(R.id.pageContainer);

        CloneInfo.AppStyle appStyle = AppInfo.getInstance().cloneInfo.getStyle();
        // Color.parseColor throws on a malformed string, so style colours must be valid hex
        // colours. When the style gives none, the bar is transparent and the text white.
        layoutToolbar.setBackgroundColor(Color.parseColor(Utils.coalesce(appStyle.getNavigationBarColor(), "#00000000")));
        textViewTitle.setTextColor(Color.parseColor(Utils.coalesce(appStyle.getNavigationBarTextColor(), "#FFFFFF")));
        textViewTitle.setText(title);

        // A page opened from the settings goes back to them, so it offers no drawer.
        if (settingsLink)
            imageViewDrawer.setVisibility(View.GONE);

        // Back and close share this listener. The cast means the host activity must be
        // ActivityMain.
        View.OnClickListener backListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ActivityMain) getActivity()).actionListener.onActionRequested(null, new Action(Finals.ActionType.BACK));
            }
        };
        imageViewBack.setOnClickListener(backListener);
        imageViewClose.setOnClickListener(backListener);

        imageViewDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ActivityMain) getActivity()).actionListener.onActionRequested(null, new Action(Finals.ActionType.DRAWER));
            }
        });

        // 0 means no layout has the requested name: the page stays empty under its toolbar.
        if (layout != 0) {
            // With attachToRoot true, inflate returns pageContainer itself, so the walk below
            // starts at the container and reaches the new page through it.
            View page = inflater.inflate(layout, pageContainer, true);
            translateTexts(page);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((ActivityMain) getActivity()).runCustomCodeInFragment(this);
    }

    /**
     * Walks the tree depth first and translates every TextView, buttons included since they extend
     * TextView. Other leaf views are left alone. For example, a LinearLayout holding a TextView
     * with text "$_page_text1" and an ImageView gets only the TextView translated, and
     * translateTextView keeps its key in the tag.
     */
    private static void translateTexts(View view) {
        if (view instanceof TextView) {
            AppInfo.translateTextView((TextView) view, null, AppInfo.getInstance());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                translateTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
