/*
 * Test helpers that run JavaScript editor and TypeScript service work to completion before a test
 * asserts. A paste goes through the editor action, and then the copy-paste service is polled until
 * all its tasks finish. A service restart blocks until the coroutines in the restarter's scope
 * have settled.
 */
package com.intellij.lang.javascript

import com.intellij.lang.javascript.editor.JSCopyPasteService
import com.intellij.lang.typescript.compiler.TypeScriptServiceRestarter
import com.intellij.openapi.actionSystem.IdeActions
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.testFramework.fixtures.CodeInsightTestFixture
import com.intellij.testFramework.runInEdtAndWait
import com.intellij.testFramework.utils.coroutines.waitCoroutinesBlocking
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.ui.UIUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.yield

fun CodeInsightTestFixture.pasteAndWaitJSCopyPasteService() {
  performEditorAction(IdeActions.ACTION_EDITOR_PASTE)
  waitJSCopyPasteService()
}

fun CodeInsightTestFixture.waitJSCopyPasteService() {
  val service = project.service<JSCopyPasteService>();
  runBlockingMaybeCancellable {
    // Each pass flushes queued EDT events, then yields and sleeps 1 ms so pending tasks can
    // progress before the finish check. The loop has no timeout.
    do {
      runInEdtAndWait {
        UIUtil.dispatchAllInvocationEvents();
      }
      yield();
      delay(1);
    }
    while (!service.allTasksAreFinished());
  }
}

/**
 * The cast throws if the lookup returns null or an element that is not a T.
 */
inline fun <reified T : PsiElement> PsiFile.findElementByText(text: String) =
  JSTestUtils.findElementByText(this, text, T::class.java) as T

/**
 * Restarts TypeScript services and waits for the restart to be finished.
 */
@RequiresEdt
fun restartServicesAndWait(project: Project) {
  TypeScriptServiceRestarter.restartServices(project)
  val service = project.service<TypeScriptServiceRestarter.RestarterService>()
  // This blocks until the restarter scope's coroutines complete, so the restart launched above has
  // finished on return.
  waitCoroutinesBlocking(service.coroutineScope)
}
