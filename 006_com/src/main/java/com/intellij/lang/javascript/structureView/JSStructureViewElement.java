/*
 * Builds the nodes of the JavaScript structure view. getOwnChildren uses collectChildren to gather
 * the named declarations under this node's elements into a linked multimap keyed by name. Children
 * therefore keep the order they were found in, and declarations that share a name become one
 * child. Each group is ordered by sortChildrenByImplicitElements before createChildElement wraps
 * it, and that order decides which element the child stands for. getChildrenBase appends
 * getInherited's members when the flag is set, and only class nodes have any. hasStructureElements
 * runs the same collection on one element to learn whether it has any child at all.
 */
package com.intellij.lang.javascript.structureView;

import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.navigation.ItemPresentation;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Structure view node of JavaScript code: its children are the named declarations found under its elements, one node a name.
 */
public class JSStructureViewElement extends JSStructureViewElementBase {
  /**
   * createChildElement hands this flag to every child, so a whole subtree shows either all
   * inherited members or none.
   */
  protected final boolean myIncludeInherited;

  public JSStructureViewElement(@NotNull PsiElement element, boolean includeInherited) {
    this(Collections.singletonList(element), includeInherited, null);
  }

  public JSStructureViewElement(@NotNull PsiElement element, @Nullable ItemPresentation presentation) {
    this(Collections.singletonList(element), false, presentation);
  }

  /** The first element is the node's own; the others are declarations of the same name shown with it. */
  protected JSStructureViewElement(@NotNull List<PsiElement> elements, boolean includeInherited, @Nullable ItemPresentation presentation) {
    super(elements.get(0), elements, presentation);
    myIncludeInherited = includeInherited;
  }

  @Override
  @NotNull
  public Collection<StructureViewTreeElement> getChildrenBase() {
    Collection<StructureViewTreeElement> own = super.getChildrenBase();
    if (!myIncludeInherited) return own;
    // The base's collection is copied, not extended, and the inherited members are appended after
    // the own ones.
    List<StructureViewTreeElement> result = new ArrayList<>(own);
    result.addAll(getInherited());
    return result;
  }

  @Override
  @NotNull
  public List<StructureViewTreeElement> getOwnChildren() {
    MultiMap<String, PsiElement> children = MultiMap.createLinked();
    collectChildren(myElements, children, false);
    List<StructureViewTreeElement> result = new ArrayList<>();
    for (Map.Entry<String, Collection<PsiElement>> entry : children.entrySet()) {
      List<PsiElement> elements = new ArrayList<>(entry.getValue());
      // An empty group would leave no first element for the child's node to stand for.
      if (elements.isEmpty()) continue;
      sortChildrenByImplicitElements(elements);
      result.add(createChildElement(elements));
    }
    return result;
  }

  @Override
  @NotNull
  public List<StructureViewTreeElement> getInherited() {
    PsiElement element = getValue();
    // Files, functions and other values that are not classes have no inherited members.
    if (!(element instanceof JSClass)) return Collections.emptyList();
    return getInheritedForClass((JSClass)element, aClass -> createChildElement(Collections.singletonList(aClass)));
  }

  /** A child element holding one name's declarations. */
  @NotNull
  protected JSStructureViewElement createChildElement(@NotNull List<PsiElement> elements) {
    return new JSStructureViewElement(elements, myIncludeInherited, null);
  }

  @Override
  protected boolean hasStructureElements(@Nullable PsiElement child) {
    // A null child has no children; otherwise a throwaway map is filled while asking for one child
    // only.
    return child != null && collectChildren(Collections.singletonList(child), MultiMap.createLinked(), true);
  }

  private boolean collectChildren(@NotNull List<PsiElement> elements, @NotNull MultiMap<String, PsiElement> children, boolean findOneChild) {
    return fillChildrenElement(elements, children, JSStructureViewElementBase::getPsiOrStubChildren, (child, name) -> {
      addElement(children, child, name);
      return true;
    }, findOneChild);
  }
}
