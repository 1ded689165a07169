package com.ralviria.ctrain_android.helpers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore

import com.ralviria.ctrain_android.R

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Attachment images live in the app's files dir under the attachment_path folder, by bare file
 * name.
 */
object ImageHelper {

    /**
     * For example "<filesDir>/attachments", without a trailing slash.
     */
    fun getAttachmentPath(context: Context): String {
        return String.format("%s/%s", context.filesDir.toString(), context.getString(R.string.attachment_path))
    }

    private fun getAttachmentFile(context: Context, fileName: String): File {
        val directory = File(getAttachmentPath(context))
        // The folder is created on first use.
        if (!directory.isDirectory) directory.mkdirs()
        return File(directory, fileName)
    }

    /**
     * Decodes the image and turns it upright by its EXIF orientation; null if it cannot be read.
     */
    fun rotateImage(path: String): Bitmap? {
        // An unreadable image gives null. An unreadable EXIF block counts as upright.
        val bitmap = BitmapFactory.decodeFile(path) ?: return null
        val degrees = try {
            when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } catch (e: IOException) {
            0f
        }
        // An upright image is returned as decoded, with no copy.
        if (degrees == 0f) return bitmap
        val matrix = Matrix()
        matrix.postRotate(degrees)
        // For 90 and 270 degrees the new bitmap's width and height are swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Saves a downloaded bitmap in the attachment folder as fileName, with ".png" added when
     * addExtension is set.
     */
    fun handleDownloadImage(context: Context, bitmap: Bitmap, fileName: String, addExtension: Boolean) {
        // An existing file of the same name is overwritten.
        val imageFile = getAttachmentFile(context, if (addExtension) "$fileName.png" else fileName)
        try {
            // PNG is lossless, so the quality value of 100 is ignored.
            FileOutputStream(imageFile).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (e: IOException) {
            // A failed write is only logged, and the caller is not told.
            e.printStackTrace()
        }
    }

    /**
     * Copies the picked or shot image at sourcePath into the attachment folder as id, with ".png"
     * added when addExtension is set.
     */
    fun handleDownloadImage(context: Context, id: String, sourcePath: String, addExtension: Boolean) {
        try {
            // The copy replaces any existing file. A missing source throws an IOException, which
            // is only logged.
            File(sourcePath).copyTo(getAttachmentFile(context, if (addExtension) "$id.png" else id), true)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * A new file for the camera to write its shot to.
     */
    fun getImageMainDirectory(activity: Activity): Uri {
        val directory = File(activity.cacheDir, "camera")
        if (!directory.isDirectory) directory.mkdirs()
        // The name comes from the current millisecond, so two calls in the same millisecond share
        // one file.
        return Uri.fromFile(File(directory, String.format("%s.png", System.currentTimeMillis())))
    }

    /**
     * A camera answer carries no picked Uri, since the shot goes to the EXTRA_OUTPUT file.
     */
    fun isCamera(data: Intent?): Boolean {
        // A null intent also counts as a camera answer.
        return data == null || data.data == null || MediaStore.ACTION_IMAGE_CAPTURE == data.action
    }

    /**
     * The file path behind a gallery Uri. A content Uri without a file column is copied into the
     * cache, so the caller always gets a readable path.
     */
    fun getRealPathFromURI(uri: Uri?, activity: Activity): String {
        // A null uri throws here.
        if ("file" == uri!!.scheme) return uri.path!!
        activity.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
            // The index is -1 when the provider has no DATA column, and then the Uri's content is
            // copied instead.
            if (index >= 0 && cursor.moveToFirst() && cursor.getString(index) != null) return cursor.getString(index)
        }
        val copy = File(activity.cacheDir, String.format("%s.png", System.currentTimeMillis()))
        // Throws if the provider gives no stream for the Uri.
        activity.contentResolver.openInputStream(uri)!!.use { input ->
            FileOutputStream(copy).use { input.copyTo(it) }
        }
        return copy.path
    }

    fun deleteFile(context: Context, fileName: String): Boolean {
        // Returns false when no such file is in the attachment folder.
        return File(getAttachmentPath(context), fileName).delete()
    }

    fun renameFile(context: Context, oldName: String, newName: String): Boolean {
        // The attachment folder is created first if needed.
        return File(getAttachmentPath(context), oldName).renameTo(getAttachmentFile(context, newName))
    }
}
