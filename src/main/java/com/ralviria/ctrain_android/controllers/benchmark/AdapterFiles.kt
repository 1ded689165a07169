package com.ralviria.ctrain_android.controllers.benchmark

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
import com.ralviria.ctrain_android.models.BenchmarkFile

import java.io.File

/**
 * Lists benchmark files, showing the local copy when it exists and downloading it otherwise.
 */
class AdapterFiles(private val context: Context, private val attachmentList :List<BenchmarkFile>, private val listener: RecyclerViewClickListener<Any>) : RecyclerView.Adapter<AdapterFiles.AttachmentViewHolder>(){
    private val imageLoader: ImageLoader = ApplicationClass.instance!!.getImageLoader()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttachmentViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_file_item, parent, false)
        return AttachmentViewHolder(view, listener)
    }

    override fun onBindViewHolder(holder: AttachmentViewHolder, position: Int) {
        holder.setViews(attachmentList[position])
    }

    override fun getItemCount(): Int {
        return attachmentList.size
    }

    /**
     * The delete icon reports position -1 so the listener can tell a delete apart from a plain
     * item click.
     */
    inner class AttachmentViewHolder(itemView: View, listener: RecyclerViewClickListener<Any>) : BaseViewHolder<Any>(itemView, listener) {
        val ivUploadFile :ImageView = itemView.findViewById(R.id.nivAttachment)
        private val ivDelete :ImageView = itemView.findViewById(R.id.ivDeletedAttachments)
        private val applicationClass: ApplicationClass = ApplicationClass.instance!!
        /** The download this row started last; a rebind cancels it, so its image can't land here. */
        private var imageRequest: ImageLoader.ImageContainer? = null

        init {
            ivUploadFile.setOnClickListener(this)
            itemView.setOnClickListener(this)
            ivDelete.setOnClickListener(this)
        }

        override fun getObject(): Any {
            // adapterPosition is -1 while the holder is being unbound, so onClick drops such taps.
            return attachmentList[adapterPosition]
        }

        override fun setViews(obj: Any) {
            val file = obj as BenchmarkFile
            imageRequest?.cancelRequest()
            val filePath: String
            // bare file names live in the local attachment folder
            filePath = if (!file.fileName!!.contains("/")) {
                String.format("%s/%s/%s", applicationClass.filesDir.toString(), context.getString(R.string.attachment_path), file.fileName!!)
            } else {
                file.fileName!!
            }
            val imgFile = File(filePath)
            val exists = imgFile.isFile
            if (exists) {
                // A local file is always preferred, so no network request is made for it.
                ivUploadFile.setImageBitmap(ImageHelper.rotateImage(filePath))
            }else{
                // The access token is sent as a query parameter, which the server expects as
                // "<url>/<id>?<param>=<token>".
                // The row shows nothing until its own image arrives.
                ivUploadFile.setImageDrawable(null)
                imageRequest = imageLoader.get(String.format("%s/%s?%s=%s", APIConstants.DOWNLOAD_IMAGE_URL, file.id, APIConstants.LOGIN_PARAM_ACCESS_TOKEN, applicationClass.accessToken), object: ImageLoader.ImageListener{

                    override fun onResponse(response: ImageLoader.ImageContainer, isImmediate: Boolean) {
                        // The loader may answer first with an empty bitmap before the download
                        // ends, so only a real bitmap is saved.
                        if (response.bitmap != null) {
                            // Saves the image under its file name, so the next bind finds it
                            // locally and skips the download.
                            ImageHelper.handleDownloadImage(context, response.bitmap, file.fileName!!, false)
                            ivUploadFile.setImageBitmap(response.bitmap)
                            // Rebinding the row repeats the local-file check, which now finds the
                            // saved copy. An answer from the cache comes inside the bind, which may
                            // not notify.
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
            when(view.id){
                R.id.ivDeletedAttachments -> {
                    listener.onRecyclerItemClick(-1, getObject())
                }
                else -> super.onClick(view)
            }
        }

    }
}
