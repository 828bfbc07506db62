/*
 * Downloads one image on a background thread and wraps it in an ImageDetails. doInBackground takes
 * only the first URL, opens an HTTP connection and decodes the body in one of two ways, chosen by
 * how the URL path ends. A path ending in "svg" is parsed and rendered to a PictureDrawable; any
 * other path is decoded as a Bitmap. Any exception, a missing URL or an invalid URL gives an
 * ImageDetails whose type and drawable are both null.
 */
package com.payu.assetprovider.task

import android.graphics.BitmapFactory
import android.graphics.drawable.PictureDrawable
import android.os.AsyncTask
import android.util.Log
import android.webkit.URLUtil
import com.payu.assetprovider.enums.DrawableType
import com.payu.assetprovider.enums.ImageType
import com.payu.assetprovider.model.ImageDetails
import com.payu.assetprovider.svgHandler.SvgParser
import java.net.HttpURLConnection
import java.net.URL

@Suppress("DEPRECATION")
open class BitmapFetchTask : AsyncTask<String, Void?, ImageDetails>() {
    override fun doInBackground(vararg urls: String): ImageDetails {
        if (urls.isNotEmpty() && URLUtil.isValidUrl(urls[0])) {
            var connection: HttpURLConnection? = null
            val url = URL(urls[0])
            return try {
                connection = url.openConnection() as HttpURLConnection
                connection.connect()
                // The path leaves out the query string, so "/logo.svg?v=2" still counts as SVG.
                if (url.path.endsWith(ImageType.SVG.name.lowercase())) {
                    val svg = SvgParser.parse(connection.inputStream)
                    val drawable = PictureDrawable(svg.renderToPicture())
                    ImageDetails(drawableType = DrawableType.PictureDrawable, drawable = drawable)
                } else
                    ImageDetails(
                        drawableType = DrawableType.Bitmap,
                        drawable = BitmapFactory.decodeStream(connection.inputStream)
                    )
            } catch (e: Exception) {
                Log.d(BitmapFetchTask::class.simpleName,"Exception while Fetching Image : ${e.message}")
                ImageDetails(drawableType = null, drawable = null)
            } finally {
                // This runs after either branch has built its value or thrown, so the connection
                // is closed on success and on failure.
                connection?.disconnect()
            }
        }
        // This is reached only when no URL was passed or the first one fails URLUtil.isValidUrl,
        // because every path inside the try returns.
        Log.d(BitmapFetchTask::class.simpleName,"Exception invalid url  ")
        return ImageDetails(drawableType = null, drawable = null)
    }
}
