/*
 * Drives the home screen: scanner, AR, barcode and audio buttons plus four text lines, shown and
 * enabled according to two loading flags. onCreateView binds the views, forwards each click to the
 * HomeFragmentInterface set through setListener, and registers callbacks on ActivityMain that set
 * arLoaded or dictionaryLoaded and rerun updateUi. updateUi applies the style's AR button
 * behavior, enables the scanner buttons only once AR is loaded, and translates and reveals the
 * texts once the dictionary is loaded. onLoadingPercent shrinks the loading overlays as AR loading
 * progresses.
 */
package com.lorbenor.master;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorbenor.master.backend.AppInfo;
import com.lorbenor.master.backend.HomeFragmentInterface;
import com.lorbenor.master.lib.ResultInterface;

public class FragmentHome extends Fragment {

    private ActivityMain mActivity;
    private AppInfo appInfo;

    public View rootView;

    private TextView textView1;
    private TextView textView2;
    private TextView textView3;
    private TextView textView4;

    private FrameLayout frameScanner;
    private TextView textViewScanner;
    private ImageView imageViewScanner;

    private FrameLayout frameScannerAr;
    private TextView textViewScannerAr;
    private ImageView imageViewScannerAr;

    private FrameLayout frameScannerBarcode;
    private TextView textViewScannerBarcode;
    private ImageView imageViewScannerBarcode;

    private ImageView imageViewAudio;

    private ImageView imageViewShare;
    private ImageView imageViewDrawer;

