/*
 * Parses an SVG document from a stream with the AndroidSVG library.
 */
package com.payu.assetprovider.svgHandler

import com.caverock.androidsvg.SVG
import java.io.InputStream

object SvgParser {
    fun parse(inputStream: InputStream): SVG = SVG.getFromInputStream(inputStream)
}
