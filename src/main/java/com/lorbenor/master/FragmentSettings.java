/*
 * Builds the settings screen when its view is created. The toolbar is coloured and wired to the
 * host activity's action listener, one radio button is added per clone language, and the
 * delete-data label calls the activity. translate sets the title and the two labels from the
 * current dictionary; it runs once when the view is built and again after each language change.
 * mActivity and appInfo are set in onCreateView, before any listener or translate can use them.
 */
package com.lorbenor.master;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorbenor.master.backend.AppInfo;
import com.lorbenor.master.backend.Finals;
import com.lorbenor.master.lib.Utils;
import com.lorbenor.master.models.Action;
import com.lorbenor.master.models.CloneInfo;

/**
 * Settings screen: the language choice and the delete-data button. The "title" argument is a
 * dictionary key, translated here so it follows a language change. A new language is stored and
 * the drawer is translated again; deleting data is left to ActivityMain.deleteData.
 */
public class FragmentSettings extends Fragment {

    /**
     * The host activity, cast to ActivityMain in onCreateView; any other host makes that cast
     * throw.
     */
    private ActivityMain mActivity;
    private AppInfo appInfo;

    public View rootView;

    private LinearLayout layoutToolbar;
    private ImageView imageViewBack;
    private ImageView imageViewDrawer;
    private TextView textViewTitle;
    private ImageView imageViewClose;

    private TextView textViewLanguage;
    private RadioGroup radioGroupLanguages;
    private TextView textViewDeleteData;

    /**
     * Stays the untranslated key after onCreate, so each translate call looks it up again in the
     * current dictionary.
     */
    private String title = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be set, or this throws.
        title = getArguments().getString("title");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        appInfo = AppInfo.getInstance();
        mActivity = (ActivityMain) getActivity();

        layoutToolbar = rootView.findViewById(R.id.layoutToolbar);
        imageViewBack = rootView.findViewById(R.id.imageViewBack);
        imageViewDrawer = rootView.findViewById(R.id.imageViewDrawer);
        textViewTitle = rootView.findViewById(R.id.textViewTitle);
        imageViewClose = rootView.findViewById(R.id.imageViewClose);
        textViewLanguage = rootView.findViewById(R.id.textViewLanguage);
        radioGroupLanguages = rootView.findViewById(R.id.radioGroupLanguages);
        textViewDeleteData = rootView.findViewById(R.id.textViewDeleteData);

        CloneInfo.AppStyle appStyle = appInfo.cloneInfo.getStyle();
        layoutToolbar.setBackgroundColor(Color.parseColor(Utils.coalesce(appStyle.getNavigationBarColor(), "#00000000")));
        textViewTitle.setTextColor(Color.parseColor(Utils.coalesce(appStyle.getNavigationBarTextColor(), "#FFFFFF")));

        View.OnClickListener backListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.actionListener.onActionRequested(null, new Action(Finals.ActionType.BACK));
            }
        };
        imageViewBack.setOnClickListener(backListener);
        imageViewClose.setOnClickListener(backListener);

        imageViewDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.actionListener.onActionRequested(null, new Action(Finals.ActionType.DRAWER));
            }
        });

        // One button per language of the clone, named by that language's "$_language_name".
        for (final String language : appInfo.getLanguages()) {
            // For languages en and fr with fr chosen, two buttons are added and only fr starts
            // checked. Each label comes from that language's own dictionary; with no dictionary
            // for a language, getTranslatedText returns the key itself.
            RadioButton radioButton = new RadioButton(mActivity);
            radioButton.setText(AppInfo.getTranslatedText("$_language_name", appInfo.getDictionary(language)));
            radioButton.setTag(language);
            radioButton.setChecked(language.equals(appInfo.getLanguage()));
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the language already in use does nothing. Otherwise setLanguage
                    // stores it and applies the locale, then this screen and the drawer are
                    // translated again. The radio group moves the check mark by itself.
                    if (!language.equals(appInfo.getLanguage())) {
                        appInfo.setLanguage(mActivity, language);
                        translate();
                        mActivity.translateDrawer();
                    }
                }
            });
            radioGroupLanguages.addView(radioButton);
        }

        textViewDeleteData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.deleteData();
            }
        });

        // The first call also stores the two labels' layout texts as keys in their tags, and later
        // calls translate from those keys.
        translate();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The app may add its own views to this screen, then run its own code on it.
        mActivity.addCustomLayoutToSettings();
        mActivity.runCustomCodeInFragment(this);
    }

    private void translate() {
        // A key missing from the dictionary stays as it is. Line breaks in the text become spaces,
        // so "Settings\nApp" shows as "Settings App".
        textViewTitle.setText(AppInfo.getTranslatedText(title, appInfo.currentDictionary()).replace("\n", " "));

        // A null dictionary selects the current one inside translateTextView.
        AppInfo.translateTextView(textViewLanguage, null, appInfo);
        AppInfo.translateTextView(textViewDeleteData, null, appInfo);
    }
}
