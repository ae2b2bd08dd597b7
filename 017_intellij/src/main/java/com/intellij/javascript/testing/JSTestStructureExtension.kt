/*
 * Adds test suites and tests from cached test-file structures to the structure view of JavaScript
 * and TypeScript test files. `getChildren` walks down each cached structure to the tests lying
 * inside the given element and wraps them as view nodes. `filterChildren` then drops ordinary
 * nodes nested inside those tests. Returning null from `getCurrentEditorElement` leaves editor
 * selection to the default view.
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
import com.intellij.lang.javascript.structureView.SimpleItemPresentation
import com.intellij.lang.typescript.structureView.TypeScriptStructureViewElement
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil

class JSTestStructureExtension : StructureViewExtension {

  override fun getCurrentEditorElement(editor: Editor?, parent: PsiElement?): Any? {
    return null
  }

  override fun getType(): Class<out PsiElement> {
    return JSElement::class.java
  }

  override fun filterChildren(
    currentChildren: MutableCollection<StructureViewTreeElement>,
    extensionChildren: Array<out StructureViewTreeElement>?,
  ) {
    if (extensionChildren.isNullOrEmpty()) {
      return
    }
    // Holds the PSI behind each added test node.
    val psiElements = extensionChildren!!.asSequence().map { v -> v.value }.filterIsInstance<PsiElement>().toList()
    // A node is removed if it is not itself an added node and its element lies in, or is, an added
    // test's element.
    currentChildren.removeIf { child ->
      !extensionChildren.contains(child) &&
      psiElements.any { PsiTreeUtil.isAncestor(it, child.value as PsiElement, false) }
    }
  }

  override fun getChildren(element: PsiElement): Array<out StructureViewTreeElement>? {
    // Returning null means the element gets no extra children.
    val file = (element.containingFile as? JSFile)?.takeIf { it.isTestFile } ?: return null
    val structures = JsTestFileIndexingHandler.getFileStructureBuilders()
      .mapNotNull { it.fetchCachedTestFileStructure(file) }
      .filter { !it.isEmpty() }
    val result = mutableListOf<StructureViewTreeElement>()
    for (structure in structures) {
      for (child in structure.children) {
        addChildren(child, element, result)
      }
    }
    return result.toTypedArray()
  }

  private fun addChildren(
    child: AbstractTestStructureElement<AbstractTestStructureElement<*>>,
    element: PsiElement,
    result: MutableList<StructureViewTreeElement>,
  ) {
    if (child.enclosingPsiElement == null) {
      return
    }
    // The check is not strict, so a test whose element equals `element` is descended into, not
    // added. Its nested tests may lie within `element` and get added instead.
    if (PsiTreeUtil.isAncestor(child.enclosingPsiElement, element, false)) {
      for (test in child.children) {
        addChildren(test, element, result)
      }
    }
    else if (PsiTreeUtil.isAncestor(element, child.enclosingPsiElement, false)) {
      val presentation = SimpleItemPresentation(child.name, null,
                                                if (child.children.isNotEmpty()) AllIcons.Nodes.TestGroup else AllIcons.Nodes.Test)
      // The node type follows the dialect of `element`, not the test's own element.
      val testElement = if (DialectDetector.isTypeScript(element))
        TypeScriptStructureViewElement(child.enclosingPsiElement, presentation)
      else
        JSStructureViewElement(child.enclosingPsiElement, presentation)
      result.add(testElement)
    }
  }

}
