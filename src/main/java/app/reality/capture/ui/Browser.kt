/*
 * Opens a URL in a Custom Tab tinted with the app background colour. If that fails, it falls back
 * to a plain ACTION_VIEW intent, and then to a toast that names the URL. Each step catches its own
 * failure, so control drops to the next step instead of throwing.
 */
package app.reality.capture.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import android.content.Context
import androidx.compose.ui.graphics.toArgb
import app.reality.capture.ui.theme.bg

/**
 * Opens a web page in a Custom Tab.
 *
 * Custom Tabs need a provider package. If none is found, or the launch
 * fails, we fall back to ACTION_VIEW under a try/catch — a missing handler
 * must never crash a tap.
 */
object Browser {
    private const val TAG = "Browser"

    fun open(context: Context, url: String) {
        val uri = Uri.parse(url)
        // A null result, or an exception logged here, both mean there is no Custom Tabs provider,
        // and control skips straight to ACTION_VIEW.
        val customTabsPackage = runCatching {
            CustomTabsClient.getPackageName(context, null)
        }.onFailure { Log.w(TAG, "custom tabs lookup failed", it) }.getOrNull()

        if (customTabsPackage != null) {
            runCatching {
                val customTabsIntent = CustomTabsIntent.Builder()
                    .setDefaultColorSchemeParams(
                        CustomTabColorSchemeParams.Builder()
                            .setToolbarColor(bg.toArgb())
                            .setNavigationBarColor(bg.toArgb())
                            .build(),
                    )
                    .setShowTitle(true)
                    .build()
                customTabsIntent.intent.setPackage(customTabsPackage)
                customTabsIntent.launchUrl(context, uri)
                // Returning from inside runCatching leaves open() entirely, so the fallback runs
                // only when building or launching the tab threw.
                return
            }.onFailure { Log.w(TAG, "custom tab launch failed, falling back", it) }
        }

        // ActivityNotFoundException, raised when no app handles the URI, shows the toast without
        // logging; any other RuntimeException is logged and then shows the same toast.
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "Open $url in a browser", Toast.LENGTH_LONG).show()
        } catch (e: RuntimeException) {
            Log.w(TAG, "could not open $url", e)
            Toast.makeText(context, "Open $url in a browser", Toast.LENGTH_LONG).show()
        }
    }
}
