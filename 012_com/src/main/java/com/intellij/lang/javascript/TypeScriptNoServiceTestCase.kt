/*
 * Base test case whose setUp first passes the test class and test name to the TypeScript version
 * annotation check. It then creates a tsconfig from compilerOptions, but only when createTsConfig
 * is true and a TsConfigOptions annotation is present on the test class or the test method.
 */
package com.intellij.lang.javascript

import com.intellij.lang.typescript.tsc.TsConfigOptions
import com.intellij.lang.typescript.tsc.TypeScriptServiceTestMixin
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.fixtures.BasePlatformTestCase
import org.jetbrains.annotations.ApiStatus
import java.lang.reflect.Method

abstract class TypeScriptNoServiceTestCase : BasePlatformTestCase() {

  open val createTsConfig: Boolean = true

  @ApiStatus.Internal
  fun isOpenedInMyEditor(virtualFile: VirtualFile): Boolean = myFixture.isOpenedInMyEditor(virtualFile)

  open val compilerOptions: MutableMap<String, Any> = mutableMapOf()

  override fun setUp() {
    super.setUp()
    TypeScriptServiceTestMixin.assumeTypeScriptVersionAnnotation(javaClass, getTestName(false), project)

    // When JSTestUtils finds no test method, this falls back to the public method called name;
    // getMethod throws NoSuchMethodException if there is none.
    val testMethod: Method = JSTestUtils.getTestMethod(javaClass, getTestName(false)) ?: javaClass.getMethod(name)
    val hasTsConfigOptions = javaClass.getAnnotation(TsConfigOptions::class.java) != null
                             || testMethod.getAnnotation(TsConfigOptions::class.java) != null
    if (createTsConfig && hasTsConfigOptions) {
      TypeScriptServiceTestMixin.createTsConfig(myFixture, compilerOptions = compilerOptions, testClass = javaClass, testMethod = testMethod)
    }
  }
}
