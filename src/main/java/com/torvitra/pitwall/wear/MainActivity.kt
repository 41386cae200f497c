/*
 * Runs the watch app's screen. The activity loads saved state, asks once for notification
 * permission and shows either a live ride dial or a parked summary, depending on whether WearState
 * holds a ride. The ride screen layers an animated indicator glow under a rev arc with a redline
 * notch, then stacks the clock, speed between turn arrows, gear, fuel and distance. The parked
 * screen shows fuel and range, plus a button that opens the parked spot in a maps app, as an
 * intent carrying the find extra also does.
 */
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
import androidx.compose.animation.core.animateFloat
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.wear.compose.material3.ColorScheme
import androidx.wear.compose.material3.Icon
import androidx.wear.compose.material3.MaterialTheme
import androidx.wear.compose.material3.Text
import com.torvitra.pitwall.protocol.Indicator
import com.torvitra.pitwall.protocol.WearLink

class MainActivity : ComponentActivity() {

    /**
     * This is registered as a field so it exists before the activity starts, which
     * registerForActivityResult requires; nothing on screen depends on the grant.
     */
    private val askNotifications = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { /* result is not used */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before findBike and setContent, both of which read WearState.
        WearState.load(this)
        // Ask for the notification permission once, on first launch.
        if (savedInstanceState == null &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Handles a find request on a fresh start, not again when recreated. onNewIntent covers an
        // already running activity.
        if (savedInstanceState == null && intent.getBooleanExtra(EXTRA_FIND, false)) findBike()
        setContent {
            MaterialTheme(colorScheme = ColorScheme(primary = Volt, onPrimary = Ink)) {
                // collectAsStateWithLifecycle pauses collection while the activity is below
                // STARTED and recomposes when ride or parked emits.
                val ride by WearState.ride.collectAsStateWithLifecycle()
                val parked by WearState.parked.collectAsStateWithLifecycle()
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    // The value is copied to a local because a delegated property cannot be
                    // smart-cast after the null check.
                    val r = ride
                    // parked may be null here; ParkedScreen then shows placeholders and disables
                    // its button.
                    if (r != null) RideScreen(r) else ParkedScreen(parked) { findBike() }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Each intent with the extra that reaches the running instance starts a new lookup.
        if (intent.getBooleanExtra(EXTRA_FIND, false)) findBike()
    }

    private fun findBike() {
        // The button and intent paths share this lookup of the parked record through
        // WearState.parkedNow.
        val parked = WearState.parkedNow(this)
        val lat = parked?.lat
        val lon = parked?.lon
        // A missing latitude or longitude counts as no spot; a geo URI is built only when both are
        // present.
        if (lat == null || lon == null) {
            Toast.makeText(this, "No parking spot yet", Toast.LENGTH_SHORT).show()
            return
        }
        // For example, lat 10.0 and lon 20.0 give geo:10.0,20.0?q=10.0,20.0(Your bike), which asks
        // a maps app for a pin labelled "Your bike" at the spot.
        val uri = Uri.parse("geo:$lat,$lon?q=$lat,$lon(Your bike)")
        try {
            // ActivityNotFoundException is a Throwable, so the catch below turns a missing handler
            // into a toast instead of a crash.
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: Throwable) {
            // No app can show the location.
            Toast.makeText(this, "No maps app on this watch", Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * This is the key of a Boolean extra; when the extra is true, the activity opens the
         * parked spot.
         */
        const val EXTRA_FIND = "find"
    }
}

/**
 * Volt and Ink are the theme's primary and on-primary colours; Volt also fills the rev arc and
 * outlines the gear box.
 */
internal val Volt = Color(0xFFD0FA40)
internal val Ink = Color(0xFF0B0C08)
private val Tx2 = Color(0xFFBABEC6)
private val Tx3 = Color(0xFF8E929B)
private val Amber = Color(0xFFFFB02B)
private val Danger = Color(0xFFFC4B44)
/**
 * Track colours the unlit arc and the unlit turn arrows.
 */
private val Track = Color(0xFF18191D)

// rev arc geometry, in degrees
private const val START = 140f
/**
 * Compose measures angles clockwise from 3 o'clock, so the arc starts at lower left, sweeps 260
 * degrees to 40 degrees at lower right, and leaves a 100 degree gap at the bottom.
 */
private const val SWEEP = 260f
/**
 * The arc is full at this rpm; higher readings are clamped.
 */
private const val MAX_RPM = 12000f

// One indicator flash: a front runs from the centre out to the bezel over the first
// part of the period, then fades out over the last 40%. Brightness rises toward the
// edge, and the glow is clipped to the round face.
private const val GLOW_PERIOD_MS = 680
/**
 * Each period, phase runs from 0 to 1. d is the horizontal distance from centre in radius units,
 * and sides selects the left half (x below 0) or the right half. By phase 0.55 the front reaches
 * 1.25, so lit is full out to d = 0.9. From phase 0.6 the fade falls to 0, giving 0.5 at phase
 * 0.8. pow(d, 1.8) dims the middle, about 0.29 at d = 0.5. The final mask cuts alpha between 0.96
 * and 1.0 radii. Scaling all four channels by a gives a premultiplied colour.
 */
private const val GLOW_AGSL = """
uniform float2 size;
uniform float phase;
uniform float2 sides;

half4 main(float2 p) {
    float2 c = size * 0.5;
    float r = min(c.x, c.y);
    float x = (p.x - c.x) / r;
    float d = abs(x);
    float on = x < 0.0 ? sides.x : sides.y;
    float front = smoothstep(0.0, 0.55, phase) * 1.25;
    float fade = 1.0 - smoothstep(0.6, 1.0, phase);
    float lit = smoothstep(0.0, 0.35, front - d);
    float a = on * lit * fade * pow(min(d, 1.0), 1.8) * 0.95;
    a *= 1.0 - smoothstep(0.96, 1.0, length(p - c) / r);
    return half4(1.0, 0.69, 0.17, 1.0) * a;
}
"""

/**
 * Draws one ride sample, recomposing with each new value. Its Box stacks the optional glow first,
 * then the arc canvas, then the text column on top.
 */
@androidx.compose.runtime.Composable
internal fun RideScreen(ride: WearLink.Ride) {
    // Hazard lights both sides. Any other value lights neither side.
    val left = ride.indicator == Indicator.LEFT || ride.indicator == Indicator.HAZARD
    val right = ride.indicator == Indicator.RIGHT || ride.indicator == Indicator.HAZARD

    androidx.compose.foundation.layout.Box(
        modifier = Modifier.fillMaxSize().testTag("wear-ride"),
        contentAlignment = Alignment.Center
    ) {
        // Glow draws first so the dial sits on it.
        if (left || right) IndicatorGlow(left, right)
        androidx.compose.foundation.Canvas(
            modifier = Modifier.fillMaxSize().padding(6.dp)
        ) {
            // A stroke is centred on its path, so insetting by half its width and shrinking the
            // bounds by a full width keeps the outer edge inside the canvas.
            val strokeWidth = 10.dp.toPx()
            val inset = strokeWidth / 2f
            val arcSize = androidx.compose.ui.geometry.Size(size.width - strokeWidth, size.height - strokeWidth)
            val topLeft = androidx.compose.ui.geometry.Offset(inset, inset)

            // track
            drawArc(
                color = Track,
                startAngle = START,
                sweepAngle = SWEEP,
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                style = androidx.compose.ui.graphics.drawscope.Stroke(
                    width = strokeWidth,
                    cap = StrokeCap.Round
                )
            )

            // For example, 6000 rpm gives 0.5, a 130 degree fill. Readings below 0 or above 12000
            // clamp to empty or full.
            val fraction = (ride.rpm / MAX_RPM).coerceIn(0f, 1f)
            if (fraction > 0f) {
                drawArc(
                    color = Volt,
                    startAngle = START,
                    sweepAngle = SWEEP * fraction,
                    useCenter = false,
                    topLeft = topLeft,
                    size = arcSize,
                    style = androidx.compose.ui.graphics.drawscope.Stroke(
                        width = strokeWidth,
                        cap = StrokeCap.Round
                    )
                )
            }

            // redline notch at 10,000 rpm
            val redFraction = (10000f / MAX_RPM)
            // 10000/12000 of 260 degrees is about 216.7, so the notch sits near 356.7 degrees,
            // just above 3 o'clock.
            val angle = Math.toRadians((START + SWEEP * redFraction).toDouble())
            val center = androidx.compose.ui.geometry.Offset(size.width / 2f, size.height / 2f)
            // On a square canvas the arc's centreline lies half a stroke inside min/2. The notch
            // therefore runs from 0.3 stroke widths outside that line to 1.3 inside it, crossing
            // the band toward the centre.
            val radius = size.minDimension / 2f - strokeWidth * 0.2f
            val p1 = center + androidx.compose.ui.geometry.Offset(
                (kotlin.math.cos(angle) * (radius - strokeWidth * 1.6f)).toFloat(),
                (kotlin.math.sin(angle) * (radius - strokeWidth * 1.6f)).toFloat()
            )
            val p2 = center + androidx.compose.ui.geometry.Offset(
                (kotlin.math.cos(angle) * radius).toFloat(),
                (kotlin.math.sin(angle) * radius).toFloat()
            )
            drawLine(Danger, p1, p2, strokeWidth = 3.dp.toPx())
        }

        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // clock() recomposes once a minute through its own state, separately from ride
            // updates.
            Text(
                text = clock(),
                color = Tx2,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )

            // Indicator arrows flank the speed, centred vertically.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Both arrows are always laid out so the speed stays centred; only a lit arrow is
                // amber and described.
                Arrow(R.drawable.ic_turn_left, "Left indicator on", left)
                Text(
                    text = "${ride.speedKmh}",
                    fontSize = 46.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .padding(horizontal = 6.dp, vertical = 0.dp)
                        .semantics { contentDescription = "${ride.speedKmh} kilometres an hour" }
                )
                Arrow(R.drawable.ic_turn_right, "Right indicator on", right)
            }
            Text("KM/H", color = Tx3, fontSize = 9.sp, letterSpacing = 1.sp)

            Spacer(Modifier.height(5.dp))
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .border(1.5.dp, Volt, RoundedCornerShape(8.dp))
                    .semantics {
                        // Gear 0 is reported as neutral, both in the spoken text and in the N
                        // shown below.
                        contentDescription = if (ride.gear == 0) "Neutral" else "Gear ${ride.gear}"
                    },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = if (ride.gear == 0) "N" else "${ride.gear}",
                    color = Volt,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            Spacer(Modifier.height(5.dp))
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The fuel reading and its gap appear only when the percentage is known; the
                // distance follows either way.
                ride.fuelPct?.let {
                    Fuel(it, Tx2)
                    Spacer(Modifier.width(8.dp))
                }
                Icon(
                    painter = painterResource(R.drawable.ic_route),
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = Tx3
                )
                // deciKm is in tenths of a kilometre, so 1234 shows as 123.4 km. format uses the
                // default locale, so the decimal mark may be a comma.
                Text(
                    text = " %.1f km".format(ride.deciKm / 10.0),
                    color = Tx2,
                    fontSize = 11.sp
                )
            }
            if (ride.demo) {
                Text("DEMO", color = Tx3, fontSize = 9.sp)
            }
        }
    }
}

/**
 * When off, the icon gets no description and no test tag, so tests tagged "wear-indicator" find
 * only lit arrows.
 */
@androidx.compose.runtime.Composable
private fun Arrow(icon: Int, label: String, on: Boolean) {
    Icon(
        painter = painterResource(icon),
        contentDescription = if (on) label else null,
        modifier = Modifier
            .size(22.dp)
            .then(if (on) Modifier.testTag("wear-indicator") else Modifier),
        tint = if (on) Amber else Track
    )
}

// Edge glow for the lit indicators; when the shader can't be created it falls back to
// plain fading gradients.
@androidx.compose.runtime.Composable
private fun IndicatorGlow(left: Boolean, right: Boolean) {
    // The transition lives only while IndicatorGlow is composed, and RideScreen composes it only
    // while a side is lit, so each indicator run starts at phase 0.
    val transition = androidx.compose.animation.core.rememberInfiniteTransition(label = "indicator")
    // phase climbs linearly from 0 to 1 every 680 ms, then restarts at 0, giving one flash per
    // period.
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = androidx.compose.animation.core.infiniteRepeatable(
            androidx.compose.animation.core.tween(
                durationMillis = GLOW_PERIOD_MS,
                easing = androidx.compose.animation.core.LinearEasing
            )
        ),
        label = "phase"
    )

    // remember(): build the shader once; null when it can't be created
    val glow = androidx.compose.runtime.remember {
        try {
            // RuntimeShader exists from API 33 on. Catching Throwable also covers the error raised
            // when the class is absent, not just a shader that fails to compile.
            android.graphics.RuntimeShader(GLOW_AGSL)
        } catch (t: Throwable) {
            null
        }
    }

    androidx.compose.foundation.Canvas(modifier = Modifier.fillMaxSize()) {
        // phase is read inside the draw block, so its animation only invalidates drawing, not
        // composition.
        if (glow != null) {
            glow.setFloatUniform("size", size.width, size.height)
            glow.setFloatUniform("phase", phase)
            glow.setFloatUniform("sides", if (left) 1f else 0f, if (right) 1f else 0f)
            // With no size given, the rect covers the whole canvas; the shader limits light to the
            // lit sides and the round face.
            drawRect(brush = androidx.compose.ui.graphics.ShaderBrush(glow))
        } else {
            // This follows the shader's fade: full until phase 0.6, then linear to 0 at 1. For
            // example, phase 0.8 gives 0.5, which the 0.6 factor below turns into 0.3 alpha.
            val alpha = 1f - ((phase - 0.6f) / 0.4f).coerceIn(0f, 1f)
            val g = Amber.copy(alpha = alpha * 0.6f)
            if (left) {
                // The left gradient is strongest at the left edge and clear at the centre; the
                // right one mirrors it from the centre to the right edge.
                drawRect(
                    brush = androidx.compose.ui.graphics.Brush.horizontalGradient(
                        colors = listOf(g, Color.Transparent),
                        startX = 0f,
                        endX = size.width / 2f
                    ),
                    size = androidx.compose.ui.geometry.Size(size.width / 2f, size.height)
                )
            }
            if (right) {
                drawRect(
                    brush = androidx.compose.ui.graphics.Brush.horizontalGradient(
                        colors = listOf(Color.Transparent, g),
                        startX = size.width / 2f,
                        endX = size.width
                    ),
                    topLeft = androidx.compose.ui.geometry.Offset(size.width / 2f, 0f),
                    size = androidx.compose.ui.geometry.Size(size.width / 2f, size.height)
                )
            }
        }
    }
}

/**
 * Both screens use this with their own colour; the icon has no description of its own.
 */
@androidx.compose.runtime.Composable
private fun Fuel(pct: Int, color: Color) {
    // One merged node with a spoken description
    Row(
        modifier = Modifier.semantics(mergeDescendants = true) {
            contentDescription = "Fuel $pct%"
        },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_fuel),
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = color
        )
        Text(text = " $pct%", color = color, fontSize = 11.sp)
    }
}

