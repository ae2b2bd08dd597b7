package com.intellij.lang.typescript.tsc

import com.intellij.lang.typescript.compiler.TypeScriptService
import com.intellij.lang.typescript.compiler.languageService.TypeScriptServerServiceImpl
import com.intellij.lang.typescript.lsp.TypeScriptGoLspService
import com.intellij.util.text.SemVer

/**
 * Matches the exact class only, so subclasses are excluded, unlike the is-check below.
 */
val defaultServicePredicate: (TypeScriptService) -> Boolean = { it.javaClass == TypeScriptServerServiceImpl::class.java }

/**
 * An empty minimum or an unknown version always passes, e.g. 5.3.0 against "5.9.0" fails.
 */
fun isTypeScriptVersionAtLeast(version: SemVer?, minimumVersion: String): Boolean =
  minimumVersion.isEmpty() || version == null || version >= SemVer.parseFromText(minimumVersion)

val servicePredicateForTsGo: (TypeScriptService) -> Boolean = { it is TypeScriptGoLspService }
