/*
 * Structure-view filter that hides members a JavaScript element inherits from Object. isVisible
 * returns false only for an inherited element whose namespace has the qualified name "Object".
 * Every other node stays visible, including nodes that are not JSStructureViewElement. The filter
 * is identified by ID through getName.
 */
package com.intellij.lang.javascript.structureView;

import com.intellij.icons.AllIcons;
import com.intellij.ide.util.treeView.smartTree.ActionPresentation;
import com.intellij.ide.util.treeView.smartTree.ActionPresentationData;
import com.intellij.ide.util.treeView.smartTree.Filter;
import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class JSInheritedFromObjectFilter implements Filter {
  @NonNls
  public static final String ID = "HIDE_INHERITED_FROM_OBJECT";

  @Override
  public boolean isVisible(TreeElement treeNode) {
    if (treeNode instanceof JSStructureViewElement) {
      JSStructureViewElement jsStructureViewElement = (JSStructureViewElement)treeNode;
      if (jsStructureViewElement.isInherited()) {
        PsiElement value = jsStructureViewElement.getValue();
        // The namespace is read only from JSElementBase values, and any other value yields null
        // and stays visible. For example, an inherited member whose namespace name is "Object" is
        // hidden, while one inherited from "Foo" is kept.
        JSQualifiedName qName = (value instanceof JSElementBase) ? ((JSElementBase)value).getNamespace() : null;
        if (qName != null && "Object".equals(qName.getQualifiedName())) return false;
      }
    }
    return true;
  }

  @Override
  @NotNull
  public ActionPresentation getPresentation() {
    // Uses the label from the message bundle, no description and the JSON Object icon.
    return new ActionPresentationData(JSBundle.message("action.structureview.show.object.inherited"), null, AllIcons.Json.Object);
  }

  @Override
  @NotNull
  public String getName() {
    return ID;
  }

  @Override
  public boolean isReverted() {
    return true;
  }
}
