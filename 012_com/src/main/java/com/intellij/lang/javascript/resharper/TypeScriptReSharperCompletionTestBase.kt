/*
 * Base for TypeScript completion tests that compare expected lookup names with the names
 * completion actually offers. setUp enables completion statistics for the test's lifetime, saves
 * the auto-complete setting and switches it off, and tearDown puts the saved value back.
 * beforeCompletion builds the JS indexes before each completion. shouldSkipItem drops lookup items
 * from the comparison, and skipTestForData accepts two known kinds of mismatch.
 */
package com.intellij.lang.javascript.resharper

import com.intellij.codeInsight.CodeInsightSettings
import com.intellij.codeInsight.completion.PrioritizedLookupElement
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.lang.javascript.JSTestUtils
import com.intellij.lang.javascript.completion.JSLookupPriority
import com.intellij.lang.resharper.tests.ReSharperCompletionTestCase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.statistics.StatisticsManager
import com.intellij.psi.statistics.impl.StatisticsManagerImpl
import com.intellij.testFramework.TestDataPath

abstract class TypeScriptReSharperCompletionTestBase : ReSharperCompletionTestCase() {

  /**
   * Holds the value read in setUp so tearDown can restore it, so setUp must run first.
   */
  private var myOldAutoCompleteCodeCompetion = false

  override fun setUp() {
    super.setUp()
    (StatisticsManager.getInstance() as StatisticsManagerImpl).enableStatistics(myFixture.testRootDisposable)
    myOldAutoCompleteCodeCompetion = CodeInsightSettings.getInstance().AUTOCOMPLETE_ON_CODE_COMPLETION
    CodeInsightSettings.getInstance().AUTOCOMPLETE_ON_CODE_COMPLETION = false
  }

  override fun tearDown() {
    // A failure while restoring is recorded as suppressed, and the finally block still runs the
    // base teardown.
    try {
      CodeInsightSettings.getInstance().AUTOCOMPLETE_ON_CODE_COMPLETION = myOldAutoCompleteCodeCompetion
    } catch (e: Exception) {
      addSuppressedException(e)
    } finally {
      super.tearDown()
    }
  }

  override fun beforeCompletion() {
    JSTestUtils.initJSIndexes(project)
  }

  /**
   * Empty here, so shouldSkipItem drops every item from a lib.*.d.ts file unless a subclass lists
   * that file name.
   */
  override fun getAllowLibDTs(): Array<String> = emptyArray()

  override fun skipTestForData(expectedNames: MutableSet<String>,
                               realNames: MutableSet<String>,
                               diff: MutableSet<String>): Boolean {
    // Example: expected {a, get, set}, real {a}, diff {get, set} gives a skip. Both orders are
    // checked because the set's iteration order is not fixed.
    if (expectedNames.size > realNames.size && diff.size == 2) {
      val arr = diff.toTypedArray()
      if (("get" == arr[0] && "set" == arr[1]) || ("set" == arr[0] && "get" == arr[1])) {
        return true
      }
    }
    // Example: expected {a}, real {a, number, void} leaves extras {number, void}, which are all
    // type keywords, so the test is skipped.
    if (realNames.size > expectedNames.size) {
      val diff2 = HashSet(realNames)
      diff2.removeAll(expectedNames)
      if (typeKeywords.containsAll(diff2)) {
        return true
      }
    }
    return false
  }

  override fun shouldSkipItem(element: LookupElement): Boolean {
    // This runs before the priority check, so "with" stays in the comparison even at the lowest
    // priority.
    if (lowPriorityKeywords.contains(element.lookupString)) return false
    if (element is PrioritizedLookupElement<*> && 
        (element as PrioritizedLookupElement<*>).priority <= JSLookupPriority.LOWEST_PRIORITY.priorityValue) {
      return true
    }
    val string = element.lookupString
    val s = element.toString()
    if (s.contains("JSImportCompletionUtil") || "indexedDB" == string || "Reflect" == string) {
      return true
    }
    val psiElement: PsiElement? = (element as LookupElement).psiElement
    if (psiElement != null) {
      val vFile: VirtualFile? = psiElement.containingFile.getVirtualFile()
      if (vFile != null) {
        val fileName = vFile.getName()
        var allowDTs = false
        for (a in getAllowLibDTs()) {
          if (a == fileName) {
            allowDTs = true
            break
          }
        }
        // Example: an item from lib.es5.d.ts is skipped unless getAllowLibDTs contains
        // "lib.es5.d.ts".
        if (!allowDTs && fileName.startsWith("lib.") && fileName.endsWith(".d.ts")) {
          return true
        }
      }
    }
    return es6KeywordsToIgnore.contains(string)
  }

  companion object {
    @JvmStatic
    fun findTestData(klass: Class<*>): String {
      return JSTestUtils.getTestDataPath() + "/resharper/CodeCompletion" +
             klass.getAnnotation(TestDataPath::class.java).value.removePrefix("\$R#_COMPLETION_TEST_ROOT")
    }

    private val es6KeywordsToIgnore: HashSet<String> =
      hashSetOf("await", "yield", "async", "import()", "undefined")

    private val lowPriorityKeywords: HashSet<String> = hashSetOf("with")

    private val typeKeywords: HashSet<String> = hashSetOf(
        "object",
        "abstract new", "never", "null", "undefined", "number", "void", "any", "typeof", "bigint", "keyof", "symbol",
        "string", "boolean", "unknown", "readonly")
  }
}
