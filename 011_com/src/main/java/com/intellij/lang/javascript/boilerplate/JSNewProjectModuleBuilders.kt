/*
 * Returns the registered web project templates that are React-like generators, sorted ascending by
 * their order() value.
 */
package com.intellij.lang.javascript.boilerplate

import com.intellij.ide.util.projectWizard.AbstractNewProjectStep
import com.intellij.ide.util.projectWizard.WebProjectTemplate
import com.intellij.lang.javascript.frameworks.react.ReactLikeProjectGenerator

fun collectReactGenerators(): List<WebProjectTemplate<*>> {
  return AbstractNewProjectStep.EP_NAME.extensions.filterIsInstance<WebProjectTemplate<*>>()
    .filter { it is ReactLikeProjectGenerator }
    .sortedBy { (it as ReactLikeProjectGenerator).order() }
}
