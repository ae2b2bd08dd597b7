/*
 * Kotlin extension helpers for JavaScript tests, visible to Java as JSTestUtilsKt. They run an
 * editor paste or typing, then block until the related asynchronous work is done: the copy-paste
 * service queue, or a coroutine scope that defaults to the imports scope. A reified wrapper finds
 * a PSI element by text without passing a Class.
 */
@file:JvmName("JSTestUtilsKt")

package com.intellij.lang.javascript

import com.intellij.lang.ecmascript6.psi.impl.JSImportsCoroutineScope
import com.intellij.lang.javascript.editor.JSCopyPasteService
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.testFramework.fixtures.CodeInsightTestFixture
import com.intellij.testFramework.runInEdtAndWait
import com.intellij.testFramework.utils.coroutines.waitCoroutinesBlocking
import com.intellij.util.ui.UIUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.yield

fun CodeInsightTestFixture.pasteAndWaitJSCopyPasteService() {
  // Pasting is followed by waiting because the copy-paste service can still have tasks pending
  // after the action returns.
  performEditorAction("EditorPaste")
  waitJSCopyPasteService()
}

fun CodeInsightTestFixture.waitJSCopyPasteService() {
  val service = project.service<JSCopyPasteService>()
  // keep pumping EDT events until the copy-paste service has no pending tasks
  runBlockingMaybeCancellable {
    while (true) {
      runInEdtAndWait {
        UIUtil.dispatchAllInvocationEvents()
      }
      // The loop has no timeout; it checks the service only after at least one pump, yield and 1
      // ms delay, and ends only when allTasksAreFinished returns true.
      yield()
      delay(1L)
      if (service.allTasksAreFinished()) {
        break
      }
    }
  }
}

fun CodeInsightTestFixture.typeWithWaitCoroutinesBlocking(
  s: String,
  scope: CoroutineScope = JSImportsCoroutineScope.get(project),
) {
  type(s)
  waitCoroutinesBlocking(scope)
}


inline fun <reified T : PsiElement> PsiFile.findElementByText(text: String): T {
  // The reified type parameter supplies the Class argument, so callers write
  // findElementByText<T>(text).
  return JSTestUtils.findElementByText(this, text, T::class.java)
}
