/*
 * Declares a project service for reading types from an external TypeScript evaluation service,
 * building union types and deserializing JSON type bodies. DummyImpl reports itself disabled and
 * returns null from every method.
 */
package com.intellij.lang.typescript.resolve

import com.google.gson.JsonObject
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.types.JSTypeSource
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import kotlin.jvm.JvmStatic
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface TypeScriptCompilerEvaluationFacade {
  fun isEnabled(): Boolean

  fun getTypeFromService(element: PsiElement): JSType?

  fun createUnionType(typeSource: JSTypeSource, types: Collection<JSType>): JSType?

  fun deserializeType(body: JsonObject): JSType?

  class DummyImpl : TypeScriptCompilerEvaluationFacade {
    override fun isEnabled(): Boolean = false

    override fun getTypeFromService(element: PsiElement): JSType? = null

    override fun createUnionType(typeSource: JSTypeSource, types: Collection<JSType>): JSType? = null

    override fun deserializeType(body: JsonObject): JSType? = null
  }

  companion object {
    /**
     * Returns null unless the registered service reports itself enabled, so a null result means
     * the feature is off. DummyImpl is never returned through this accessor.
     */
    @JvmStatic
    fun getInstance(project: Project): TypeScriptCompilerEvaluationFacade? =
      project.service<TypeScriptCompilerEvaluationFacade>().takeIf { it.isEnabled() }
  }
}
