/*
 * Binds the abstract completion helper to a fixture by passing each file-loading call straight to
 * the fixture. tsconfig setup goes to TypeScriptTestUtil, tied to the fixture's
 * testRootDisposable. The class is open, so tests can override single steps.
 */
package com.intellij.javascript.debugger.com.intellij.lang.javascript

import com.intellij.lang.javascript.TypeScriptTestUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.testFramework.fixtures.CodeInsightTestFixture

open class JSCompletionTestHelperSimple(
  testName: String,
  fixture: CodeInsightTestFixture,
  defaultExtension: String, useAssertOnRecursionPreventionByDefault: Boolean,
  testClass: Class<*>,
  testDataPath: String,
  smartCompletionTests: Set<String>
) : JSCompletionTestHelperBase(testName, fixture, defaultExtension, useAssertOnRecursionPreventionByDefault, testClass, testDataPath, smartCompletionTests) {
  /**
   * This disposable is also the one that doCompleteForFiles uses for recursion assertions.
   */
  override val testRootDisposable: Disposable
    get() = fixture.testRootDisposable

  override fun forceDefaultTsConfig() {
    TypeScriptTestUtil.forceDefaultTsConfig(project, testRootDisposable)
  }

  /**
   * Options are passed as bare names, as the flag setters in the interface do.
   */
  override fun setTsConfigOptions(vararg options: String) {
    TypeScriptTestUtil.setTsConfigOptions(project, testRootDisposable, *options)
  }

  override fun configureByFile(fileName: String): PsiFile = fixture.configureByFile(fileName)

  override fun configureByFiles(vararg fileName: String): Array<PsiFile> = fixture.configureByFiles(*fileName)



  /**
   * Copies the file without opening it in an editor.
   */
  override fun copyFileToProject(fileName: String): VirtualFile = fixture.copyFileToProject(fileName)

  override fun copyDirectoryToProject(sourceFilePath: String, targetPath: String) {
    fixture.copyDirectoryToProject(sourceFilePath, targetPath)
  }


  override fun configureByText(fileName: String, text: String): PsiFile = fixture.configureByText(fileName, text)

  override fun configureFromTempProjectFile(fileName: String): PsiFile = fixture.configureFromTempProjectFile(fileName)
}
