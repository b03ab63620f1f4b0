package com.ixtazo.mobile

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import java.util.Locale

/**
 * A Dialog window provides its own context and configuration, which drop the locale MainActivity
 * scopes around BarberApp; this provides them again for the locale, the same way.
 */
@Composable
fun LocalizedDialogContent(locale: String, content: @Composable () -> Unit) {
    val scoped = Configuration(LocalConfiguration.current).apply {
        setLocale(Locale.forLanguageTag(locale))
    }
    CompositionLocalProvider(
        LocalContext provides LocalContext.current.createConfigurationContext(scoped),
        LocalConfiguration provides scoped,
        content = content,
    )
}
