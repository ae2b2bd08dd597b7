/*
 * Base for TypeScript service tests that run with a temp directory and a Node interpreter. Its
 * setup relaxes fixture highlighting settings, ensureServerDownloaded makes sure an LSP server
 * executable is present, and assertCorrectServiceImpl checks the service resolved for the current
 * fixture file.
 */
package com.intellij.javascript.debugger.com.intellij.lang.javascript.service

import com.intellij.lang.javascript.modules.JSTempDirWithNodeInterpreterTest
import com.intellij.lang.typescript.compiler.TypeScriptService
import com.intellij.lang.typescript.lsp.LspServerDownloader
import com.intellij.testFramework.PlatformTestUtil
import com.intellij.testFramework.UsefulTestCase
import com.intellij.testFramework.fixtures.impl.CodeInsightTestFixtureImpl
import com.intellij.util.text.SemVer
import junit.framework.TestCase

abstract class BaseLspTypeScriptServiceTest  : JSTempDirWithNodeInterpreterTest() {
    /**
     * Reified T lets the runtime class check use T; the version check runs only when a version is
     * passed.
     */
    protected inline fun <reified T : TypeScriptService> assertCorrectServiceImpl(version: SemVer? = null) {
        val service = TypeScriptService.getForFile(project, file.virtualFile)
        UsefulTestCase.assertInstanceOf(service, T::class.java)
        TestCase.assertTrue("service is not created", service!!.isServiceCreated)
        version?.let { TestCase.assertEquals(it, service.getServiceVersion()) }
    }

    override fun setUp() {
        super.setUp()
        (myFixture as CodeInsightTestFixtureImpl).canChangeDocumentDuringHighlighting(true)
        myFixture.setCaresAboutInjection(false)
    }

    protected fun ensureServerDownloaded(server: LspServerDownloader){
        // The download and wait are skipped when the executable already resolves.
        if(server.getExecutable(project) == null) {
            server.getExecutableOrRefresh(this.project)
            val timeout = 60
            // Events are dispatched while waiting so the download can finish; the wait gives up
            // after the timeout.
            PlatformTestUtil.waitWithEventsDispatching(
                "Couldn't download the server in $timeout", { server.getExecutable(project) != null }, timeout
            )
        }
        // The test fails here if no executable is present, whether or not a download was
        // attempted.
        TestCase.assertNotNull(server.getExecutable(project))


    }
}
