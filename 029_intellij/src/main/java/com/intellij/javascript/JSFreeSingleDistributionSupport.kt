/*
 * Returns null for every inspection ID and for the TypeScript reference path validator, so callers
 * receive no distribution-specific support.
 */
package com.intellij.javascript

import com.intellij.lang.typescript.psi.TypeScriptReferencePathValidator

class JSFreeSingleDistributionSupport : JSSingleDistributionSupport {
  override val annotatorInspectionId: String?
    get() = null

  override val unusedImportsInspectionId: String?
    get() = null

  override val smartCastInspectionId: String?
    get() = null

  override val declarationAtScopeStartInspectionId: String?
    get() = null

  override val typeReferencePathValidator: TypeScriptReferencePathValidator?
    get() = null
}
