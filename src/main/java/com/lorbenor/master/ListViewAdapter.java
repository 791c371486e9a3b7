/*
 * Binds a list that mixes AR markers and barcodes into swipeable rows, each with a title, an
 * optional description, a preview image and share, star and trash actions. Recycled rows reuse a
 * ViewHolder kept in the view's tag, and every bind re-reads the row's icons and re-attaches
 * listeners that capture the current item. Favourites live in the shared AppInfo singleton's
 * favouritesList, keyed by barcode URL or marker id, and are saved through savePreferences after
 * each star toggle, and after a trash only when a favourite entry was removed. The colour fields
 * are adapter-wide and are only ever overwritten, never cleared, so a value set while binding one
 * row carries into later binds.
 */
package com.lorbenor.master;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.lorbenor.master.backend.AppInfo;
import com.lorbenor.master.lib.Utils;
import com.lorbenor.master.models.CloneInfo;
import com.bumptech.glide.Glide;
import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;

import java.util.ArrayList;
import java.util.Locale;

import sdk.blinkar.ArLorbenor;
import sdk.blinkar.BLKBarcode;
import sdk.blinkar.BLKMarker;
import sdk.blinkar.Finals;

/**
 * The list must hold only BLKMarker or BLKBarcode items, since getView casts anything that is not
 * a marker to a barcode.
 */
public class ListViewAdapter extends ArrayAdapter<Object> {
    /**
     * The same list object is handed to ArrayAdapter, so removing from it and then calling
     * notifyDataSetChanged changes the rows shown.
     */
    private final ArrayList<Object> list;
    private Activity mActivity;
    private Fragment fragment;
    /**
     * When true the list shows favourites only, so un-starring an item removes its row instead of
     * just changing the icon.
     */
    private boolean starred;
    /**
     * Read from the icons' content descriptions on every bind; the value "tintColor_off" stops
     * that icon from being tinted.
     */
    private String descriptionShare;
    private String descriptionStar;
    private String descriptionTrash;
    /**
     * Boxed so that null means no colour chosen yet; Utils.coalesce then falls back to colorIcon.
     */
    private Integer colorShare;
    private Integer colorStar;
    private Integer colorTrash;
    /**
     * Colour of the action strip behind the share, star and trash icons.
     */
    private Integer colorBgLayout;
    private int colorIcon;
    /**
     * Keeps each SwipeRevealLayout's open or closed state under a string key, so a recycled row
     * shows the state of the item it now holds.
     */
    private final ViewBinderHelper binderHelper;
    AppInfo appInfo = AppInfo.getInstance();
    ArLorbenor arLorbenor = ArLorbenor.getInstance();

    public ListViewAdapter(Fragment fragment, Activity activity, ArrayList<Object> list, boolean starred) {
        super(activity,  R.layout.listview_item_marker, list);
        this.mActivity = activity;
        this.fragment = fragment;
        this.list = list;
        this.starred = starred;
        binderHelper = new ViewBinderHelper();
    }

