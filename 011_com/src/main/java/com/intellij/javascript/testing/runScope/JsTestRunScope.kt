/*
 * Describes which JS tests a run configuration targets: a kind plus the directory, file and names
 * that kind uses. Instances are immutable and made through Builder; builder() seeds a new Builder
 * for deriving a changed copy. writeExternal and readExternal persist the scope in an XML element,
 * storing and restoring only the fields the kind uses, so unused fields come back as empty
 * defaults. validateForRunConfiguration checks the fields the kind requires.
 */
package com.intellij.javascript.testing.runScope

import com.intellij.execution.configurations.RuntimeConfigurationError
import com.intellij.execution.util.ProgramParametersConfigurator
import com.intellij.javascript.testing.JsTestConfigurationUtil
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.openapi.util.JDOMExternalizerUtil
import com.intellij.openapi.util.io.FileUtil
import org.jdom.Element
import java.util.Collections

class JsTestRunScope private constructor(builder: Builder) {

  val kind: JsTestRunScopeKind = builder.kind
  val testDirectoryPath: String = builder.testDirectoryPath
  val testFilePath: String = builder.testFilePath
  /**
   * A read-only view of the builder's list, so the scope cannot be changed through this property.
   */
  val testNames: List<String> = Collections.unmodifiableList(builder.testNames)

  fun builder(): Builder {
    return Builder(kind, testDirectoryPath, testFilePath, testNames)
  }

  fun writeExternal(element: Element) {
    JsTestConfigurationUtil.writeValue(element, TAG__SCOPE_KIND, kind.name)
    // Paths are stored with forward slashes whatever the OS, so the saved element reads the same
    // on every system.
    if (kind === JsTestRunScopeKind.DIRECTORY) {
      JsTestConfigurationUtil.writeValue(element, TAG__TEST_DIRECTORY,
                                         FileUtil.toSystemIndependentName(testDirectoryPath))
    }
    if (kind === JsTestRunScopeKind.TEST_FILE ||
        kind === JsTestRunScopeKind.SUITE ||
        kind === JsTestRunScopeKind.TEST) {
      JsTestConfigurationUtil.writeValue(element, TAG__TEST_FILE, FileUtil.toSystemIndependentName(testFilePath))
    }
    if (kind === JsTestRunScopeKind.SUITE ||
        kind === JsTestRunScopeKind.TEST) {
      // For SUITE and TEST the test-names element is always added, even when the list is empty, so
      // an empty element is written rather than none.
      val testNamesElement = Element(TAG__TEST_NAMES)
      if (testNames.isNotEmpty()) {
        JDOMExternalizerUtil.addChildrenWithValueAttribute(testNamesElement, TAG__TEST_NAME, testNames)
      }
      element.addContent(testNamesElement)
    }
  }

  /**
   * The defaults describe an ALL scope with empty paths and names. Each setter returns the
   * builder, so calls can be chained before build().
   */
  class Builder(
    var kind: JsTestRunScopeKind = JsTestRunScopeKind.ALL,
    var testDirectoryPath: String = "",
    var testFilePath: String = "",
    var testNames: List<String> = emptyList(),
  ) {
    fun kind(kind: JsTestRunScopeKind): Builder {
      this.kind = kind
      return this
    }

    fun testDirectoryPath(testDirectoryPath: String): Builder {
      this.testDirectoryPath = testDirectoryPath
      return this
    }

    fun testFilePath(testFilePath: String): Builder {
      this.testFilePath = testFilePath
      return this
    }

    fun testNames(testNames: List<String>): Builder {
      this.testNames = testNames
      return this
    }

    fun build(): JsTestRunScope {
      return JsTestRunScope(this)
    }
  }

