package app.momentum.spaces

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import app.momentum.design.Momentum

/**
 * A person's round photo at [size], fetched through [social]'s image cache; their initials show
 * while it loads, when it fails, and when they have no photo.
 */
@Composable
fun ProfileAvatar(name: String, photoPath: String?, social: SocialViewModel, size: Dp, modifier: Modifier = Modifier) {
    val tokens = Momentum.tokens
    val px = with(LocalDensity.current) { size.roundToPx() }
    var photo by remember(photoPath) { mutableStateOf<ImageBitmap?>(photoPath?.let { social.cachedImage(it) }) }
    LaunchedEffect(photoPath, px) {
        if (photoPath != null && photo == null) photo = social.image(photoPath, photoPath, px).getOrNull()
    }
    Box(modifier.size(size).clip(CircleShape).background(tokens.raised), contentAlignment = Alignment.Center) {
        val bmp = photo
        if (bmp != null) {
            Image(bmp, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        } else {
            // Up to two initials, from the first two words of the name.
            val initials = name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }
            Text(initials, color = tokens.text, fontWeight = FontWeight.SemiBold, fontSize = (size.value * 0.38f).sp)
        }
    }
}