    int counter = 0;

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    static class ViewHolder {
        private ImageView imageView;
        private ImageView imageViewShare;
        private ImageView imageViewStar;
        private ImageView imageViewTrash;
        private TextView textView;
        private TextView textViewDescription;
        private TextView position;
        private RelativeLayout itemsLayout;
        private LinearLayout itemsLinear;
        private View layDivider;
        private SwipeRevealLayout swipeLayout;
        private RelativeLayout swipeContainer;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        // A null view means no row is available for reuse, so a new one is inflated and its holder
        // built.
        if (view == null) {
            view = inflater.inflate(R.layout.listview_item_marker, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.imageViewShare = view.findViewById(R.id.imageShare);
            viewHolder.imageViewStar = view.findViewById(R.id.imageStar);
            viewHolder.imageViewTrash = view.findViewById(R.id.imageTrash);
            viewHolder.layDivider = view.findViewById(R.id.layDivider);
            viewHolder.swipeLayout = view.findViewById(R.id.swipe);
            viewHolder.swipeContainer = view.findViewById(R.id.swipeContainer);
            viewHolder.itemsLayout = view.findViewById(R.id.items_layout);
            viewHolder.itemsLinear = view.findViewById(R.id.items_linear);
            viewHolder.imageView = view.findViewById(R.id.imageView);
            viewHolder.position = view.findViewById(R.id.position);
            viewHolder.textViewDescription = view.findViewById(R.id.textViewDescription);
            viewHolder.textView = view.findViewById(R.id.textView);
            // Storing the holder as the tag is what lets the else branch recover it from a
            // recycled row.
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Re-read on every bind because the fields are shared by all rows.
        descriptionShare = viewHolder.imageViewShare.getContentDescription() != null ? viewHolder.imageViewShare.getContentDescription().toString() : null;
        descriptionStar = viewHolder.imageViewStar.getContentDescription() != null ? viewHolder.imageViewStar.getContentDescription().toString() : null;
        descriptionTrash = viewHolder.imageViewTrash.getContentDescription() != null ? viewHolder.imageViewTrash.getContentDescription().toString() : null;
        Object genericObject = getItem(position);

        // A null item skips all binding, and the view is returned as it is.
        if(genericObject != null){
            // The key is the item's toString, so two items with the same string share one swipe
            // state.
            binderHelper.bind(viewHolder.swipeLayout, genericObject.toString());
            binderHelper.unlockSwipe(genericObject.toString());

            BLKBarcode blkBarcode = null;
            BLKMarker blkMarker = null;

            // Exactly one of blkMarker and blkBarcode is non-null after this check.
            if(genericObject instanceof BLKMarker) {
                blkMarker = (BLKMarker) genericObject;
            } else {
                blkBarcode = (BLKBarcode) genericObject;
            }

            // Final copies let the anonymous listeners and Runnables below capture the item.
            final BLKMarker finalBlkMarker = blkMarker;
            final BLKBarcode finalBlkBarcode = blkBarcode;
            
            String titleText = blkBarcode == null ? blkMarker.getTitle() : blkBarcode.getTitle();

            if (titleText != null) {
                // A title may carry a description after '|'.
                if(titleText.contains("|")){
                    viewHolder.textViewDescription.setVisibility(View.VISIBLE);
                    // The limit -1 keeps an empty part after a trailing '|'.
                    String[] titleParts = titleText.split("\\|", -1);
                    // For "Chair|Oak" the title is "Chair" and the description "Oak"; for "Chair|"
                    // the description is empty; for "a|b|c" the part "c" is not shown.
                    viewHolder.textViewDescription.setText(titleParts[1]);
                    titleText = titleParts[0];
                } else {
                    viewHolder.textViewDescription.setVisibility(View.GONE);
                }

                viewHolder.textView.setText(titleText);
            } else {
                viewHolder.textViewDescription.setVisibility(View.GONE);
                viewHolder.textView.setText("");
            }

            // A non-blank content description on the title view names its font; otherwise the
            // style's regular font family is used.
            String fontPath = (viewHolder.textView.getContentDescription() != null && !Utils.isNullOrWhiteSpaces(viewHolder.textView.getContentDescription().toString()))
                    ? viewHolder.textView.getContentDescription().toString()
                    : appInfo.cloneInfo.getStyle().getFontFamilyRegular();

            Resources resources = mActivity.getResources();
            // The font name becomes a resource name, for example "Open-Sans.ttf" becomes
            // "open_sans", which is then looked up among the package's font resources.
            final int resourceId = resources.getIdentifier(fontPath.toLowerCase().replaceAll("-", "_").replaceAll(".ttf","").replaceAll(".otf",""), "font",
                    mActivity.getPackageName());
            // A name with no bundled font resource (id 0) leaves the default typeface.
            Typeface font = resourceId != 0 ? ResourcesCompat.getFont(mActivity, resourceId) : null;
            // A null typeface puts the view back on its default font.
            viewHolder.textView.setTypeface(font);

            if(viewHolder.imageView != null && mActivity != null) {
                // The load is posted to the image view's message queue; markers show their preview
                // image, barcodes a fixed drawable, with a placeholder while loading.
                viewHolder.imageView.post(new Runnable() {
                    public void run() {
                        Glide.with(mActivity).load(finalBlkMarker == null ? R.drawable.default_barcode_viewed : finalBlkMarker.getPreviewImage()).placeholder(R.drawable.placeholder).into(viewHolder.imageView);
                    }
                });
            }

            // The share icon's parent is the action strip whose background colour is set below.
            LinearLayout linearLayout = (LinearLayout) viewHolder.imageViewShare.getParent();

            CloneInfo.AppStyle appStyle = AppInfo.getInstance().cloneInfo.getStyle();

            // The star reflects favourite state, looked up by URL for a barcode and by marker id
            // for a marker.
            if(blkMarker == null) {
                if (appInfo.favouritesList.contains(blkBarcode.getUrl())) {
                    viewHolder.imageViewStar.setImageResource(R.drawable.ic_star);
                } else {
                    viewHolder.imageViewStar.setImageResource(R.drawable.ic_star_border);
                }
            } else {
                if (appInfo.favouritesList.contains(blkMarker.getMarkerId())) {
                    viewHolder.imageViewStar.setImageResource(R.drawable.ic_star);
                } else {
                    viewHolder.imageViewStar.setImageResource(R.drawable.ic_star_border);
                }
            }

            if(linearLayout.getBackground() instanceof ColorDrawable) {
                colorBgLayout = ((ColorDrawable) linearLayout.getBackground()).getColor();
            }

            // With no colour found so far, the style's second navigation bar colour is used, or
            // white if that is null; Color.parseColor throws on a malformed string.
            colorBgLayout = Utils.coalesce(this.colorBgLayout, Color.parseColor(Utils.coalesce(appStyle.getSecondNavigationBarColor(), "#FFFFFF")));

            // getImageTintList exists only from API 21, so older devices skip all icon tinting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //Color filter.
                // A tint set on the icon itself takes priority over the style colours.
                if (viewHolder.imageViewShare.getImageTintList() != null)
                    colorShare = viewHolder.imageViewShare.getImageTintList().getDefaultColor();
                if (viewHolder.imageViewStar.getImageTintList() != null)
                    colorStar = viewHolder.imageViewStar.getImageTintList().getDefaultColor();
                if (viewHolder.imageViewTrash.getImageTintList() != null)
                    colorTrash = viewHolder.imageViewTrash.getImageTintList().getDefaultColor();

                colorIcon = Color.parseColor(Utils.coalesce(appStyle.getNavigationBarTextColor(), "#000000"));

                // Icons the same colour as their background would not be visible, so unset icon
                // colours get a contrasting value. Example: text colour "#FFFFFF" on a "#FFFFFF"
                // strip gives the fallback "#000000", used only if the navigation bar colour is
                // null.
                if (colorIcon == colorBgLayout) {
                    String fallbackColor = colorIcon == Color.parseColor("#000000") ? "#FFFFFF" : "#000000";

                    if (colorShare == null) {
                        colorShare = Color.parseColor(Utils.coalesce(appStyle.getNavigationBarColor(), fallbackColor));
                    }

                    if (colorStar == null) {
                        colorStar = Color.parseColor(Utils.coalesce(appStyle.getNavigationBarColor(), fallbackColor));
                    }

                    if (colorTrash == null) {
                        colorTrash = Color.parseColor(Utils.coalesce(appStyle.getNavigationBarColor(), fallbackColor));
                    }
                }

                // Each icon takes its own colour when set, otherwise colorIcon.
                if(canChangeImageViewColor(descriptionShare)) {
                    Utils.changeImageViewColor(viewHolder.imageViewShare, Utils.coalesce(colorShare, colorIcon));
                }

                if(canChangeImageViewColor(descriptionStar)) {
                    Utils.changeImageViewColor(viewHolder.imageViewStar, Utils.coalesce(colorStar, colorIcon));
                }

                if(canChangeImageViewColor(descriptionTrash)) {
                    Utils.changeImageViewColor(viewHolder.imageViewTrash, Utils.coalesce(colorTrash, colorIcon));
                }
            }

            linearLayout.setBackgroundColor(colorBgLayout);

            // With sharing enabled, markers show the share icon only if sharable, while barcodes
            // always show it; the divider follows the share icon.
            if(arLorbenor.isShareEnabled()) {
                if(blkBarcode == null) {
                    viewHolder.imageViewShare.setVisibility(blkMarker.isSharable() ?  View.VISIBLE: View.GONE);
                    viewHolder.layDivider.setVisibility(blkMarker.isSharable() ?  View.VISIBLE: View.GONE);
                } else {
                    viewHolder.imageViewShare.setVisibility(View.VISIBLE);
                    viewHolder.layDivider.setVisibility(View.VISIBLE);
                }
            } else {
                viewHolder.imageViewShare.setVisibility(View.GONE);
                viewHolder.layDivider.setVisibility(View.GONE);
            }



            // A row tap first goes to ActivityMain's drawer interface when one is set; the default
            // open runs only if that returns true, or if there is no such activity or interface.
            viewHolder.swipeContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!(mActivity instanceof  ActivityMain)
                            || ((ActivityMain) mActivity).getDrawerItemInterface() == null
                            || ((ActivityMain) mActivity).getDrawerItemInterface().onActionSelected(view, finalBlkMarker, finalBlkBarcode)) {

                        if(finalBlkMarker == null) {
                            arLorbenor.openBarcodeActivity(finalBlkBarcode, Finals.OpenLinkType.INTERNAL);
                        } else {
                            arLorbenor.openMarkerActivity(finalBlkMarker);
                        }
                    }
                }
            });

            // Markers share through the fragment; barcodes send their URL as plain text through a
            // chooser whose title comes from a localized string.
            viewHolder.imageViewShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(finalBlkMarker != null) {
                        finalBlkMarker.share(fragment);
                    } else {
                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, finalBlkBarcode.getUrl());
                        mActivity.startActivity(Intent.createChooser(sharingIntent, sdk.blinkar.lib.Utils.getStringByLocal(mActivity, R.string.share_with, Locale.getDefault())));
                    }
                }
            });

            // Listeners are replaced on every bind, so a recycled row always acts on the item it
            // shows now.
            viewHolder.imageViewStar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (finalBlkMarker == null) {
                        if (appInfo.favouritesList.contains(finalBlkBarcode.getUrl())) {
                            appInfo.favouritesList.remove(finalBlkBarcode.getUrl());

                            // In the favourites list the row is removed and the list rebuilt;
                            // elsewhere only the icon switches to the empty star.
                            if(starred) {
                                list.remove(finalBlkBarcode);
                                notifyDataSetChanged();
                            } else {
                                viewHolder.imageViewStar.setImageResource(R.drawable.ic_star_border);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && canChangeImageViewColor(descriptionStar)) {
                                    Utils.changeImageViewColor(viewHolder.imageViewStar, Utils.coalesce(colorStar, colorIcon));
                                }
                            }
                        } else {
                            // Adding a favourite always redraws a filled star, whether or not the
                            // list is the starred one.
                            appInfo.favouritesList.add(finalBlkBarcode.getUrl());

                            viewHolder.imageViewStar.setImageResource(R.drawable.ic_star);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && canChangeImageViewColor(descriptionStar)) {
                                Utils.changeImageViewColor(viewHolder.imageViewStar, Utils.coalesce(colorStar, colorIcon));
                            }
                        }
                    } else {
                        // The same toggle as for barcodes, with the marker id as the favourites
                        // key.
                        if (appInfo.favouritesList.contains(finalBlkMarker.getMarkerId())) {
                            appInfo.favouritesList.remove(finalBlkMarker.getMarkerId());

                            if(starred) {
                                list.remove(finalBlkMarker);
                                notifyDataSetChanged();
                            } else {
                                viewHolder.imageViewStar.setImageResource(R.drawable.ic_star_border);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && canChangeImageViewColor(descriptionStar)) {
                                    Utils.changeImageViewColor(viewHolder.imageViewStar, Utils.coalesce(colorStar, colorIcon));
                                }
                            }
                        } else {
                            appInfo.favouritesList.add(finalBlkMarker.getMarkerId());

                            viewHolder.imageViewStar.setImageResource(R.drawable.ic_star);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && canChangeImageViewColor(descriptionStar)) {
                                Utils.changeImageViewColor(viewHolder.imageViewStar, Utils.coalesce(colorStar, colorIcon));
                            }
                        }
                    }

                    // Favourites are saved after every toggle, whichever branch ran.
                    appInfo.savePreferences(mActivity);
                }
            });

            // Trash removes the item through the SDK, clears any favourite entry, saving only when
            // one was removed, then drops the row from the list.
            viewHolder.imageViewTrash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(finalBlkMarker == null) {
                        arLorbenor.removeBarcode(finalBlkBarcode);

                        if(appInfo.favouritesList.contains(finalBlkBarcode.getUrl())) {
                            appInfo.favouritesList.remove(finalBlkBarcode.getUrl());
                            appInfo.savePreferences(mActivity);
                        }

                        list.remove(finalBlkBarcode);
                    } else {
                        arLorbenor.removeMarker(finalBlkMarker);

                        if(appInfo.favouritesList.contains(finalBlkMarker.getMarkerId())) {
                            appInfo.favouritesList.remove(finalBlkMarker.getMarkerId());
                            appInfo.savePreferences(mActivity);
                        }

                        list.remove(finalBlkMarker);
                    }

                    // One refresh here covers both the marker and the barcode branch.
                    notifyDataSetChanged();
                }
            });

            // Posted so it runs after layout, when the parent's height is known; the swipe layout,
            // its container and the items layout are all set to that height so the revealed
            // actions fill the row.
            viewHolder.swipeLayout.post(new Runnable() {
                public void run() {
                    ViewGroup.LayoutParams layoutParamsSwipe = viewHolder.swipeLayout.getLayoutParams();
                    int height = ((View) viewHolder.swipeLayout.getParent()).getHeight();
                    layoutParamsSwipe.height = height;
                    viewHolder.swipeLayout.setLayoutParams(layoutParamsSwipe);

                    ViewGroup.LayoutParams layoutParamsSwipeContainer = viewHolder.swipeContainer.getLayoutParams();
                    layoutParamsSwipeContainer.height = height;
                    viewHolder.swipeContainer.setLayoutParams(layoutParamsSwipeContainer);

                    ViewGroup.LayoutParams layoutParamsItems = viewHolder.itemsLayout.getLayoutParams();
                    layoutParamsItems.height = height;
                    viewHolder.itemsLayout.setLayoutParams(layoutParamsItems);
                }
            });
        }

        return view;
    }

    /**
     * Returns true for a null or blank description and for any text other than "tintColor_off";
     * for example null gives true, "star" gives true, "tintColor_off" gives false.
     */
    private boolean canChangeImageViewColor(String description) {
        return Utils.isNullOrWhiteSpaces(description) || !description.equals("tintColor_off");
    }
}
