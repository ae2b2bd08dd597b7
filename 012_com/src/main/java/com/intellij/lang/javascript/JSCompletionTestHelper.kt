/*
 * Declares the contract for a JavaScript/TypeScript completion test helper: project and fixture
 * access, tsconfig switches, file configuration, running completion and result assertions. Default
 * methods build file names from testName and defaultExtension and narrow every doTest and
 * doTestForFiles overload down to the four-argument doTestForFiles, which implementations supply.
 * tsconfig options are meant to be set before completion runs, because they change the project's
 * compiler settings.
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
  fun setUp()

  val testName: String
  val testRootDisposable: Disposable
  val project: Project
  val fixture: CodeInsightTestFixture
  val defaultExtension: String

  fun forceDefaultTsConfig()
  /**
   * Each switch passes one option name to setTsConfigOptions, so several switches can be combined
   * by calling them in turn.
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
  fun configureByFiles(vararg fileName: String): Array<PsiFile>
  fun configureFromTempProjectFile(): PsiFile {
    // The file name comes from PlatformTestUtil.getTestName with its lowercase flag set, not from
    // testName itself. For defaultExtension "ts" it yields that normalized name plus ".ts".
    val filePath = PlatformTestUtil.getTestName(testName, true) + "." + defaultExtension
    return configureFromTempProjectFile(filePath)
  }

  fun configureFromTempProjectFile(fileName: String): PsiFile

  /**
   * An empty suffix means the single file is testName plus "." plus the extension, and the result
   * is checked.
   */
  fun defaultTest(): Array<LookupElement>? = doTest("", defaultExtension)
  fun defaultTest(count: Int): Array<LookupElement>? = defaultTestForFiles(count)
  fun defaultTestForTwoFiles(): Array<LookupElement>? {
    // With testName "foo" and extension "js" this loads "foo.js" and "foo_2.js".
    return doTestForFiles(arrayOf(testName + "." + defaultExtension, testName + "_2." + defaultExtension), defaultExtension)
  }

  fun defaultTestForFiles(count: Int): Array<LookupElement>? =
    doTestForFiles(*JSTestUtils.getDefaultFileNames(count, defaultExtension) { testName })

  fun defaultTestForFiles(files: Array<String>): Array<LookupElement>? =
    doTestForFiles(files.map { it + "." + defaultExtension }.toTypedArray(), "", defaultExtension, false)

  fun doTest(nameSuffix: String, ext: String): Array<LookupElement>? =
    doTestForFiles(arrayOf<String>(testName + nameSuffix + "." + ext), nameSuffix, ext)

  fun doTestForFiles(vararg files: String): Array<LookupElement>? = doTestForFiles(arrayOf(*files), defaultExtension)
  fun doTestForFiles(files: Array<String>, ext: String): Array<LookupElement>? = doTestForFiles(files, "", ext)
  fun doTestForFiles(files: Array<String>, suffix: String, ext: String): Array<LookupElement>? =
    doTestForFiles(files, suffix, ext, true)

  /**
   * Every other doTest and doTestForFiles overload ends here. The suffix is passed along with the
   * file names, and checkResult decides whether the outcome is compared.
   */
  fun doTestForFiles(files: Array<String>, suffix: String, ext: String, checkResult: Boolean = true): Array<LookupElement>?

  fun complete(): Array<LookupElement>?
  fun doCompleteForFiles(vararg files: String): Array<LookupElement>?

  fun selectItem(item: LookupElement) = selectItem(item, '\u0000')
  fun selectItem(item: LookupElement, completionChar: Char)
  fun selectItemInCompletionList()

  /**
   * additionalPrefixPath is nullable, so callers may leave out the extra path segment.
   */
  fun checkResultByFile(numberSuffix: String, ext: String, additionalPrefixPath: String?)

  fun assertStringItems(vararg items: String)

  fun assertOwnAndObjectElements(lookupElements: Array<LookupElement>, vararg expectedOwnElements: String)
  fun assertOwnAndFunctionElements(lookupElements: Array<LookupElement>, vararg expectedOwnElements: String)
}
