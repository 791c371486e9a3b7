/*
 * Holds one target record parsed from a service response and turns it into behaviour on the
 * device. Gson fills Marker, its nested TargetBean with a list of ActBean rectangles, and
 * DebugBean from the annotated keys. File names and action arguments may carry %RAND_n% and
 * %DATE_pattern% placeholders. changeParametersValues captures those templates and resolves them
 * against files present in the target folder, and restoreOriginalAndRandomValues puts the
 * templates back and clears the drawn number, so the two are used as a pair. getActionSelected
 * maps a touch point to an action, and performAction dispatches it to storage, bitmap overlay,
 * intents or the OnActionPerformed callbacks.
 */
package sdk.blinkar.models;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import sdk.blinkar.ActionActivity;
import sdk.blinkar.ArLorbenor;
import sdk.blinkar.Finals.ActionType;
import sdk.blinkar.Finals.FinderRequestStatus;
import sdk.blinkar.Finals.LicenseType;
import sdk.blinkar.Finals.TargetFileType;
import sdk.blinkar.Finals.TargetType;
import sdk.blinkar.StatisticsManager;
import sdk.blinkar.VideoPlayerHelper;
import sdk.blinkar.ar.sdk.R;
import sdk.blinkar.lib.LorbenorUtils;
import sdk.blinkar.lib.ResultInterface;
import sdk.blinkar.lib.UtilFiles;
import sdk.blinkar.lib.Utils;
import sdk.blinkar.models.Marker.TargetBean.ActBean;

import static sdk.blinkar.ArLorbenor.random;
import static sdk.blinkar.Finals.TargetFileType.TX;
import static sdk.blinkar.lib.Utils.isNullOrWhiteSpaces;

// marker coincide con la respuesta del web service
public class Marker {
    /**
     * Raw status code from the response; getStatusEnum maps it through FinderRequestStatus.
     */
    @Expose
    @SerializedName("status")
    private int status;
    @Expose
    @SerializedName("target")
    private TargetBean target;
    @Expose
    @SerializedName("msg")
    private String msg;
    @Expose
    @SerializedName("debug")
    private DebugBean debug;
    /**
     * Image height in pixels. For texture targets, a value of zero or less is filled lazily by
     * getHeight from the texture file header and then kept.
     */
    @Expose
    @SerializedName("height")
    private int height;
    /**
     * Image width in pixels, filled lazily by getWidth under the same rule as height.
     */
    @Expose
    @SerializedName("width")
    private int width;
    @Expose
    @SerializedName("videoPosition")
    private int videoPosition;
    @Expose
    @SerializedName("firstReadingDate")
    private long firstReadingDate;
    @Expose
    @SerializedName("alreadyLoaded")
    private boolean alreadyLoaded;

    /**
     * Templates with their % placeholders. They are captured by the first changeParametersValues
     * call while blank and written back by restoreOriginalAndRandomValues.
     */
    private String originalVideoPlayerName, originalTextureName;
    /**
     * Number drawn for %RAND_n% placeholders; 0 means none has been drawn yet.
     * getParametersReplaced draws it once and reuses it for the video, the texture and every
     * action argument until restoreOriginalAndRandomValues clears it.
     */
    private int randomValue;
    /**
     * Action list holding the undecoded arguments. getParametersReplaced copies from it and never
     * writes into it, and restoreOriginalAndRandomValues puts it back on the target.
     */
    private List<TargetBean.ActBean> originalActions;

    /**
     * Builds a key-only marker whose target has just the name n. Because equals and hashCode
     * compare only that name, canViewThisMarker uses it as a lookup probe.
     */
    public Marker(String n) {
        target = new TargetBean();
        target.n = n;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public FinderRequestStatus getStatusEnum() {
        return FinderRequestStatus.retrieveByValue(status);
    }

    public TargetBean getTarget() {
        return target;
    }

    public void setTarget(TargetBean target) {
        this.target = target;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public DebugBean getDebug() {
        return debug;
    }

    public void setDebug(DebugBean debug) {
        this.debug = debug;
    }

    /**
     * Delegates to TargetBean.getActionSelected, which also stores the touch point on the action
     * it returns.
     */
    public ActBean getActionSelected(int x, int y) {
        return target.getActionSelected(x, y);
    }

    /**
     * Builds targetFolder/filename for the given kind. Video and texture use the names currently
     * on the target, which are the decoded ones after changeParametersValues; CHANGE_BITMAP uses a
     * fixed name; any other kind gets an empty name, which yields the folder path ending in a
     * slash.
     */
    public String getFullFileName(Context context, TargetFileType targetFileType) {
        String filename;
        switch (targetFileType) {
            case VP:
                filename = getTarget().getVp();
                break;
            case TX:
                filename = getTarget().getTx();
                break;
            case CHANGE_BITMAP:
                filename = "change_bitmap.png";
                break;
            default:
                filename = "";
        }
        return LorbenorUtils.getTargetFolder(getTarget().n, context).getAbsolutePath() + "/" + filename;
    }

    /**
     * Always points at <n>.jpg in the target folder, whatever targetFileType is passed.
     */
    public String getBackgroundFileName(Context context, TargetFileType targetFileType) {
        return LorbenorUtils.getTargetFolder(getTarget().n, context).getAbsolutePath() + "/" + getTarget().getN() + ".jpg";
    }

    public int getVideoPosition() {
        return videoPosition;
    }

    public void setVideoPosition(int videoPosition) {
        this.videoPosition = videoPosition;
    }

    /**
     * For texture targets, reads only the header of the texture file (inJustDecodeBounds) to learn
     * its height without loading pixels, and caches the result. BitmapFactory reports -1 when the
     * file cannot be decoded, so a missing file leaves the value non-positive and the next call
     * tries again. Other target types return the stored value as received.
     */
    public float getHeight(Context context) {
        switch (getTargetType()) {
            case TEXTURE:
                if (height <= 0) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(getFullFileName(context, TX), options);
                    height = options.outHeight;
                }
                break;
        }
        return height;
    }

    /**
     * Same lazy header read and caching as getHeight, applied to the width.
     */
    public float getWidth(Context context) {
        switch (getTargetType()) {
            case TEXTURE:
                if (width <= 0) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(getFullFileName(context, TX), options);
                    width = options.outWidth;
                }
                break;
        }
        return width;
    }

