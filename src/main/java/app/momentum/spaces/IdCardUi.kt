/*
 * Draws the ID card's front and back faces as fixed-size bitmaps with Android Canvas, and shows
 * them in a full-screen Compose dialog where a tap flips the card with a Y-axis rotation.
 * drawIdCard renders one face. sharedImage stacks both faces into one tall image, which shareCard
 * writes to the cache and passes to a share chooser, or saveCard inserts into the shared Pictures
 * collection. IdCardScreen reads card, photo, loading and error state from IdCardViewModel and
 * starts a sync when the user id changes. A switch picks whether shared and saved copies carry the
 * full ID or the masked form; the on-screen front always uses the full form.
 */
package app.momentum.spaces

import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.provider.MediaStore
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import app.momentum.account.Account
import app.momentum.account.IdCard
import app.momentum.design.Momentum
import app.momentum.design.MomentumTokens
import app.momentum.design.RoleIcon
import app.momentum.design.LocalMotionAllowed
import app.momentum.design.tr
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Card bitmap width in pixels. 1012/638 ≈ 1.586, the same ratio the on-screen Image passes to
 * aspectRatio, so the artwork fills its box exactly.
 */
private const val CARD_W = 1012

/**
 * Every coordinate in drawIdCard is an absolute pixel in this 1012×638 space, so changing either
 * size means moving those positions too.
 */
private const val CARD_H = 638

