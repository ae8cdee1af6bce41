/*
 * Loads every icon stored in one fixed binary cache file into a map from a stored name to its
 * decoded Bitmap. Entries are read in order until end of file. Each entry's pixel ints are copied
 * into a new bitmap of the recorded size and config. getIconKey builds keys of the form
 * package=component=id.
 */
package com.aliyun.theme.jar.icon;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.OptionalDataException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;

public class IconCacheReader {

    /**
     * Null or empty parts become "" and the others are trimmed, so (" com.a ", null, 5) gives
     * "com.a==5".
     */
    public static String getIconKey(String packagename, String componentname, int id) {
        packagename = TextUtils.isEmpty(packagename) ? "" : packagename.trim();
        componentname = TextUtils.isEmpty(componentname) ? "" : componentname.trim();
        return packagename + "=" + componentname + "=" + id;
    }

    /**
     * Errors are caught and printed, so the caller gets whatever entries were read before the
     * failure.
     */
    public static HashMap<String, Bitmap> getBitmapFromCacheFile() {
        HashMap<String, Bitmap> cacheThemeBitmap = new HashMap<String, Bitmap>();
        RandomAccessFile icon = null;
        String iconCacheName = "/data/system/auitheme/iconscache/icon.dat";

        try {
            icon = new RandomAccessFile(iconCacheName, "r");
            // skip the three header ints
            icon.readInt();
            icon.readInt();
            icon.readInt();

            int length = 200;
            int used;
            byte[] bt;
            int type;
            int density;
            byte[] array = null;
            int height = 0;
            int width = 0;
            int rowBytes = 0;
            int mutable = 0;
            int bytes = 0;
            int[] bitmapBuffer = null;
            Bitmap bitmap;

            // read entries until the end of the file is reached
            while(true) {
                // Each entry is an int, a 200-byte name, seven ints, then the given count of pixel
                // bytes.
                used = icon.readInt();
                bt = new byte[length];
                icon.read(bt, 0, length);
                type = icon.readInt();
                density = icon.readInt();
                height = icon.readInt();
                width = icon.readInt();
                rowBytes = icon.readInt();
                mutable = icon.readInt();
                bytes = icon.readInt();
                // Buffers grow to fit each entry's pixel bytes and are reused while large enough.
                if (array == null || array.length < bytes) {
                    array = new byte[bytes];
                    int elements = bytes / 4;
                    bitmapBuffer = new int[elements];
                }
                icon.readFully(array, 0, bytes);
                ByteBuffer byteBuf = ByteBuffer.wrap(array);
                IntBuffer intBuf = byteBuf.asIntBuffer();
                // The type field is read as the ordinal into Bitmap.Config values.
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.values()[type]);
                intBuf.get(bitmapBuffer);
                if (bitmap != null) {
                    // Row bytes become ints rounded up, so 192 row bytes give a stride of 48.
                    int stride = (rowBytes + 3) / 4;
                    bitmap.setPixels(bitmapBuffer, 0, stride, 0, 0, width, height);
                }

                // The padded name is trimmed, and a repeated name replaces the earlier bitmap.
                cacheThemeBitmap.put(new String(bt).trim(), bitmap);
            }
        } catch (EOFException e) {
            // End of file is the normal way the loop ends.
            Log.i("iconcache", "file end");
        } catch (OptionalDataException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (icon != null) {
                    icon.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return cacheThemeBitmap;
    }
}
