/*
 * Converts a compiler union type into the JS type model. Its member types are converted one by
 * one, and the whole union is tagged with a type source taken from the declaring symbol.
 */
package com.intellij.javascript.types.impl

import com.intellij.javascript.types.TSUnionType
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.types.JSCompositeTypeFactory
import com.intellij.lang.javascript.psi.types.JSTypeSource
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory
import com.intellij.lang.typescript.tsc.gen.UnionType
import com.intellij.openapi.project.Project

internal class TSUnionTypeImpl(tscType: UnionType, project: Project)
  : TSUnionOrIntersectionTypeImpl(tscType, project), TSUnionType {
  override fun asJSType(): JSType {
    // The source comes from the first PSI declaration of the type's symbol.
    // EMPTY_TS_EXPLICITLY_DECLARED is used when there is no symbol or no declaration resolves.
    val jsTypeSource = symbol?.findPsiDeclarations()?.firstOrNull()?.let { JSTypeSourceFactory.createTypeSource(it) }
                       ?: JSTypeSource.EMPTY_TS_EXPLICITLY_DECLARED

    // Each member is converted recursively, so nested unions and intersections are converted
    // through their own asJSType.
    return JSCompositeTypeFactory.createUnionType(jsTypeSource, types.map { it.asJSType() })
  }
}
