package com.ralviria.ctrain_android

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.widget.ImageView

import com.ralviria.ctrain_android.business.ApplicationClass
import com.ralviria.ctrain_android.controllers.benchmark.ActivityBenchmark
import com.ralviria.ctrain_android.controllers.benchmark.AdapterFiles
import com.ralviria.ctrain_android.helpers.ImageHelper
import com.ralviria.ctrain_android.models.BenchmarkFile
import com.ralviria.ctrain_android.stubs.backend.BackendStub

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BenchmarkJobTest {

    private lateinit var backend: BackendStub
    /**
     * A getter, so every use reads the instance the running test set up.
     */
    private val app get() = ApplicationClass.instance!!

    @Before
    fun setUp() {
        // Each test gets its own backend, which tearDown stops.
        backend = TestHost.startBackend()
        TestHost.grantDevice()
    }

    @After
    fun tearDown() = backend.stop()

    @Test
    fun benchmarkScreenListsTheProjectsFilesAndKeepsTheirImages() {
        TestHost.logIn()
        // This chooses project A, whose files are 9001 and 9002.
        app.saveShipId("MV Aurora", BackendStub.PROJECT_A)
        // One image is already in the attachment folder; the other must come from the server.
        val folder = File(ImageHelper.getAttachmentPath(app)).apply { mkdirs() }
        // Writing the backend's own bytes under 9001's name leaves only 9002 to be downloaded.
        File(folder, "9001.png").writeBytes(backend.files.getValue("9001"))

        val controller = Robolectric.buildActivity(ActivityBenchmark::class.java,
                Intent(app, ActivityBenchmark::class.java)).setup()
        val benchmark = controller.get()
        val rvFiles = benchmark.findViewById<RecyclerView>(R.id.rvFiles)!!
        assertTrue(TestHost.idleUntil { rvFiles.adapter?.itemCount ?: 0 > 0 })
        // The image loader hands answers over after a short delay, so the clock has to move on.
        assertTrue(TestHost.idleUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            File(folder, "9002.png").isFile
        })

        // Only the chosen project's files are listed, each row showing its image.
        val rows = (0 until rvFiles.adapter!!.itemCount).map {
            rvFiles.findViewHolderForAdapterPosition(it) as AdapterFiles.AttachmentViewHolder
        }
        // The order follows the file ids, and no file of another project appears.
        assertEquals(listOf("9001.png", "9002.png"), rows.map { (it.getObject() as BenchmarkFile).fileName })
        rows.forEach { assertNotNull((it.ivUploadFile.drawable as BitmapDrawable).bitmap) }
        assertNotNull(BitmapFactory.decodeFile(File(folder, "9002.png").path))
        // Only the file with no local copy was fetched.
        assertEquals(listOf("Upload/download/9002"), backend.requestLog.filter { it.startsWith("Upload/download") })

        // Recreated (e.g. turned), the screen keeps one files fragment; an image with no local copy
        // left is shown from the loader's cache while its row binds.
        File(folder, "9002.png").delete()
        // Recreating is run after the local 9002 is deleted, so its image can only come from the
        // loader's cache.
        val recreated = controller.recreate().get()
        val rvAgain = recreated.findViewById<RecyclerView>(R.id.rvFiles)!!
        assertTrue(TestHost.idleUntil { rvAgain.adapter?.itemCount ?: 0 > 0 })
        // A second fragment here would mean recreation added another instead of keeping the
        // restored one.
        assertEquals(1, recreated.supportFragmentManager.fragments.count { it.id == R.id.flContainer })
        // Row 1 is 9002.
        val cached = TestHost.layOut(rvAgain)[1].findViewById<ImageView>(R.id.nivAttachment)
        assertNotNull((cached.drawable as BitmapDrawable).bitmap)
        // Still one download, because the cached bitmap was used and no new request was made.
        assertEquals(1, backend.requestLog.count { it.startsWith("Upload/download") })
    }
}
