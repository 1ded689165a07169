package com.ralviria.ctrain_android.customviews

import android.graphics.Bitmap
import android.util.LruCache

import com.android.volley.toolbox.ImageLoader

/**
 * Keeps downloaded images in memory for the image loader, up to an eighth of the VM's memory.
 */
class CustomLRUBitmapCache : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()), ImageLoader.ImageCache {

    /**
     * Sizes are in KB to match the max size. A 256 MB heap gives a 32768 KB cache.
     */
    override fun sizeOf(key: String, value: Bitmap): Int {
        return value.byteCount / 1024
    }

    override fun getBitmap(url: String): Bitmap? {
        return get(url)
    }

    override fun putBitmap(url: String, bitmap: Bitmap) {
        put(url, bitmap)
    }
}
