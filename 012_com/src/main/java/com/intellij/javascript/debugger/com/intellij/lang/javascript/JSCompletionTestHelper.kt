/*
 * Defines the contract for JavaScript and TypeScript completion tests. Implementors supply the
 * test name, fixture, project, disposable and default extension, along with the file-loading,
 * completion and checking steps. The default methods turn the test name into file names and pass
 * them to the three-argument doTestForFiles, which returns the lookup elements shown. Every
 * tsconfig flag setter goes through setTsConfigOptions.
 */
package com.intellij.javascript.debugger.com.intellij.lang.javascript

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.lang.javascript.JSTestUtils
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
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
   * Each flag setter passes one option name to setTsConfigOptions.
   */
  fun setStrictNullChecks() = setTsConfigOptions("strictNullChecks")
  fun setNoLib() = setTsConfigOptions("noLib")
  fun setStrictBindCallApply() = setTsConfigOptions("strictBindCallApply")
  fun setNoImplicitThis() = setTsConfigOptions("noImplicitThis")
  fun setNoImplicitAny() = setTsConfigOptions("noImplicitAny")
  fun setTsConfigOptions(vararg options: String)


  fun copyFileToProject(fileName: String): VirtualFile
  fun copyDirectoryToProject(sourceFilePath: String, targetPath: String)

  fun configureByText(fileName: String, text: String): PsiFile

  fun configureByFile(fileName: String): PsiFile
  fun configureByFiles(vararg fileName: String): Array<PsiFile>

  fun configureFromTempProjectFile(fileName: String): PsiFile


  /**
   * Uses an empty suffix, so for testName "foo" and extension "ts" the only file is "foo.ts".
   */
  fun defaultTest(): Array<LookupElement?>? = doTest("", defaultExtension)
  fun defaultTest(count: Int): Array<LookupElement?>? = defaultTestForFiles(count)

  /**
   * For testName "foo" and extension "ts", the files are "foo.ts" and "foo_2.ts", in that order.
   */
  fun defaultTestForTwoFiles(): Array<LookupElement?>? = doTestForFiles(arrayOf<String>(testName + "." + defaultExtension, "${testName}_2.${defaultExtension}"), defaultExtension)


  fun defaultTestForFiles(count: Int): Array<LookupElement?>? {
    // The name list comes from JSTestUtils, and the !! throws if it returns null.
    val fileNames = JSTestUtils.getDefaultFileNames(count, defaultExtension) { testName }
    return doTestForFiles(*fileNames!!)
  }

  /**
   * The suffix is used both in the source file name and in the expected-result lookup.
   */
  fun doTest(nameSuffix: String, ext: String): Array<LookupElement?>? = doTestForFiles(arrayOf<String>("$testName$nameSuffix.$ext"), nameSuffix, ext)


  /**
   * Uses the default extension and an empty suffix.
   */
  fun doTestForFiles(vararg files: String): Array<LookupElement?>? = doTestForFiles(arrayOf(*files), defaultExtension)

  fun doTestForFiles(files: Array<String>, ext: String): Array<LookupElement?>? = doTestForFiles(files, "", ext)

  fun doTestForFiles(files: Array<String>, suffix: String, ext: String): Array<LookupElement?>?
  fun complete(): Array<LookupElement?>?
  fun doCompleteForFiles(vararg files: String): Array<LookupElement?>?
  fun selectItem(item: LookupElement) = selectItem(item, 0.toChar())
  fun selectItem(item: LookupElement, completionChar: Char)
  fun selectItemInCompletionList()
  fun checkResultByFile(numberSuffix: String, ext: String, additionalPrefixPath: String?)
  fun assertStringItems(vararg items: String?)
}
