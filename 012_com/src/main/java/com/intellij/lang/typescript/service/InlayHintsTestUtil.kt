package com.intellij.lang.typescript.service

import com.intellij.codeInsight.hints.InlineInlayRenderer
import com.intellij.codeInsight.hints.declarative.DeclarativeInlayHintsSettings
import com.intellij.codeInsight.hints.declarative.PsiPointerInlayActionPayload
import com.intellij.codeInsight.hints.declarative.impl.inlayRenderer.DeclarativeInlayRenderer
import com.intellij.codeInsight.hints.declarative.impl.views.CapturedPointInfo
import com.intellij.codeInsight.hints.declarative.impl.views.TextInlayPresentationEntry
import com.intellij.lang.typescript.editing.TypeScriptInlayParameterHintsProvider
import com.intellij.lang.typescript.editing.TypeScriptServiceInlayHintsService
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.util.Disposer
import com.intellij.testFramework.fixtures.CodeInsightTestFixture
import java.awt.event.MouseEvent

/**
 * Each non-null argument is written into the settings and the value it replaced is remembered,
 * while a null argument leaves that setting alone and is skipped on restore. All three maps are
 * restored by one callback tied to testRootDisposable, so the changes last until that disposable
 * is disposed.
 */
fun CodeInsightTestFixture.configureJSInlayHints(
  showForShortHandFunctionsOnlyParamTypes: Boolean? = false,
  showForParamTypes: Boolean? = false,
  includeWhenArgumentMatchesName: Boolean? = false,
  showForVariablesAndFieldsTypes: Boolean? = false,
  includeWhenVariableTypeMatchesName: Boolean? = false,
  showForFunctionReturnTypes: Boolean? = false,
  showForEnumValues: Boolean? = false,
  showForMethodChains: Boolean? = false,
  showForLiteralParamNames: Boolean? = false,
  showForNonLiteralParamNames: Boolean? = false,
  showForTaggedTemplateParamNames: Boolean? = false
) {
  val hintsSettings = DeclarativeInlayHintsSettings.getInstance()

  // These keys are options of the "ts.type.hints" provider. Each map value ends up as the
  // setting's previous state, or null when the argument was null.
  val declarativeHintsInlayProviderParamsToRestore = mapOf(
    "non.paren.single.param" to showForShortHandFunctionsOnlyParamTypes,
    "parameters.in.parens" to showForParamTypes,
    "include.when.variable.type.matches.name" to includeWhenVariableTypeMatchesName,
    "variables.and.fields" to showForVariablesAndFieldsTypes,
    "function.returns" to showForFunctionReturnTypes,
  ).mapValues { (name, value) ->
    if (value != null) {
      val curVal = hintsSettings.isOptionEnabled(name, "ts.type.hints")
      hintsSettings.setOptionEnabled(name, "ts.type.hints", value)
      // isOptionEnabled can return null for an option with no stored state, which is recorded as
      // false so that restore turns it off.
      curVal ?: false
    }
    else null
  }

  val optionsToRestore = mapOf(
    TypeScriptInlayParameterHintsProvider.NAMES_FOR_LITERAL_ARGS to showForLiteralParamNames,
    TypeScriptInlayParameterHintsProvider.NAMES_FOR_ALL_ARGS to showForNonLiteralParamNames,
    TypeScriptInlayParameterHintsProvider.WHEN_ARGUMENT_MATCHES_NAME to includeWhenArgumentMatchesName,
    TypeScriptInlayParameterHintsProvider.NAMES_FOR_TAGGED_TEMPLATES to showForTaggedTemplateParamNames,
  ).mapValues { (option, value) ->
    if (value != null) {
      // The current value must be read before set overwrites it, or the original could not be
      // restored.
      val curVal = option.get()
      option.set(value)
      curVal
    }
    else null
  }

  // Unlike the maps above, these entries switch whole providers on or off rather than single
  // options.
  val providersToRestore = mapOf(
    "ts.enum.hints" to showForEnumValues,
    "ts.chain.hints" to showForMethodChains,
  ).mapValues { (name, value) ->
    if (value != null) {
      val curState = hintsSettings.isProviderEnabled(name)
      hintsSettings.setProviderEnabled(name, value)
      curState ?: false
    }
    else null
  }

  // On disposal, only entries whose argument was non-null are written back. Settings left
  // untouched by the call keep whatever state they have by then.
  Disposer.register(testRootDisposable) {
    declarativeHintsInlayProviderParamsToRestore.forEach { (key, value) ->
      if (value != null) {
        hintsSettings.setOptionEnabled(key, "ts.type.hints", value)
      }
    }
    optionsToRestore.forEach { (option, value) ->
      if (value != null) {
        option.set(value)
      }
    }
    providersToRestore.forEach { (key, value) ->
      if (value != null) {
        hintsSettings.setProviderEnabled(key, value)
      }
    }
  }
}

