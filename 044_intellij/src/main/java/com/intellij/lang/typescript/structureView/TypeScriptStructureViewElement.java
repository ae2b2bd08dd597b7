/*
 * Builds TypeScript nodes for the structure view on top of the JavaScript structure view element.
 * It supplies a TypeScript presentation, and every child it creates is also a TypeScript element.
 * Constructor parameters are offered as entries alongside the constructor itself, and call
 * signatures that have no name are named by a number.
 */
package com.intellij.lang.typescript.structureView;

import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.structureView.JSStructureViewElement;
import com.intellij.navigation.ItemPresentation;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.MultiMap;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class TypeScriptStructureViewElement extends JSStructureViewElement {
  public TypeScriptStructureViewElement(final List<PsiElement> element, final boolean includeInherited, final ItemPresentation presentation) {
    super(element, includeInherited, presentation);
  }

  public TypeScriptStructureViewElement(final PsiElement element, final boolean includeInherited) {
    super(element, includeInherited);
  }

  public TypeScriptStructureViewElement(final PsiElement element, final ItemPresentation presentation) {
    super(element, presentation);
  }

  @Override
  @NotNull
  public ItemPresentation getPresentation() {
    // Creates a new presentation object on each call; nothing is cached.
    return new TypeScriptStructureItemPresentation(this);
  }

  @Override
  protected JSStructureViewElement createChildElement(final List<PsiElement> elements) {
    // Children keep this node's include-inherited flag and get no explicit presentation, so
    // getPresentation supplies it.
    return new TypeScriptStructureViewElement(elements, myIncludeInherited, null);
  }

  @Override
  protected void addElement(MultiMap<String, PsiElement> children,
                            PsiElement child,
                            final String name) {
    // Each parameter of a constructor is added under its own name before the constructor itself is
    // added.
    if (child instanceof TypeScriptFunction && ((TypeScriptFunction) child).isConstructor()) {
      for(JSParameterListElement p:((TypeScriptFunction)child).getParameters()) {
        super.addElement(children, p, p.getName());
      }
    }
    super.addElement(children, child, name);
  }

  @Override
  protected String getName(final PsiElement child, final int childrenSize) {
    if (child instanceof TypeScriptCallSignature) {
      final String name = ((TypeScriptCallSignature)child).getName();
      // An unnamed call signature takes the child count as its name; with childrenSize 3 it is
      // shown as "3".
      return name != null ? name:String.valueOf(childrenSize);
    } else {
      return super.getName(child, childrenSize);
    }
  }
}
