package com.payu.ui.model.models

import androidx.annotation.DrawableRes

/** What a field's tooltip shows by its icon: a text, or an image. */
class ToolTipModel(val text: String? = null, @DrawableRes val image: Int? = null)