/** Renders one face of the Momentum ID on a Canvas, so it can be shown, shared or saved as an image. */
fun drawIdCard(
    ctx: Context,
    c: IdCard,
    photo: Bitmap?,
    t: MomentumTokens,
    back: Boolean,
    fullId: Boolean = true,
): Bitmap {
    val bmp = Bitmap.createBitmap(CARD_W, CARD_H, Bitmap.Config.ARGB_8888)
    val cv = Canvas(bmp)
    val p = Paint(Paint.ANTI_ALIAS_FLAG)
    // Inset 2 px on each side so the 3 px border stroke drawn later, which is centred on the path,
    // is not cut off at the bitmap edge.
    val rect = RectF(2f, 2f, (CARD_W - 2).toFloat(), (CARD_H - 2).toFloat())
    p.color = t.surface.toArgb()
    cv.drawRoundRect(rect, 36f, 36f, p)
    // Saved before clipping so the restore after the ovals drops the clip again.
    cv.save()
    val card = Path().apply { addRoundRect(rect, 36f, 36f, Path.Direction.CW) }
    cv.clipPath(card)
    p.style = Paint.Style.STROKE
    p.strokeWidth = 4f
    p.alpha = 190
    // Two stroked ellipses centred near the top-right corner at (932, 70), each 2·size wide and
    // 1.1·size tall (660×363 px for size 330), rotated −20° for i=0 and +25° for i=1.
    listOf(t.action to 330f, t.cyan to 240f).forEachIndexed { i, (col, size) ->
        p.color = col.toArgb()
        // Setting the colour also sets the paint's alpha from that colour, so the translucency is
        // applied again after each colour change.
        p.alpha = 190
        cv.save()
        cv.rotate(-20f + i * 45f, 932f, 70f)
        cv.drawOval(RectF(932f - size, 70f - size * .55f, 932f + size, 70f + size * .55f), p)
        cv.restore()
    }
    // Removes the card clip, so the border below is drawn over the whole outline.
    cv.restore()
    // Back to opaque for everything drawn after the decoration.
    p.alpha = 255
    p.style = Paint.Style.STROKE
    p.strokeWidth = 3f
    p.color = t.border.toArgb()
    cv.drawRoundRect(rect, 36f, 36f, p)
    p.style = Paint.Style.FILL

    // Text is drawn with its own paint, apart from the shape paint.
    val tp = Paint(Paint.ANTI_ALIAS_FLAG)
    tp.typeface = Typeface.DEFAULT
    // Dark ink for the wordmark plate and the QR modules.
    val dark = 0xFF080D1C.toInt()
    // Any typeKind other than "founder" or "college" falls back to the selected colour.
    val badge = when (c.typeKind) { "founder" -> t.warning; "college" -> t.cyan; else -> t.selected }.toArgb()

    if (!back) {
        p.color = dark
        cv.drawRoundRect(RectF(48f, 44f, 348f, 126f), 14f, 14f, p)
        // decodeResource returns null when the image can't be decoded; the dark plate is then left
        // empty.
        BitmapFactory.decodeResource(ctx.resources, app.momentum.design.R.drawable.momentum_wordmark)?.let { w ->
            cv.drawBitmap(w, null, RectF(60f, 52f, 336f, 120f), Paint(Paint.FILTER_BITMAP_FLAG))
        }
        tp.typeface = Typeface.DEFAULT_BOLD
        tp.textSize = 26f
        val badgeLabel = when (c.typeKind) {
            "founder" -> tr("Founder Edition")
            "college" -> tr("College ID") + (c.college?.let { " · $it" } ?: "")
            else -> tr("Member")
        }
        // The pill is the text width plus 44 px, i.e. 22 px each side, since the text starts at 70
        // = 48 + 22.
        val badgeWidth = tp.measureText(badgeLabel) + 44f
        p.style = Paint.Style.STROKE
        p.strokeWidth = 3f
        p.color = badge
        cv.drawRoundRect(RectF(48f, 150f, 48f + badgeWidth, 200f), 25f, 25f, p)
        p.style = Paint.Style.FILL
        tp.color = badge
        cv.drawText(badgeLabel, 70f, 184f, tp)
        if (photo != null) {
            cv.save()
            cv.clipPath(Path().apply { addCircle(126f, 300f, 72f, Path.Direction.CW) })
            // Centre-square crop: a 400×300 photo gives side 300 and source rect (50, 0, 350,
            // 300), scaled into the 144 px square whose centre (126, 300) matches the 72 px clip
            // circle.
            val side = minOf(photo.width, photo.height)
            cv.drawBitmap(
                photo,
                Rect((photo.width - side) / 2, (photo.height - side) / 2, (photo.width + side) / 2, (photo.height + side) / 2),
                RectF(54f, 228f, 198f, 372f),
                Paint(Paint.FILTER_BITMAP_FLAG),
            )
            cv.restore()
        } else {
            p.color = t.raised.toArgb()
            cv.drawCircle(126f, 300f, 72f, p)
            tp.color = t.text.toArgb()
            tp.textSize = 52f
            tp.textAlign = Paint.Align.CENTER
            // Takes the first letter of up to two whitespace-separated words, so "sam lee park"
            // gives "SL"; empty pieces from leading spaces are filtered out, and a blank name
            // falls back to "M".
            val initials = c.name.split(Regex("\\s+")).filter { it.isNotBlank() }
                .take(2).joinToString("") { it.take(1).uppercase() }
            cv.drawText(initials.ifBlank { "M" }, 126f, 318f, tp)
            // Restored to LEFT because every later drawText uses x as the left edge.
            tp.textAlign = Paint.Align.LEFT
        }
        p.style = Paint.Style.STROKE
        p.strokeWidth = 5f
        p.color = t.selected.toArgb()
        // Radius 74 with a 5 px stroke puts the ring just outside the 72 px photo clip.
        cv.drawCircle(126f, 300f, 74f, p)
        p.style = Paint.Style.FILL
        tp.color = t.text.toArgb()
        tp.textSize = 40f
        tp.typeface = Typeface.DEFAULT_BOLD
        // The name starts at x=230 and is cut to 732 px, so it ends by x=962, 50 px short of the
        // right edge.
        cv.drawText(ellipsize(c.name, tp, 732f), 230f, 292f, tp)
        tp.color = t.muted.toArgb()
        tp.textSize = 24f
        tp.typeface = Typeface.DEFAULT
        // memberSince is read as epoch milliseconds; zero or negative leaves the date empty. The
        // English locale fixes the month abbreviation regardless of device language.
        val since = if (c.memberSince > 0) SimpleDateFormat("MMM yyyy", Locale.ENGLISH).format(Date(c.memberSince)) else ""
        cv.drawText(
            ellipsize("${tr(c.role)} · ${tr(if (c.active) "Verified" else "Not active")} · ${tr("since {0}", since)}", tp, 732f),
            230f, 334f, tp,
        )
        tp.textSize = 20f
        tp.typeface = Typeface.DEFAULT_BOLD
        tp.letterSpacing = .08f
        cv.drawText(tr("MOMENTUM ID"), 54f, 438f, tp)
        // Reset because tp is reused for the ID lines below.
        tp.letterSpacing = 0f
        // The full form may take several lines from IdCard.idLines; the masked form is always a
        // single line.
        val lines = if (fullId) IdCard.idLines(c.momentumId) else listOf(IdCard.masked(c.momentumId))
        tp.color = t.cyan.toArgb()
        tp.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        // More than two lines use 40 px text on a 46 px step, otherwise 48 px on 58 px; three
        // lines land at baselines 494, 540 and 586, above the bottom at 638.
        tp.textSize = if (lines.size > 2) 40f else 48f
        lines.forEachIndexed { i, line ->
            cv.drawText(line, 54f, 494f + i * (if (lines.size > 2) 46f else 58f), tp)
        }
    } else {
        // The icon is clipped to an 88 px rounded square so its corners match the card style.
        BitmapFactory.decodeResource(ctx.resources, R.drawable.momentum_id_card_icon)?.let { icon ->
            cv.save()
            cv.clipPath(Path().apply { addRoundRect(RectF(48f, 44f, 136f, 132f), 18f, 18f, Path.Direction.CW) })
            cv.drawBitmap(icon, null, RectF(48f, 44f, 136f, 132f), Paint(Paint.FILTER_BITMAP_FLAG))
            cv.restore()
        }
        tp.color = t.text.toArgb()
        tp.textSize = 34f
        tp.typeface = Typeface.DEFAULT_BOLD
        cv.drawText(ellipsize(tr("Scan to verify this ID"), tp, 500f), 48f, 180f, tp)
        tp.color = t.muted.toArgb()
        tp.textSize = 26f
        tp.typeface = Typeface.DEFAULT
        // An empty orgLines list draws one fallback line. Lines sit 38 px apart and are cut to 500
        // px, ending by x=548, left of the QR plate at x=584.
        c.orgLines.ifEmpty { listOf(tr("Momentum member")) }.forEachIndexed { i, line ->
            cv.drawText(ellipsize(line, tp, 500f), 48f, 236f + i * 38f, tp)
        }
        // QR code on a white plate, right-hand side.
        val m = runCatching {
            // Any exception from encoding leaves m null, so the white plate is drawn without
            // modules instead of the whole draw failing.
            QRCodeWriter().encode(
                c.verifyUrl,
                BarcodeFormat.QR_CODE,
                380,
                380,
                mapOf(EncodeHintType.MARGIN to 2),
            )
        }.getOrNull()
        // The 380×380 plate has the same size as the matrix, so each matrix cell maps to exactly
        // one bitmap pixel.
        p.color = android.graphics.Color.WHITE
        cv.drawRoundRect(RectF(584f, 60f, 964f, 440f), 16f, 16f, p)
        if (m != null) {
            // Pixels are row-major, as createBitmap expects: index i is column i % 380, row i /
            // 380, so i=381 reads cell (1, 1).
            val qr = IntArray(380 * 380) { i -> if (m.get(i % 380, i / 380)) dark else android.graphics.Color.WHITE }
            cv.drawBitmap(Bitmap.createBitmap(qr, 380, 380, Bitmap.Config.ARGB_8888), 584f, 60f, null)
        }
        // The footer baseline is 598 and its width is capped at 916 px, spanning x 48 to 964.
        tp.textSize = 22f
        cv.drawText(
            ellipsize(tr("id.momentum.vnwuniversal.com · shows name and status only"), tp, 916f),
            48f,
            598f,
            tp,
        )
    }
    return bmp
}

