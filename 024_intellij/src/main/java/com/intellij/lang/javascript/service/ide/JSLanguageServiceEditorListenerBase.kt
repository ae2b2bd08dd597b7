/*
 * Passes editor open and close events for a file to every JavaScript language service provider of
 * the project. The events go through one actor coroutine, so each service's openEditor and
 * closeLastEditor calls run one at a time, in the order they were queued. Providers that are
 * PossiblyDumbAware but not dumb-aware only get the open event once indexing ends. In LightEdit
 * projects they get no open event at all. Subclasses report editor changes through fileOpened and
 * fileClosed.
 */
package com.intellij.lang.javascript.service.ide

import com.intellij.ide.lightEdit.LightEdit
import com.intellij.lang.javascript.service.JSLanguageServiceProvider
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.PossiblyDumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor

open class JSLanguageServiceEditorListenerBase(cs: CoroutineScope) {
  // Processes open/close events sequentially, one at a time
  @OptIn(ObsoleteCoroutinesApi::class)
  private val myActor: SendChannel<FileEditorEvent> = cs.actor(context = Dispatchers.Default) {
    for (event in channel) {
      // When a provider has no service for the file, the event is dropped.
      val service = event.provider.getService(event.file) ?: continue
      if (event.isOpen) service.openEditor(event.file) else service.closeLastEditor(event.file)
    }
  }

  protected fun fileOpened(file: VirtualFile, project: Project) {
    for (provider in JSLanguageServiceProvider.getProviders(project)) {
      if (provider is PossiblyDumbAware && !provider.isDumbAware) {
        if (!LightEdit.owns(project)) {
          DumbService.getInstance(project).runWhenSmart { openEditorIfFileRelevant(file, provider) }
        }
        // Skips the immediate open below, so these providers see the file only through the
        // deferred callback, or not at all under LightEdit.
        continue
      }
      openEditorIfFileRelevant(file, provider)
    }
  }

  protected fun fileClosed(file: VirtualFile, project: Project) {
    for (provider in JSLanguageServiceProvider.getProviders(project)) {
      // Close events are queued at once, whatever the dumb mode, so a close can reach the actor
      // before a deferred open.
      if (provider.isHighlightingCandidate(file)) {
        // trySend never suspends the caller, and its result is ignored.
        myActor.trySend(FileEditorEvent(provider, file, false))
      }
    }
  }

  private fun openEditorIfFileRelevant(file: VirtualFile, provider: JSLanguageServiceProvider) {
    if (provider.isHighlightingCandidate(file)) {
      myActor.trySend(FileEditorEvent(provider, file, true))
    }
  }

  private data class FileEditorEvent(val provider: JSLanguageServiceProvider, val file: VirtualFile, val isOpen: Boolean)
}
