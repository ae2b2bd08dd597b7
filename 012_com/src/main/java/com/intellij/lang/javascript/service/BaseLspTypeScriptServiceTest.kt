/*
 * Base for TypeScript service tests that run with a Node interpreter in a temp directory. setUp
 * lets documents change during highlighting and ignores injections, and tests call
 * ensureServerDownloaded before checking the service with assertCorrectServiceImpl.
 */
package com.intellij.lang.javascript.service

import com.intellij.lang.javascript.modules.JSTempDirWithNodeInterpreterTest
import com.intellij.lang.typescript.compiler.TypeScriptService
import com.intellij.lang.typescript.compiler.TypeScriptServiceHolder
import com.intellij.lang.typescript.lsp.JSServiceLoader
import com.intellij.lang.typescript.lsp.LspServerLoader
import com.intellij.testFramework.PlatformTestUtil
import com.intellij.testFramework.fixtures.impl.CodeInsightTestFixtureImpl
import com.intellij.util.text.SemVer

abstract class BaseLspTypeScriptServiceTest : JSTempDirWithNodeInterpreterTest() {

  /**
   * Reified T lets the check test the service's runtime class; a null version skips the version
   * comparison.
   */
  protected inline fun <reified T : TypeScriptService> assertCorrectServiceImpl(version: SemVer? = null) {
    val service = TypeScriptServiceHolder.getForFile(project, file.virtualFile)
    assertInstanceOf(service, T::class.java)
    assertTrue("service is not created", service!!.isServiceCreated)
    if (version != null) assertEquals(version, service.serviceVersion)
  }

  override fun setUp() {
    super.setUp()
    (myFixture as CodeInsightTestFixtureImpl)
      .canChangeDocumentDuringHighlighting(true)
    myFixture.setCaresAboutInjection(false)
  }

  protected fun ensureServerDownloaded(loader: LspServerLoader) {
    // Downloads only when no path is known yet; the loader must be a JSServiceLoader, or the cast
    // fails.
    if (loader.getAbsolutePath(project) == null) {
      (loader as JSServiceLoader).downloadIfMissing(project)
      val timeout = 60
      // Polls while dispatching events until a path appears, failing with this message once the
      // timeout of 60 passes.
      PlatformTestUtil.waitWithEventsDispatching("Couldn't download the server in $timeout", { loader.getAbsolutePath(project) != null }, timeout)
    }
    assertNotNull(loader.getAbsolutePath(project))
  }
}
