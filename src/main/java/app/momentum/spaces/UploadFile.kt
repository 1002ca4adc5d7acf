package app.momentum.spaces

import android.content.ContentResolver
import android.net.Uri

import androidx.lifecycle.viewModelScope

import app.momentum.account.ChatFile
import app.momentum.account.ChatMessage
import app.momentum.account.Conversation
import app.momentum.account.CoreError

import kotlinx.coroutines.launch

// upload the file — group conversations pass their route, direct ones null; progress
// is reported back on the view model's scope.
internal suspend fun uploadFile(
    model: InboxViewModel,
    name: String, size: Long, c: Conversation, resolver: ContentResolver, uri: Uri,
    file: ChatMessage,
): ChatFile = model.uniClient.upload(
    name, size, c.route.takeIf { c.isGroup },
    { resolver.openInputStream(uri) ?: throw CoreError(0, "Spaces couldn't read that file. Try another.") },
    { p -> model.viewModelScope.launch { updateUploadProgress(model, file, p) } },
)