/**
 * Returns the current time as hours and minutes, kept fresh by a coroutine that updates remembered
 * state at each minute boundary.
 */
@androidx.compose.runtime.Composable
private fun clock(): String {
    // 12/24-hour follows the device setting; a fixed HH pattern would force 24-hour for everyone
    val context = androidx.compose.ui.platform.LocalContext.current
    val minute = androidx.compose.runtime.remember { androidx.compose.runtime.mutableLongStateOf(System.currentTimeMillis()) }
    androidx.compose.runtime.LaunchedEffect(Unit) {
        while (true) {
            // align to the next minute boundary
            kotlinx.coroutines.delay(60_000L - (minute.longValue % 60_000L))
            // Writing this state is what recomposes the caller's clock text.
            minute.longValue = System.currentTimeMillis()
        }
    }
    // The 12/24-hour setting is read each time clock recomposes.
    val pattern = if (android.text.format.DateFormat.is24HourFormat(context)) "HH:mm" else "h:mm"
    // h:mm has no AM/PM marker, so 14:05 shows as 2:05.
    return java.text.SimpleDateFormat(pattern, java.util.Locale.getDefault())
        .format(java.util.Date(minute.longValue))
}

/**
 * Shown whenever no ride is active. A null parked record shows placeholders for every value and
 * disables the button.
 */
