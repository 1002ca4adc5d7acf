/*
 * Shows two settings sections: a report of what each of the phone's cameras can do, and a list of
 * third-party attributions. The camera report starts as null, then a background coroutine gets the
 * camera provider and, if it can, the extensions manager. It asks CameraProbe for a back and a
 * front report and keeps the ones that came back. If any step throws, the list is empty. CapsCard
 * turns each report into rows of labels and values, and CameraPlanner supplies the mode list and
 * the quality and shutter labels. The licence list lets its one OFL entry expand to the full font
 * licence, which is read from the app's assets.
 */
package app.momentum.spaces.camera

import androidx.camera.extensions.ExtensionsManager
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.lifecycle.awaitInstance
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.momentum.account.CameraCaps
import app.momentum.account.CameraPlanner
import app.momentum.design.Momentum
import app.momentum.design.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The list has three states: null while probing, empty when nothing was found or the probe failed
 * (the user sees the same message for both), and otherwise one card per camera with the back
 * camera first.
 */
@Composable
fun CameraCapabilitiesSection() {
    val tokens = Momentum.tokens
    val context = LocalContext.current
    // The result callback is empty, so the two buttons below only open the camera to try it;
    // anything it returns is ignored.
    val camera = rememberMomentumCamera { }
    val caps = produceState<List<CameraCaps>?>(initialValue = null) {
        // Probe both cameras off the main thread; any failure leaves an empty list.
        value = withContext(Dispatchers.Default) {
            runCatching {
                val cameras = ProcessCameraProvider.awaitInstance(context)
                // Maker modes are optional: without an ExtensionsManager the probe still runs.
                val extensions = runCatching { ExtensionsManager.getInstance(context, cameras) }.getOrNull()
                // listOfNotNull drops a side whose probe returned null, so a phone with only a
                // back camera gives a one-element list rather than a gap.
                listOfNotNull(
                    CameraProbe.probe(context, cameras, extensions, "back"),
                    CameraProbe.probe(context, cameras, extensions, "front"),
                )
            }.getOrDefault(emptyList())
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(
            tr("What this phone's cameras can do. Spaces turns on the best of it where it helps, and says when something isn't available."),
            color = tokens.muted,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Each button comes from a preset-to-label pair, and clicking it opens the camera with
        // only that preset set in CameraOptions.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            listOf(
                CameraPreset.PHOTO to tr("Try the camera"),
                CameraPreset.QR to tr("Try QR scan"),
            ).forEach { (preset, label) ->
                Text(
                    label,
                    color = tokens.onAction,
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(tokens.action)
                        .clickable(role = Role.Button) { camera.open(CameraOptions(preset = preset)) }
                        .heightIn(min = 44.dp)
                        .padding(horizontal = 18.dp, vertical = 12.dp),
                )
            }
        }
        val list = caps.value
        // The null case is tested first, so isEmpty is only reached once the probe has finished.
        when {
            list == null -> Text(tr("Checking the cameras…"), color = tokens.muted)
            list.isEmpty() -> Text(tr("No camera was found on this device."), color = tokens.muted)
            else -> list.forEach { CapsCard(it) }
        }
        // While probing, list is null, so `?.any` yields null and `== true` is false; the emulator
        // note appears only once some loaded report has its emulator flag set.
        if (list?.any { it.emulator } == true) {
            // An emulator's virtual camera only reports part of a real phone's features.
            Text(
                tr("This is an emulator. Its virtual camera reports some features (RAW, manual controls, a flash), but maker modes, Ultra HDR and HDR video need a real phone. A real phone shows its own."),
                color = tokens.warning,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** The shown name of a maker mode ([CameraProbe.EXTENSIONS] key). */
private fun extensionName(id: String): String = when (id) {
    "auto" -> "Auto"
    "hdr" -> "HDR"
    "night" -> "Night"
    "bokeh" -> "Portrait"
    "face_retouch" -> "Face retouch"
    else -> id
}

/**
 * Builds one string per feature first, then lays the strings out as rows. Missing data shows as
 * "—", "No" or "None", depending on the row.
 */
@Composable
private fun CapsCard(caps: CameraCaps) {
    val tokens = Momentum.tokens
    // The order comes from CameraPlanner.extensionsShown. Each id goes through extensionName and
    // then tr, and an id that extensionName does not know is shown as it is.
    val modes = CameraPlanner.extensionsShown(caps)
        .joinToString(", ") { tr(extensionName(it)) }
    // Width is widened to Long before multiplying, so the product cannot overflow Int. For
    // example, 4000 × 3000 gives 12,000,000 / 1,000,000 = "12.0 MP". String.format uses the
    // default locale, so the decimal mark may be a comma.
    val still = caps.maxStill?.let { (w, h) ->
        val mp = String.format("%.1f", w.toLong() * h / 1_000_000.0)
        "$w × $h ($mp MP)"
    } ?: "—"
    // For example, minZoom 0.6 and maxZoom 10 give "0.6× – 10.0×". A logical multi-camera adds the
    // physical lens count through tr's {0} placeholder.
    val zoom = "${"%.1f".format(caps.minZoom)}× – ${"%.1f".format(caps.maxZoom)}×" +
        if (caps.logicalMultiCamera) " · " + tr("{0} lenses", caps.physicalCameras) else ""
    // Only the "sdr" entry is listed here; every other key of videoQualities counts as an HDR
    // range on the next row.
    val video = caps.videoQualities["sdr"].orEmpty().joinToString(", ") { CameraPlanner.label(it) }
        .ifEmpty { "—" }
    // Each non-"sdr" key is upper-cased and followed by its quality labels joined with "/", and
    // ranges are separated by commas. With no such key, a 10-bit sensor gets a fuller "No" that
    // explains the missing encoder.
    val hdr = caps.videoQualities.filterKeys { it != "sdr" }.entries
        .joinToString(", ") { (range, qualities) ->
            "${range.uppercase()} ${qualities.joinToString("/") { CameraPlanner.label(it) }}"
        }
        .ifEmpty { if (caps.tenBitSensor) tr("No: the sensor is 10-bit, but there's no HDR video encoder") else tr("No") }
    // For example, [120, 240] gives "120 fps, 240 fps". An empty list gives "No".
    val fps = caps.highSpeedFps.joinToString(", ") { "$it fps" }.ifEmpty { tr("No") }
    // Up to three kinds are listed. The optical one is looked up in
    // CameraProbe.opticalStabilisation by facing, not read from caps, and a missing key counts as
    // no.
    val stabilisation = sequenceOf(
        if (caps.videoStabilization) tr("video") else null,
        if (caps.previewStabilization) tr("preview") else null,
        if (CameraProbe.opticalStabilisation[caps.facing] == true) tr("optical") else null,
    ).filterNotNull().joinToString(", ").ifEmpty { tr("No") }
    // The parts are shown only when manualSensor is set, and each missing part is left out. The
    // exposure range's second value is labelled first, then its first value.
    val manual = if (caps.manualSensor) listOfNotNull(
        caps.isoRange?.let { "ISO ${it.first}–${it.second}" },
        caps.exposureRangeNs?.let {
            "${CameraPlanner.shutterLabel(it.second)}–${CameraPlanner.shutterLabel(it.first)}"
        },
        if (caps.minFocusDiopters > 0f) tr("manual focus") else null,
        if (caps.manualWhiteBalance) tr("white balance") else null,
    ).joinToString(" · ") else tr("Exposure only")
    // A real flash comes first. A front camera without one shows the screen light, and any other
    // case shows No.
    val flash = when {
        caps.hasFlash -> tr("Yes")
        caps.facing == "front" -> tr("Screen light") // the front camera's own flash is the screen
        else -> tr("No")
    }
    fun yes(v: Boolean) = tr(if (v) "Yes" else "No")
    // The row order here is the order on screen. Ultra HDR and low-light boost check the SDK level
    // before their flags, so an older phone shows the Android version it needs instead of a plain
    // No.
    val rows = listOf(
        tr("Maker modes") to modes.ifEmpty { tr("None") },
        tr("Largest photo") to still,
        tr("Ultra HDR photos") to
            if (caps.sdk < 34) tr("Needs Android 14") else yes(caps.ultraHdr),
        tr("RAW (DNG)") to
            if (caps.raw) (if (caps.rawPlusJpeg) "RAW + JPEG" else "RAW") else tr("No"),
        tr("Instant shutter (ZSL)") to yes(caps.zsl),
        tr("Low-light boost") to
            if (caps.sdk < 35) tr("Needs Android 15") else yes(caps.lowLightBoost),
        tr("Zoom") to zoom,
        tr("Video") to "$video · ${caps.maxFps} fps",
        tr("HDR video (10-bit)") to hdr,
        tr("Slow motion") to fps,
        tr("Stabilisation") to stabilisation,
        tr("Pro controls") to manual,
        tr("Flash") to flash,
    )
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(tokens.surface)
            .padding(16.dp),
    ) {
        // Marked as a heading so screen-reader users can jump from card to card. The title pairs
        // the facing with the device's Android level.
        Text(
            "${tr(if (caps.facing == "front") "Front camera" else "Back camera")} · Android ${caps.sdk}",
            color = tokens.text,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.semantics { heading() },
        )
        rows.forEach { (label, value) ->
            Row(
                verticalAlignment = Alignment.Top,
                modifier = Modifier
                    .fillMaxWidth()
                    // TalkBack reads each row's label and value together.
                    .semantics(mergeDescendants = true) { },
            ) {
                // The weights split each row 45/55, so long labels and values wrap inside their
                // own column, and the row's top alignment keeps them level.
                Text(
                    label,
                    color = tokens.muted,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(0.45f),
                )
                Text(
                    value,
                    color = tokens.text,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(0.55f),
                )
            }
        }
    }
}

/**
 * The third-party attributions, each with its licence; the fonts' entry
 * expands to the full OFL text.
 */
@Composable
fun OpenSourceLicencesSection() {
    // expanded holds the licence string of the open entry, or null. Only the OFL entry is
    // clickable, so in practice it is "OFL-1.1" or null.
    val tokens = Momentum.tokens
    val context = LocalContext.current
    var expanded by remember { mutableStateOf<String?>(null) }
    // The OFL text shipped in the app's assets, shown verbatim.
    val ofl = remember {
        // Read once and kept by remember. If the asset can't be read, the text is empty rather
        // than throwing while composing.
        runCatching {
            context.assets.open("fonts/OFL.txt").bufferedReader().use { it.readText() }
        }.getOrDefault("")
    }
    // Name, licence and a short note per dependency.
    val libraries = listOf(
        Triple(
            "AndroidX CameraX 1.7", "Apache-2.0",
            "Copyright The Android Open Source Project. Camera, video, extensions and Camera2 interop.",
        ),
        Triple(
            "AndroidX Media3 (ExoPlayer, Transformer)", "Apache-2.0",
            "Copyright The Android Open Source Project. Video playback and reel sounds.",
        ),
        Triple(
            "AndroidX, Jetpack Compose, Kotlin coroutines", "Apache-2.0",
            "Copyright The Android Open Source Project; JetBrains s.r.o.",
        ),
        Triple(
            "ZXing core and ZXing Android Embedded", "Apache-2.0",
            "Copyright ZXing authors; JourneyApps. QR codes (the camera's QR preset, and the scanner release builds still use).",
        ),
        Triple(
            "MapLibre Native", "BSD-2-Clause",
            "Copyright MapLibre contributors. Maps.",
        ),
        Triple(
            "WebRTC (webrtc-sdk)", "BSD-3-Clause",
            "Copyright The WebRTC project authors. Calls.",
        ),
        Triple(
            "Fonts: Space Grotesk, Noto Serif, Dancing Script, Cutive Mono, Noto Sans Telugu, Noto Sans Devanagari",
            "OFL-1.1", "Text on photos. Unmodified. Full licence below.",
        ),
        Triple(
            "Reviewed, not copied: GrapheneOS Camera (MIT), LineageOS Aperture (Apache-2.0), uCrop (Apache-2.0), CanHub Image Cropper (Apache-2.0), PhotoEditor (MIT)",
            "—",
            "Studied for ideas on extensions, video and editing. Momentum's camera and editor are its own code, so no notice is required; listed for transparency.",
        ),
    )
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        libraries.forEach { (name, licence, note) ->
            val isOfl = licence == "OFL-1.1"
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(tokens.surface)
                    // Only the fonts licence expands to show its full text.
                    .clickable(enabled = isOfl) {
                        // A tap on the open entry closes it, and a tap while it is closed opens
                        // it.
                        expanded = if (expanded == licence) null else licence
                    }
                    .padding(14.dp),
            ) {
                Text(name, color = tokens.text,
                    style = MaterialTheme.typography.titleSmall)
                Text(licence, color = tokens.selected,
                    style = MaterialTheme.typography.labelLarge)
                Text(note, color = tokens.muted,
                    style = MaterialTheme.typography.bodySmall)
                // Both checks are needed. isOfl keeps the licence text off non-OFL cards even if
                // expanded held their licence.
                if (expanded == licence && isOfl) {
                    Text(
                        ofl,
                        color = tokens.text,
                        style = MaterialTheme.typography.bodySmall,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            }
        }
        // Only the OFL text is shown in full. The Apache-2.0 entries rely on this footer line,
        // which goes through tr like the other text.
        Text(
            tr("Apache-2.0: https://www.apache.org/licenses/LICENSE-2.0"),
            color = tokens.muted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
