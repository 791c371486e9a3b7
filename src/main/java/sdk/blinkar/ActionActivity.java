package sdk.blinkar;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.http.SslError;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import sdk.blinkar.ar.sdk.R;
import sdk.blinkar.lib.LorbenorUtils;
import sdk.blinkar.lib.SmartVideoView;
import sdk.blinkar.lib.Utils;
import sdk.blinkar.models.Marker;

/**
 * The screen of a marker action or a barcode link. The action extra chooses what it shows: a web
 * page for links (OPENLINK, and OPENLINK_CACCIA, which arrives as the plain name OPENLINK), the
 * image pager for OPENGALLERY, the video for FULLSCREENVIDEO (local file) and
 * FULLSCREENSTREAMVIDEO (streamed), and the selfie frame for SELFIE and ARSELFIE.
 */
public class ActionActivity extends AppCompatActivity {
    static final int REQUEST_SELFIE_PICTURE = 30132;

    /**
     * Set by a touch on the transparent strip over the gallery, so that the next tap on an image
     * brings the bars back (read and cleared by ImageAdapter).
     */
    boolean touchOnViewTransparent;

    private ArLorbenor data;
    private ActionActivity mActivity;
    private ImageView imageViewBack;
    private ImageView imageViewShare;
    private TextView textViewTitle;
    private WebView webView;
    private ProgressBar progressBar;
    private ViewPager viewPager;
    private View viewTransparent;
    private SmartVideoView smartVideoView;
    private RelativeLayout laySelfie;
    private ImageView imageViewSelfie;
    private ImageView imageViewShutter;

