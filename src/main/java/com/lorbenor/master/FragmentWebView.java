/*
 * Shows one URL in an embedded WebView, with a themed toolbar and a bottom bar of back,
 * refresh-or-stop and forward buttons. onCreate reads the title, url and settingsLink arguments,
 * and onCreateView picks a layout from settingsLink, colours the views from the app style, wires
 * the buttons and starts the load. The WebViewClient sets loadPageEnded when a page starts and
 * finishes, then calls updateUi, which redraws the refresh icon, progress bar and arrow tints from
 * that flag and the WebView's history. The toolbar buttons and the certificate dialog send actions
 * to the hosting ActivityMain, so the cast fails unless the fragment sits in that activity.
 */
package com.lorbenor.master;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorbenor.master.backend.AppInfo;
import com.lorbenor.master.backend.Finals;
import com.lorbenor.master.lib.Utils;
import com.lorbenor.master.models.Action;
import com.lorbenor.master.models.CloneInfo;

import java.util.Locale;

public class FragmentWebView extends Fragment {
    /**
     * Read from the arguments in onCreate and then used by onCreateView to choose between the two
     * layouts, so it must be set before the view is built.
     */
    public boolean settingsLink;
    private LinearLayout layoutToolbar;
    private TextView textViewTitle;
    private RelativeLayout bottomNavigation;
    private ImageView imageViewBack;
    private ImageView imageViewDrawer;
    private ImageView imageViewNavigationBack;
    private ImageView imageViewRefresh;
    private ImageView imageViewNavigationForward;
    private ImageView imageViewClose;
    private ProgressBar progressBar;
    private WebView webview;

    private String title = "";
    private String url = "";
    private int navigationColor;
    private int lightGrayColor;
    /**
     * Starts true so the first updateUi, before any page has started, shows the refresh icon and
     * hides the progress bar; onPageStarted sets it false and onPageFinished sets it back to true.
     */
    private boolean loadPageEnded = true;
    private int bottomColor;
    private Resources resources;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is dereferenced directly, so the fragment must be created with a Bundle;
        // each newline in the title becomes a space before the title reaches the toolbar.
        title = getArguments().getString("title");
        if (!Utils.isNullOrWhiteSpaces(title)) {
            title = title.replace("\n", " ");
        }
        url = getArguments().getString("url");
        settingsLink = getArguments().getBoolean("settingsLink");

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView ;
        if(settingsLink){
             rootView = inflater.inflate(R.layout.fragment_webview_settings_link, container, false);

        }else {
             rootView = inflater.inflate(R.layout.fragment_webview, container, false);

        }
        layoutToolbar = rootView.findViewById(R.id.layoutToolbar);
        textViewTitle = rootView.findViewById(R.id.textViewTitle);
        bottomNavigation = rootView.findViewById(R.id.bottomNavigation);
        imageViewBack = rootView.findViewById(R.id.imageViewBack);
        imageViewDrawer = rootView.findViewById(R.id.imageViewDrawer);
        imageViewNavigationBack = rootView.findViewById(R.id.imageViewNavigationBack);
        imageViewRefresh = rootView.findViewById(R.id.imageViewRefresh);
        imageViewNavigationForward = rootView.findViewById(R.id.imageViewNavigationForward);
        imageViewClose = rootView.findViewById(R.id.imageViewClose);
        progressBar = rootView.findViewById(R.id.progressBar);
        webview = rootView.findViewById(R.id.webview);

        // Each style colour is paired with a hex default; Color.parseColor throws
        // IllegalArgumentException on a malformed string, and "#00000000" is ARGB with zero alpha,
        // a fully transparent toolbar.
        CloneInfo.AppStyle style = AppInfo.getInstance().cloneInfo.getStyle();
        navigationColor = Color.parseColor(Utils.coalesce(style.getNavigationBarTextColor(), "#FFFFFF"));
        layoutToolbar.setBackgroundColor(Color.parseColor(Utils.coalesce(style.getSecondNavigationBarColor(), "#00000000")));
        textViewTitle.setTextColor(Color.parseColor(Utils.coalesce(style.getNavigationBarTextColor(), "#FFFFFF")));
        textViewTitle.setText(title);
         // Kept in a field because updateUi loads the refresh and close icons from it on every
         // call.
         resources = getContext().getResources();
        lightGrayColor = resources.getColor(R.color.light_gray);
        // A plain colour background set by the layout is kept as is; any other background is
        // replaced by the style colour, with white as the default.
        Drawable bottomDrawable = bottomNavigation.getBackground();
        if (bottomDrawable instanceof ColorDrawable) {
            bottomColor = ((ColorDrawable) bottomDrawable).getColor();
        } else {
            bottomColor = Color.parseColor(Utils.coalesce(style.getSecondNavigationBarColor(), "#FFFFFF"));
            bottomNavigation.setBackgroundColor(bottomColor);
        }

        imageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityMain)getActivity()).actionListener.onActionRequested(null, new Action(Finals.ActionType.BACK));
            }
        });
        imageViewDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityMain)getActivity()).actionListener.onActionRequested(null, new Action(Finals.ActionType.DRAWER));
            }
        });
        imageViewNavigationBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigates only when there is history, then re-tints the arrows, since going back
                // can make the forward arrow active.
                if (webview.canGoBack()) {
                    webview.goBack();
                    updateUi();
                }
            }
        });
        imageViewRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button stops a load in progress and reloads a finished page; updateUi
                // runs at once, and the later onPageStarted or onPageFinished callback corrects
                // the icon again.
                if (loadPageEnded) {
                    webview.reload();
                } else {
                    webview.stopLoading();
                }
                updateUi();
            }
        });
        imageViewNavigationForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webview.canGoForward()) {
                    webview.goForward();
                    updateUi();
                }
            }
        });
        imageViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityMain)getActivity()).actionListener.onActionRequested(null, new Action(Finals.ActionType.BACK));
            }
        });
        WebSettings webSettings = webview.getSettings();
        // JavaScript stays enabled for every page this WebView loads, including pages reached by
        // links.
        webSettings.setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadPageEnded = false;
                updateUi();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loadPageEnded = true;
                updateUi();
            }

            // A certificate error always cancels the load; the dialog tells the user, and its
            // cancel button also goes back.
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // The title, message and button labels are looked up through the SDK helper with
                // the device's default locale.
                new AlertDialog.Builder(getContext())
                        .setTitle(sdk.blinkar.lib.Utils.getStringByLocal(getActivity(), sdk.blinkar.ar.sdk.R.string.notification_error_ssl_cert_invalid_title, Locale.getDefault()))
                        .setMessage(sdk.blinkar.lib.Utils.getStringByLocal(getActivity(), sdk.blinkar.ar.sdk.R.string.notification_error_ssl_cert_invalid_message, Locale.getDefault()))
                        .setPositiveButton(sdk.blinkar.lib.Utils.getStringByLocal(getActivity(), sdk.blinkar.ar.sdk.R.string.next, Locale.getDefault()), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.cancel();
                            }
                        })
                        .setNegativeButton(sdk.blinkar.lib.Utils.getStringByLocal(getActivity(), android.R.string.cancel, Locale.getDefault()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                        ((ActivityMain)getActivity()).actionListener.onActionRequested(null, new Action(Finals.ActionType.BACK));
                    }
                })
                        .show();
            }
        });
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // progress runs from 0 to 100; the bar is hidden at 100, and onPageStarted makes
                // it visible again through updateUi for the next load.
                progressBar.setProgress(progress);
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        // Both clients are installed before this call, so the first onPageStarted already reaches
        // updateUi.
        webview.loadUrl(url);

        // Before loading begins, loadPageEnded is still true and there is no history, so this
        // first pass shows the refresh icon, hides the progress bar and greys both arrows.
        updateUi();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((ActivityMain)getActivity()).runCustomCodeInFragment(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the WebView's own processing alongside the fragment; onPause below pauses it
        // before the fragment's own pause.
        webview.onResume();
    }

    @Override
    public void onPause() {
        webview.onPause();
        super.onPause();
    }

    /**
     * Derives every bottom-bar state from loadPageEnded and the WebView history, so it is safe to
     * call after any navigation or load event.
     */
    private void updateUi() {
        if (loadPageEnded) {
            imageViewRefresh.setImageDrawable(resources.getDrawable(R.drawable.icon_refresh));
            progressBar.setVisibility(View.GONE);
        } else {
            imageViewRefresh.setImageDrawable(resources.getDrawable(R.drawable.icon_close));
            progressBar.setVisibility(View.VISIBLE);
        }

        // A null filter restores the icon's own colours; without history the arrow is tinted light
        // gray to look disabled. For example, after one goBack canGoBack may be false and
        // canGoForward true, which leaves only the forward arrow active.
        if (webview.canGoBack()) {
            imageViewNavigationBack.setColorFilter(null);
        } else {
            Utils.changeImageViewColor(imageViewNavigationBack, lightGrayColor);
        }

        if (webview.canGoForward()) {
            imageViewNavigationForward.setColorFilter(null);
        } else {
            Utils.changeImageViewColor(imageViewNavigationForward, lightGrayColor);
        }

        // The refresh icon's filter is cleared on every pass, so the refresh or close drawable
        // always shows in its own colours.
        imageViewRefresh.setColorFilter(null);
    }
}
