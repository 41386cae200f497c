/*
 * Shows one centred text view that tracks the shared link status and, only when a bike address is
 * saved, starts BikeService as a foreground service once Bluetooth connect permission is held,
 * asking for it first if needed.
 */
package com.torvitra.pitwall.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.torvitra.pitwall.ble.BikeService
import kotlinx.coroutines.launch
import unnamed.AppSettings
import unnamed.LinkState

/** The phone's main screen: the link status; starts the link when a bike is saved. */
class MainActivity : ComponentActivity() {
    /**
     * Registered as a field so the launcher exists before the activity starts; if permission is
     * denied, the service is not started and nothing asks again.
     */
    private val askConnect = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startLink()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val status = TextView(this).apply {
            textSize = 24f
            gravity = Gravity.CENTER
        }
        setContentView(status)
        lifecycleScope.launch {
            // Collects only while the screen is started and resumes on each return, so the text
            // catches up with the current status.
            repeatOnLifecycle(Lifecycle.State.STARTED) { LinkState.status.collect { status.text = it.words } }
        }
        // With no saved bike, the screen only shows status and never asks for permission.
        if (AppSettings(this).bikeAddress() == null) return
        if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            startLink()
        } else {
            askConnect.launch(Manifest.permission.BLUETOOTH_CONNECT)
        }
    }

    /**
     * Reached from onCreate or the permission callback, each only after BLUETOOTH_CONNECT is
     * granted.
     */
    private fun startLink() {
        startForegroundService(Intent(this, BikeService::class.java))
    }
}
