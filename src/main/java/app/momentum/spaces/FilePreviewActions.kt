package app.momentum.spaces

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import app.momentum.design.tr
import androidx.activity.compose.ManagedActivityResultLauncher

/**
 * Each builder returns a lambda, so the action runs only when invoked, not when built.
 */
internal fun exportAction(vm: FilePreviewViewModel, context: Context): () -> Unit = { export(vm, context) }

internal fun saveAction(
    vm: FilePreviewViewModel,
    saveTo: ManagedActivityResultLauncher<String, Uri?>,
): () -> Unit = { save(vm, saveTo) }

internal fun editAction(
    vm: FilePreviewViewModel,
    src: PreviewSource,
    tools: ToolsViewModel,
): () -> Unit = { edit(vm, src, tools) }

internal fun printAction(context: Context, vm: FilePreviewViewModel): () -> Unit = { print(context, vm) }

/**
 * Accepts only PreviewSource.Link, so callers must narrow the source first.
 */
internal fun outsideAction(
    context: Context,
    src: PreviewSource.Link,
    vm: FilePreviewViewModel,
): () -> Unit = { outside(context, src, vm) }

/** Share the file through the system chooser. */
private fun export(vm: FilePreviewViewModel, context: Context) = vm.export { context.startActivity(it) }

/** Ask where to save a copy; the launcher's result goes to [FilePreviewViewModel.writeCopy]. */
private fun save(vm: FilePreviewViewModel, saveTo: ManagedActivityResultLauncher<String, Uri?>) = saveTo.launch(vm.name)

/** Open the file in Momentum Tools' editor: a Tools file opens in place, anything else is imported first. */
private fun edit(vm: FilePreviewViewModel, src: PreviewSource, tools: ToolsViewModel) {
    val f = vm.file ?: return
    if (src is PreviewSource.Local && src.toolsFile) tools.openFile(f) else tools.importFile(f, vm.name)
    tools.open()
    vm.close()
}

/** Print through the system print service (needs the hosting activity). */
private fun print(context: Context, vm: FilePreviewViewModel) {
    var c: Context? = context
    while (c != null && c !is Activity) c = (c as? ContextWrapper)?.baseContext
    (c as? Activity)?.let { vm.print(it) }
}

/** Open a link in Bro when the shell offers it, otherwise in another app. */
private fun outside(context: Context, src: PreviewSource.Link, vm: FilePreviewViewModel) {
    val bro = vm.openInBro
    if (bro != null) {
        bro(src.url)
        vm.close()
        return
    }
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(src.url)))
        vm.close()
    } catch (_: ActivityNotFoundException) {
        vm.notice = tr("No app on this phone can open this link.")
    }
}
