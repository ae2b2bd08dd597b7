/*
 * Declares the operations a JavaScript completion test needs: project and fixture access, tsconfig
 * switches, copying and opening test files, running completion, picking a lookup item and
 * comparing the editor with expected files. The default methods all lead into the one abstract
 * doTestForFiles(files, suffix, ext). File names are built as testName plus an optional suffix
 * plus "." and the extension. The tsconfig shorthands each forward one option name to
 * setTsConfigOptions.
 */
package com.intellij.lang.javascript

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.testFramework.PlatformTestUtil
import com.intellij.testFramework.fixtures.CodeInsightTestFixture

interface JSCompletionTestHelper {
  val testName: String
  val testRootDisposable: Disposable
  val project: Project
  val fixture: CodeInsightTestFixture
  val defaultExtension: String

  fun setUp()
  fun forceDefaultTsConfig()
  /**
   * Each shorthand passes a single option name and leaves its meaning to the implementation of
   * setTsConfigOptions.
   */
  fun setStrictNullChecks() = setTsConfigOptions("strictNullChecks")
  fun setNoLib() = setTsConfigOptions("noLib")
  fun setStrictBindCallApply() = setTsConfigOptions("strictBindCallApply")
  fun setNoImplicitThis() = setTsConfigOptions("noImplicitThis")
  fun setNoImplicitAny() = setTsConfigOptions("noImplicitAny")
  fun setTsConfigOptions(vararg options: String)
  fun copyFileToProject(fileName: String): VirtualFile
  fun copyDirectoryToProject()

  fun configureByText(fileName: String, text: String): PsiFile

  fun configureByFile(fileName: String): PsiFile

  fun configureByFiles(vararg fileName: String): Array<PsiFile?>

  fun configureFromTempProjectFile(): PsiFile {
    // The name goes through PlatformTestUtil.getTestName before the default extension is appended,
    // so it can differ from the raw testName that doTest uses.
    val fileName = PlatformTestUtil.getTestName(testName, true) + "." + defaultExtension
    return configureFromTempProjectFile(fileName)
  }

  fun configureFromTempProjectFile(fileName: String): PsiFile

  /**
   * With testName "foo" and defaultExtension "js" this runs on the single file "foo.js", with an
   * empty suffix for the result check.
   */
  fun defaultTest(): Array<LookupElement?>? = doTest("", defaultExtension)

  fun defaultTest(count: Int): Array<LookupElement?>? = defaultTestForFiles(count)

  fun defaultTestForTwoFiles(): Array<LookupElement?>? {
    // With testName "foo" and extension "js" this gives "foo.js" and "foo_2.js"; the first is the
    // file edited in the editor.
    val ss = arrayOf<String>(testName + "." + defaultExtension, testName + "_2." + defaultExtension)
    return doTestForFiles(ss, defaultExtension)
  }

  fun defaultTestForFiles(count: Int): Array<LookupElement?>? {
    // The lambda ignores its Boolean argument and always supplies testName as the base name.
    val fileNames = JSTestUtils.getDefaultFileNames(count, defaultExtension) { _: Boolean -> testName }
    return doTestForFiles(*fileNames)
  }

  fun doTest(nameSuffix: String, ext: String): Array<LookupElement?>? {
    val ss = arrayOf<String>(testName + nameSuffix + "." + ext)
    // The suffix is passed on so that the expected-result file name carries it too.
    return doTestForFiles(ss, nameSuffix, ext)
  }

  fun doTestForFiles(vararg files: String): Array<LookupElement?>? = doTestForFiles(arrayOf(*files), defaultExtension)

  fun doTestForFiles(files: Array<String>, ext: String): Array<LookupElement?>? = doTestForFiles(files, "", ext)
  /**
   * This is the abstract overload that every other doTest and defaultTest variant ends in.
   */
  fun doTestForFiles(files: Array<String>, suffix: String, ext: String): Array<LookupElement?>?

  fun complete(): Array<LookupElement?>?
  fun doCompleteForFiles(vararg files: String): Array<LookupElement?>?
  fun selectItem(item: LookupElement) {
    // The NUL character is passed as the completion char, and the two-argument overload decides
    // how to handle it.
    selectItem(item, '\u0000')
  }

  fun selectItem(item: LookupElement, completionChar: Char)
  fun selectItemInCompletionList()

  fun checkResultByFile(
    numberSuffix: String,
    ext: String,
    additionalPrefixPath: String?,
  )

  fun assertStringItems(vararg items: String)

  fun assertOwnAndObjectElements(
    lookupElements: Array<LookupElement?>,
    vararg expectedOwnElements: String,
  )

  fun assertOwnAndFunctionElements(lookupElements: Array<LookupElement?>, vararg expectedOwnElements: String)
}
