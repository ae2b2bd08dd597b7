/*
 * Adds tests and test groups from cached test-file structures to the structure view of JS test
 * files, and prunes ordinary children they cover. getChildren gathers, for a given element, the
 * test elements lying directly inside it, descending through test elements that enclose it.
 * filterChildren then removes existing children that fall inside any added element's PSI, while
 * keeping the added elements themselves.
 */
package com.intellij.javascript.testing

import com.intellij.icons.AllIcons
import com.intellij.ide.structureView.StructureViewExtension
import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.javascript.testFramework.AbstractTestStructureElement
import com.intellij.javascript.testFramework.JsTestFileIndexingHandler
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.psi.JSElement
import com.intellij.lang.javascript.psi.JSFile
import com.intellij.lang.javascript.structureView.JSStructureViewElement
import com.intellij.lang.javascript.structureView.JSStructureViewElementBase
import com.intellij.lang.javascript.structureView.SimpleItemPresentation
import com.intellij.lang.typescript.structureView.TypeScriptStructureViewElement
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil

internal class JSTestStructureExtension : StructureViewExtension {
  /**
   * No editor-position tracking is offered; null leaves selection to the view's other providers.
   */
  override fun getCurrentEditorElement(editor: Editor?, parent: PsiElement?): Any? = null

  override fun getType(): Class<out PsiElement?> = JSElement::class.java

  override fun filterChildren(currentChildren: MutableCollection<StructureViewTreeElement>, extensionChildren: List<StructureViewTreeElement>) {
    if (extensionChildren.isEmpty()) return
    val psiElements: List<PsiElement> = extensionChildren.mapNotNull { arg: StructureViewTreeElement ->
      (arg.getValue() as? PsiElement)
    }
    // Drops children nested in the extension's elements, and children without a PSI value
    currentChildren.removeIf { child: StructureViewTreeElement ->
      if (child.getValue() is PsiElement) {
        // A PSI-backed child is removed only if it is not one of the extension's children and some
        // extension PSI encloses it, where being equal also counts because the ancestor check is
        // non-strict.
        return@removeIf !extensionChildren.contains(child) && psiElements.firstOrNull { enclosingElement: PsiElement ->
          PsiTreeUtil.isAncestor(
            enclosingElement,
            child.getValue() as PsiElement, false
          )
        } != null
      }
      true
    }
  }

  override fun getChildren(element: PsiElement): Array<StructureViewTreeElement>? {
    val file = element.getContainingFile() as? JSFile
    if (file == null || !file.isTestFile()) {
      return null
    }
    val structures = JsTestFileIndexingHandler.getFileStructureBuilders()
      .mapNotNull { structureBuilder -> structureBuilder.fetchCachedTestFileStructure(file) }
      .filter { structure -> !structure.isEmpty }
    val result: MutableList<StructureViewTreeElement> = ArrayList()
    for (structure in structures) {
      for (child in structure.getChildren()) {
        addChildren(child, element, result)
      }
    }
    return result.toTypedArray<StructureViewTreeElement>()
  }

  /**
   * If this test element encloses `element`, the search moves into its children; if it lies inside
   * `element`, it is added without recursing; otherwise it is skipped. For a file element, a
   * top-level group is added but its nested tests are not. For that group's own PSI, the
   * non-strict check descends, so its tests are added.
   */
  private fun addChildren(child: AbstractTestStructureElement<*>, element: PsiElement, result: MutableList<StructureViewTreeElement>) {
    if (child.enclosingPsiElement == null) return
    if (PsiTreeUtil.isAncestor(child.enclosingPsiElement, element, false)) {
      for (test in child.getChildren()) {
        addChildren(test, element, result)
      }
      return
    }
    if (!PsiTreeUtil.isAncestor(element, child.enclosingPsiElement, false)) return
    // Elements that have children get the group icon; leaves get the single-test icon.
    val presentation = SimpleItemPresentation(child.getName(), null, if (child.getChildren().size > 0) AllIcons.Nodes.TestGroup else AllIcons.Nodes.Test)
    // The view element type follows the dialect of `element`, so TypeScript files get TypeScript
    // structure elements.
    val testElement: JSStructureViewElementBase = if (DialectDetector.isTypeScript(element))
      TypeScriptStructureViewElement(child.enclosingPsiElement, presentation)
    else
      JSStructureViewElement(child.enclosingPsiElement, presentation)
    result.add(testElement)
  }
}
