package app.momentum.spaces

import android.content.Context
import android.net.Uri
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