    public long getFirstReadingDate() {
        return firstReadingDate;
    }

    public void setFirstReadingDate(long firstReadingDate) {
        this.firstReadingDate = firstReadingDate;
    }

    /**
     * A changed bitmap forces TEXTURE regardless of t. Otherwise t indexes TargetType in
     * declaration order; an index outside the enum, such as -1, is caught and the result stays
     * ERROR.
     */
    public TargetType getTargetType() {
        TargetType targetType = TargetType.ERROR;
        if (getTarget().bitmap_changed) {
            targetType = TargetType.TEXTURE;
        } else {
            try {
                targetType = TargetType.values()[getTarget().t];
            } catch (Exception ignored) {
            }
        }
        return targetType;
    }

    /**
     * Swaps the template names in the target for decoded ones. The video and texture templates and
     * the action list are captured only while their copies are blank, so a repeated call decodes
     * the templates again and not the names written last time. The action list must have been set
     * at least once, because decoding reads originalActions.
     */
    public void changeParametersValues(Context context) {
        if (isNullOrWhiteSpaces(originalVideoPlayerName))
            originalVideoPlayerName = getTarget().getVp();
        if (isNullOrWhiteSpaces(originalTextureName))
            originalTextureName = getTarget().getTx();
        if (originalActions == null && getTarget().getAct() != null)
            originalActions = getTarget().getAct();

        // The keys video, texture and actions are the ones getParametersReplaced writes, and the
        // values are cast back on read.
        HashMap<String, Object> parametersReplaced = getParametersReplaced(context);
        getTarget().setVp((String) parametersReplaced.get("video"));
        getTarget().setTx((String) parametersReplaced.get("texture"));
        //noinspection unchecked
        getTarget().setAct((List) parametersReplaced.get("actions"));
    }

    private HashMap<String, Object> getParametersReplaced(Context context) {
        HashMap<String, Object> values = new HashMap<>();
        // Each decoded name is tested for existence under this folder; the trailing slash lets
        // names be appended directly.
        String destinationFolder = LorbenorUtils.getTargetFolder(getTarget().getN(), context).getAbsolutePath() + "/";

        //deep copy
        //noinspection unchecked
        List<TargetBean.ActBean> actions = (List<TargetBean.ActBean>) ((ArrayList) originalActions).clone();
        // The clone above is shallow, so each ActBean is copied again with clones(), which also
        // copies its arg list. Writing decoded args into these copies therefore leaves
        // originalActions untouched for the next decode. The cast above requires originalActions
        // to be an ArrayList.
        List<TargetBean.ActBean> actionsCopy = new ArrayList<>();
        for (int i = 0; i < actions.size(); i++) {
            actionsCopy.add(i, actions.get(i).clones());
        }

        //get video
        if (randomValue == 0)
            randomValue = Marker.getRandomValueForString(originalVideoPlayerName);
        // The number is drawn from the first template that has a RAND token; if none has one, "0"
        // is passed. A drawn number is tried first: template clip%RAND_3%.mp4 with randomValue 2
        // gives clip2.mp4. If that file is absent, the name is decoded again with "D", giving
        // clipD.mp4, which is used without a further existence check.
        String videoName = getDecodedString(originalVideoPlayerName, String.valueOf(randomValue));
        File possibleVideo = new File(destinationFolder + videoName);
        if (!possibleVideo.exists())
            videoName = getDecodedString(originalVideoPlayerName, "D");

        //get texture
        if (randomValue == 0)
            randomValue = Marker.getRandomValueForString(originalTextureName);
        // The texture follows the same two-step rule and reuses the number drawn for the video
        // when there was one, so a video and a texture named with the same token pick matching
        // files.
        String textureName = getDecodedString(originalTextureName, String.valueOf(randomValue));
        File possibleTexture = new File(destinationFolder + textureName);
        if (!possibleTexture.exists())
            textureName = getDecodedString(originalTextureName, "D");

        //get imageAction
        for (TargetBean.ActBean action : actionsCopy) {
            // Reads from a separate clone while each decoded value is set at the same index in the
            // copy's own arg list.
            @SuppressWarnings("unchecked") ArrayList<String> argList = (ArrayList<String>) action.getArg().clone();
            for (int i = 0; i < argList.size(); i++) {
                String arg = argList.get(i);
                if (randomValue == 0)
                    randomValue = Marker.getRandomValueForString(arg);
                // Each argument is decoded with the shared number and falls back to its "D" form
                // when no such file exists. An argument with no % sign that begins with neither
                // RAND_ nor DATE_ comes back unchanged from both decodings.
                String decodedArg = getDecodedString(arg, String.valueOf(randomValue));
                File possibleImage = new File(destinationFolder + decodedArg);
                if (!possibleImage.exists())
                    decodedArg = getDecodedString(arg, "D");
                action.getArg().set(i, decodedArg);
            }
        }

        // changeParametersValues reads these three keys back by name.
        values.put("video", videoName);
        values.put("texture", textureName);
        values.put("actions", actionsCopy);
        return values;
    }