/**
 * Returns s unchanged if it fits; otherwise drops one trailing character at a time until the text
 * plus "…" fits or a single character remains. With a very small max the one-character result can
 * still be wider than max. Each loop step measures the text again.
 */
private fun ellipsize(s: String, paint: Paint, max: Float): String {
    if (paint.measureText(s) <= max) return s
    var out = s
    while (out.length > 1 && paint.measureText("$out…") > max) out = out.dropLast(1)
    return "$out…"
}

/** One PNG carrying the theme background plus both faces of the current ID card. */
private fun sharedImage(
    ctx: Context,
    c: IdCard,
    photo: Bitmap?,
    t: MomentumTokens,
    fullId: Boolean,
): Bitmap {
    // Two card heights plus a 40 px gap: 638·2 + 40 = 1316 px tall.
    val out = Bitmap.createBitmap(CARD_W, CARD_H * 2 + 40, Bitmap.Config.ARGB_8888)
    val cv = Canvas(out)
    cv.drawColor(t.bg.toArgb())
    // Only the front shows the ID, so only it receives fullId.
    cv.drawBitmap(drawIdCard(ctx, c, photo, t, back = false, fullId = fullId), 0f, 0f, null)
    // The back starts at y = 638 + 40 = 678.
    cv.drawBitmap(drawIdCard(ctx, c, photo, t, back = true), 0f, (CARD_H + 40).toFloat(), null)
    return out
}

