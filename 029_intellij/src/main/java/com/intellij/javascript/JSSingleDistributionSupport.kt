/*
 * Declares the inspection IDs and path validator a distribution may provide, each nullable.
 * Callers obtain the registered implementation through `getInstance`, which looks it up as an
 * application service.
 */
package com.intellij.javascript

import com.intellij.lang.typescript.psi.TypeScriptReferencePathValidator
import com.intellij.openapi.components.service
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface JSSingleDistributionSupport {
  val annotatorInspectionId: String?

  val unusedImportsInspectionId: String?

  val smartCastInspectionId: String?

  val declarationAtScopeStartInspectionId: String?

  val typeReferencePathValidator: TypeScriptReferencePathValidator?

  companion object {
    @JvmStatic
    fun getInstance(): JSSingleDistributionSupport {
      return service<JSSingleDistributionSupport>()
    }
  }
}
