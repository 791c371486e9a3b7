/*
 * Pages through a marker's image files in a ViewPager, each page a zoomable PhotoView loaded by
 * Glide from the folder of the marker's target. Tapping any page toggles the host activity's
 * toolbar and status bar between shown and hidden-fullscreen. The toggle state lives in this
 * adapter and is shared by every page.
 */
package sdk.blinkar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.ArrayList;

import sdk.blinkar.ar.sdk.R;
import sdk.blinkar.lib.LorbenorUtils;
import sdk.blinkar.models.Marker;

public class ImageAdapter extends PagerAdapter {

    Context context;
    private final ArrayList<String> imagesList;
    private final Marker lastMarker;

    private final View statusBar;
    private final View toolbar;
    private boolean showNavigationBar = true;
    private ActionActivity mActivity;

    public ImageAdapter(Context context, ArrayList<String> imagesList, Marker lastMarker){
        this.context = context;
        // The context must be an ActionActivity or this cast throws. Its toolbar and statusBar
        // views and its touchOnViewTransparent flag are used by updateUi.
        this.mActivity = (ActionActivity) context;
        this.imagesList = imagesList;
        this.lastMarker = lastMarker;

        this.toolbar = mActivity.findViewById(R.id.toolbar);
        this.statusBar = mActivity.findViewById(R.id.statusBar);

        // showNavigationBar starts true, so the bars begin visible and fullscreen is cleared.
        updateUi();
    }
    @Override
    public int getCount() {
        return imagesList.size();
    }
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so an identity comparison is
        // enough.
        return view == (ImageView) object;
    }
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
            PhotoView img = new PhotoView(context);
            // Each entry of imagesList is a file name relative to the folder of lastMarker's
            // target.
            String path_image = LorbenorUtils.getTargetFolder(lastMarker.getTarget().getN(), context).getAbsolutePath() + "/" + imagesList.get(position);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showNavigationBar = !showNavigationBar;
                    updateUi();
                }
            });
            Glide.with(context).load(path_image).thumbnail(0).into(img);
            ((ViewPager)container).addView(img, 0);
            return img;
    }

    private void updateUi() {
        // touchOnViewTransparent forces the bars back on and is reset here, without changing
        // showNavigationBar.
        if(showNavigationBar || mActivity.touchOnViewTransparent){
            mActivity.touchOnViewTransparent = false;
            statusBar.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }else{
            statusBar.setVisibility(View.GONE);
            toolbar.setVisibility(View.GONE);
            mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // PagerAdapter's default reports every item as unchanged, so notifyDataSetChanged does not
        // rebuild existing pages.
        return super.getItemPosition(object);
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        ((ViewPager) container).removeView((PhotoView) view);
    }
}