    /**
     * May be null until setListener is called, so every click handler checks it and a tap before
     * then does nothing.
     */
    private HomeFragmentInterface listener;
    /**
     * Set only by the AR ready callback with success true; a failed result leaves the scanner
     * buttons disabled.
     */
    private boolean arLoaded = false;
    /**
     * Public and set by the dictionary callback; updateUi reads it to decide whether the texts are
     * translated and shown.
     */
    public boolean dictionaryLoaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);

        appInfo = AppInfo.getInstance();
        mActivity = (ActivityMain) getActivity();

        imageViewDrawer = rootView.findViewById(R.id.imageViewDrawer);
        imageViewShare = rootView.findViewById(R.id.imageViewShare);
        textView1 = rootView.findViewById(R.id.textView1);
        textView2 = rootView.findViewById(R.id.textView2);
        textView3 = rootView.findViewById(R.id.textView3);
        textView4 = rootView.findViewById(R.id.textView4);

        frameScanner = rootView.findViewById(R.id.frameScanner);
        textViewScanner = rootView.findViewById(R.id.textViewScanner);
        imageViewScanner = rootView.findViewById(R.id.imageViewScanner);

        frameScannerAr = rootView.findViewById(R.id.frameScannerAr);
        textViewScannerAr = rootView.findViewById(R.id.textViewScannerAr);
        imageViewScannerAr = rootView.findViewById(R.id.imageViewScannerAr);

        frameScannerBarcode = rootView.findViewById(R.id.frameScannerBarcode);
        textViewScannerBarcode = rootView.findViewById(R.id.textViewScannerBarcode);
        imageViewScannerBarcode = rootView.findViewById(R.id.imageViewScannerBarcode);

        imageViewAudio = rootView.findViewById(R.id.imageViewAudio);

        imageViewDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onOpenDrawer();
                }
            }
        });

        imageViewShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onShare();
                }
            }
        });

        imageViewScanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onStartScanner();
                }
            }
        });

        imageViewScannerAr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onStartScannerAr();
                }
            }
        });

        imageViewScannerBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onStartScannerBarcode();
                }
            }
        });

        imageViewAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onStartAudio();
                }
            }
        });

        // The callbacks can fire after this method returns; each sets its flag and redraws through
        // updateUi, and an unsuccessful result changes nothing.
        if (mActivity != null) {
            mActivity.setArReadyListener(new ResultInterface() {
                @Override
                public void onResult(boolean success, Object result) {
                    if (success) {
                        arLoaded = true;
                        updateUi();
                    }
                }
            });

            mActivity.setDictionaryListener(new ResultInterface() {
                @Override
                public void onResult(boolean success, Object result) {
                    if (success) {
                        dictionaryLoaded = true;
                        updateUi();
                    }
                }
            });
        }

        // First draw with both flags false, so the scanner buttons start disabled and the four
        // texts invisible until the callbacks report success.
        updateUi();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mActivity != null) {
            // updateUi already ran this hook from onCreateView, so on creation the custom code
            // runs at least twice.
            mActivity.runCustomCodeInFragment(this);
        }
    }

    private void updateUi() {
        // With no app info or clone info the style switch is skipped, but the enable and
        // dictionary steps below still run.
        if (appInfo != null && appInfo.cloneInfo != null) {
            switch (appInfo.cloneInfo.getStyle().getButtonArBehavior()) {
                // Progressive style keeps the icons visible and covers them with loading overlays
                // until AR is loaded; labels appear only when AR is loaded and their frame is
                // itself visible.
                case PROGRESSIVE:
                    imageViewScanner.setVisibility(View.VISIBLE);
                    imageViewScannerAr.setVisibility(View.VISIBLE);
                    imageViewScannerBarcode.setVisibility(View.VISIBLE);

                    View loadingScanner = rootView.findViewById(R.id.frameLoadingScanner);
                    if (loadingScanner != null) {
                        loadingScanner.setVisibility(arLoaded ? View.GONE : View.VISIBLE);
                    }
                    View loadingScannerAr = rootView.findViewById(R.id.frameLoadingScannerAr);
                    if (loadingScannerAr != null) {
                        loadingScannerAr.setVisibility(arLoaded ? View.GONE : View.VISIBLE);
                    }
                    View loadingScannerBarcode = rootView.findViewById(R.id.frameLoadingScannerBarcode);
                    if (loadingScannerBarcode != null) {
                        loadingScannerBarcode.setVisibility(!arLoaded ? View.VISIBLE : View.GONE);
                    }

                    textViewScanner.setVisibility(arLoaded && frameScanner.getVisibility() == View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
                    textViewScannerAr.setVisibility(arLoaded && frameScannerAr.getVisibility() == View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
                    textViewScannerBarcode.setVisibility(arLoaded && frameScannerBarcode.getVisibility() == View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
                    break;

                // Visibility style hides icons and labels entirely until AR is loaded and has no
                // loading overlays.
                case VISIBILITY:
                    imageViewScanner.setVisibility(arLoaded ? View.VISIBLE : View.INVISIBLE);
                    imageViewScannerAr.setVisibility(arLoaded ? View.VISIBLE : View.INVISIBLE);
                    imageViewScannerBarcode.setVisibility(arLoaded ? View.VISIBLE : View.INVISIBLE);
                    textViewScanner.setVisibility(arLoaded ? View.VISIBLE : View.INVISIBLE);
                    textViewScannerAr.setVisibility(arLoaded ? View.VISIBLE : View.INVISIBLE);
                    textViewScannerBarcode.setVisibility(arLoaded ? View.VISIBLE : View.INVISIBLE);
                    break;
            }
        }

        // Enabling depends only on arLoaded, whatever the style, so icons visible in progressive
        // mode ignore taps until loading ends.
        imageViewScanner.setEnabled(arLoaded);
        imageViewScannerAr.setEnabled(arLoaded);
        imageViewScannerBarcode.setEnabled(arLoaded);

        // Texts are translated and shown only after the dictionary loads; before that they stay
        // invisible but keep their space in the layout.
        if (dictionaryLoaded) {
            AppInfo.translateTextView(textView1, null, appInfo);
            AppInfo.translateTextView(textView2, null, appInfo);
            AppInfo.translateTextView(textView3, null, appInfo);
            AppInfo.translateTextView(textView4, null, appInfo);
            AppInfo.translateTextView(textViewScanner, null, appInfo);
            AppInfo.translateTextView(textViewScannerAr, null, appInfo);
            AppInfo.translateTextView(textViewScannerBarcode, null, appInfo);
            AppInfo.translateImageView(imageViewScanner, null, appInfo);
            AppInfo.translateImageView(imageViewScannerAr, null, appInfo);
            AppInfo.translateImageView(imageViewScannerBarcode, null, appInfo);

            textView1.setVisibility(View.VISIBLE);
            textView2.setVisibility(View.VISIBLE);
            textView3.setVisibility(View.VISIBLE);
            textView4.setVisibility(View.VISIBLE);

        } else {
            textView1.setVisibility(View.INVISIBLE);
            textView2.setVisibility(View.INVISIBLE);
            textView3.setVisibility(View.INVISIBLE);
            textView4.setVisibility(View.INVISIBLE);
        }

        if (mActivity != null) {
            // The custom code hook runs after every redraw, including each callback-driven one.
            mActivity.runCustomCodeInFragment(this);
        }
    }

    public void setListener(HomeFragmentInterface listener) {
        this.listener = listener;
    }

    public HomeFragmentInterface getListener() {
        return listener;
    }

    /**
     * Requires rootView, so it only works after onCreateView; each overlay that exists in the
     * layout is resized the same way.
     */
    public void onLoadingPercent(int percent) {

        View loadingScanner = rootView.findViewById(R.id.frameLoadingScanner);
        View loadingScannerAr = rootView.findViewById(R.id.frameLoadingScannerAr);
        View loadingScannerBarcode = rootView.findViewById(R.id.frameLoadingScannerBarcode);

        resizeViewLoading(percent, loadingScanner);
        resizeViewLoading(percent, loadingScannerAr);
        resizeViewLoading(percent, loadingScannerBarcode);

    }

    /**
     * Overlay width is the unloaded share of the parent width, e.g. parent 400 px at 25 % gives
     * 400 * 75 / 100 = 300 px and 100 % gives 0; multiplying before dividing keeps integer
     * precision, and a parent not yet laid out has width 0, so the overlay gets width 0.
     */
    private static void resizeViewLoading(int percent, View view) {
        if (view != null) {
            View parentView = (View) view.getParent();
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = parentView.getWidth() * (100 - percent) / 100;
            view.setLayoutParams(params);
        }
    }
}
