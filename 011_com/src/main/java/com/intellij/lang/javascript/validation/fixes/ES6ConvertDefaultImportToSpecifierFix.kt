/*
 * Offers a quick fix on a default import binding that rewrites `import foo from './a'` as the
 * named import `import {foo} from './a'`. isAvailable decides whether the fix is offered, and
 * invoke runs the same check before editing. The check needs a well-formed import declaration with
 * no specifier of the same name, and a module from the from clause that exports that name. The
 * edit runs in a write action: it inserts the named specifier, then deletes the default binding
 * with that name.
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
   * The name is captured when the fix is built and is used for both the display text and the
   * matching; notNullize turns a null declared name into an empty string.
   */
  val bindingName: String = StringUtil.notNullize(element.declaredName)

  override fun getText(): String {
    return JavaScriptBundle.message("es6.change.to.named.import.fix", bindingName)
  }

  override fun getFamilyName(): String {
    // The family name is the text, so it includes the binding name.
    return text
  }

  override fun invoke(project: Project, file: PsiFile, editor: Editor?, startElement: PsiElement, endElement: PsiElement) {
    // invoke does nothing unless every availability condition still holds.
    if (!isAvailable(project, file, startElement, endElement)) return

    // isAvailable has just confirmed that both casts succeed.
    val declaration = (startElement as ES6ImportedBinding).declaration as ES6ImportDeclaration
    // Add a named specifier for the binding, then drop the default binding of the same name
    WriteAction.run<RuntimeException> {
      val targetImport = ES6ImportPsiUtil.CreateImportExportInfo(bindingName, ES6ImportPsiUtil.ImportExportType.SPECIFIER)
      val newImport = ES6ImportPsiUtil.insertImportSpecifier(declaration, targetImport) ?: return@run
      val newDeclaration = newImport.declaration as? ES6ImportDeclaration ?: return@run
      // The binding is looked up in the declaration that holds the inserted specifier, not through
      // the old reference.
      val newBinding = newDeclaration.importedBindings.firstOrNull { it.declaredName == bindingName }
      newBinding?.delete()
    }
  }

  override fun isAvailable(project: Project, file: PsiFile, startElement: PsiElement, endElement: PsiElement): Boolean {
    if (startElement !is ES6ImportedBinding) {
      return false
    }
    val declaration = startElement.declaration as? ES6ImportDeclaration ?: return false
    if (PsiUtilCore.hasErrorElementChild(declaration)) {
      return false
    }
    // If a specifier with this name already exists, the fix is not offered, so the edit never adds
    // a duplicate.
    val specifier = declaration.importSpecifiers.firstOrNull { bindingName == it.referenceName }
    return specifier == null && memberWithBindingNameIsAvailableFromModule(declaration)
  }

  private fun memberWithBindingNameIsAvailableFromModule(declaration: ES6ImportDeclaration): Boolean {
    val fromClause = declaration.fromClause ?: return false
    val parentModule = ES6PsiUtil.findExternalModule(declaration)
    if (parentModule !is JSElement) return false

    // The check succeeds when any element the from clause resolves to yields, as its first match
    // for the name, an exported element; for `./a` containing `export function foo`, binding `foo`
    // qualifies.
    return fromClause.resolveReferencedElements().asSequence()
      .mapNotNull { it as? JSElement }
      .any { namedEntity ->
        ES6PsiUtil.resolveSymbolInModule(bindingName, declaration, namedEntity)
          .firstOrNull()
          ?.element
          .let { it is JSPsiElementBase && it.isExported }
      }

  }
}
