/*
 * Runs JUnit 4 tests declared as @Test methods on interfaces, gathering them from a class's
 * interfaces and each superclass, wrapping them as runner children, and checking @Ignore on both
 * the interface method and a same-named declared method.
 */
package com.intellij.javascript.debugger.com.intellij.lang.javascript

import java.lang.reflect.Method
import org.junit.Test
import org.junit.runners.BlockJUnit4ClassRunner
import org.junit.runners.model.FrameworkMethod

  class FromInterfacesRunner(testClass: Class<*>) : BlockJUnit4ClassRunner(testClass) {
    override fun computeTestMethods(): List<FrameworkMethod> {
      return testMethods.map { FrameworkMethod(it) }
    }

    /**
     * Recomputed on every access.
     */
    val testMethods: List<Method>
      get() {
        return getTestMethods(testClass.javaClass)
      }

    // Collects @Test methods declared on the implemented interfaces, walking up the superclass chain
    private fun getTestMethods(javaClass: Class<*>): List<Method> {
      // Interface methods include those inherited from superinterfaces, and nothing is
      // deduplicated, so an interface implemented at two levels yields its tests twice.
      val selfMethods = javaClass.interfaces.flatMap { it.methods.asSequence() }.filter { it.isAnnotationPresent(Test::class.java) }
      val superClass = javaClass.superclass
      val superMethods = if (superClass != null) getTestMethods(superClass) else emptyList()
      return selfMethods + superMethods
    }

    override fun isIgnored(child: FrameworkMethod): Boolean {
      if (super.isIgnored(child)) {
        return true
      }
      return try {
        // Only a zero-argument method declared directly on that class matches; if none exists, the
        // test runs.
        super.isIgnored(FrameworkMethod(testClass.javaClass.getDeclaredMethod(child.name)))
      } catch (_: NoSuchMethodException) {
        false
      }
    }
  }
