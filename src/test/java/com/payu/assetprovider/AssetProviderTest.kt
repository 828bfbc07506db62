/*
 * Checks the asset provider's image loading against a local mock HTTP server under Robolectric
 * with native graphics, so bitmaps and SVG pictures are really decoded. Each callback result is
 * collected into a list, and await polls that list while draining the main looper, where results
 * are delivered. One test shows that two requests for a URL share a single fetch and that a third,
 * cached call answers at once. The other covers SVG decoding and an unparseable URL.
 */
package com.payu.assetprovider

import android.graphics.Bitmap
import android.graphics.drawable.PictureDrawable
import android.os.Looper.getMainLooper
import com.payu.assetprovider.enums.DrawableType
import com.payu.assetprovider.imagecache.ImageCache
import com.payu.assetprovider.model.ImageDetails
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AssetProviderTest {
    private val server = MockWebServer()
    private val received = ArrayList<ImageDetails>()
    private val callback = object : BitmapCallback {
        override fun onBitmapReceived(imageDetails: ImageDetails) {
            received.add(imageDetails)
        }
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Waits up to ten seconds for count results, idling the main looper each round so posted
     * callbacks run. On timeout it returns quietly, and the assertions that follow report the
     * shortfall.
     */
    private fun await(count: Int) {
        val end = System.currentTimeMillis() + 10_000
        while (received.size < count && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(getMainLooper()).idle()
        }
    }

    @Test
    fun oneFetchServesEveryWaitingCallerAndTheCache() {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        server.enqueue(MockResponse().setBody(Buffer().write(png.toByteArray())))
        val url = server.url("/logo/bank.png").toString()
        val cached = ImageCache.cache.size()
        AssetProvider.getImage(url, callback)
        AssetProvider.getImage(url, callback)
        await(2)
        assertEquals(2, received.size)
        assertEquals(1, server.requestCount)
        received.forEach {
            assertEquals(url, it.imageUrl)
            assertEquals(DrawableType.Bitmap, it.drawableType)
            assertTrue(it.drawable is Bitmap)
        }
        // The cache counts the bitmap's bytes against its limit in bytes.
        assertEquals(cached + (received[0].drawable as Bitmap).byteCount, ImageCache.cache.size())
        // No await here: the cached image must reach the callback before getImage returns, with no
        // new request to the server.
        AssetProvider.getImage(url, callback)
        assertEquals(3, received.size)
        assertEquals(1, server.requestCount)
    }

    @Test
    fun svgGivesAPictureAndABadUrlGivesTheEmptyResult() {
        server.enqueue(MockResponse().setBody(
            """<svg xmlns="http://www.w3.org/2000/svg" width="8" height="8"><rect width="8" height="8" fill="#00f"/></svg>"""
        ))
        AssetProvider.getImage(server.url("/logo/wallet.svg").toString(), callback)
        AssetProvider.getImage("not a url", callback)
        await(2)
        val svg = received.first { it.imageUrl.endsWith("svg") }
        assertEquals(DrawableType.PictureDrawable, svg.drawableType)
        assertTrue(svg.drawable is PictureDrawable)
        val bad = received.first { it.imageUrl == "not a url" }
        // A URL that cannot be fetched still answers the callback, with both the type and the
        // drawable null.
        assertNull(bad.drawableType)
        assertNull(bad.drawable)
    }
}
