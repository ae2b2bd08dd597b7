/*
 * Adds "update snapshot" links to the test tree output when Vitest reports a snapshot mismatch.
 * For each failing test it inserts a link for that test, and once per test file a link for the
 * whole file. Once more than one file has failed, it also adds a link for all tests on the root.
 * Each link carries a VitestUpdateSnapshotHyperlinkInfo with the matching scope. The set of file
 * proxies and the all-tests flag are reset when a run starts, so a later run gets its own links.
 */
package com.intellij.javascript.testing.vitest.snapshot

import com.intellij.execution.testframework.Printer
import com.intellij.execution.testframework.sm.runner.SMTRunnerEventsAdapter
import com.intellij.execution.testframework.sm.runner.SMTestProxy
import com.intellij.execution.testframework.sm.runner.SMTestProxy.SMRootTestProxy
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.javascript.nodejs.execution.NodeTargetRun
import com.intellij.javascript.testFramework.navigation.JSTestLocationProvider
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.openapi.diagnostic.logger
import com.intellij.util.PathUtil
import java.util.HashSet

class VitestSnapshotEventsListener(private val targetRun: NodeTargetRun?) : SMTRunnerEventsAdapter() {
  private val failedFileProxies = HashSet<SMTestProxy>()
  private var allTestsLinkAdded = false

  override fun onTestingStarted(testsRoot: SMRootTestProxy) {
    failedFileProxies.clear()
    allTestsLinkAdded = false
  }

  override fun onTestFailed(test: SMTestProxy) {
    if (test.isDefect && test.isSnapshotMatchFailed) {
      val locationPath = JSTestLocationProvider.getTestLocationPath(test)
      // The first path element is the test file and the rest are suite and test names, so at least
      // one name is required.
      if (locationPath != null && locationPath.size > 1) {
        val testFilePath = getLocalTestFilePath(locationPath.first())
        val testNames = locationPath.subList(1, locationPath.size)
        // Inserted at index 0 so the link comes before the test's failure output.
        test.insert({ printLink(
          it,
          JavaScriptBundle.message("testing.snapshot.update.single.test.text", testNames.lastOrNull()) + "\n",
          VitestUpdateSnapshotHyperlinkInfo(testFilePath, testNames)
        ) }, 0)
        val fileProxy = test.findTestFileProxy()
        // add returns true only for the file's first recorded snapshot failure, so the file link
        // is added once per file. It goes at index 1 when the
        // file proxy is the root.
        if (fileProxy != null && failedFileProxies.add(fileProxy)) {
          fileProxy.insert({ printLink(
            it,
            JavaScriptBundle.message("testing.snapshot.update.test.file.text", PathUtil.getFileName(testFilePath)) + "\n\n",
            VitestUpdateSnapshotHyperlinkInfo(testFilePath, null)
          ) }, if (fileProxy is SMRootTestProxy) 1 else 0)
        }
        // This runs only when the file sits directly under the root, at most once per run, and
        // only after a second file has recorded a snapshot failure.
        if (fileProxy?.parent is SMRootTestProxy && !allTestsLinkAdded && failedFileProxies.size > 1) {
          allTestsLinkAdded = true
          fileProxy.parent
            .insert({ printLink(
              it,
              JavaScriptBundle.message("testing.snapshot.update.all.tests.text") + "\n\n",
              VitestUpdateSnapshotHyperlinkInfo(null, null)
            ) }, 1)
        }
      }
    }
  }

  /**
   * Maps a path from the target environment to a local one; with no target run, or when the
   * conversion throws IllegalArgumentException (logged at info level), the path is returned
   * unchanged.
   */
  private fun getLocalTestFilePath(targetTestFilePath: String): String {
    targetRun?.let {
      try {
        return it.convertTargetPathToLocalPath(targetTestFilePath)
      }
      catch (e: IllegalArgumentException) {
        LOG.info(e)
      }
    }
    return targetTestFilePath
  }

  companion object {
    private val LOG = logger<VitestSnapshotEventsListener>()
    private const val FILE_SCHEME = "file://"
    private const val LINK_START = "<link>"
    private const val LINK_END = "</link>"

    /**
     * Prints the text around a <link>...</link> pair as normal output and the inner text as the
     * hyperlink; e.g. "Update <link>snapshot</link>\n" prints "Update ", then the link "snapshot",
     * then "\n". If either tag is missing, nothing is printed.
     */
    private fun printLink(printer: Printer, msg: String, linkInfo: VitestUpdateSnapshotHyperlinkInfo) {
      val linkStartInd = msg.indexOf(LINK_START)
      val linkEndInd = msg.indexOf(LINK_END, linkStartInd + LINK_START.length)
      if (linkStartInd >= 0 && linkEndInd >= 0) {
        if (linkStartInd > 0) {
          printer.print(msg.substring(0, linkStartInd), ConsoleViewContentType.NORMAL_OUTPUT)
        }
        printer.printHyperlink(
          msg.substring(linkStartInd + LINK_START.length, linkEndInd),
          linkInfo
        )
        printer.print(msg.substring(linkEndInd + LINK_END.length), ConsoleViewContentType.NORMAL_OUTPUT)
      }
    }

    private val SMTestProxy.isSnapshotMatchFailed: Boolean
      get() {
        // Matches messages such as "AssertionError: Snapshot `suite > test 1` mismatched".
        val errorMessage = errorMessage
        return errorMessage != null &&
               errorMessage.startsWith("AssertionError: Snapshot `") &&
               errorMessage.endsWith("` mismatched")
      }

    private fun SMTestProxy.findTestFileProxy(): SMTestProxy? {
      // Walks from the test up through its parents to the first proxy whose location URL uses the
      // file scheme, which may be the test itself; returns null after passing the top of the tree.
      var it: SMTestProxy = this
      while (true) {
        if (it.locationUrl.orEmpty().startsWith(FILE_SCHEME)) {
          return it
        }
        it = it.parent ?: return null
      }
    }
  }
}
