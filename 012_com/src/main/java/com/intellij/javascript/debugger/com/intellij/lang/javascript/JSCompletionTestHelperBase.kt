/*
 * Runs one completion test on a CodeInsightTestFixture. Extra files are copied into the project,
 * the first file is opened, completion is invoked, and the item named by the test method is
 * selected. The editor is then compared with an expected file. The completion type and invocation
 * count come from JSTestOption markers on the test method named testName in testClass, or from
 * smartCompletionTests. Subclasses supply file loading, tsconfig handling and testRootDisposable.
 */
package com.intellij.javascript.debugger.com.intellij.lang.javascript

import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupEvent
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.lang.javascript.BaseJSCompletionTestCase
import com.intellij.lang.javascript.JSTestOption
import com.intellij.lang.javascript.JSTestUtils
import com.intellij.lang.javascript.psi.util.JSUtils
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.UsefulTestCase
import com.intellij.testFramework.fixtures.CodeInsightTestFixture
import junit.framework.TestCase
import java.io.File

abstract class JSCompletionTestHelperBase(
  override val testName: String,
  override val fixture: CodeInsightTestFixture,
  override val defaultExtension: String, private val useAssertOnRecursionPreventionByDefault: Boolean,
  private val testClass: Class<*>,
  private val testDataPath: String,
  private val smartCompletionTests: Set<String>
): JSCompletionTestHelper {
  override val project: Project
    get() = fixture.project

  override fun setUp() {
    // Lets tests read the AST of the JS config directory, if that directory is found, without
    // tripping the fixture's tree-access check.
    UsefulTestCase.refreshAndFindFile(File(JSUtils.getConfigJavaScriptDirPath()))?.let { fixture.allowTreeAccessForFile(it) }
  }


  /**
   * Returns the elements captured before the selection, then selects an item and checks the
   * result, in that order.
   */
  override fun doTestForFiles(files: Array<String>, suffix: String, ext: String): Array<LookupElement?>? {
    val elements = doCompleteForFiles(*files)
    selectItemInCompletionList()
    checkResultByFile(suffix, ext, null)
    return elements
  }

  /**
   * ClassNameCompletion takes precedence. It keeps BASIC and invokes twice, even if the test is
   * also marked smart.
   */
  override fun complete(): Array<LookupElement?>? {
    var type = CompletionType.BASIC
    var invocationTime = 1
    if (JSTestUtils.testMethodHasOption(testClass, testName, JSTestOption.ClassNameCompletion)) {
      invocationTime = 2
    }
    else if (smartCompletionTests.contains(testName) || JSTestUtils.testMethodHasOption(
        testClass, testName,
        JSTestOption.WithSmartCompletion
      )
    ) {
      type = CompletionType.SMART
    }
    return fixture.complete(type, invocationTime)
  }

  override fun doCompleteForFiles(vararg files: String): Array<LookupElement?>? {
    // Recursion assertions are on unless the test method opts out with AllowRecursionGuard.
    if (useAssertOnRecursionPreventionByDefault && !JSTestUtils.testMethodHasOption(testClass, testName, JSTestOption.AllowRecursionGuard)) {
      JSTestUtils.setRecursionAssertions(testRootDisposable)
    }
    // Every file after the first is only copied, not opened. An empty files array makes files[0]
    // below throw.
    val nonOpenedFiles: List<VirtualFile> = files.drop(1).map { file -> copyFileToProject(file) }.toList()
    // The file gists are built through invokeAndWait before any file is configured.
    ApplicationManager.getApplication().invokeAndWait(Runnable { JSTestUtils.buildJSFileGists(project) })
    configureByFile(files[0])
    // Fails if setup already loaded the AST of any copied-only file, since that would hide AST
    // loads caused by completion itself.
    TestCase.assertFalse(
      "AST is loaded before completion. AST loading filter won't be checked.",
      JSTestUtils.hasForbiddenAstLoaded(nonOpenedFiles, project)
    )
    JSTestUtils.initJSIndexes(project)
    // The return value of complete() is ignored, and the elements are read back from the fixture.
    complete()
    return fixture.getLookupElements()
  }

  override fun selectItem(item: LookupElement, completionChar: Char) {
    // Throws if no lookup is active.
    val lookup = LookupManager.getInstance(project).activeLookup as LookupImpl
    lookup.setCurrentItem(item)
    // Special completion chars finish the lookup directly. Any other char is typed into the
    // editor.
    if (LookupEvent.isSpecialCompletionChar(completionChar)) {
      lookup.finishLookup(completionChar)
    }
    else {
      fixture.type(completionChar)
    }
  }

  override fun selectItemInCompletionList() {
    val testMethod = JSTestUtils.getTestMethod(testClass, testName)
    BaseJSCompletionTestCase.selectItemInCompletionList(testMethod, fixture)
  }

  override fun checkResultByFile(numberSuffix: String, ext: String, additionalPrefixPath: String?) {
    // For prefix "sub", testName "foo", suffix "" and ext "ts", it tries "sub/foo_after.ts" and
    // falls back to "sub/foo.ts". testDataPath is joined with no separator, so it must end with
    // one.
    val additionalPrefixPathRes = if ((additionalPrefixPath != null) && !additionalPrefixPath.isEmpty()) "$additionalPrefixPath/" else ""
    var fileName = additionalPrefixPathRes + testName + numberSuffix + "_after." + ext
    if (!File("$testDataPath$fileName").exists()) {
      fileName = additionalPrefixPathRes + testName + numberSuffix + "." + ext
    }
    fixture.checkResultByFile(fileName)
  }

  override fun assertStringItems(vararg items: String?) {
    val strings = fixture.lookupElementStrings!!
    TestCase.assertNotNull(strings)
    // The items must match the lookup strings exactly and in order.
    UsefulTestCase.assertOrderedEquals(strings, *items)
  }
}
