/*
 * Queues editor open and close events for files that a language service provider treats as
 * highlighting candidates. A single coroutine, started at construction, drains the queue.
 * Subclasses call fileOpened and fileClosed. For each event, the coroutine finds the relevant
 * service under a read action on the default dispatcher, then calls openEditor or closeLastEditor
 * on the EDT. Because one loop consumes the channel, events are handled in the order they were
 * sent.
 */
package com.intellij.lang.javascript.service.ide

import com.intellij.ide.lightEdit.LightEdit
import com.intellij.lang.javascript.service.JSLanguageServiceProvider
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.PossiblyDumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking

// Forwards editor open/close events of highlighting candidates to the relevant language services
open class JSLanguageServiceEditorListenerBase(cs: CoroutineScope) {
  /**
   * The capacity is unlimited, so trySendBlocking never waits on a full buffer.
   */
  private val myChannel = Channel<FileEditorEvent>(Channel.UNLIMITED)

  private data class FileEditorEvent(val provider: JSLanguageServiceProvider, val file: VirtualFile, val isOpen: Boolean)

  init {
    cs.launch(Dispatchers.Default) {
      for (e in myChannel) {
        val service = readAction {
          e.provider.findRelevantService(e.file)
        }
        // Events whose file has no relevant service are dropped without any action.
        if (service != null) {
          withContext(Dispatchers.EDT) {
            if (e.isOpen) {
              service.openEditor(e.file)
            }
            else {
              service.closeLastEditor(e.file)
            }
          }
        }
      }
    }
  }

  protected fun fileOpened(file: VirtualFile, project: Project) {
    for (provider in JSLanguageServiceProvider.getProviders(project)) {
      // Providers that are not dumb-aware wait until indexing finishes before the candidate check,
      // and in LightEdit projects they are skipped.
      if (provider !is PossiblyDumbAware || provider.isDumbAware()) {
        openEditorIfFileRelevant(file, provider)
      }
      else if (!LightEdit.owns(project)) {
        DumbService.getInstance(project).runWhenSmart { openEditorIfFileRelevant(file, provider) }
      }
    }
  }

  protected fun fileClosed(file: VirtualFile, project: Project) {
    for (provider in JSLanguageServiceProvider.getProviders(project)) {
      // Close events skip the dumb-mode handling and are sent at once.
      if (provider.isHighlightingCandidate(file)) {
        myChannel.trySendBlocking(FileEditorEvent(provider, file, false))
      }
    }
  }

  private fun openEditorIfFileRelevant(file: VirtualFile, provider: JSLanguageServiceProvider) {
    if (provider.isHighlightingCandidate(file)) {
      // send an event with the candidate to the background coroutine which retrieves the service to be used for the file
      myChannel.trySendBlocking(FileEditorEvent(provider, file, true))
    }
  }
}