fun CodeInsightTestFixture.testTSServiceInlayHints(clickLastSegmentOfFirstHint: Boolean = false) {
  TypeScriptServiceInlayHintsService.testInlayHints(this.testRootDisposable)

  // This flag is captured by the rendering lambda so that only the first declarative inlay it
  // receives is clicked. It is cleared after the click.
  var toClick = clickLastSegmentOfFirstHint

  this.testInlays(
    {
      // we click on the first hint only
      val renr = it.renderer
      when (renr) {
        is DeclarativeInlayRenderer -> {
          if (toClick) {
            @Suppress("UNCHECKED_CAST")
            (it as Inlay<DeclarativeInlayRenderer>).clickLast(this)
            toClick = false
          }
          // In the same call, the click happens before rendering, so the text is produced after
          // the click.
          renr.renderPresentation() // only "text" parts are rendered
        }
        is InlineInlayRenderer -> renr.toString()
        else -> renr.toString()
      }
    },
    {
      val renr = it.renderer
      // The filter keeps only declarative and inline renderers, so inlays with any other renderer
      // are excluded.
      renr is DeclarativeInlayRenderer || renr is InlineInlayRenderer
    },
  )
}

fun DeclarativeInlayRenderer.renderPresentation(): String {
  // Each entry is cast to TextInlayPresentationEntry, so a presentation holding any other entry
  // type throws ClassCastException. Text parts are joined with no separator.
  return presentationList.entries.joinToString("") {
    it as TextInlayPresentationEntry
    val text = it.text
    val clPt = it.clickArea
    val pyld = clPt?.actionData?.payload
    val pointer = (pyld as? PsiPointerInlayActionPayload)?.pointer
    // A missing pointer, file or path yields false here.
    val isLib = pointer?.virtualFile?.path?.contains("/lib.") ?: false

    // An entry's range is appended only when its click payload is a PSI pointer into a file whose
    // path does not contain "/lib.". For example, text "x" with a pointer range into a project
    // file gives "x" followed by that range, while a null range appends nothing.
    text + (if(isLib || pointer == null) "" else pointer.range ?: "")
  }
}

private fun Inlay<out DeclarativeInlayRenderer>.clickLast(fixture: CodeInsightTestFixture) {
  val editor = fixture.editor
  // The synthetic event has coordinates 0,0, no modifiers and a click count of 0. It exists only
  // to build the EditorMouseEvent below.
  val mouseEvent = MouseEvent(
    editor.contentComponent,
    0,
    0, 0, 0, 0, 0, false, 0
  )

  val renr = renderer
  val pl = renr.presentationList
  // The click target is the last presentation entry, and last() throws if the list is empty.
  val point = CapturedPointInfo(pl, pl.entries.last())

  renr.interactionHandler.handleLeftClick(
    this,
    point,
    EditorMouseEvent(editor, mouseEvent, editor.getMouseEventArea(mouseEvent)),
    false
  )
}
