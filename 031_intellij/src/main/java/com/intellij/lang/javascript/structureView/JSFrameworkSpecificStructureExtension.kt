/*
 * Lets framework-specific code supply structure-view node providers for PSI elements. The static
 * accept returns the first registered extension that accepts the element, but only while a
 * registry flag is enabled.
 */
package com.intellij.lang.javascript.structureView

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.registry.Registry
import com.intellij.psi.PsiElement

import kotlin.jvm.JvmStatic

interface JSFrameworkSpecificStructureExtension {
  fun accept(element: PsiElement): Boolean
  fun findNodeProvider(element: PsiElement): JSFrameworkSpecificNodeProvider?

  companion object {
    val EP_NAME: ExtensionPointName<JSFrameworkSpecificStructureExtension> =
      ExtensionPointName.create("JavaScript.frameworkSpecificStructureViewExtension")

    @JvmStatic
    fun accept(element: PsiElement): JSFrameworkSpecificStructureExtension? {
      // With the flag off, no extension is consulted and the result is null.
      if (!Registry.`is`("js.structureview.frameworkSpecificStructureViewExtension.show")) {
        return null
      }
      return EP_NAME.extensionList.firstOrNull { it.accept(element) }
    }
  }
}