    /**
     * Finds the first %RAND_ token and reads the number up to the next %. For "clip%RAND_10%.mp4"
     * the token starts at 4, the closing % is searched from index 11 and found at 12, and
     * substring(10, 12) is "10", so the result is random.nextInt(10) + 1, between 1 and 10.
     * Returns 0 when there is no token, which callers treat as not drawn. The number needs a
     * closing % and must parse as a positive int, or substring, parseInt or nextInt throws.
     */
    private static int getRandomValueForString(String name) {
        String stringPattern = "RAND_";
        int tokenStart = name.indexOf("%" + stringPattern);
        if (tokenStart == -1) return 0;
        int lastIndex = TextUtils.indexOf(name, "%", tokenStart + stringPattern.length() + 2);
        String substring = name.substring(tokenStart + stringPattern.length() + 1, lastIndex);
        int rand = Integer.parseInt(substring);
        return random.nextInt(rand) + 1;
    }

    /**
     * Splits on % and rebuilds the name, so the percent signs themselves are dropped; for example,
     * "clip%RAND_10%.mp4" with rand "7" becomes "clip7.mp4". Fields that begin with neither RAND_
     * nor DATE_ are appended as they are.
     */
    private String getDecodedString(String name, String rand) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String field : name.split("%")) {
            // Tries the three-, two- then one-character forms in that order, so RAND_100 and
            // RAND_5 are both consumed whole; characters past the third stay in the name.
            if (field.startsWith("RAND_")) {
                field = field.replaceAll("RAND_...", rand)
                        .replaceAll("RAND_..", rand)
                        .replaceAll("RAND_.", rand);
            }

            // The rest of the field after DATE_ is used as a SimpleDateFormat pattern in the
            // default locale, so DATE_yyyy becomes the current year; an invalid pattern makes the
            // constructor throw. With rand "D" the field becomes D instead, which is the fallback
            // form tried when the dated file does not exist.
            if (field.startsWith("DATE_")) {
                String date;
                if (rand.equals("D")) {
                    date = rand;
                } else {
                    String pattern = field.replaceAll("DATE_", "");
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
                    date = simpleDateFormat.format(new Date());
                }
                field = date;
            }

            stringBuilder.append(field);
        }
        return stringBuilder.toString();
    }

    /**
     * Puts back the captured templates and clears the drawn number, so the next
     * changeParametersValues draws afresh and decodes with the current date. Blank captures leave
     * the current target values alone. The captures themselves are kept, so later decodes still
     * start from them.
     */
    public void restoreOriginalAndRandomValues() {
        randomValue = 0;
        if (!isNullOrWhiteSpaces(originalVideoPlayerName))
            getTarget().setVp(originalVideoPlayerName);
        if (!isNullOrWhiteSpaces(originalTextureName))
            getTarget().setTx(originalTextureName);
        if (originalActions != null)
            getTarget().setAct(originalActions);
    }

    /**
     * Two markers are equal when their target names match, with two null names counting as equal.
     * A missing target on either side is replaced with an empty TargetBean, so equals can modify
     * both objects.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Marker marker = (Marker) o;

        if (getTarget() == null) setTarget(new TargetBean());
        if (marker.getTarget() == null) marker.setTarget(new TargetBean());

        if (getTarget().n != null)
            return getTarget().n.equals(marker.getTarget().n);
        else return marker.getTarget().n == null;
    }

    /**
     * Hashes the same name that equals compares, or returns 0 for a null name, keeping hashCode
     * consistent with equals for hash collections and contains lookups.
     */
    @Override
    public int hashCode() {
        return getTarget().n != null ? getTarget().n.hashCode() : 0;
    }

    /**
     * A marker is visible when it has no parent, or a marker with the parent's name is in
     * currentLoaded (found by name through equals), and its name also starts with the app id in
     * decimal. For example, idApp 12 accepts a name beginning with 12.
     */
    public boolean canViewThisMarker(ArrayList<Marker> currentLoaded, Init init) {
        return (isNullOrWhiteSpaces(getTarget().getParent_marker()) || currentLoaded.contains(new Marker(getTarget().getParent_marker())))
                && getTarget().getN().startsWith(String.valueOf(init.getIdApp()));
    }

    /**
     * True for a child marker of this app: the target is non-null, the name is prefixed with the
     * app id, and the parent name is non-blank. Unlike canViewThisMarker, it does not check
     * whether the parent is loaded.
     */
    public boolean isCacciaAlTesoro(Init init) {
        return getTarget() != null &&
                getTarget().getN().startsWith(String.valueOf(init.getIdApp())) &&
                !isNullOrWhiteSpaces(getTarget().getParent_marker());
    }

    /**
     * Requires a non-blank name and a non-blank mt; performAction passes mt as the title to
     * ActionActivity.
     */
    public boolean hasFullTarget() {
        return getTarget() != null && !isNullOrWhiteSpaces(getTarget().getN()) && !isNullOrWhiteSpaces(getTarget().getMt());
    }

    /**
     * Callbacks performAction uses to hand work back to the caller: replaying the AR video,
     * requesting the storage or phone permission, and delivering a composed bitmap. The same
     * object is also passed to LorbenorUtils.showDialogMissingNetwork.
     */
    public interface OnActionPerformed {
        void onVideoReplay();

        void onNeedWriteStoragePermission();

        void onNeedCallPhonePermission();

        void onBitmapChange(Bitmap newImage);

        void onDialogMissingNetworkShowing(boolean isShowing);
    }

    /**
     * Runs one selected action; a null action is ignored before any statistics are recorded.
     * Statistics start before any permission check, so an action that returns early still counts.
     * Several branches launch ActionActivity with the target title, the action as JSON (including
     * the touch point stored by getActionSelected) and a URL. Whether a branch first checks
     * canOpenMarkerAction differs per case.
     */
    public static void performAction(Activity context, ActBean actionSelected, Marker marker, LicenseType arLicenseType, OnActionPerformed onActionPerformed, @Nullable Bitmap bitmapActual) {
        if (actionSelected == null) return;
        StatisticsManager.getInstance().startAction(actionSelected);
        ActionType actionType = actionSelected.getActionType();
        // OPENLINK_CACCIA is the only type that reads no argument, since it uses the target's
        // no_parent_url; every other type needs at least one argument, or get(0) throws.
        String actionArg = actionType != ActionType.OPENLINK_CACCIA ? actionSelected.getArg().get(0) : "";
        TargetBean target = marker.getTarget();
        switch (actionType) {
            case ACTPLAYVIDEOAR:
                onActionPerformed.onVideoReplay();
                break;

            case SAVEINPHOTOS:
                // Without the storage permission, onNeedWriteStoragePermission is called and
                // nothing is copied; the action has to be performed again after the permission is
                // granted.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    onActionPerformed.onNeedWriteStoragePermission();
                    return;
                }
                try {
                    File original = new File(LorbenorUtils.getTargetFolder(target.n, context), actionSelected.getArg().get(0));
                    // The destination is Pictures/<app_name>/<app_name>_<millis>.png, so each save
                    // gets a new file name.
                    File finalPath = new File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + context.getResources().getString(R.string.app_name),
                            context.getResources().getString(R.string.app_name) + "_" + System.currentTimeMillis() + ".png"
                    );
                    UtilFiles.copy(original, finalPath);
                    // Scanning the new file registers it with the media store so gallery apps see
                    // it right away.
                    MediaScannerConnection.scanFile(context, new String[]{finalPath.getAbsolutePath()}, null, null);
                    Toast.makeText(context, Utils.getStringByLocal(context, R.string.actions_saved_media, Locale.getDefault()), Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;

            case CHANGEBITMAP:
                // The channel list starts empty, so it is padded with ten nulls before set is
                // called. Slots 0 to 9 are then valid, and a chn of 10 or more throws
                // IndexOutOfBoundsException.
                if (target.getChannels().isEmpty())
                    for (int i = 0; i < 10; i++)
                        target.getChannels().add(null);

                // Storing the argument in slot chn replaces what that channel held before, so each
                // channel carries one overlay at a time.
                target.getChannels().set(actionSelected.getChn(), actionSelected.getArg().get(0));
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // Starts from the bitmap the caller passes, or decodes the current texture as
                // ARGB_8888 when none is given.
                Bitmap bitmap = bitmapActual != null ? bitmapActual :
                        BitmapFactory.decodeFile(LorbenorUtils.getTargetFolder(target.getN(), context).getAbsolutePath() + "/" + target.getTx(), o);

                // Overlays every non-blank channel in slot order, so a higher slot ends up on top.
                // For example, slot 1 = a.png and slot 4 = b.png draw the base, then a, then b,
                // each step producing a new bitmap.
                for (String s : target.getChannels())
                    if (!Utils.isNullOrWhiteSpaces(s))
                        bitmap = overlay(bitmap, BitmapFactory.decodeFile(LorbenorUtils.getTargetFolder(target.getN(), context).getAbsolutePath() + "/" + s, o));
                onActionPerformed.onBitmapChange(bitmap);
                break;

            case FULLSCREENSTREAMVIDEO:
            case OPENLINK:
            case OPENGALLERY:
                // For mailto: and tel: links the argument first passes through
                // applyWebViewParameters, and the callback's result is used as the URI of a system
                // intent instead of ActionActivity.
                if (actionArg.toLowerCase().startsWith("mailto:")) {
                    LorbenorUtils.applyWebViewParameters(actionArg, ArLorbenor.getInstance(), context, (canOpen, result) -> {
                        if (canOpen) {
                            setActionOpenedForRenderer(true, context);
                            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse((String) result));
                            context.startActivity(intent);
                        }
                    });
                } else if (actionArg.toLowerCase().startsWith("tel:")) {
                    LorbenorUtils.applyWebViewParameters(actionArg, ArLorbenor.getInstance(), context, (callNeededPermission, result) -> {
                        if (callNeededPermission) {
                            Intent intentCall = new Intent(Intent.ACTION_CALL);
                            intentCall.setData(Uri.parse((String) result));
                            // The call intent needs CALL_PHONE at runtime; without it,
                            // onNeedCallPhonePermission is called and no call starts.
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                context.startActivity(intentCall);
                                setActionOpenedForRenderer(true, context);
                            } else
                                onActionPerformed.onNeedCallPhonePermission();
                        }
                    });
                } else {
                    // Other links open in ActionActivity only when canOpenMarkerAction allows them
                    // for this action type and license; otherwise the missing-network dialog is
                    // shown with onActionPerformed.
                    if (LorbenorUtils.canOpenMarkerAction(actionArg, actionSelected.getActionType(), arLicenseType, context)) {
                        Intent intent = new Intent(context, ActionActivity.class);
                        intent.putExtra("title", target.getMt());
                        intent.putExtra("action", new Gson().toJson(actionSelected));
                        // The whole marker is serialized with a default Gson and sent along with
                        // the action.
                        intent.putExtra("marker", new Gson().toJson(marker));
                        intent.putExtra("url", actionArg);
                        intent.putExtra("canShare", target.isCondivisione());
                        intent.putExtra("lang", Locale.getDefault().getLanguage());
                        context.startActivity(intent);
                    } else {
                        LorbenorUtils.showDialogMissingNetwork(context, arLicenseType, onActionPerformed);
                    }
                }
                break;

            case FULLSCREENVIDEO:
                // Local fullscreen video skips the canOpenMarkerAction check. The url extra is the
                // absolute path of the argument inside the target folder, and no marker extra is
                // sent.
                Intent intentVideo = new Intent(context, ActionActivity.class);
                intentVideo.putExtra("title", target.getMt());
                intentVideo.putExtra("action", new Gson().toJson(actionSelected));
                intentVideo.putExtra("url", new File(LorbenorUtils.getTargetFolder(target.getN(), context), actionArg).getAbsolutePath());
                intentVideo.putExtra("canShare", target.isCondivisione());
                intentVideo.putExtra("lang", Locale.getDefault().getLanguage());
                context.startActivity(intentVideo);
                break;

            case ARSELFIE:
                // Sends the same extras as the link case, but without the canOpenMarkerAction
                // check.
                Intent intent = new Intent(context, ActionActivity.class);
                intent.putExtra("title", target.getMt());
                intent.putExtra("action", new Gson().toJson(actionSelected));
                intent.putExtra("marker", new Gson().toJson(marker));
                intent.putExtra("url", actionArg);
                intent.putExtra("canShare", target.isCondivisione());
                intent.putExtra("lang", Locale.getDefault().getLanguage());
                context.startActivity(intent);
                break;

            case OPENEXTAPP:
            case OPENEXTBROWSE:
                // The argument is resolved first, and the license and network check runs on the
                // resolved value; the view intent then goes to whatever app handles that URI.
                LorbenorUtils.applyWebViewParameters(actionArg, ArLorbenor.getInstance(), context, (success, result) -> {
                    if (success) {
                        String actArg = (String) result;
                        if (LorbenorUtils.canOpenMarkerAction(actArg, actionSelected.getActionType(), arLicenseType, context)) {
                            Intent action = new Intent(Intent.ACTION_VIEW);
                            action.setData(Uri.parse(actArg));
                            try {
                                context.startActivity(action);
                                setActionOpenedForRenderer(true, context);
                            } catch (Exception e) {
                                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } else
                            LorbenorUtils.showDialogMissingNetwork(context, arLicenseType, onActionPerformed);
                    }
                });
                break;

            case OPENLINK_CACCIA:
                // Uses the target's no_parent_url instead of an argument and sends the plain
                // action name OPENLINK rather than JSON, with an empty title.
                String parent_url = marker.getTarget().getNo_parent_url();
                if (LorbenorUtils.canOpenMarkerAction(parent_url, actionSelected.getActionType(), arLicenseType, context)) {
                    Intent intentLink = new Intent(context, ActionActivity.class);
                    intentLink.putExtra("title", "");
                    intentLink.putExtra("action", ActionType.OPENLINK.name());
                    intentLink.putExtra("url", marker.getTarget().getNo_parent_url());
                    intentLink.putExtra("canShare", target.isCondivisione());
                    intentLink.putExtra("lang", Locale.getDefault().getLanguage());
                    context.startActivity(intentLink);
                } else {
                    LorbenorUtils.showDialogMissingNetwork(context, arLicenseType, onActionPerformed);
                }
                break;
            case SELFIE:
                // record arg CONTROLLER: tipo sfondo|carica dioroma
                String path = actionSelected.getArg().get(0);
                // Only the part before the first | is used as a file name. For example, bg.png|x
                // becomes bg.png, which is then made absolute under the target folder and sent as
                // imageAction.
                if (path.contains("|")) {
                    int end = path.indexOf("|");
                    path = path.substring(0, end);
                }
                path = LorbenorUtils.getTargetFolder(marker.getTarget().getN(), context).toString() + "/" + path;
                Intent intentSelfie = new Intent(context, ActionActivity.class);
                intentSelfie.putExtra("title", target.getMt());
                intentSelfie.putExtra("action", new Gson().toJson(actionSelected));
                intentSelfie.putExtra("imageAction", path);
                intentSelfie.putExtra("lang", Locale.getDefault().getLanguage());
                context.startActivity(intentSelfie);
                break;
        }
    }

    /**
     * For Activity contexts, the Handler is created on the UI thread, where a Looper exists for
     * the no-argument constructor, and the flag is set 5000 ms later. Any other context sets the
     * flag immediately.
     */
    private static void setActionOpenedForRenderer(final boolean actionOpenedForRenderer, Context context) {
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(() -> {
                new Handler().postDelayed(() -> ArLorbenor.getInstance().setActionOpenedForRenderer(actionOpenedForRenderer), 5000);
            });
        } else {
            ArLorbenor.getInstance().setActionOpenedForRenderer(actionOpenedForRenderer);
        }
    }

    /**
     * Draws bmp2 at the origin, unscaled, over a copy of bmp1. The result keeps bmp1's size and
     * config, any part of bmp2 outside those bounds is cut off, and neither input is changed.
     */
    public static Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, new Matrix(), null);
        return bmOverlay;
    }

    // marker coincide con la respuesta del web service
    public static class TargetBean {
        @Expose
        @SerializedName("tid")
        private int tid;
        @Expose
        @SerializedName("t")
        private int t;
        /**
         * Target name. It is the identity used by Marker.equals and hashCode, the folder key for
         * LorbenorUtils.getTargetFolder, and the prefix checked against the app id.
         */
        @Expose
        @SerializedName("n")
        private String n;
        @Expose
        @SerializedName("atx")
        private int atx; //0 no lo puede llevar 1 lo puede llevar
        @Expose
        @SerializedName("fscreen")
        private int fscreen;
        /**
         * May hold % placeholders until changeParametersValues replaces it with a resolved name.
         */
        @Expose
        @SerializedName("vp")
        private String vp; // nombre fichero video player
        @Expose
        @SerializedName("ap")
        private int ap;
        @Expose
        @SerializedName("pk")
        private String pk;
        /**
         * May hold % placeholders until changeParametersValues replaces it with a resolved name.
         */
        @Expose
        @SerializedName("tx")
        private String tx; // nombre fichero textura
        @Expose
        @SerializedName("upd")
        private int upd;
        @Expose
        @SerializedName("exp")
        private int exp;
        /**
         * Tappable regions, searched in list order by getActionSelected; changeParametersValues
         * swaps them for copies with resolved arguments.
         */
        @Expose
        @SerializedName("act")
        private List<ActBean> act;
        @Expose
        @SerializedName("state")
        private VideoPlayerHelper.MEDIA_STATE state;
        @Expose
        @SerializedName("mt")
        private String mt;
        @Expose
        @SerializedName("ipre")
        private String ipre;
        @Expose
        @SerializedName("cid")
        private int cid;
        @Expose
        @SerializedName("geo")
        private int geo;
        @Expose
        @SerializedName("parent_marker")
        private String parent_marker;
        @Expose
        @SerializedName("no_parent_url")
        private String no_parent_url;
        @Expose
        @SerializedName("parent_uri_ios")
        private String parent_uri_ios;
        @Expose
        @SerializedName("parent_uri_android")
        private String parent_uri_android;
        @Expose
        @SerializedName("campagna_nascosta")
        private String campagna_nascosta;
        /**
         * Starts true. Gson builds TargetBean with its no-argument constructor, so a response
         * without this key keeps sharing enabled.
         */
        @Expose
        @SerializedName("condivisione")
        private boolean condivisione = true;
        @Expose
        @SerializedName("condivisione_img")
        private String condivisione_img;
        /**
         * When true, Marker.getTargetType reports TEXTURE whatever t says.
         */
        @Expose
        @SerializedName("bitmap_changed")
        private boolean bitmap_changed;
        @Expose
        @SerializedName("bitmap_loaded")
        private boolean bitmap_loaded;
        @Expose
        @SerializedName("geoid")
        private String geoid;
        /**
         * Has capacity 10 but no elements; performAction pads it with ten nulls before the first
         * channel is set.
         */
        @Expose
        @SerializedName("channels")
        private ArrayList<String> channels = new ArrayList<>(10);

        public int getTid() {
            return tid;
        }

        public void setTid(int tid) {
            this.tid = tid;
        }

        public String getN() {
            return n;
        }

        public void setN(String n) {
            this.n = n;
        }

        public int getT() {
            return t;
        }

        public void setT(int t) {
            this.t = t;
        }

        public String getTx() {
            return tx;
        }

        public void setTx(String tx) {
            this.tx = tx;
        }

        public int getAtx() {
            return atx;
        }

        public void setAtx(int atx) {
            this.atx = atx;
        }

        /**
         * Any nonzero atx counts, not only 1.
         */
        public boolean allowTakeWithMe() {
            return getAtx() != 0;
        }

        public int getFscreen() {
            return fscreen;
        }

        public void setFscreen(int fscreen) {
            this.fscreen = fscreen;
        }

        public String getVp() {
            return vp;
        }

        public void setVp(String vp) {
            this.vp = vp;
        }

        public int getAp() {
            return ap;
        }

        public void setAp(int ap) {
            this.ap = ap;
        }

        public String getPk() {
            return pk;
        }

        public void setPk(String pk) {
            this.pk = pk;
        }

        public int getUpd() {
            return upd;
        }

        public void setUpd(int upd) {
            this.upd = upd;
        }

        public int getExp() {
            return exp;
        }

        public void setExp(int exp) {
            this.exp = exp;
        }

        public String getMt() {
            return mt;
        }

        public void setMt(String mt) {
            this.mt = mt;
        }

        public String getIpre() {
            return ipre;
        }

        public void setIpre(String ipre) {
            this.ipre = ipre;
        }

        public int getCid() {
            return cid;
        }

        public void setCid(int cid) {
            this.cid = cid;
        }

        public int getGeo() {
            return geo;
        }

        public void setGeo(int geo) {
            this.geo = geo;
        }

        public String getParent_marker() {
            return parent_marker;
        }

        public void setParent_marker(String parent_marker) {
            this.parent_marker = parent_marker;
        }

        public String getNo_parent_url() {
            return no_parent_url;
        }

        public void setNo_parent_url(String no_parent_url) {
            this.no_parent_url = no_parent_url;
        }

        public String getParent_uri_ios() {
            return parent_uri_ios;
        }

        public void setParent_uri_ios(String parent_uri_ios) {
            this.parent_uri_ios = parent_uri_ios;
        }

        public String getParent_uri_android() {
            return parent_uri_android;
        }

        public void setParent_uri_android(String parent_uri_android) {
            this.parent_uri_android = parent_uri_android;
        }

        public String getCampagna_nascosta() {
            return campagna_nascosta;
        }

        public void setCampagna_nascosta(String campagna_nascosta) {
            this.campagna_nascosta = campagna_nascosta;
        }

        public boolean isCondivisione() {
            return condivisione;
        }

        public void setCondivisione(boolean condivisione) {
            this.condivisione = condivisione;
        }

        public String getCondivisione_img() {
            return condivisione_img;
        }

        public void setCondivisione_img(String condivisione_img) {
            this.condivisione_img = condivisione_img;
        }

        public boolean isBitmap_changed() {
            return bitmap_changed;
        }

        public void setBitmap_changed(boolean bitmap_changed) {
            this.bitmap_changed = bitmap_changed;
        }

        public boolean isBitmap_loaded() {
            return bitmap_loaded;
        }

        public void setBitmap_loaded(boolean bitmap_loaded) {
            this.bitmap_loaded = bitmap_loaded;
        }

        public String getGeoid() {
            return geoid;
        }

        public void setGeoid(String geoid) {
            this.geoid = geoid;
        }

        public ArrayList<String> getChannels() {
            return channels;
        }

        public void setChannels(ArrayList<String> channels) {
            this.channels = channels;
        }

        public List<ActBean> getAct() {
            return act;
        }

        public void setAct(List<ActBean> act) {
            this.act = act;
        }

        /**
         * Returns the first action, in list order, whose rectangle contains the point, so
         * overlapping rectangles resolve to the earlier one. The point is written onto that shared
         * ActBean and travels with it when performAction serializes the action. Returns null when
         * nothing is hit.
         */
        public ActBean getActionSelected(int xPoint, int yPoint) {
            for (ActBean actBean : act) {
                if (actBean.isSelected(xPoint, yPoint)) {
                    actBean.setX(xPoint);
                    actBean.setY(yPoint);
                    return actBean;
                }
            }

            return null;
        }

        public VideoPlayerHelper.MEDIA_STATE getState() {
            return state;
        }

        public void setState(VideoPlayerHelper.MEDIA_STATE state) {
            this.state = state;
        }

        // true when the saved target contains "%" placeholders in its file names or action arguments
        public boolean hasParameters(Context context) {
            // Placeholders are reported only after the target has been saved as <n>_target in the
            // data folder; otherwise the result is false even when names contain %.
            boolean exists = new File(LorbenorUtils.getDataFolder(context), getN() + "_target").exists();
            if (exists) {
                // Checks the video and texture names first; both must be non-null once the saved
                // file exists.
                if (getVp().contains("%") || getTx().contains("%"))
                    return true;
                // A % in any argument of any action makes the result true. With no actions and no
                // % in vp or tx, the result is false.
                if (act != null) {
                    boolean hasParameter = false;
                    for (ActBean actBean : act) {
                        for (String arg : actBean.getArg()) {
                            if (arg.contains("%")) {
                                hasParameter = true;
                                break;
                            }
                        }
                    }
                    return hasParameter;
                }
            }
            return false;
        }

        /**
         * One tappable rectangle with its action type, overlay channel and arguments. l, r, b and
         * t bound the rectangle, and x, y record the point that selected it.
         */
        public static class ActBean {
            @Expose
            @SerializedName("aid")
            private int aid;
            @Expose
            @SerializedName("att")
            private int att; // tipo accion que se debe realizar al seleccionar un marker
            /**
             * Overlay slot used by CHANGEBITMAP; because performAction pads the channel list to
             * ten entries, valid values are 0 to 9.
             */
            @Expose
            @SerializedName("chn")
            private int chn;
            @Expose
            @SerializedName("b")
            private int b; // Respresenta la parte baja del cuadro de seleccion acción que se debe realizar al seleccionar un marker
            @Expose
            @SerializedName("l")
            private int l; // Respresenta la parte izquierda del cuadro de seleccion acción que se debe realizar al seleccionar un marker
            @Expose
            @SerializedName("r")
            private int r;
            @Expose
            @SerializedName("t")
            private int t;
            /**
             * The first entry is read by every action type except OPENLINK_CACCIA, and entries may
             * contain % placeholders before they are resolved.
             */
            @Expose
            @SerializedName("arg")
            private ArrayList<String> arg;

            // point that selected this action
            @Expose
            @SerializedName("x")
            private int x;
            @Expose
            @SerializedName("y")
            private int y;

            public int getAid() {
                return aid;
            }

            public void setAid(int aid) {
                this.aid = aid;
            }

            public int getAtt() {
                return att;
            }

            public void setAtt(int att) {
                this.att = att;
            }

            /**
             * Maps att through ActionType.retrieveByValue; performAction switches on the result.
             */
            public ActionType getActionType() {
                return ActionType.retrieveByValue(att);
            }

            public int getChn() {
                return chn;
            }

            public void setChn(int chn) {
                this.chn = chn;
            }

            public int getB() {
                return b;
            }

            public void setB(int b) {
                this.b = b;
            }

            public int getL() {
                return l;
            }

            public void setL(int l) {
                this.l = l;
            }

            public int getR() {
                return r;
            }

            public void setR(int r) {
                this.r = r;
            }

            public int getT() {
                return t;
            }

            public void setT(int t) {
                this.t = t;
            }

            public ArrayList<String> getArg() {
                return arg;
            }

            public void setArg(ArrayList<String> arg) {
                this.arg = arg;
            }

            /**
             * Bounds are inclusive, with b as the lower and t as the upper y limit, so a hit needs
             * l <= x <= r and b <= y <= t. For example, l=10, r=50, b=20, t=80 accepts (10, 80)
             * and rejects (51, 30).
             */
            public boolean isSelected(int xPoint, int yPoint) {
                if (xPoint < l)
                    return false;
                if (xPoint > r)
                    return false;
                if (yPoint < b)
                    return false;
                return yPoint <= t;
            }

            public int getX() {
                return x;
            }

            public void setX(int x) {
                this.x = x;
            }

            public int getY() {
                return y;
            }

            public void setY(int y) {
                this.y = y;
            }

            /**
             * Copies every field and clones the arg list, so setting an argument on the copy
             * leaves the original's list unchanged, which getParametersReplaced relies on. The
             * strings themselves are shared, which is harmless because they are immutable.
             */
            public ActBean clones() {
                ActBean actCopy = new ActBean();
                actCopy.aid = this.aid;
                actCopy.att = this.att;
                actCopy.chn = this.chn;
                actCopy.b = this.b;
                actCopy.l = this.l;
                actCopy.r = this.r;
                actCopy.t = this.t;
                //noinspection unchecked
                actCopy.arg = (ArrayList<String>) arg.clone();
                actCopy.x = this.x;
                actCopy.y = this.y;
                return actCopy;
            }
        }
    }

    /**
     * Holds the name from the response's debug object.
     */
    public static class DebugBean {

        @Expose
        @SerializedName("name")
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