@androidx.compose.runtime.Composable
internal fun ParkedScreen(parked: WearLink.Parked?, onFindBike: () -> Unit) {
    androidx.compose.foundation.layout.Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // This is the curved system clock at the top edge, drawn before the centred column.
        androidx.wear.compose.material3.TimeText()
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(14.dp)
                .testTag("wear-parked"),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // push the group clear of the clock
            Spacer(Modifier.height(10.dp))

            // Demo data is labelled as such; otherwise fuel is shown when known
            if (parked?.demo == true) {
                // In the else branch, let returns Unit after drawing Fuel, so the "--" text
                // appears only when fuelPct is null.
                Text("DEMO", color = Tx3, fontSize = 11.sp)
            } else parked?.fuelPct?.let { Fuel(it, Tx3) } ?: Text(
                "--",
                color = Tx3,
                fontSize = 11.sp
            )

            Text(
                text = parked?.rangeKm?.toString() ?: "--",
                fontSize = 44.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.semantics {
                    // The spoken text gives the range in words, or says it is unknown when the
                    // range is missing.
                    contentDescription = parked?.rangeKm?.let { "$it kilometres range" }
                        ?: "Range unknown"
                }
            )
            Text("KM RANGE", color = Tx3, fontSize = 11.sp)

            Spacer(Modifier.height(8.dp))
            // The button is enabled when the parked record has a latitude; findBike still checks
            // both coordinates before opening a map.
            androidx.wear.compose.material3.Button(
                onClick = onFindBike,
                enabled = parked?.lat != null,
                colors = androidx.wear.compose.material3.ButtonDefaults.buttonColors(
                    containerColor = Volt,
                    contentColor = Ink,
                    iconColor = Ink
                ),
                icon = {
                    Icon(
                        painter = painterResource(R.drawable.ic_route),
                        contentDescription = null
                    )
                },
                label = {
                    Text(
                        "Find bike",
                        fontWeight = FontWeight.Bold,
                        fontSize = 13.sp
                    )
                }
            )
        }
    }
}
