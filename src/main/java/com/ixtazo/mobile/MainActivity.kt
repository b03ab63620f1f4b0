/*
 * Hosts the Compose UI and turns launch and new intents into links for the portal view model. Each
 * intent is stored in the observable incoming field, and a launched effect turns it into a link
 * with incomingLink and passes that link to the view model. It then clears the field and the
 * stored intent so the same link is not handled again. Two further effects open the browser URLs
 * and invoice PDFs that the view model publishes.
 */
package com.ixtazo.mobile

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.Locale

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so assigning it in onNewIntent restarts the effect keyed on it.
     */
    private var incoming by mutableStateOf<Intent?>(null)

    /** Only a notification tap is registered with [PushBinding]; a rejected tap yields no link. */
    private fun incomingLink(message: Intent): Uri? {
        // Only push taps are checked: missing string extras become empty strings and a missing
        // push_generation becomes -1 before PushBinding.tap decides.
        if (message.getBooleanExtra("push_notification", false)) {
            val session = SecureSession(this)
            val envelope =
                mapOf(
                    "canonical_portal_url" to (message.getStringExtra("canonical_portal_url") ?: ""),
                    "user_id" to (message.getStringExtra("user_id") ?: ""),
                    "push_device_id" to (message.getStringExtra("push_device_id") ?: ""),
                )
            if (!PushBinding.tap(
                    session.server,
                    session.userId,
                    session.pushDeviceId,
                    session.pushGeneration,
                    session.token() != null && session.pushEnabled,
                    envelope,
                    message.getLongExtra("push_generation", -1L),
                )
            ) {
                return null
            }
        }
        // A data URI takes precedence over appointment_id.
        message.data?.let { return it }
        val appointmentId = message.getStringExtra("appointment_id")?.toLongOrNull()?.takeIf { it > 0 } ?: return null
        return Uri.parse("ixtazo://appointment/$appointmentId")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        incoming = intent
        setContent {
            val viewModel: PortalViewModel = viewModel()
            LaunchedEffect(incoming) {
                incoming?.let { message ->
                    incomingLink(message)?.let { viewModel.handleLink(it) }
                    incoming = null
                    // Stripping the stored intent means that when the activity is recreated and
                    // onCreate reads intent again, it finds no link to replay.
                    getIntent()?.data = null
                    getIntent()?.removeExtra("appointment_id")
                }
            }
            val browserUrl = viewModel.browserUrl
            LaunchedEffect(browserUrl) {
                browserUrl?.let {
                    // Consumed before opening so the published value is cleared and not reopened.
                    viewModel.consumeBrowserUrl()
                    openSecureBrowser(this@MainActivity, it, viewModel)
                }
            }
            val pdfDocument = viewModel.pdfDocument
            LaunchedEffect(pdfDocument) {
                pdfDocument?.let {
                    viewModel.consumePdf()
                    openInvoice(this@MainActivity, it, viewModel)
                }
            }
            // Provide a context and configuration scoped to the selected locale.
            val base = LocalConfiguration.current
            val scoped = android.content.res.Configuration(base).apply {
                setLocale(Locale.forLanguageTag(viewModel.locale))
            }
            val localizedContext = baseContext.createConfigurationContext(scoped)
            CompositionLocalProvider(
                LocalContext provides localizedContext,
                LocalConfiguration provides scoped,
                LocalActivityResultRegistryOwner provides this,
            ) {
                BarberApp(viewModel, this)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Lets the later getIntent calls in the effect act on the newest intent.
        setIntent(intent)
        incoming = intent
    }

    override fun onResume() {
        super.onResume()
        // Returns the same activity-scoped instance that viewModel() supplies to the composition.
        val viewModel = ViewModelProvider(this)[PortalViewModel::class.java]
        if (viewModel.signedIn && !viewModel.selectingAvatar && !viewModel.scanning) {
            viewModel.refresh()
        }
    }
}