/**
 * runCatching swallows any failure here (file I/O, URI lookup, no activity to handle the intent),
 * and nothing is reported to the user.
 */
private fun shareCard(ctx: Context, image: Bitmap) {
    runCatching {
        // The folder is wiped and recreated on each share, so only the latest image stays in the
        // cache.
        val dir = File(ctx.cacheDir, "shared-photos").apply { deleteRecursively(); mkdirs() }
        val file = File(dir, "Momentum-ID-card.png")
        FileOutputStream(file).use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // getUriForFile throws unless this authority and the cache folder are set up as a
        // FileProvider for the app.
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".photos", file)
        val send = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The URI is also put in ClipData so the read grant applies to receivers that read the
        // stream from there.
        send.clipData = ClipData.newRawUri("Momentum ID card", uri)
        // NEW_TASK lets the chooser start even when ctx is not an Activity context.
        ctx.startActivity(Intent.createChooser(send, tr("Share your Momentum ID card")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/**
 * Returns a user-facing message for both success and failure instead of throwing.
 */
private fun saveCard(ctx: Context, image: Bitmap): String {
    // The RELATIVE_PATH column used below only exists from API 29.
    if (Build.VERSION.SDK_INT < 29) {
        return tr("Saving needs Android 10 or later.")
    }
    return runCatching {
        // A millisecond timestamp keeps repeated saves from overwriting one another.
        val name = "Momentum-ID-card-${System.currentTimeMillis()}.png"
        val cv = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/Momentum")
        }
        val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)
        // A null insert result throws here, and getOrElse turns that into the failure message.
        checkNotNull(uri) { "no uri" }
        ctx.contentResolver.openOutputStream(uri)!!.use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        tr("Saved to Pictures › Momentum")
    }.getOrElse { tr("Couldn't save the card.") }
}

/**
 * Full-screen ID viewer. The top-bar back button, the system back gesture and a dialog dismiss
 * request all call dismiss.
 */
@Composable
fun IdCardScreen(profiles: ProfileViewModel, account: Account, dismiss: () -> Unit) {
    // A full-screen dialog window of its own.
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        val t = Momentum.tokens
        val ctx = LocalContext.current
        // Scoped to the nearest ViewModelStoreOwner, so card, photo and sync state outlive
        // recomposition.
        val cardModel: IdCardViewModel = viewModel()
        // Sync the card whenever the signed-in user changes.
        LaunchedEffect(account.userId) { syncIdCard(profiles, cardModel, account) }
        // The system back gesture closes the card too.
        BackHandler(onBack = dismiss)

        // flipped and showFull survive configuration changes; saveHint uses plain remember and is
        // lost on one.
        var flipped by rememberSaveable { mutableStateOf(false) }
        var showFull by rememberSaveable { mutableStateOf(false) }
        var saveHint by remember { mutableStateOf<String?>(null) }
        // When motion isn't allowed, snap instead of animating.
        val motion = LocalMotionAllowed.current
        // Tap-to-flip: rotate 0°→180° and swap faces at 90°, like a real card.
        val rot by animateFloatAsState(
            targetValue = if (flipped) 180f else 0f,
            animationSpec = if (motion) tween(240) else snap(),
            label = "id-card-flip",
        )
        Column(modifier = Modifier.fillMaxSize().background(t.bg).windowInsetsPadding(WindowInsets.safeDrawing)) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 4.dp)) {
                IconButton(onClick = dismiss, modifier = Modifier.size(48.dp)) {
                    RoleIcon("back", tr("Back"), tint = t.text)
                }
                Text(
                    tr("My Momentum ID"),
                    modifier = Modifier.weight(1f).semantics { heading() },
                    color = t.text,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                )
                // Shown during any load, including a refresh while a card is already on screen.
                if (cardModel.loading) CircularProgressIndicator(modifier = Modifier.padding(end = 16.dp).size(22.dp), color = t.selected, strokeWidth = 2.dp)
            }

            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                val c = cardModel.card
                // With no card, an error takes priority over the loading spinner.
                if (c == null) {
                    // No card yet: show the error with a retry, or a spinner while loading.
                    if (cardModel.error != null) {
                        Text(
                            cardModel.error!!,
                            color = t.muted,
                            style = MaterialTheme.typography.bodyLarge,
                            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                        )
                        OutlinedButton(onClick = { cardModel.refresh() }, modifier = Modifier.heightIn(min = 48.dp)) {
                            Text(tr("Try again"), color = t.text)
                        }
                    } else {
                        CircularProgressIndicator(modifier = Modifier.padding(48.dp), color = t.selected)
                    }
                } else {
                    // The artwork is redrawn whenever the card, photo or theme changes.
                    val front = remember(c, cardModel.photo, t) { drawIdCard(ctx, c, cardModel.photo, t, back = false).asImageBitmap() }
                    // The back is drawn without a photo and keyed only on card and theme, so a
                    // photo change does not redraw it.
                    val back = remember(c, t) { drawIdCard(ctx, c, null, t, back = true).asImageBitmap() }
                    // Faces swap at the halfway point of the turn, when the card is edge-on.
                    val isBack = rot > 90f
                    // The artwork is drawn on a Canvas, so give the card a label for TalkBack.
                    val cardDesc = if (!isBack) {
                        tr("Momentum ID card for {0}. {1}. Momentum ID {2}.", c.name, c.badge, c.momentumId)
                    } else {
                        tr("Back of the card: a QR code that anyone can scan to check this ID. It shows only your name, photo, status and card type.")
                    }
                    Image(
                        bitmap = if (isBack) back else front, contentDescription = null,
                        modifier = Modifier
                            .widthIn(max = 560.dp).fillMaxWidth().aspectRatio(1012f / 638f)
                            .graphicsLayer {
                                // Past 90° the back face is shown, turned so it isn't mirrored.
                                rotationY = if (isBack) rot - 180f else rot
                                // Scaled by density so the perspective looks alike on screens of
                                // different density.
                                cameraDistance = 14f * density
                            }
                            .clickable(onClickLabel = tr("Flip the card"), role = Role.Button) { flipped = !flipped }
                            .semantics {
                                // The image itself has no description; this label switches with
                                // the face, and stateDescription reports Front or Back.
                                contentDescription = cardDesc
                                stateDescription = tr(if (isBack) "Back" else "Front")
                            },
                    )
                    Text(tr("Tap the card to flip it."), color = t.muted, style = MaterialTheme.typography.bodySmall)

                    // The expiry check runs only when this composable recomposes, so the status
                    // does not change at the exact moment expiresAt passes.
                    val nowMillis = System.currentTimeMillis()
                    // expiresAt is compared as epoch milliseconds, and equality already counts as
                    // expired.
                    val expired = nowMillis >= c.expiresAt
                    // Expiry wins over an error, an error wins over a confirmed sync, and the
                    // saved-card text is the fallback.
                    val statusText = when {
                        expired -> tr("This QR code has expired. Connect to the internet to get a new one.")
                        cardModel.error != null -> cardModel.error!!
                        cardModel.confirmedAt > 0L -> tr("Up to date. The QR code changes every day.")
                        else -> tr("Saved card. It refreshes when you're online.")
                    }
                    // Polite live region: "Up to date" / the error reach TalkBack
                    // without interrupting whatever it is already reading.
                    Text(
                        statusText,
                        color = if (expired) t.error else t.muted,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    )
                    // Hidden while a load is running, so it only appears after a sync has failed
                    // and finished.
                    if (cardModel.error != null && !cardModel.loading) {
                        // Offer a manual refresh after a failed sync.
                        OutlinedButton(onClick = { cardModel.refresh() }, modifier = Modifier.heightIn(min = 48.dp)) {
                            Text(tr("Refresh"), color = t.text)
                        }
                    }

                    // Whether shared and saved copies carry the full ID.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .widthIn(max = 560.dp).fillMaxWidth().heightIn(min = 56.dp)
                            .clickable(role = Role.Switch) { showFull = !showFull },
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                tr("Show full ID when sharing"),
                                color = t.text, style = MaterialTheme.typography.titleSmall,
                            )
                            // Previews the ID text that shared and saved copies will carry under
                            // the current switch state.
                            Text(
                                // Preview what shared copies will show.
                                if (showFull) c.momentumId
                                else tr("Shared copies show {0}", IdCard.masked(c.momentumId)),
                                color = t.muted, style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // The row handles taps; the switch only shows the state.
                        Switch(checked = showFull, onCheckedChange = null)
                    }
                    Row(
                        modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The share image is built on tap using the current showFull value, so
                        // toggling the switch first changes what is sent.
                        Button(
                            onClick = {
                                shareCard(ctx, sharedImage(ctx, c, cardModel.photo, t, showFull))
                            },
                            modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = t.action, contentColor = t.onAction),
                        ) {
                            RoleIcon("share", null, tint = t.onAction, size = 20.dp)
                            Text("  " + tr("Share"))
                        }
                        // The message returned by saveCard goes into saveHint and appears below
                        // the buttons.
                        OutlinedButton(
                            onClick = { saveHint = saveCard(ctx, sharedImage(ctx, c, cardModel.photo, t, showFull)) },
                            modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                        ) {
                            RoleIcon("download", null, tint = t.text, size = 20.dp)
                            Text("  " + tr("Save image"), color = t.text)
                        }
                    }
                    // Action feedback reaches TalkBack without interrupting the current focus.
                    saveHint?.let {
                        Text(
                            it, color = t.muted, style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                        )
                    }
                    // Always visible once a card exists, on both faces.
                    Text(
                        tr("Anyone who scans the QR sees only your name, photo, status and card type, never your Momentum ID or contact details."),
                        color = t.muted, style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.widthIn(max = 560.dp),
                    )
                }
            }
        }
    }
}
