/*
 * File reference context that keeps the default behaviour but gives its references the
 * PATH_MAPPING module weight, so they rank as path-mapping results.
 */
package com.intellij.lang.javascript.frameworks.modules

import com.intellij.javascript.JSModuleBaseReference
import com.intellij.lang.javascript.config.JSConfig
import com.intellij.lang.javascript.frameworks.modules.resolver.JSDefaultFileReferenceContext
import com.intellij.psi.PsiElement

open class MappingDefaultContext(
  str: String,
  host: PsiElement,
  jsConfig: JSConfig?,
) : JSDefaultFileReferenceContext(str, host, jsConfig) {
  override fun getReferencesWeight(): Int {
    return JSModuleBaseReference.ModuleTypes.PATH_MAPPING.weight()
  }
}
