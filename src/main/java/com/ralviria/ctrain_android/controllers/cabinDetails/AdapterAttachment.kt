/*
 * Binds a list of attachments to image rows in a RecyclerView. Each row builds an image path from
 * the attachment's filenamePath and shows the file directly when it exists on the device.
 * Otherwise the row downloads the image through the shared Volley ImageLoader, passes the bitmap
 * to ImageHelper.handleDownloadImage and shows it. Each holder keeps its pending download and
 * cancels it on the next bind. A tap on the delete icon is reported to the listener with position
 * -1, and other taps go to the base holder's click handling.
 */
package com.ralviria.ctrain_android.controllers.cabinDetails

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageLoader
import com.ralviria.ctrain_android.R
import com.ralviria.ctrain_android.bases.BaseViewHolder
import com.ralviria.ctrain_android.business.ApplicationClass
import com.ralviria.ctrain_android.constants.APIConstants
import com.ralviria.ctrain_android.helpers.ImageHelper
import com.ralviria.ctrain_android.interfaces.RecyclerViewClickListener
import com.ralviria.ctrain_android.models.Attachment

import java.io.File

class AdapterAttachment(val context: Context, private val attachmentList: List<Attachment>, private val listener: RecyclerViewClickListener<Any>) : RecyclerView.Adapter<AdapterAttachment.AttachmentViewHolder>() {

    /**
     * One loader, taken from ApplicationClass, serves every row of this adapter.
     */
    private val imageLoader = ApplicationClass.instance!!.getImageLoader()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttachmentViewHolder {
        return AttachmentViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_attachment_item, parent, false), listener)
    }

    override fun onBindViewHolder(holder: AttachmentViewHolder, position: Int) {
        holder.setViews(attachmentList[position])
    }

    override fun getItemCount(): Int {
        return attachmentList.size
    }

    /**
     * Declared inner so it can read attachmentList, context and imageLoader and call the adapter's
     * notifyItemChanged.
     */
    inner class AttachmentViewHolder(itemView: View, listener: RecyclerViewClickListener<Any>) : BaseViewHolder<Any>(itemView, listener) {
        val ivUploadFile: ImageView = itemView.findViewById(R.id.nivAttachment)
        private val ivDelete: ImageView = itemView.findViewById(R.id.ivDeletedAttachments)
        private val applicationClass = ApplicationClass.instance!!
        /** The download this row started last; a rebind cancels it, so its image can't land here. */
        private var imageRequest: ImageLoader.ImageContainer? = null

        init {
            ivUploadFile.setOnClickListener(this)
            itemView.setOnClickListener(this)
            ivDelete.setOnClickListener(this)
        }

        override fun getObject(): Any {
            // onClick rejects NO_POSITION before either of its branches can reach this lookup.
            return attachmentList[adapterPosition]
        }

        override fun setViews(any: Any) {
            val attachment = any as Attachment
            imageRequest?.cancelRequest()
            val imagePath: String
            // A bare file name lives in the app's attachment directory
            if (!attachment.filenamePath!!.contains("/"))
                // For example, filenamePath "scan.jpg" becomes <filesDir>/<attachment_path
                // string>/scan.jpg, while "/storage/scan.jpg" is used as it is. A null
                // filenamePath throws at the !!.
                imagePath = String.format("%s/%s/%s", applicationClass.filesDir.toString(), context.getString(R.string.attachment_path), attachment.filenamePath!!)
            else {
                imagePath = attachment.filenamePath!!
            }
            // isFile is false both for a missing path and for a directory, and either case falls
            // through to the download.
            if (File(imagePath).isFile) {
                ivUploadFile.setImageBitmap(ImageHelper.rotateImage(imagePath))
            } else {
                // The access token is sent as a query parameter, so the URL has the form
                // DOWNLOAD_IMAGE_URL/<id>?<param>=<token>.
                // The row shows nothing until its own image arrives.
                ivUploadFile.setImageDrawable(null)
                imageRequest = imageLoader.get(String.format("%s/%s?%s=%s", APIConstants.DOWNLOAD_IMAGE_URL, attachment.id, APIConstants.LOGIN_PARAM_ACCESS_TOKEN, applicationClass.accessToken), object : ImageLoader.ImageListener {
                    override fun onResponse(response: ImageLoader.ImageContainer, isImmediate: Boolean) {
                        // Volley calls onResponse at once with a null bitmap when the image is not
                        // cached, so only a real bitmap is saved and shown.
                        if (response.bitmap != null) {
                            ImageHelper.handleDownloadImage(context, response.bitmap, attachment.filenamePath!!, false)
                            ivUploadFile.setImageBitmap(response.bitmap)
                            // An answer from the cache comes inside the bind, which may not notify.
                            if (!isImmediate) notifyItemChanged(adapterPosition)

                        }
                    }

                    override fun onErrorResponse(error: VolleyError) {

                    }
                })

            }
        }

        override fun onClick(view: View) {
            // A row being removed has no position, so its tap is dropped.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            when (view.id) {
                // The -1 lets the listener tell a delete apart from an ordinary row tap, which
                // goes through the base class instead.
                R.id.ivDeletedAttachments -> listener.onRecyclerItemClick(-1, getObject())
                else -> super.onClick(view)
            }
        }
    }
}
