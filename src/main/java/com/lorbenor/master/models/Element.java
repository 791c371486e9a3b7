package com.lorbenor.master.models;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbenor.master.R;
import com.lorbenor.master.backend.ActionsInterface;
import com.lorbenor.master.backend.AppInfo;
import com.lorbenor.master.lib.Utils;

import java.util.HashMap;

/**
 * One item of a drawer section, as written in the clone JSON: a text (usually a dictionary key),
 * an optional icon (a drawable name) and the action a tap requests.
 */
public class Element {

    private String text;
    private String icon;
    private Action action;

    public String getText() {
        return text;
    }

    /**
     * Builds the item's row. Returns null when the element has neither text nor icon, so the
     * caller skips it. With clickable, a tap sends this element and its action to listener; an
     * element without action is shown only.
     */
    public View getView(Context context, HashMap<String, String> dictionary, CloneInfo.SideNavigationModel.SideStyle sideStyle, final ActionsInterface listener, boolean clickable) {
        if (Utils.isNullOrWhiteSpaces(text) && Utils.isNullOrWhiteSpaces(icon))
            return null;

        View view = LayoutInflater.from(context).inflate(R.layout.drawer_item, null, false);
        TextView textView = view.findViewById(R.id.textViewItem);
        ImageView imageView = view.findViewById(R.id.imageViewItem);

        if (Utils.isNullOrWhiteSpaces(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(AppInfo.getTranslatedText(text, dictionary));
            textView.setTextColor(Color.parseColor(Utils.coalesce(sideStyle.getTextColor(), "#000000")));
        }

        // "icon_home.png" names drawable "icon_home". An unknown name hides the icon.
        int iconId = Utils.isNullOrWhiteSpaces(icon) ? 0 : context.getResources().getIdentifier(Utils.removeExtension(icon), "drawable", context.getPackageName());
        if (iconId != 0)
            imageView.setImageResource(iconId);
        else
            imageView.setVisibility(View.GONE);

        if (clickable && action != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onActionRequested(Element.this, action);
                }
            });
        }

        return view;
    }
}
