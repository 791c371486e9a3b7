package sdk.blinkar;

import android.Manifest;
import android.app.Activity;

import androidx.fragment.app.Fragment;

import java.util.Date;

import sdk.blinkar.lib.LorbenorUtils;
import sdk.blinkar.lib.Utils;
import sdk.blinkar.models.Marker;

/**
 * The `BLKMarker` class represents a detected marker in the Lorbenor ecosystem.
 * It holds the marker's id, title, preview image, shareable texture and
 * the date it was first read.
 */
public class BLKMarker {
    /**
     * Set when share(Fragment) asks for storage permission. It is static, so it is shared by all
     * markers.
     */
    static boolean permissionRequested;
    private String markerId;
    private String title;
    private String texture;
    private String previewImage;

    private Date date;


    public BLKMarker() {

    }

    /**
     * Id, title and preview are filled only when the target is non-null. Texture is set only when
     * sharing is enabled: the sharing image is preferred, and tx is used when that image is null
     * or whitespace.
     */
    BLKMarker(Marker marker) {
        super();
        if (marker.getTarget() != null) {
            this.markerId = marker.getTarget().getN();
            this.title = marker.getTarget().getMt();
            this.previewImage = marker.getTarget().getIpre();
            if(marker.getTarget().isCondivisione()) {
                if(Utils.isNullOrWhiteSpaces(marker.getTarget().getCondivisione_img()))
                    this.texture = marker.getTarget().getTx();
                else
                    this.texture = marker.getTarget().getCondivisione_img();
            }
        }
        // Always set, even without a target; the value is read as milliseconds since the epoch.
        date = new Date(marker.getFirstReadingDate());

    }

    /**
     * Retrieves the unique ID of the marker.
     *
     * @return marker id
     */
    public String getMarkerId() {
        return markerId;
    }

    /**
     * Sets the unique ID of the marker.
     *
     * @param markerId The unique marker ID
     */
    public void setMarkerId(String markerId) {
        this.markerId = markerId;
    }

    /**
     * Retrieves the title of the marker.
     *
     * @return Marker Title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the title associated with the marker.
     *
     * @param title The title of the marker
     */
    public void setTitle(String title) {
        this.title = title;
    }


    public String getPreviewImage() {
        return previewImage;
    }

    public void setPreviewImage(String previewImage) {
        this.previewImage = previewImage;
    }

    /**
     * Retrieves the date when the marker was first read.
     *
     * @return The date when the marker was first read
     */
    public Date getDate() {
        return date;
    }

    /**
     * Sets the date associated with the marker.
     *
     * @param date The date when the marker was first read
     */
    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Retrieves the file name of the marker's texture.
     *
     * @return The texture file name for the marker
     */
    public String getTexture() {
        return texture;
    }

    /**
     * Sets the file name of the texture associated with the marker.
     *
     * @param texture The texture file name
     */
    public void setTexture(String texture) {
        this.texture = texture;
    }



    /**
     * Shares the texture of this marker from the marker's target folder.
     * <p>
     * If the write storage permission is missing, it is requested through
     * {@link Fragment#requestPermissions(String[], int)} with request code 30040
     * and nothing is shared yet.
     * <p>
     * If the fragment is an {@link ArFragment}, its {@link ArFragment.PreparingInterface}
     * is notified when the sharing media has been prepared.
     */
    public void share(Fragment fragment) {
        ArFragment.PreparingInterface preparingInterface = null;
        if(fragment instanceof ArFragment)
            preparingInterface = ((ArFragment) fragment).getPreparingChooserListener();

        // Both flags are set before the permission check, so they are also set when only the
        // permission is requested.
        ArLorbenor.getInstance().actionOpenedForArFragment = true;
        ArLorbenor.getInstance().actionOpenedForRenderer = true;
        // For example, a target folder "/data/m1" and texture "a.jpg" give "/data/m1/a.jpg". Call
        // isSharable first, since texture is unset when sharing is disabled.
        String appendPath = LorbenorUtils.getTargetFolder(markerId, fragment.getActivity()).getAbsolutePath() + "/" + texture;
        if (Utils.hasWriteStoragePermission(fragment.getActivity()))
            Utils.shareBitmap(appendPath, Finals.REQUEST_PERMISSION_SHARE_MARKER, fragment.getActivity(),preparingInterface);
        else {
            permissionRequested = true;
            // Nothing is shared in this call. The result comes back to the fragment's
            // onRequestPermissionsResult with code 30040.
            fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Finals.REQUEST_PERMISSION_SHARE_MARKER);
        }
    }

    /**
     * Shares the texture of this marker from an {@link Activity}.
     * No permission is requested here, so the write storage permission must already be granted;
     * prefer {@link #share(Fragment)}.
     */
    public void share(Activity activity) {
        ArLorbenor.getInstance().actionOpenedForArFragment = true;
        ArLorbenor.getInstance().actionOpenedForRenderer = true;
        String appendPath = LorbenorUtils.getTargetFolder(markerId, activity).getAbsolutePath() + "/" + texture;
        // No PreparingInterface is passed, so no one is told when the media has been prepared.
        Utils.shareBitmap(appendPath, Finals.REQUEST_PERMISSION_SHARE_MARKER, activity,null);
    }

    /**
     * Checks if this marker has a texture associated.
     *
     * @return <code>true</code> if a texture is set; <code>false</code> otherwise.
     */
    public boolean isSharable() {
        return !Utils.isNullOrWhiteSpaces(texture);
    }
}
