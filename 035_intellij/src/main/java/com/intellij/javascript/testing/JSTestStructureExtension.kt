/*
 * Adds nodes for test suites and tests to the structure view of JavaScript test files, using test
 * structures already cached by the registered structure builders. getChildren walks each cached
 * structure through addChildren, which descends through tests enclosing the requested element and
 * emits a node for each test inside it. filterChildren then removes default children these test
 * nodes cover.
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

class JSTestStructureExtension : StructureViewExtension {
  override fun getCurrentEditorElement(editor: Editor?, parent: PsiElement?): Any? {
    return null
  }

  override fun getType(): Class<out PsiElement> {
    return JSElement::class.java
  }

  override fun filterChildren(currentChildren: MutableCollection<StructureViewTreeElement>, extensionChildren: MutableList<out StructureViewTreeElement>) {
    // With no test nodes there is nothing to cover, so the default children stay as they are.
    if (extensionChildren.isEmpty()) return

    val extPsiChildren = extensionChildren.mapNotNull { it.value as? PsiElement }

    // A default child is removed when it is not itself a test node but lies within a test node's
    // PSI element; children whose value is not a PSI element are always removed.
    currentChildren.removeIf {
      if (it.value is PsiElement) {
        !extensionChildren.contains(it) && extPsiChildren.firstOrNull { ext -> PsiTreeUtil.isAncestor(ext, it.value as PsiElement, false) } != null
      }
      else {
        true
      }
    }
  }

  override fun getChildren(element: PsiElement): Array<StructureViewTreeElement>? {
    val containingFile = element.containingFile as? JSFile ?: return null

    if (!containingFile.isTestFile()) return null

    val builders = JsTestFileIndexingHandler.getFileStructureBuilders()
    // Builders with nothing cached return null, and empty structures are skipped, so neither adds
    // nodes.
    val tests = builders.mapNotNull { it.fetchCachedTestFileStructure(containingFile) }.filter { !it.isEmpty }

    val result = mutableListOf<StructureViewTreeElement>()

    tests.forEach { structure ->
      structure.children.forEach { child ->
        addChildren(child, element, result)
      }
    }

    return result.toTypedArray()
  }

  private fun addChildren(child: AbstractTestStructureElement<*>,
                          element: PsiElement, result: MutableList<StructureViewTreeElement>) {
    val enclosingElement = child.enclosingPsiElement ?: return
    // If this test encloses the element, its own children are checked instead, so that only tests
    // lying inside the element become nodes.
    if (PsiTreeUtil.isAncestor(enclosingElement, element, false)) {
      child.children.forEach { test ->
        addChildren(test, element, result)
      }
    }
    else if (PsiTreeUtil.isAncestor(element, enclosingElement, false)) {
      // Tests with children get the group icon, leaf tests the plain test icon.
      val presentation = SimpleItemPresentation(child.name, null, if (child.children.size > 0) AllIcons.Nodes.TestGroup else AllIcons.Nodes.Test)
      val testElement: JSStructureViewElementBase = if (DialectDetector.isTypeScript(element)) TypeScriptStructureViewElement(enclosingElement, presentation) else JSStructureViewElement(enclosingElement, presentation)
      result.add(testElement)
    }
  }
}
