/*
 * Provides a concrete completion test helper that forwards file setup to the
 * CodeInsightTestFixture and tsconfig changes to TypeScriptTestUtil. Those changes are registered
 * against the fixture's test root disposable, so their lifetime follows the fixture's. Everything
 * else comes from JSCompletionTestHelperBase, except two assertions that check how a lookup list
 * is laid out.
 */
package com.intellij.lang.javascript

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.Disposable
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.testFramework.fixtures.CodeInsightTestFixture
import junit.framework.TestCase.assertEquals
import junit.framework.TestCase.assertFalse
import junit.framework.TestCase.assertTrue

open class JSCompletionTestHelperSimple(testName: String,
                                        fixture: CodeInsightTestFixture,
                                        defaultExtension: String,
                                        useAssertOnRecursionPreventionByDefault: Boolean,
                                        testClass: Class<*>,
                                        testDataPath: String,
                                        smartCompletionTests: Set<String>)
  : JSCompletionTestHelperBase(testName, fixture, defaultExtension, useAssertOnRecursionPreventionByDefault, testClass, testDataPath,
                               smartCompletionTests) {

  override val testRootDisposable: Disposable
    get() = fixture.getTestRootDisposable()

  override fun forceDefaultTsConfig() {
    TypeScriptTestUtil.forceDefaultTsConfig(this.project, testRootDisposable)
  }

  override fun setTsConfigOptions(vararg options: String) {
    TypeScriptTestUtil.setTsConfigOptions(this.project, testRootDisposable, *options)
  }

  override fun configureByFile(fileName: String): PsiFile {
    return fixture.configureByFile(fileName)
  }

  override fun configureByFiles(vararg fileName: String): Array<PsiFile> {
    return fixture.configureByFiles(*fileName)
  }

  override fun copyFileToProject(fileName: String): VirtualFile {
    return fixture.copyFileToProject(fileName)
  }

  override fun copyDirectoryToProject() {
    // Copies the test-data directory named after testName into the project root ".".
    fixture.copyDirectoryToProject(testName, ".")
  }

  override fun configureByText(fileName: String, text: String): PsiFile {
    return fixture.configureByText(fileName, text)
  }

  override fun configureFromTempProjectFile(fileName: String): PsiFile {
    return fixture.configureFromTempProjectFile(fileName)
  }

  /**
   * Checks that the list begins with the given names and has exactly seven more entries. Each own
   * entry must be strictly matched, and the entry right after them must not be. With two own names
   * the list must hold nine entries, with index 2 not strictly matched. With no own names, index 0
   * must not be strictly matched.
   */
  override fun assertOwnAndObjectElements(lookupElements: Array<LookupElement>, vararg expectedOwnElements: String) {
    BaseJSCompletionTestCase.assertStartsWith(lookupElements, *expectedOwnElements)
    assertEquals(expectedOwnElements.size + 7, lookupElements.size)
    for (i in expectedOwnElements.indices) {
      assertTrue(BaseJSCompletionTestCase.isStrictMatched(lookupElements[i]))
    }
    assertFalse(BaseJSCompletionTestCase.isStrictMatched(lookupElements[expectedOwnElements.size]))
  }

  override fun assertOwnAndFunctionElements(lookupElements: Array<LookupElement>, vararg expectedOwnElements: String) {
    // The size check runs first, requiring sixteen entries beyond the own names. The list must
    // then start with the own names followed by "apply". For example, one own name needs seventeen
    // entries with "apply" at index 1. Only the own entries are checked for strict matching.
    assertEquals(expectedOwnElements.size + 16, lookupElements.size)
    BaseJSCompletionTestCase.assertStartsWith(lookupElements, *arrayOf<String>(*expectedOwnElements, "apply"))
    for (i in expectedOwnElements.indices) {
      assertTrue(BaseJSCompletionTestCase.isStrictMatched(lookupElements[i]))
    }

  }
}
