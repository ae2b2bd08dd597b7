/*
 * Implements the test pipeline of JSCompletionTestHelper: copy the extra files, build gists, open
 * the first file, check that no forbidden AST is loaded, set up indexes, run completion, select an
 * item, wait for import coroutines and compare the result file. The completion type and the
 * recursion assertions depend on options found on the test method, looked up by testName on
 * testClass. Subclasses supply the file setup methods and testRootDisposable.
 */
package com.intellij.lang.javascript

import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupEvent
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.lang.ecmascript6.psi.impl.JSImportsCoroutineScope
import com.intellij.lang.javascript.JSTestOption.AllowRecursionGuard
import com.intellij.lang.javascript.JSTestOption.ClassNameCompletion
import com.intellij.lang.javascript.JSTestOption.WithSmartCompletion
import com.intellij.lang.javascript.psi.util.JSUtils
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.UsefulTestCase
import com.intellij.testFramework.fixtures.CodeInsightTestFixture
import com.intellij.testFramework.utils.coroutines.waitCoroutinesBlocking
import java.io.File
import java.lang.reflect.Method
import junit.framework.TestCase

abstract class JSCompletionTestHelperBase(
  override val testName: String,
  override val fixture: CodeInsightTestFixture,
  override val defaultExtension: String,
  private val useAssertOnRecursionPreventionByDefault: Boolean,
  private val testClass: Class<*>,
  private val testDataPath: String,
  private val smartCompletionTests: Set<String?>
) : JSCompletionTestHelper {
  /**
   * Read from the fixture on every access rather than stored.
   */
  override val project: Project
    get() = fixture.project

  override fun setUp() {
    UsefulTestCase.refreshAndFindFile(File(JSUtils.getConfigJavaScriptDirPath()))
  }

  override fun doTestForFiles(
    files: Array<String>,
    suffix: String,
    ext: String,
  ): Array<LookupElement?>? {
    // The elements returned are those collected before selection; waiting on the imports coroutine
    // scope lets work launched there finish before the file is compared.
    val elements = doCompleteForFiles(*files)
    selectItemInCompletionList()
    waitCoroutinesBlocking(JSImportsCoroutineScope.get(project))
    checkResultByFile(suffix, ext, null)
    return elements
  }

  override fun complete(): Array<LookupElement?>? {
    // ClassNameCompletion wins: a test with both it and WithSmartCompletion runs BASIC completion
    // with invocation count 2, and SMART is chosen only when ClassNameCompletion is absent.
    var type = CompletionType.BASIC
    var invocationTime = 1
    if (JSTestUtils.testMethodHasOption(testClass, testName, ClassNameCompletion)) {
      invocationTime = 2
    }
    else if (smartCompletionTests.contains(testName) ||
             JSTestUtils.testMethodHasOption(testClass, testName, WithSmartCompletion)) {
      type = CompletionType.SMART
    }

    return fixture.complete(type, invocationTime)
  }

  override fun doCompleteForFiles(vararg files: String): Array<LookupElement?>? {
    // Recursion assertions are turned on only when the default flag is set and the test method
    // lacks AllowRecursionGuard; they are tied to testRootDisposable.
    if (useAssertOnRecursionPreventionByDefault &&
        !JSTestUtils.testMethodHasOption(testClass, testName, AllowRecursionGuard)) {
      JSTestUtils.setRecursionAssertions(testRootDisposable)
    }

    // every file except the first one is only copied, not opened in the editor
    val nonOpenedFiles: MutableList<VirtualFile> = ArrayList<VirtualFile>(files.size - 1)
    for (file in files.drop(1)) {
      nonOpenedFiles.add(this.copyFileToProject(file))
    }

    // Gists are built on the EDT before the first file is opened, so the AST check covers only the
    // copied files.
    ApplicationManager.getApplication().invokeAndWait {
      JSTestUtils.buildJSFileGists(this.project)
    }

    this.configureByFile(files[0])
    TestCase.assertFalse("AST is loaded before completion. AST loading filter won't be checked.",
                         JSTestUtils.hasForbiddenAstLoaded(nonOpenedFiles, this.project))

    // Indexes are set up after the AST check and before completion runs.
    JSTestUtils.initJSIndexes(this.project)

    this.complete()
    // The fixture may return null here when no lookup is shown.
    return fixture.lookupElements
  }

  override fun selectItem(item: LookupElement, completionChar: Char) {
    // The cast requires an active lookup; without one it fails.
    val lookup = LookupManager.getInstance(project).activeLookup as LookupImpl
    lookup.setCurrentItem(item)
    // Special characters finish the lookup directly, and any other character is typed through the
    // fixture.
    if (LookupEvent.isSpecialCompletionChar(completionChar)) {
      lookup.finishLookup(completionChar)
    }
    else {
      fixture.type(completionChar)
    }
  }

  override fun selectItemInCompletionList() {
    // Which item is selected depends on the test method found by testName on testClass.
    val testMethod: Method = JSTestUtils.getTestMethod(testClass, testName)
    BaseJSCompletionTestCase.selectItemInCompletionList(testMethod, fixture)
  }

  override fun checkResultByFile(
    numberSuffix: String,
    ext: String,
    additionalPrefixPath: String?,
  ) {
    // With prefix "sub", testName "foo", suffix "2" and extension "ts" this picks
    // "sub/foo2_after.ts" if it exists under testDataPath, else "sub/foo2.ts"; testDataPath is
    // joined without a separator.
    val additionalPrefixPathRes: String = if (additionalPrefixPath.isNullOrEmpty()) "" else "$additionalPrefixPath/"
    var fileName: String = additionalPrefixPathRes + testName + numberSuffix + "_after." + ext
    if (!(File(this.testDataPath + fileName).exists())) {
      fileName = additionalPrefixPathRes + testName + numberSuffix + "." + ext
    }

    fixture.checkResultByFile(fileName)
  }

  override fun assertStringItems(vararg items: String) {
    val strings = fixture.lookupElementStrings!!
    TestCase.assertNotNull(strings)
    // Checks both the content and the order of the lookup strings.
    UsefulTestCase.assertOrderedEquals(strings, *items)
  }
}
