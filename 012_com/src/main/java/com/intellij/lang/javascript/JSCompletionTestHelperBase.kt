/*
 * Runs JavaScript completion tests against a CodeInsightTestFixture and checks the results.
 * doTestForFiles copies every file except the first into the project and opens the first one. It
 * then runs completion, picks the item named by the test method, and waits for import coroutines
 * before comparing the editor with the expected file. The completion type and the
 * recursion-assertion setup come from options on the test method, which is looked up through
 * testClass and testName.
 */
package com.intellij.lang.javascript

import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupEvent
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.lang.ecmascript6.psi.impl.JSImportsCoroutineScope
import com.intellij.lang.javascript.psi.util.JSUtils
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.project.Project
import com.intellij.testFramework.UsefulTestCase
import com.intellij.testFramework.fixtures.CodeInsightTestFixture
import com.intellij.testFramework.runInEdtAndWait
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
  private val smartCompletionTests: Set<String>,
) : JSCompletionTestHelper {

  override val project: Project
    get() = fixture.project

  override fun setUp() {
    // Refreshes the virtual file system for the JavaScript config directory so later lookups can
    // see it; the returned file is ignored.
    UsefulTestCase.refreshAndFindFile(File(JSUtils.getConfigJavaScriptDirPath()))
  }

  override fun doTestForFiles(
    files: Array<String>,
    suffix: String,
    ext: String,
    checkResult: Boolean,
  ): Array<LookupElement>? {
    val elements = doCompleteForFiles(*files)
    // The item is selected before waiting on the imports scope, so any imports that the insertion
    // schedules are in the document before the result check.
    selectItemInCompletionList()
    waitCoroutinesBlocking(JSImportsCoroutineScope.get(project))

    if (checkResult) {
      checkResultByFile(suffix, ext, null)
    }

    return elements
  }

  /**
   * With ClassNameCompletion the result is BASIC invoked twice. Otherwise it is SMART if testName
   * is in smartCompletionTests or the method has WithSmartCompletion, and BASIC invoked once if
   * neither holds.
   */
  override fun complete(): Array<LookupElement>? {
    var invocationTime = 1
    val type = if (JSTestUtils.testMethodHasOption(testClass, testName, JSTestOption.ClassNameCompletion)) {
      invocationTime = 2
      CompletionType.BASIC
    }
    else {
      if (smartCompletionTests.contains(testName) || JSTestUtils.testMethodHasOption(testClass, testName, JSTestOption.WithSmartCompletion)) {
        CompletionType.SMART
      }
      else {
        CompletionType.BASIC
      }
    }
    return fixture.complete(type, invocationTime)
  }

  override fun doCompleteForFiles(vararg files: String): Array<LookupElement>? {
    // Recursion-guard hits become assertion failures for this test's disposable, unless the method
    // opts out with AllowRecursionGuard.
    if (useAssertOnRecursionPreventionByDefault &&
        !JSTestUtils.testMethodHasOption(testClass, testName, JSTestOption.AllowRecursionGuard)) {
      JSTestUtils.setRecursionAssertions(testRootDisposable)
    }

    // Files after the first are copied but never opened. files must not be empty, because files[0]
    // is read below.
    val nonOpenedFiles = files.drop(1).map { copyFileToProject(it) }
    // Gists are built on the EDT and wait for completion before the main file is opened.
    ApplicationManager.getApplication().invokeAndWait {
      JSTestUtils.buildJSFileGists(project)
    }

    configureByFile(files[0])
    // If a copied file already had its AST loaded, the later check on forbidden AST loading would
    // prove nothing.
    TestCase.assertFalse("AST is loaded before completion. AST loading filter won't be checked.",
                         runReadActionBlocking { JSTestUtils.hasForbiddenAstLoaded(nonOpenedFiles, project) })

    JSTestUtils.initJSIndexes(project)
    complete()
    // The value from complete() is discarded. This reads the fixture's current lookup, which can
    // be null when no lookup is showing.
    return fixture.lookupElements
  }

  override fun selectItem(item: LookupElement, completionChar: Char) {
    // Assumes an active LookupImpl; with no lookup open the cast fails. Special completion
    // characters finish the lookup directly, and any other character is typed into the editor.
    runInEdtAndWait {
      (LookupManager.getInstance(project).activeLookup as LookupImpl).also { lookup ->
        lookup.currentItem = item
        if (LookupEvent.isSpecialCompletionChar(completionChar)) {
          lookup.finishLookup(completionChar)
        }
        else {
          fixture.type(completionChar)
        }
      }
    }
  }

  override fun selectItemInCompletionList() {
    val testMethod: Method = JSTestUtils.getTestMethod(testClass, testName)
    BaseJSCompletionTestCase.selectItemInCompletionList(testMethod, fixture)
  }

  override fun checkResultByFile(numberSuffix: String, ext: String, additionalPrefixPath: String?) {
    // Example: prefix "sub", testName "foo", suffix "2", ext "js" gives "sub/foo2_after.js", else
    // "sub/foo2.js".
    val additionalPrefixPathRes = if (additionalPrefixPath.isNullOrEmpty()) "" else "$additionalPrefixPath/"
    var fileName = "$additionalPrefixPathRes$testName${numberSuffix}_after.$ext"
    // fall back to the plain file when there is no "_after" test data
    if (!File(testDataPath + fileName).exists()) {
      fileName = "$additionalPrefixPathRes$testName${numberSuffix}.$ext"
    }
    fixture.checkResultByFile(fileName)
  }

  override fun assertStringItems(vararg items: String) {
    val strings = fixture.lookupElementStrings!!
    TestCase.assertNotNull(strings)
    // The lookup strings must equal items exactly, in the same order.
    UsefulTestCase.assertOrderedEquals(strings, *items)
  }
}
