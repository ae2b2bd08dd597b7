/*
 * Sets up hybrid TypeScript type-engine tests. After the parent setup, it checks the test's
 * TypeScript version annotation and can write a tsconfig built from compilerOptions and
 * TsConfigOptions annotations. In CodeInsightFixture mode it can also start the TypeScript service
 * for evaluation. Subclasses control these steps by overriding compilerOptions, createTsConfig and
 * initTscOnSetup.
 */
package com.intellij.lang.javascript

import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceUtil
import com.intellij.lang.typescript.tsc.TsConfigOptions
import com.intellij.lang.typescript.tsc.TypeScriptServiceTestMixin
import com.intellij.polySymbols.testFramework.HybridTestCase
import com.intellij.polySymbols.testFramework.HybridTestMode

@Deprecated(
  "Use TypeScriptServiceModeTestCase for new tests that need TypeScript service modes.",
)
abstract class TypeScriptTypeEngineTestCase : HybridTestCase {
  /**
   * Both constructors turn on tsconfig creation and service startup, and subclasses can override
   * either flag to opt out.
   */
  constructor() : super() {
    createTsConfig = true
    initTscOnSetup = true
  }

  constructor(mode: HybridTestMode) : super(mode) {
    createTsConfig = true
    initTscOnSetup = true
  }

  open val compilerOptions: MutableMap<String, Any> = mutableMapOf()
  open val createTsConfig: Boolean
  open val initTscOnSetup: Boolean


  @Throws(Exception::class)
  override fun setUp() {
    super.setUp()
    TypeScriptServiceTestMixin.assumeTypeScriptVersionAnnotation(javaClass, getTestName(false), project)
    // If JSTestUtils finds no test method, this falls back to a public method named after the
    // test, and getMethod throws if that is missing too.
    val testMethod = JSTestUtils.getTestMethod(javaClass, getTestName(false)) ?: javaClass.getMethod(name)
    val hasTsConfigOptions: Boolean = javaClass.getAnnotation(TsConfigOptions::class.java) != null ||
                                      testMethod.getAnnotation(TsConfigOptions::class.java) != null
    // Outside CodeInsightFixture mode, a tsconfig is written only when the class or the test
    // method carries TsConfigOptions.
    if (createTsConfig && (mode == HybridTestMode.CodeInsightFixture || hasTsConfigOptions)) {
      TypeScriptServiceTestMixin.createTsConfig(myFixture, compilerOptions = compilerOptions, testClass = javaClass, testMethod = testMethod)
    }
    if (mode == HybridTestMode.CodeInsightFixture && initTscOnSetup) {
      TypeScriptServiceTestMixin.setUpTypeScriptService(myFixture, TypeScriptLanguageServiceUtil.TypeScriptUseServiceState.USE_FOR_EVALUATION)
    }
  }
}
