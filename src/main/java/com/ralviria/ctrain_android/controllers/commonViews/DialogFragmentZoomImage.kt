/*
 * Shows one image file full screen in a zoomable view, with a button that closes the dialog.
 * initData takes the file path from the bundle under the key "png". Once the view exists, setViews
 * loads the image through ImageHelper.rotateImage, but only if the path names an existing file.
 */
package com.ralviria.ctrain_android.controllers.commonViews

import android.os.Bundle
import android.view.View
import android.widget.Button

import com.ralviria.ctrain_android.R
import com.ralviria.ctrain_android.bases.BaseDialogFragment
import com.ralviria.ctrain_android.customviews.CustomZoomImageView
import com.ralviria.ctrain_android.helpers.ImageHelper

import java.io.File

class DialogFragmentZoomImage : BaseDialogFragment() {

    private var ivPreview: CustomZoomImageView? = null
    private var btnClose: Button? = null
    private var imagePath: String? = null

    override fun initMain() {
        setLayoutId(R.layout.dialog_fragment_zoom)
    }

    override fun initData(data: Bundle?) {
        // data!! here and imagePath!! in setViews mean the bundle is required and must hold this
        // key.
        imagePath = data!!.getString("png")
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        setViewToAnimate(view.findViewById(R.id.rlParent))
        setAnimationEnter(R.anim.anim_slide_in_right)
        setAnimationExit(R.anim.anim_slide_out_right)

        ivPreview = view.findViewById<CustomZoomImageView>(R.id.ivPreview)
        btnClose = view.findViewById<Button>(R.id.btnClose)

        btnClose!!.setOnClickListener { dismiss() }
    }

    /**
     * The image is loaded here, after the base class's own onViewCreated work.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setViews()
    }

    private fun setViews() {

        // A missing path or a directory leaves the preview empty instead of loading anything.
        if (File(imagePath!!).isFile) {
            ivPreview!!.setImageBitmap(ImageHelper.rotateImage(imagePath!!))
        }
    }

    override fun hasToolbar(): Boolean {
        return false
    }

    override fun isCustomDialog(): Boolean {
        return true
    }

    override fun handleCommonAPI(requestCode: Int) { //No implementation
    }

    override fun handleRefreshToken() { //No implementation
    }

    companion object {

        fun createInstance(data: Bundle?): DialogFragmentZoomImage {
            val dialogFragment = DialogFragmentZoomImage()
            dialogFragment.arguments = data
            return dialogFragment
        }
    }
}
