/*
 * Helpers for IDE tests of JavaScript and TypeScript support. They paste and then block until the
 * copy-paste service drains its tasks, wait for indexes, look up PSI elements by text, and restart
 * TypeScript services and wait for their coroutines. They also flip a boolean registry value that
 * is put back when a given Disposable is disposed.
 */
package com.intellij.lang.javascript

import com.intellij.lang.javascript.editor.JSCopyPasteService
import com.intellij.lang.typescript.compiler.TypeScriptServiceRestarter
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.IdeActions
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.application.impl.TestOnlyThreading
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.testFramework.runInEdtAndWait
import com.intellij.testFramework.IndexingTestUtil
import com.intellij.testFramework.PlatformTestUtil
import com.intellij.testFramework.fixtures.CodeInsightTestFixture
import com.intellij.testFramework.utils.coroutines.waitCoroutinesBlocking
import com.intellij.util.concurrency.annotations.RequiresEdt
import kotlinx.coroutines.delay
import kotlinx.coroutines.yield
import org.jetbrains.annotations.TestOnly

/**
 * Runs the editor paste action, then blocks until JSCopyPasteService reports that all its tasks
 * are finished, so later assertions see the processed paste.
 */
fun CodeInsightTestFixture.pasteAndWaitJSCopyPasteService() {
  performEditorAction(IdeActions.ACTION_EDITOR_PASTE)
  waitJSCopyPasteService()
}

fun CodeInsightTestFixture.waitJSCopyPasteService() {
  val copyPasteService = project.service<JSCopyPasteService>()
  runInEdtAndWait(false) {
    // The write-intent lock is released while polling and taken back afterwards, so work that
    // needs that lock is not held up by this wait on the EDT.
    TestOnlyThreading.releaseTheAcquiredWriteIntentLockThenExecuteActionAndTakeWriteIntentLockBack {
      runBlockingMaybeCancellable {
        // Each round pumps pending IDE events, yields, and sleeps 1 ms. As a do-while loop it runs
        // at least one round before checking the service.
        do {
          PlatformTestUtil.dispatchAllInvocationEventsInIdeEventQueue()
          yield()
          delay(1)
        }
        while (!copyPasteService.allTasksAreFinished())
      }
    }
  }
}

/**
 * Waits only for indexes to become ready for the project.
 */
@TestOnly
fun waitForNodeModulesUpdates(project: Project) {
  IndexingTestUtil.waitUntilIndexesAreReady(project)
}

/**
 * The reified T supplies T::class.java, so callers write
 * file.findElementByText<SomeElement>("text") without passing a class.
 */
inline fun <reified T : PsiElement> PsiFile.findElementByText(text: String): T {
  return JSTestUtils.findElementByText(this, text, T::class.java)
}

/**
 * With generateAssertion = false, no runtime EDT assertion is inserted. The function restarts the
 * services, then blocks until the coroutines in the restarter service's scope complete.
 */
@RequiresEdt(generateAssertion = false)
fun restartServicesAndWait(project: Project) {
  TypeScriptServiceRestarter.restartServices(project)
  project.service<TypeScriptServiceRestarter.RestarterService>()
    .coroutineScope.waitCoroutinesBlocking()
}

@TestOnly
fun setRegistryValueUnderWriteLock(key: String, value: Boolean, parentDisposable: Disposable) {
  val registryValue = Registry.get(key)
  // The old value is read and the new one set inside a single write action, so the saved value is
  // the one actually replaced.
  val previousValue = WriteAction.computeAndWait<Boolean, Throwable> {
    val previousValue = registryValue.asBoolean()
    registryValue.setValue(value)
    previousValue
  }
  // On disposal the saved value is written back under the write lock and then checked. For
  // example, if the key was false and is set true, disposing parentDisposable makes it false
  // again, and check throws IllegalStateException if it is not.
  Disposer.register(parentDisposable) {
    WriteAction.runAndWait<Throwable> {
      registryValue.setValue(previousValue)
    }
    check(registryValue.asBoolean() == previousValue) { "The registry value $key was not restored to $previousValue" }
  }
}
