package sdk.blinkar.ar.ArApplication.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

/**
 * The OpenGL ES 2.0 surface the AR renderer draws the camera feed and the targets on.
 */
public class SampleApplicationGLView extends GLSurfaceView {

    public SampleApplicationGLView(Context context) {
        super(context);
    }

    /**
     * Must run before setRenderer. A translucent view asks for an alpha channel (RGBA8888), an
     * opaque one for RGB565.
     */
    public void init(boolean translucent, int depth, int stencil) {
        // A translucent surface lets the views below show through
        if (translucent) {
            this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }

        setEGLContextClientVersion(2);

        if (translucent) {
            setEGLConfigChooser(8, 8, 8, 8, depth, stencil);
        } else {
            setEGLConfigChooser(5, 6, 5, 0, depth, stencil);
        }
    }
}
