/*
 * Shows inline hints with the implied value of TypeScript enum members that have no initializer,
 * and lets a click write that value into the source. The collector visits each element, takes the
 * field's constant value, formats numbers in the style of the nearest earlier initialized field,
 * and places " = value" right after the member name. Each hint carries an
 * AddExplicitEnumValueAction holding the same text. On click, that action finds the enclosing enum
 * field and appends the value inside a write action wrapped in a command. The provider has no
 * settings, and its key, name, group and preview text register it with the inlay hints framework.
 */
package com.intellij.lang.typescript.editing

import com.intellij.codeInsight.hints.ChangeListener
import com.intellij.codeInsight.hints.FactoryInlayHintsCollector
import com.intellij.codeInsight.hints.ImmediateConfigurable
import com.intellij.codeInsight.hints.InlayGroup
import com.intellij.codeInsight.hints.InlayHintsCollector
import com.intellij.codeInsight.hints.InlayHintsProvider
import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.codeInsight.hints.NoSettings
import com.intellij.codeInsight.hints.SettingsKey
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.lang.javascript.JavaScriptSupportLoader
import com.intellij.lang.javascript.editing.PsiBasedHintAction
import com.intellij.lang.javascript.editing.createPresentationWithAction
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField
import com.intellij.lang.typescript.intentions.TypeScriptAddExplicitEnumValuesIntention
import com.intellij.lang.typescript.intentions.TypeScriptAddExplicitEnumValuesIntention.NumberFormat
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.ui.layout.panel
import com.intellij.util.ArrayUtil
import org.jetbrains.annotations.Nls
import javax.swing.JComponent

class TypeScriptEnumValuesInlayProvider : InlayHintsProvider<NoSettings> {
  companion object {
    val ourKey = SettingsKey<NoSettings>("ts.enum.hints")
  }

  override fun createSettings(): NoSettings = NoSettings()

  override fun getCollectorFor(file: PsiFile, editor: Editor, settings: NoSettings, sink: InlayHintsSink): InlayHintsCollector {
    return object : FactoryInlayHintsCollector(editor) {
      override fun collect(element: PsiElement, editor: Editor, sink: InlayHintsSink): Boolean {
        // Fields with an explicit initializer already show their value, so only fields without one
        // get a hint.
        if (element is TypeScriptEnumField && element.initializer == null) {
          val format = getNumberFormat(element)
          val constantValue = element.constantValue
          // Numeric values are converted to Int and rendered in the chosen format. Non-numeric
          // constants fall back to their string form, and a null result means no hint is shown.
          val value = constantValue.numericValue?.toInt()?.let { TypeScriptAddExplicitEnumValuesIntention.formatNumber(it, format) } ?: constantValue.asString
          if (value != null) {
            // Without a name identifier there is no offset to anchor the hint, so this element is
            // skipped while collection goes on.
            val offset = element.nameIdentifier?.textRange?.endOffset ?: return true
            // The leading space makes the hint read as "First = 0" next to the member name.
            val presentation = factory.roundWithBackground(factory.smallText(" = ${value}"))
            sink.addInlineElement(offset, true,
                                  createPresentationWithAction(presentation, element.project, JavaScriptSupportLoader.TYPESCRIPT,
                                                               this@TypeScriptEnumValuesInlayProvider,
                                                               AddExplicitEnumValueAction(value)), false)
          }
        }
        // Returning true keeps the collector visiting the rest of the tree.
        return true
      }
    }
  }

  class AddExplicitEnumValueAction(val string: @NlsSafe String) : PsiBasedHintAction(
      JavaScriptBundle.message("command.name.add.explicit.value", string)) {
    override fun runOnElement(project: Project, elementAtOffset: PsiElement) {
      // The click offset may land on a child token, so the nearest enclosing enum field is looked
      // up, and nothing happens if there is none.
      val field = PsiTreeUtil.getParentOfType(elementAtOffset, TypeScriptEnumField::class.java) ?: return
      // Changing PSI requires a write action, and the command groups the edit under a named entry
      // so it is undone as one step.
      CommandProcessor.getInstance().executeCommand(project, Runnable {
        WriteAction.run<RuntimeException> {
          TypeScriptAddExplicitEnumValuesIntention.appendEnumValue(field, string)
        }
      }, JavaScriptBundle.message("command.name.add.explicit.value", string), null)
    }
  }

  /** see the [TypeScriptAddExplicitEnumValuesIntention.getNumberFormat] */
  private fun getNumberFormat(element: TypeScriptEnumField): NumberFormat {
    // Dec is kept when the field is first or when no earlier field has an initializer.
    var format = NumberFormat.Dec
    //find any chain of prev. fields and find the format for them.
    val tsEnum = element.owner
    if (tsEnum != null) {
      val fields = tsEnum.fields
      val index = ArrayUtil.indexOf(fields, element)
      if (index > 0) {
        // Scans backward so the closest earlier initialized field decides the format. For example,
        // with fields A = 0x1, B, C, the hint for C follows A's format.
        for (i in index - 1 downTo 0) {
          val initializer = fields[i].initializer
          if (initializer != null) {
            format = TypeScriptAddExplicitEnumValuesIntention.getNumberFormat(initializer)
            break
          }
        }
      }
    }
    return format
  }

  override fun getName(): @Nls String {
    return JavaScriptBundle.message("numeric.enum.values")
  }

  override fun getKey(): SettingsKey<NoSettings> {
    return ourKey
  }

  override fun getGroup(): InlayGroup {
    return InlayGroup.VALUES_GROUP
  }

  override fun getPreviewText(): String {
    // Sample enum for the settings preview: First and Third get hints, and Second already has an
    // explicit value.
    return "enum Item {\n First,\n Second = 5,\n Third\n}"
  }

  override fun createConfigurable(settings: NoSettings): ImmediateConfigurable {
    return object : ImmediateConfigurable {
      override fun createComponent(listener: ChangeListener): JComponent {
        // The panel is empty because the provider has no options.
        val panel = panel {}
        return panel
      }
    }
  }
}