  fun validateForRunConfiguration(expandMacrosInTestFilePath: Boolean) {
    if (kind === JsTestRunScopeKind.DIRECTORY) {
      JsTestConfigurationUtil.validatePath(true, "test directory", testDirectoryPath)
    } else if (kind === JsTestRunScopeKind.TEST_FILE ||
               kind === JsTestRunScopeKind.SUITE ||
               kind === JsTestRunScopeKind.TEST
    ) {
      // When macro expansion is on and expanding changes the path, meaning it holds macros, the
      // path check is skipped, since the unexpanded text is not a real path.
      if (!expandMacrosInTestFilePath || (testFilePath == ProgramParametersConfigurator.expandMacros(testFilePath))) {
        JsTestConfigurationUtil.validatePath(false, "test file", testFilePath)
      }
      // SUITE and TEST must name at least one test; an ALL scope passes with no checks.
      if (kind === JsTestRunScopeKind.SUITE && testNames.isEmpty()) {
        throw RuntimeConfigurationError(JavaScriptBundle.message("dialog.message.unspecified.suite.name"))
      } else if (kind === JsTestRunScopeKind.TEST && testNames.isEmpty()) {
        throw RuntimeConfigurationError(JavaScriptBundle.message("dialog.message.unspecified.test.name"))
      }
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }
    if (javaClass != other?.javaClass) {
      return false
    }
    other as JsTestRunScope
    // All four fields count, even those the kind ignores, so two ALL scopes with different
    // leftover file paths are not equal.
    return kind == other.kind &&
           testDirectoryPath == other.testDirectoryPath &&
           testFilePath == other.testFilePath &&
           testNames == other.testNames
  }

  override fun hashCode(): Int {
    // Combines the same four fields as equals with the usual 31 multiplier, so equal scopes get
    // equal hashes.
    var result = kind.hashCode()
    result = 31 * result + testDirectoryPath.hashCode()
    result = 31 * result + testFilePath.hashCode()
    result = 31 * result + testNames.hashCode()
    return result
  }

  companion object {
    private const val TAG__SCOPE_KIND = "scope-kind"
    private const val TAG__TEST_DIRECTORY = "test-directory"
    private const val TAG__TEST_FILE = "test-file"
    private const val TAG__TEST_NAMES = "test-names"
    private const val TAG__TEST_NAME = "test-name"

    fun readExternal(element: Element): JsTestRunScope {
      val builder = Builder()
      val scopeKind = readScopeKind(element)
      builder.kind(scopeKind)
      if (scopeKind === JsTestRunScopeKind.DIRECTORY) {
        // A missing value falls back to an empty string, matching the Builder default.
        builder.testDirectoryPath(JsTestConfigurationUtil.readValue(element, TAG__TEST_DIRECTORY) ?: "")
      }
      if (scopeKind === JsTestRunScopeKind.TEST_FILE ||
          scopeKind === JsTestRunScopeKind.SUITE ||
          scopeKind === JsTestRunScopeKind.TEST) {
        builder.testFilePath(JsTestConfigurationUtil.readValue(element, TAG__TEST_FILE) ?: "")
      }
      if (scopeKind === JsTestRunScopeKind.SUITE ||
          scopeKind === JsTestRunScopeKind.TEST) {
        builder.testNames(readTestNames(element))
      }
      return builder.build()
    }

    private fun readScopeKind(element: Element): JsTestRunScopeKind {
      val scopeKindStr = JsTestConfigurationUtil.readValue(element, TAG__SCOPE_KIND) ?: ""
      // valueOf throws for an absent (empty) or unrecognized kind name, and either case is read as
      // ALL.
      return try {
        JsTestRunScopeKind.valueOf(scopeKindStr)
      }
      catch (ignored: Exception) {
        JsTestRunScopeKind.ALL
      }
    }

    private fun readTestNames(parent: Element): List<String> {
      // A missing test-names element yields an empty list, which validation later rejects for
      // SUITE and TEST.
      val child = parent.getChild(TAG__TEST_NAMES) ?: return emptyList()
      return JDOMExternalizerUtil.getChildrenValueAttributes(child, TAG__TEST_NAME)
    }
  }
}

/** The setter form of [JsTestRunScope.Builder.kind] that Kotlin callers use. */
fun JsTestRunScope.Builder.setKind(kind: JsTestRunScopeKind): JsTestRunScope.Builder = kind(kind)
