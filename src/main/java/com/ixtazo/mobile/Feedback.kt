/*
 * Holds a string-resource title, an optional message or body resource, and a success flag.
 */
package com.ixtazo.mobile

import androidx.annotation.StringRes

data class Feedback(
    @param:StringRes val title: Int,
    val message: String? = "",
    @param:StringRes val body: Int? = null,
    val success: Boolean = false,
)
