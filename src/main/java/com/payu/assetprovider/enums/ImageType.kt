/*
 * Image formats; SVG is the only one listed.
 */
package com.payu.assetprovider.enums

enum class ImageType { SVG }
