package com.torvitra.pitwall.wear

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.wear.compose.material3.ColorScheme
import androidx.wear.compose.material3.MaterialTheme

class MainActivity : ComponentActivity() {

    /**
     * Registered when the activity is constructed, because registering after it has started
     * throws.
     */
    private val askNotifications = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { /* result is not used */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loaded before findBike and the content read WearState.
        WearState.load(this)
        // Ask for the notification permission once, on first launch.
        if (savedInstanceState == null &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Handles a find request on a fresh start. onNewIntent covers an already running activity.
        if (intent.getBooleanExtra(EXTRA_FIND, false)) findBike()
        setContent {
            MaterialTheme(colorScheme = ColorScheme(primary = Volt, onPrimary = Ink)) {
                val ride by WearState.ride.collectAsStateWithLifecycle()
                val parked by WearState.parked.collectAsStateWithLifecycle()
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    val r = ride
                    // The parked screen shows only when there is no live ride.
                    if (r != null) RideScreen(r) else ParkedScreen(parked) { findBike() }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.getBooleanExtra(EXTRA_FIND, false)) findBike()
    }

    private fun findBike() {
        // Reads the current parked state rather than the collected Compose state, so it also works
        // before content is set.
        val parked = WearState.parkedNow(this)
        val lat = parked?.lat
        val lon = parked?.lon
        if (lat == null || lon == null) {
            Toast.makeText(this, "No parking spot yet", Toast.LENGTH_SHORT).show()
            return
        }
        // The q part puts a labelled pin, for example "geo:12.9,77.6?q=12.9,77.6(Your bike)".
        val uri = Uri.parse("geo:$lat,$lon?q=$lat,$lon(Your bike)")
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: Throwable) {
            // No app can show the location.
            Toast.makeText(this, "No maps app on this watch", Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * Intent extra key. A true boolean value opens the parking spot in a maps app.
         */
        const val EXTRA_FIND = "find"
    }
}
