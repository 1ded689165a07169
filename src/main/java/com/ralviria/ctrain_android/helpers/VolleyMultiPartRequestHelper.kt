package com.ralviria.ctrain_android.helpers

import com.android.volley.Response
import com.ralviria.ctrain_android.constants.APIConstants

import org.json.JSONObject

import java.io.ByteArrayOutputStream
import java.io.File

/**
 * A multipart POST that sends the file at filePath as the PARAM_MY_FILE part and every non-null
 * param as a text part. The answer is delivered as a JSONObject, which the caller reads as
 * responseClass.
 */
class VolleyMultiPartRequestHelper(url: String, private val filePath: String,
                                   private val responseClass: Class<*>,
                                   private val params: Map<String, String?>,
                                   listener: Response.Listener<JSONObject>,
                                   errorListener: Response.ErrorListener?) : VolleyPostRequestHelper<String?>(Method.POST, url, params, listener, errorListener) {

    /**
     * The boundary must not occur inside any part. The timestamp makes that unlikely rather than
     * impossible.
     */
    private val boundary = "----CTrainBoundary" + System.currentTimeMillis()

    override fun getBodyContentType(): String {
        return "multipart/form-data; boundary=$boundary"
    }

    override fun getBody(): ByteArray {
        val output = ByteArrayOutputStream()
        // Text parts come first and the file part last. Null values are left out, as with form
        // fields.
        for ((key, value) in params) {
            if (value == null) continue
            output.write(("--$boundary\r\nContent-Disposition: form-data; name=\"$key\"\r\n\r\n$value\r\n").toByteArray())
        }
        val file = File(filePath)
        // The file part is always labelled image/png, whatever its bytes are.
        output.write(("--$boundary\r\nContent-Disposition: form-data; name=\"${APIConstants.PARAM_MY_FILE}\"; " +
                "filename=\"${file.name}\"\r\nContent-Type: image/png\r\n\r\n").toByteArray())
        // The whole file is read into memory to build the body.
        output.write(file.readBytes())
        // The closing boundary ends with "--", which marks the end of the body.
        output.write("\r\n--$boundary--\r\n".toByteArray())
        return output.toByteArray()
    }
}
