package app.momentum.spaces

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

/**
 * A person's round photo from [photo] (a profile photo path), with their initials while it loads
 * or when there is none. Photos load through the signed-in Social model; without one the initials
 * disc is drawn.
 */
@Composable
fun InitialDisc(photo: String?, name: String, size: Dp) {
    val social = LocalSocialForSettings.current
    if (social != null) ProfileAvatar(name, photo, social, size)
    else Avatar(name, false, size.value.toInt())
}
