/*
 * Offers the reverse quick fix: it turns a named specifier into a default binding when the
 * module's single default export has the same name. For example, `import {foo} from './a'` becomes
 * `import foo from './a'` when the default export is named foo. isAvailable requires an error-free
 * declaration with no default binding and exactly one default export element. invoke repeats these
 * checks, except the error check, and also rejects an empty export name. It then inserts the
 * default binding in a write action and deletes the specifier with that name.
 */
package com.intellij.lang.javascript.validation.fixes

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier
import com.intellij.lang.ecmascript6.psi.JSExportAssignment
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.lang.javascript.psi.JSElement
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.util.PsiUtilCore
import org.jetbrains.annotations.Nls

class ES6ConvertSpecifierToDefaultFix(element: ES6ImportSpecifier) : LocalQuickFixAndIntentionActionOnPsiElement(element) {

  /**
   * The captured name is used only in the display text.
   */
  private val specifierName = StringUtil.notNullize(element.declaredName)

  override fun invoke(project: Project, file: PsiFile, editor: Editor?, startElement: PsiElement, endElement: PsiElement) {
    if (startElement !is ES6ImportSpecifier) return
    val declaration = startElement.declaration as? ES6ImportDeclaration ?: return
    val bindings = declaration.importedBindings
    // A declaration that already has a default binding is left unchanged.
    if (bindings.isNotEmpty()) return
    val defaultElement = findDefaultExportElement(declaration) ?: return
    val defaultElementName = getDefaultElementName(defaultElement) ?: return
    if (StringUtil.isEmpty(defaultElementName)) return
    // Add a default binding, then drop the specifier with the same name
    WriteAction.run<RuntimeException> {
      val binding = ES6ImportPsiUtil.insertBinding(declaration, defaultElementName) ?: return@run
      val newDeclaration = binding.declaration as? ES6ImportDeclaration ?: return@run
      // Matching uses referenceName, the name imported from the module, not a local alias.
      val specifier = newDeclaration.importSpecifiers.firstOrNull { it.referenceName == defaultElementName }
      specifier?.delete()
    }
  }

  override fun getText(): String {
    return JavaScriptBundle.message("es6.change.to.default.fix", specifierName)
  }

  @Nls
  override fun getFamilyName(): String {
    return text
  }

  override fun isAvailable(project: Project, file: PsiFile, startElement: PsiElement, endElement: PsiElement): Boolean {
    if (startElement !is ES6ImportSpecifier) return false
    val declaration = startElement.declaration as? ES6ImportDeclaration ?: return false
    val bindings = declaration.importedBindings
    if (bindings.isNotEmpty() || PsiUtilCore.hasErrorElementChild(declaration)) return false
    val defaultElement = findDefaultExportElement(declaration) ?: return false
    val defaultElementName = getDefaultElementName(defaultElement) ?: return false
    val name = startElement.referenceName
    // The specifier's imported name must equal the default export's name; the null-tolerant
    // comparison means a null name is never equal to a non-null one.
    return StringUtil.equals(name, defaultElementName)
  }

  private fun getDefaultElementName(element: JSElement): String? {
    if (element is JSExportAssignment) {
      // For an export assignment, the name comes from its stub-safe element, but only when that
      // element is a named element.
      return (element.stubSafeElement as? PsiNamedElement)?.name
    }
    return (element as? PsiNamedElement)?.name
  }

  private fun findDefaultExportElement(declaration: ES6ImportDeclaration): JSElement? {
    val elements = ES6PsiUtil.resolveDefaultExport(declaration)
    // If no default export or several are resolved, the result is null, so neither method
    // proceeds.
    return if (elements.size == 1) elements.iterator().next() as? JSElement else null;
  }
}
