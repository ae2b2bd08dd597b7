/*
 * Quick fix that replaces a default import binding with a named import specifier of the same name.
 * isAvailable offers it only when the declaration has no error children, has no specifier with
 * that name yet, and the imported module exports a symbol with that name. invoke repeats that
 * check, then, inside a write action, inserts the specifier and deletes the matching default
 * binding. If insertion returns nothing, no binding is removed.
 */
package com.intellij.lang.javascript.validation.fixes

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.lang.javascript.psi.JSElement
import com.intellij.lang.javascript.psi.JSPsiElementBase
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiUtilCore

class ES6ConvertDefaultImportToSpecifierFix(element: ES6ImportedBinding) : LocalQuickFixAndIntentionActionOnPsiElement(element) {

  /**
   * Fixed when the fix is created; getText, isAvailable and invoke all use this value rather than
   * reading the element's name again.
   */
  val bindingName: String = StringUtil.notNullize(element.declaredName)

  override fun getText(): String = JavaScriptBundle.message("es6.change.to.named.import.fix", bindingName)

  /**
   * The family name equals the display text, so it also contains the binding name.
   */
  override fun getFamilyName(): String = text

  override fun invoke(project: Project,
                      file: PsiFile,
                      editor: Editor?,
                      startElement: PsiElement,
                      endElement: PsiElement) {
    // The cast and the non-null assertion below depend on this check, which rejects non-binding
    // elements and bindings without a declaration.
    if (!isAvailable(project, file, startElement, endElement)) return
    val declaration = (startElement as ES6ImportedBinding).declaration!!
    WriteAction.run<RuntimeException> {
      val info = ES6ImportPsiUtil.CreateImportExportInfo(bindingName, ES6ImportPsiUtil.ImportExportType.SPECIFIER)
      val specifier = ES6ImportPsiUtil.insertImportSpecifier(declaration, info) ?: return@run
      // The binding is searched for in the new specifier's own declaration, and only the first
      // binding whose name matches is deleted.
      val declaration1 = specifier.declaration ?: return@run
      val member = declaration1.importedBindings.find { bindingName == it.declaredName }
      member?.delete()
    }
  }

  override fun isAvailable(project: Project,
                           file: PsiFile,
                           startElement: PsiElement,
                           endElement: PsiElement): Boolean {
    if (startElement !is ES6ImportedBinding) return false
    val declaration = startElement.declaration ?: return false
    if (PsiUtilCore.hasErrorElementChild(declaration)) return false
    // A specifier that already has this name means the named import exists, so the fix is not
    // offered.
    val specifier = declaration.importSpecifiers.find {
      bindingName == it.referenceName
    }
    return (specifier == null && memberWithBindingNameIsAvailableFromModule(declaration))
  }

  private fun memberWithBindingNameIsAvailableFromModule(declaration: ES6ImportDeclaration): Boolean {
    val clause = declaration.fromClause ?: return false
    // The declaration must resolve to an external module that is a JSElement. Each JSElement that
    // the from clause resolves to is then searched for the name. The fix is offered if any
    // search's first result is an exported JSPsiElementBase.
    val module = ES6PsiUtil.findExternalModule(declaration)
    if (module !is JSElement) return false
    val resolveResults = clause.resolveReferencedElements().asSequence()
      .mapNotNull { it as? JSElement }
    return resolveResults.any result@{
      val symbols = ES6PsiUtil.resolveSymbolInModule(bindingName, declaration, it)
      val element = symbols.firstOrNull()?.element
      element is JSPsiElementBase && element.isExported
    }
  }
}