    private Finals.ActionType actionType;
    private Marker.TargetBean.ActBean action;
    private Marker marker;
    private String url;
    private boolean canShare;
    private boolean barcodeViewedFromVisualizedCampaigns;
    private ArrayList<String> images = new ArrayList<>();
    private String selfieFramePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action);

        data = ArLorbenor.getInstance();
        // Kept for anonymous listeners, where this refers to the listener.
        mActivity = this;

        data.setActionListener(new ArLorbenorActionInterface() {
            @Override
            public void onFinishRequested() {
                close();
            }
        });

        // trovo il riferimento alle View del layout
        imageViewBack = findViewById(R.id.imageViewNavigationBack);
        imageViewShare = findViewById(R.id.imageViewShare);
        textViewTitle = findViewById(R.id.textViewTitle);
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        viewPager = findViewById(R.id.viewPager);
        viewTransparent = findViewById(R.id.viewTransparent);
        smartVideoView = findViewById(R.id.smartVideoView);
        laySelfie = findViewById(R.id.laySelfie);
        imageViewSelfie = findViewById(R.id.imageViewSelfie);
        imageViewShutter = findViewById(R.id.imageViewShutter);

        if (getIntent().hasExtra("lang")) {
            // Locale.setDefault changes the default for the whole process, as in TakeWithMeActivity.
            Locale.setDefault(new Locale(getIntent().getStringExtra("lang")));
        }

        url = getIntent().getStringExtra("url");
        canShare = getIntent().getBooleanExtra("canShare", false);
        barcodeViewedFromVisualizedCampaigns = getIntent().getBooleanExtra("barcodeViewedFromVisualizedCampaigns", false);
        if (getIntent().hasExtra("marker"))
            marker = new Gson().fromJson(getIntent().getStringExtra("marker"), Marker.class);

        // The action is an ActBean in JSON, or for OPENLINK_CACCIA the plain name OPENLINK.
        String actionExtra = getIntent().getStringExtra("action");
        if (actionExtra != null && !actionExtra.trim().startsWith("{")) {
            actionType = Finals.ActionType.valueOf(actionExtra.trim());
        } else if (actionExtra != null) {
            action = new Gson().fromJson(actionExtra, Marker.TargetBean.ActBean.class);
            actionType = action.getActionType();
        }

        //titolo
        String title = getIntent().getStringExtra("title");
        textViewTitle.setText(title != null ? title.replace("\n", " ") : "");

        imageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        imageViewShare.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
        viewTransparent.setVisibility(View.GONE);
        smartVideoView.setVisibility(View.GONE);
        laySelfie.setVisibility(View.GONE);

        if (actionType == null) {
            finish();
            return;
        }
        switch (actionType) {
            case OPENLINK:
                showLink();
                break;
            case OPENGALLERY:
                showGallery();
                break;
            case FULLSCREENVIDEO:
            case FULLSCREENSTREAMVIDEO:
                showVideo();
                break;
            case SELFIE:
            case ARSELFIE:
                showSelfie();
                break;
            default:
                finish();
        }
    }

    /**
     * The page opens on the url with the stored web view parameters applied.
     */
    private void showLink() {
        webView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }

            // A certificate error always cancels the load; the dialog tells the user, and its
            // cancel button also closes the screen.
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                new AlertDialog.Builder(mActivity)
                        .setTitle(Utils.getStringByLocal(mActivity, R.string.notification_error_ssl_cert_invalid_title, Locale.getDefault()))
                        .setMessage(Utils.getStringByLocal(mActivity, R.string.notification_error_ssl_cert_invalid_message, Locale.getDefault()))
                        .setPositiveButton(Utils.getStringByLocal(mActivity, R.string.next, Locale.getDefault()), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.cancel();
                            }
                        })
                        .setNegativeButton(Utils.getStringByLocal(mActivity, android.R.string.cancel, Locale.getDefault()), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.cancel();
                                close();
                            }
                        })
                        .show();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
                if (progress == 100)
                    progressBar.setVisibility(View.GONE);
            }
        });
        LorbenorUtils.applyWebViewParameters(url, data, mActivity, (canOpen, result) -> {
            if (canOpen)
                webView.loadUrl((String) result);
        });
    }

    /**
     * The images are the action's arguments, files in the marker's target folder.
     */
    private void showGallery() {
        if (action.getArg() != null)
            images.addAll(action.getArg());
        viewPager.setVisibility(View.VISIBLE);
        viewTransparent.setVisibility(View.VISIBLE);
        viewTransparent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    touchOnViewTransparent = true;
                // Not consumed, so the tap reaches the image below.
                return false;
            }
        });
        viewPager.setAdapter(new ImageAdapter(mActivity, images, marker));
        imageViewShare.setVisibility(canShare ? View.VISIBLE : View.GONE);
        imageViewShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareImage();
            }
        });
    }

    /**
     * The url is a local file for FULLSCREENVIDEO and a stream for FULLSCREENSTREAMVIDEO. Playback
     * starts once the video is prepared.
     */
    private void showVideo() {
        smartVideoView.setVisibility(View.VISIBLE);
        smartVideoView.setOnVideoPreparedListener(new SmartVideoView.OnPreparedListener() {
            @Override
            public void onVideoPrepared(MediaPlayer mp) {
                smartVideoView.start();
            }
        });
        smartVideoView.setVideoPath(url);
    }

    /**
     * SELFIE gets the frame as the full path in imageAction; ARSELFIE gets its file name (before
     * any "|") in url, inside the marker's target folder. The shutter takes a picture with the
     * camera app and the frame is laid over it.
     */
    private void showSelfie() {
        if (getIntent().hasExtra("imageAction")) {
            selfieFramePath = getIntent().getStringExtra("imageAction");
        } else if (marker != null && url != null) {
            String name = url.contains("|") ? url.substring(0, url.indexOf("|")) : url;
            selfieFramePath = LorbenorUtils.getTargetFolder(marker.getTarget().getN(), mActivity).getAbsolutePath() + "/" + name;
        }
        laySelfie.setVisibility(View.VISIBLE);
        imageViewSelfie.setImageBitmap(BitmapFactory.decodeFile(selfieFramePath));
        imageViewShutter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_SELFIE_PICTURE);
                } catch (Exception e) {
                    Toast.makeText(mActivity, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode != REQUEST_SELFIE_PICTURE || resultCode != RESULT_OK || intent == null || intent.getExtras() == null)
            return;
        Bitmap picture = (Bitmap) intent.getExtras().get("data");
        if (picture == null)
            return;
        Bitmap frame = BitmapFactory.decodeFile(selfieFramePath);
        // The picture is stretched to the frame's size and the frame is drawn over it.
        Bitmap snapshot = frame == null ? picture :
                Marker.overlay(Bitmap.createScaledBitmap(picture, frame.getWidth(), frame.getHeight(), true), frame);
        File file = new File(getCacheDir(), "selfie_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            snapshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        imageViewSelfie.setImageBitmap(snapshot);
        if (data.getArListener() != null)
            data.getArListener().onSelfieSnapshotTaken(snapshot, file.getAbsolutePath());
    }

    /**
     * Shares the image shown in the gallery. Without the write permission it is requested with
     * code 30040, and onRequestPermissionsResult shares once it is granted.
     */
    private void shareImage() {
        if (Utils.hasWriteStoragePermission(mActivity)) {
            String path = LorbenorUtils.getTargetFolder(marker.getTarget().getN(), mActivity).getAbsolutePath() + "/" + images.get(viewPager.getCurrentItem());
            Utils.shareBitmap(path, Finals.REQUEST_PERMISSION_SHARE_MARKER, mActivity, null);
        } else
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Finals.REQUEST_PERMISSION_SHARE_MARKER);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Finals.REQUEST_PERMISSION_SHARE_MARKER && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            shareImage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        LorbenorUtils.deleteShareImage();
    }

    @Override
    protected void onPause() {
        webView.onPause();
        if (smartVideoView.getVisibility() == View.VISIBLE)
            smartVideoView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clears the listener on the shared instance so it no longer holds this activity.
        data.setActionListener(null);
        super.onDestroy();
    }

    /**
     * Back walks the web page history first.
     */
    @Override
    public void onBackPressed() {
        if (webView.getVisibility() == View.VISIBLE && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        close();
    }

    /**
     * A barcode opened from the viewed contents set isInTakeWithMe; it is cleared on the way out.
     */
    private void close() {
        if (barcodeViewedFromVisualizedCampaigns)
            data.isInTakeWithMe = false;
        finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every press anywhere on the screen is broadcast before normal dispatch; the event is not
        // consumed here.
        if (ev.getAction() == MotionEvent.ACTION_DOWN)
            ArLorbenor.sendLocalBroadcast(mActivity, "screen-touch-event", new Pair[]{new Pair<>("name", ArLorbenor.BroadcastAction.action_activity.toString())});
        return super.dispatchTouchEvent(ev);
    }
}
