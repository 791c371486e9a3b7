package sdk.blinkar.ar.ArApplication.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A texture ready for upload: its size and its pixels as RGBA bytes, first row first.
 */
public class Texture {
    public int mWidth;
    public int mHeight;
    public ByteBuffer mData;

    /**
     * Reads an image file from the device. Returns null when the file cannot be decoded.
     */
    public static Texture loadTextureFromDevice(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        return loadTextureFromBitmap(bitmap);
    }

    public static Texture loadTextureFromBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // Android keeps ARGB in one int; GL wants R, G, B, A bytes
        byte[] data = new byte[width * height * 4];
        for (int p = 0; p < pixels.length; p++) {
            int color = pixels[p];
            data[p * 4] = (byte) (color >>> 16);
            data[p * 4 + 1] = (byte) (color >>> 8);
            data[p * 4 + 2] = (byte) color;
            data[p * 4 + 3] = (byte) (color >>> 24);
        }

        Texture texture = new Texture();
        texture.mWidth = width;
        texture.mHeight = height;
        texture.mData = ByteBuffer.allocateDirect(data.length).order(ByteOrder.nativeOrder());
        texture.mData.put(data).rewind();
        return texture;
    }
}
