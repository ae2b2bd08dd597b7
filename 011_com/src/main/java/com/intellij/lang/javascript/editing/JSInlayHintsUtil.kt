package com.intellij.lang.javascript.editing

import com.intellij.codeInsight.hints.InlayHintsProvider
import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.lang.Language
import com.intellij.lang.javascript.JavaScriptSupportLoader
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project

/** Whether the language is TypeScript or a dialect of it. */
fun isTypeScript(language: Language): Boolean = language.isKindOf(JavaScriptSupportLoader.TYPESCRIPT)

/**
 * The hint with a menu of the actions, which a click on it opens. The language and provider name
 * the hints the menu belongs to.
 */
fun createPresentationWithAction(presentation: InlayPresentation,
                                 project: Project,
                                 language: Language,
                                 provider: InlayHintsProvider<*>,
                                 vararg actions: AnAction?): InlayPresentation {
  return PresentationWithActions(presentation, actions.filterNotNull())
}

/** A hint and the actions of the menu that a click on it opens; it shows as the hint. */
class PresentationWithActions(val presentation: InlayPresentation, val actions: List<AnAction>) : InlayPresentation {
  override fun toString(): String = presentation.toString()
}
