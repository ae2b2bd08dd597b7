package com.intellij.lang.javascript.resharper

import com.intellij.javascript.library.JSLibraryVersions
import com.intellij.lang.javascript.JSTestUtils
import com.intellij.lang.javascript.psi.resolve.JSResolveResult
import com.intellij.lang.resharper.tests.ReSharperParameterizedTestCase
import com.intellij.lang.resharper.tests.ReSharperResolveTest
import com.intellij.lang.resharper.tests.ReSharperTestBase
import com.intellij.lang.resharper.tests.ReSharperTestUtil
import com.intellij.lang.resharper.tests.ResolveStatus
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.psi.ResolveResult
import com.intellij.testFramework.Parameterized
import com.intellij.testFramework.TestDataPath
import org.junit.runner.RunWith

@RunWith(Parameterized::class)
abstract class JSReSharperSymbolResolveTestBase : ReSharperParameterizedTestCase() {

  open protected fun getExtraFiles(): Map<String, Array<String>> {
    return emptyMap()
  }

  open protected fun doBefore() {
  }

  @Throws(Exception::class)
  override fun doSingleTest(testFile: String, path: String) {
    // Mocking comes before doBefore, so subclass setup already sees the TS5 library version.
    JSLibraryVersions.mockTS5(testRootDisposable)
    doBefore()
    doReSharperTest()
  }

  final override fun createTestOptions(): ReSharperTestBase.ReSharperTestOptions {
    // The current test file's extension goes into the options, so myTestFile must already be set
    // here.
    return ReSharperTestBase.ReSharperTestOptions(
      FileUtilRt.getExtension(myTestFile!!),
      getExtraFiles(),
      testDataPath
    )
  }

  @Throws(Exception::class)
  open protected fun doReSharperTest() {
    ReSharperResolveTest(getName(), myFixture, createTestOptions())
      .doTest(
        { this.configureIndexes() },
        Companion::modifyResolveStatus,
        Companion::filterResults)
  }

  final override fun configureIndexes() {
    JSTestUtils.initJSIndexes(getProject())
  }

  companion object {
    @Parameterized.Parameters(name = "{0}")
    @JvmStatic
    @Throws(Exception::class)
    fun testNames(klass: Class<*>): List<String> {
      // Only names ending in .js or .ts become test parameters; other files in the data folder are
      // dropped.
      return ReSharperTestUtil.getTestParamsFromSubPath(callFindTestData(klass))
        .filter { testFile: String -> testFile.endsWith(".js") || testFile.endsWith(".ts") }
    }

    @JvmStatic
    fun findTestData(klass: Class<*>): String {
      return JSTestUtils.getTestDataPath() +
             "/resharper" +
             klass.getAnnotation(TestDataPath::class.java).value.removePrefix("\$R#_SYMBOL_RESOLVE_TEST_ROOT")
    }

    private fun modifyResolveStatus(results: Array<ResolveResult>, resolveStatus: ResolveStatus): ResolveStatus {
      var resolveStatus = resolveStatus
      // A single JS result that still carries a problem kind counts as unresolved, even if the
      // incoming status said otherwise.
      if (results.size == 1 && results[0] is JSResolveResult) {
        val result = results[0] as JSResolveResult
        if (result.getResolveProblemKind() != null) {
          resolveStatus = ResolveStatus.NOT_RESOLVED
        }
      }
      if (resolveStatus == ResolveStatus.MULTIPLE_CANDIDATES) {
        // Several candidates are turned into OK only when every one is a JSResolveResult without a
        // problem kind.
        val all = results.all { r: ResolveResult -> r is JSResolveResult && r.getResolveProblemKind() == null }
        if (all) {
          resolveStatus = ResolveStatus.OK
        }
      }
      return resolveStatus
    }

    private fun filterResults(expected: ResolveStatus, actualRange: TextRange, actual: ResolveStatus, text: String, refText: String): Boolean {
      if (expected != actual) {
        // A status mismatch on the references "0" or "1" returns true.
        if (refText == "0" || refText == "1") {
          return true
        }
      }
      // Primitive type names that resolve to several candidates where OK was expected also return
      // true.
      if ((refText == "string" || refText == "number" || refText == "boolean") &&
          actual == ResolveStatus.MULTIPLE_CANDIDATES &&
          expected == ResolveStatus.OK
      ) {
        return true
      }
      // Any reference starting with "./" returns true whatever the statuses are.
      if (refText.startsWith("./")) {
        return true
      }
      if (expected != actual) {
        // On a mismatch, checks whether the reference is the name in module "name": for text
        // module "foo" and range 8..11, modOffset is 0 and endOffset 12, so the substring is
        // module "foo" when the text is longer than 12.
        val modOffset = actualRange.getStartOffset() - 8
        val endOffset = actualRange.getEndOffset() + 1
        if (modOffset >= 0 && endOffset < text.length) {
          val s = text.substring(modOffset, endOffset)
          if (s == "module \"" + refText + "\"") {
            return true
          }
        }
      }
      return false
    }
  }
}
