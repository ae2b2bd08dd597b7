// Stand-in for the host: walks PSI trees (parents and direct children).
package com.intellij.psi.util;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class PsiTreeUtil {
  private PsiTreeUtil() {
  }

  public static @Nullable <T extends PsiElement> T getParentOfType(@Nullable PsiElement element, @NotNull Class<T> aClass) {
    return getParentOfType(element, aClass, true);
  }

  public static @Nullable <T extends PsiElement> T getParentOfType(@Nullable PsiElement element, @NotNull Class<T> aClass, boolean strict) {
    if (element == null) return null;
    PsiElement current = strict ? element.getParent() : element;
    while (current != null && !aClass.isInstance(current)) current = current.getParent();
    return aClass.cast(current);
  }

  /** The first child of the class; there must be one. */
  public static @NotNull <T extends PsiElement> T getRequiredChildOfType(@NotNull PsiElement element, @NotNull Class<T> aClass) {
    T child = getChildOfType(element, aClass);
    if (child == null) throw new IllegalStateException("No child of " + aClass.getName() + " in " + element);
    return child;
  }

  /** The first child that is an instance of one of the classes. */
  @SafeVarargs
  public static @Nullable <T extends PsiElement> T getChildOfAnyType(@Nullable PsiElement element, @NotNull Class<? extends T> @NotNull ... classes) {
    if (element == null) return null;
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      for (Class<? extends T> aClass : classes) {
        if (aClass.isInstance(child)) return aClass.cast(child);
      }
    }
    return null;
  }

  /** The first child of the class (no stubs here: the tree's children). */
  public static @Nullable <T extends PsiElement> T getStubChildOfType(@Nullable PsiElement element, @NotNull Class<T> aClass) {
    return getChildOfType(element, aClass);
  }

  public static @Nullable <T extends PsiElement> T getChildOfType(@Nullable PsiElement element, @NotNull Class<T> aClass) {
    if (element == null) return null;
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (aClass.isInstance(child)) return aClass.cast(child);
    }
    return null;
  }

  /** The children of the class (no stubs here: the tree's children). */
  public static @NotNull <T extends PsiElement> List<T> getStubChildrenOfTypeAsList(@Nullable PsiElement element, @NotNull Class<? extends T> aClass) {
    return getChildrenOfTypeAsList(element, aClass);
  }

  /** The children that are of any of the classes, in order. */
  @SafeVarargs
  public static @NotNull <T extends PsiElement> List<T> getChildrenOfAnyType(@Nullable PsiElement element, @NotNull Class<? extends T> @NotNull ... classes) {
    List<T> result = new ArrayList<>();
    if (element == null) return result;
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      for (Class<? extends T> aClass : classes) {
        if (aClass.isInstance(child)) {
          result.add(aClass.cast(child));
          break;
        }
      }
    }
    return result;
  }

  public static @NotNull <T extends PsiElement> List<T> getChildrenOfTypeAsList(@Nullable PsiElement element, @NotNull Class<? extends T> aClass) {
    List<T> result = new ArrayList<>();
    if (element == null) return result;
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (aClass.isInstance(child)) result.add(aClass.cast(child));
    }
    return result;
  }

  public static @Nullable <T extends PsiElement> T getNonStrictParentOfType(@Nullable PsiElement element, @NotNull Class<T> aClass) {
    return getParentOfType(element, aClass, false);
  }

  /** The element or its nearest parent that is an instance of one of the classes. */
  @SafeVarargs
  public static @Nullable <T extends PsiElement> T getNonStrictParentOfType(@Nullable PsiElement element,
                                                                            @NotNull Class<? extends T> @NotNull ... classes) {
    for (PsiElement e = element; e != null; e = e.getParent()) {
      for (Class<? extends T> aClass : classes) {
        if (aClass.isInstance(e)) return aClass.cast(e);
      }
    }
    return null;
  }

  public static @Nullable <T extends PsiElement> T getStubOrPsiParentOfType(@Nullable PsiElement element, @NotNull Class<T> aClass) {
    return getParentOfType(element, aClass, true);
  }

  public static @Nullable <T extends PsiElement> T getNextSiblingOfType(@Nullable PsiElement sibling, @NotNull Class<T> aClass) {
    if (sibling == null) return null;
    for (PsiElement e = sibling.getNextSibling(); e != null; e = e.getNextSibling()) {
      if (aClass.isInstance(e)) return aClass.cast(e);
    }
    return null;
  }

  public static @Nullable <T extends PsiElement> T getPrevSiblingOfType(@Nullable PsiElement sibling, @NotNull Class<T> aClass) {
    if (sibling == null) return null;
    for (PsiElement e = sibling.getPrevSibling(); e != null; e = e.getPrevSibling()) {
      if (aClass.isInstance(e)) return aClass.cast(e);
    }
    return null;
  }

  /** The first descendant of the class, depth first. */
  public static @Nullable <T extends PsiElement> T findChildOfType(@Nullable PsiElement element, @NotNull Class<T> aClass) {
    if (element == null) return null;
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (aClass.isInstance(child)) return aClass.cast(child);
      T found = findChildOfType(child, aClass);
      if (found != null) return found;
    }
    return null;
  }

  /** The leaf that follows the element in the tree, or null at the end. */
  /** Hands the element and everything under it to the processor, depth first, until it answers false; false when it was stopped. */
  public static boolean processElements(@Nullable PsiElement element, @NotNull com.intellij.psi.search.PsiElementProcessor<PsiElement> processor) {
    if (element == null) return true;
    if (!processor.execute(element)) return false;
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (!processElements(child, processor)) return false;
    }
    return true;
  }

  public static @Nullable PsiElement nextLeaf(@NotNull PsiElement element) {
    PsiElement next = element.getNextSibling();
    for (PsiElement e = element; next == null; next = e.getNextSibling()) {
      e = e.getParent();
      if (e == null || e instanceof com.intellij.psi.PsiFile) return null;
    }
    while (next.getFirstChild() != null) next = next.getFirstChild();
    return next;
  }

  /** The next leaf; with skipEmptyElements, the next one that has text. */
  public static @Nullable PsiElement nextLeaf(@NotNull PsiElement element, boolean skipEmptyElements) {
    PsiElement next = nextLeaf(element);
    while (skipEmptyElements && next != null && next.getTextLength() == 0) next = nextLeaf(next);
    return next;
  }

  @SafeVarargs
  @SuppressWarnings("unchecked")
  public static @Nullable <T extends PsiElement> T getParentOfType(@Nullable PsiElement element, @NotNull Class<? extends T> @NotNull ... classes) {
    if (element == null) return null;
    for (PsiElement current = element.getParent(); current != null; current = current.getParent()) {
      for (Class<? extends T> aClass : classes) {
        if (aClass.isInstance(current)) return (T)current;
      }
    }
    return null;
  }

  /** The first leaf under the element (the element itself when it has no children). */
  public static @NotNull PsiElement getDeepestFirst(@NotNull PsiElement element) {
    PsiElement result = element;
    while (result.getFirstChild() != null) result = result.getFirstChild();
    return result;
  }

  /** The element of the class at the offset; no text positions are known here, so none is found. */
  public static @Nullable <T extends PsiElement> T findElementOfClassAtOffset(@NotNull com.intellij.psi.PsiFile file, int startOffset,
                                                                             @NotNull Class<T> clazz, boolean strictStart) {
    return null;
  }

  /** The outermost element of the class spanning exactly the range: the leaf at its start or a parent starting there. */
  public static @Nullable <T extends PsiElement> T findElementOfClassAtRange(@NotNull com.intellij.psi.PsiFile file, int startOffset,
                                                                            int endOffset, @NotNull Class<T> clazz) {
    T result = null;
    for (PsiElement e = file.findElementAt(startOffset); e != null && !(e instanceof com.intellij.psi.PsiFile) &&
                                                         e.getTextRange().getStartOffset() == startOffset &&
                                                         e.getTextRange().getEndOffset() <= endOffset; e = e.getParent()) {
      if (clazz.isInstance(e) && e.getTextRange().getEndOffset() == endOffset) result = clazz.cast(e);
    }
    return result;
  }

  /**
   * The leaf at the offset or its nearest parent of the class, not looking past a parent of a stop class; with strictStart,
   * only one that starts at the offset.
   */
  @SafeVarargs
  public static @Nullable <T extends PsiElement> T findElementOfClassAtOffsetWithStopSet(@NotNull com.intellij.psi.PsiFile file, int startOffset,
                                                                                        @NotNull Class<T> clazz, boolean strictStart,
                                                                                        @NotNull Class<? extends PsiElement> @NotNull ... stopAt) {
    T result = getParentOfType(file.findElementAt(startOffset), clazz, false, stopAt);
    return result == null || strictStart && result.getTextRange().getStartOffset() != startOffset ? null : result;
  }

  /** Every descendant of the class, depth first. */
  public static @NotNull <T extends PsiElement> java.util.Collection<T> findChildrenOfType(@Nullable PsiElement element, @NotNull Class<? extends T> aClass) {
    java.util.List<T> result = new java.util.ArrayList<>();
    if (element == null) return result;
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (aClass.isInstance(child)) result.add(aClass.cast(child));
      result.addAll(findChildrenOfType(child, aClass));
    }
    return result;
  }

  /** The first descendant of any of the classes, depth first. */
  @SafeVarargs
  public static @Nullable <T extends PsiElement> T findChildOfAnyType(@Nullable PsiElement element, @NotNull Class<? extends T> @NotNull ... classes) {
    if (element == null) return null;
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      for (Class<? extends T> aClass : classes) {
        if (aClass.isInstance(child)) return aClass.cast(child);
      }
      T found = findChildOfAnyType(child, classes);
      if (found != null) return found;
    }
    return null;
  }

  /** The element itself when not strict and of one of the classes, otherwise its first such descendant. */
  @SafeVarargs
  public static @Nullable <T extends PsiElement> T findChildOfAnyType(@Nullable PsiElement element, boolean strict, @NotNull Class<? extends T> @NotNull ... classes) {
    if (!strict && element != null) {
      for (Class<? extends T> aClass : classes) {
        if (aClass.isInstance(element)) return aClass.cast(element);
      }
    }
    return findChildOfAnyType(element, classes);
  }

  /** The nearest element that is the first or one of its parents and also the second or one of its parents; null in different trees. */
  public static @Nullable PsiElement findCommonParent(@NotNull PsiElement element1, @NotNull PsiElement element2) {
    for (PsiElement e = element1; e != null; e = e.getParent()) {
      if (isAncestor(e, element2, false)) return e;
    }
    return null;
  }

  /** The nearest element that is each of the elements or one of its parents; null for none or different trees. */
  public static @Nullable PsiElement findCommonParent(@NotNull PsiElement... elements) {
    if (elements.length == 0) return null;
    PsiElement common = elements[0];
    for (int i = 1; i < elements.length && common != null; i++) {
      common = findCommonParent(common, elements[i]);
    }
    return common;
  }

  /** True when the ancestor is the element or one of its parents (strict: a proper parent only). */
  public static boolean isAncestor(@Nullable PsiElement ancestor, @NotNull PsiElement element, boolean strict) {
    if (ancestor == null) return false;
    for (PsiElement e = strict ? element.getParent() : element; e != null; e = e.getParent()) {
      if (e == ancestor) return true;
    }
    return false;
  }

  /** True when the ancestor is the element or one of its contexts (strict: a proper context only). */
  public static boolean isContextAncestor(@Nullable PsiElement ancestor, @NotNull PsiElement element, boolean strict) {
    if (ancestor == null) return false;
    for (PsiElement e = strict ? element.getContext() : element; e != null; e = e.getContext()) {
      if (e == ancestor) return true;
    }
    return false;
  }

  /** The nearest context of the class above the element. */
  public static @Nullable <T extends PsiElement> T getContextOfType(@Nullable PsiElement element, @NotNull Class<T> aClass) {
    for (PsiElement e = element == null ? null : element.getContext(); e != null; e = e.getContext()) {
      if (aClass.isInstance(e)) return aClass.cast(e);
    }
    return null;
  }

  /** The nearest context above the element that is an instance of one of the classes. */
  @SafeVarargs
  public static @Nullable <T extends PsiElement> T getContextOfType(@Nullable PsiElement element,
                                                                    @NotNull Class<? extends T> @NotNull ... classes) {
    for (PsiElement e = element == null ? null : element.getContext(); e != null; e = e.getContext()) {
      for (Class<? extends T> aClass : classes) {
        if (aClass.isInstance(e)) return aClass.cast(e);
      }
    }
    return null;
  }

  /** The element (unless strict) or its nearest context that the condition accepts. */
  public static @Nullable PsiElement findFirstContext(@Nullable PsiElement element, boolean strict,
                                                      @NotNull com.intellij.openapi.util.Condition<? super PsiElement> condition) {
    for (PsiElement e = strict && element != null ? element.getContext() : element; e != null; e = e.getContext()) {
      if (condition.value(e)) return e;
    }
    return null;
  }

  /** The element's children of the class, or null when there are none. */
  @SuppressWarnings("unchecked")
  public static <T extends PsiElement> T @Nullable [] getChildrenOfType(@Nullable PsiElement element, @NotNull Class<T> aClass) {
    List<T> children = getChildrenOfTypeAsList(element, aClass);
    return children.isEmpty() ? null : children.toArray((T[])java.lang.reflect.Array.newInstance(aClass, children.size()));
  }

  /** The nearest parent of the class, not looking past a parent of one of the stop classes. */
  @SafeVarargs
  public static @Nullable <T extends PsiElement> T getParentOfType(@Nullable PsiElement element, @NotNull Class<T> aClass, boolean strict,
                                                                   @NotNull Class<? extends PsiElement> @NotNull ... stopAt) {
    if (element == null) return null;
    for (PsiElement current = strict ? element.getParent() : element; current != null; current = current.getParent()) {
      if (aClass.isInstance(current)) return aClass.cast(current);
      for (Class<? extends PsiElement> stop : stopAt) {
        if (stop.isInstance(current)) return null;
      }
    }
    return null;
  }

  /** The element or its nearest parent that the condition accepts. */
  public static @Nullable PsiElement findFirstParent(@Nullable PsiElement element, @NotNull com.intellij.openapi.util.Condition<? super PsiElement> condition) {
    for (PsiElement e = element; e != null; e = e.getParent()) if (condition.value(e)) return e;
    return null;
  }

  /** The first of the element and its next siblings with the type; the consumer sees each one passed over. */
  public static @Nullable PsiElement findSiblingForward(@NotNull PsiElement element, @NotNull com.intellij.psi.tree.IElementType elementType,
                                                        @Nullable java.util.function.Consumer<? super PsiElement> consumer) {
    for (PsiElement e = element; e != null; e = e.getNextSibling()) {
      if (PsiUtilCore.getElementType(e) == elementType) return e;
      if (consumer != null) consumer.accept(e);
    }
    return null;
  }

  public static @NotNull PsiElement getDeepestLast(@NotNull PsiElement element) {
    PsiElement result = element;
    while (result.getLastChild() != null) result = result.getLastChild();
    return result;
  }

  public static @Nullable PsiElement prevLeaf(@NotNull PsiElement element) {
    PsiElement prev = element.getPrevSibling();
    for (PsiElement e = element; prev == null; prev = e.getPrevSibling()) {
      e = e.getParent();
      if (e == null || e instanceof com.intellij.psi.PsiFile) return null;
    }
    return getDeepestLast(prev);
  }

  /** The previous leaf that is neither whitespace nor empty. */
  /** The next leaf after the element that is neither whitespace nor empty. */
  public static @Nullable PsiElement nextVisibleLeaf(@NotNull PsiElement element) {
    PsiElement leaf = nextLeaf(element);
    while (leaf != null && (leaf instanceof com.intellij.psi.PsiWhiteSpace || leaf.getTextLength() == 0)) leaf = nextLeaf(leaf);
    return leaf;
  }

  /** The first child of the element, or the element itself when it has none. */
  public static @NotNull PsiElement firstChild(@NotNull PsiElement element) {
    PsiElement first = element.getFirstChild();
    return first != null ? first : element;
  }

  /** The last child of the element, or the element itself when it has none. */
  public static @NotNull PsiElement lastChild(@NotNull PsiElement element) {
    PsiElement last = element.getLastChild();
    return last != null ? last : element;
  }

  public static @Nullable PsiElement prevVisibleLeaf(@NotNull PsiElement element) {
    PsiElement leaf = prevLeaf(element);
    while (leaf != null && (leaf instanceof com.intellij.psi.PsiWhiteSpace || leaf.getTextLength() == 0)) leaf = prevLeaf(leaf);
    return leaf;
  }

  /** The first leaf inside the element that is neither whitespace nor empty. */
  public static @Nullable PsiElement getDeepestVisibleFirst(@NotNull PsiElement element) {
    PsiElement leaf = getDeepestFirst(element);
    while (leaf != null && (leaf instanceof com.intellij.psi.PsiWhiteSpace || leaf.getTextLength() == 0)) {
      leaf = nextLeaf(leaf);
      if (leaf != null && !isAncestor(element, leaf, false)) return null;
    }
    return leaf;
  }

  public static @Nullable PsiElement findFirstParent(@Nullable PsiElement element, boolean strict,
                                                     @NotNull com.intellij.openapi.util.Condition<? super PsiElement> condition) {
    return findFirstParent(strict && element != null ? element.getParent() : element, condition);
  }

  /** Whether the element or any element inside it is a parse error. */
  public static boolean hasErrorElements(@NotNull PsiElement element) {
    if (element instanceof com.intellij.psi.PsiErrorElement) return true;
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (hasErrorElements(child)) return true;
    }
    return false;
  }

  public static @Nullable PsiElement skipWhitespacesForward(@Nullable PsiElement element) {
    PsiElement next = element == null ? null : element.getNextSibling();
    while (next instanceof com.intellij.psi.PsiWhiteSpace) next = next.getNextSibling();
    return next;
  }

  /** The nearest previous sibling that is of none of the classes, or null. */
  @SafeVarargs
  public static @Nullable PsiElement skipSiblingsBackward(@Nullable PsiElement element, @NotNull Class<? extends PsiElement> @NotNull ... classes) {
    if (element == null) return null;
    for (PsiElement e = element.getPrevSibling(); e != null; e = e.getPrevSibling()) {
      boolean skip = false;
      for (Class<? extends PsiElement> aClass : classes) {
        if (aClass.isInstance(e)) { skip = true; break; }
      }
      if (!skip) return e;
    }
    return null;
  }

  public static @Nullable PsiElement skipWhitespacesBackward(@Nullable PsiElement element) {
    PsiElement prev = element == null ? null : element.getPrevSibling();
    while (prev instanceof com.intellij.psi.PsiWhiteSpace) prev = prev.getPrevSibling();
    return prev;
  }

  public static @Nullable PsiElement skipWhitespacesAndCommentsForward(@Nullable PsiElement element) {
    PsiElement next = element == null ? null : element.getNextSibling();
    while (next instanceof com.intellij.psi.PsiWhiteSpace || next instanceof com.intellij.psi.PsiComment) next = next.getNextSibling();
    return next;
  }

  public static @Nullable PsiElement skipWhitespacesAndCommentsBackward(@Nullable PsiElement element) {
    PsiElement prev = element == null ? null : element.getPrevSibling();
    while (prev instanceof com.intellij.psi.PsiWhiteSpace || prev instanceof com.intellij.psi.PsiComment) prev = prev.getPrevSibling();
    return prev;
  }

  /** The nearest parent that is an instance of none of the classes, or null. */
  public static @Nullable PsiElement skipParentsOfType(@Nullable PsiElement element, @NotNull Class<?> @NotNull ... parentClasses) {
    if (element == null) return null;
    for (PsiElement e = element.getParent(); e != null; e = e.getParent()) {
      boolean skip = false;
      for (Class<?> c : parentClasses) {
        if (c.isInstance(e)) { skip = true; break; }
      }
      if (!skip) return e;
    }
    return null;
  }

  /** Whether the object is an instance of one of the classes. */
  public static boolean instanceOf(@Nullable Object object, @NotNull Class<?> @NotNull ... classes) {
    for (Class<?> aClass : classes) {
      if (aClass.isInstance(object)) return true;
    }
    return false;
  }

  /** The nearest context of the class, starting at the element itself unless strict; null once a context of a stop class is met first. */
  @SafeVarargs
  public static @Nullable <T extends PsiElement> T getContextOfType(@Nullable PsiElement element, @NotNull Class<T> aClass, boolean strict,
                                                                    @NotNull Class<? extends PsiElement> @NotNull ... stopAt) {
    for (PsiElement e = strict && element != null ? element.getContext() : element; e != null; e = e.getContext()) {
      if (aClass.isInstance(e)) return aClass.cast(e);
      if (instanceOf(e, stopAt)) return null;
    }
    return null;
  }

  /** The nearest context of the class, starting at the element itself unless strict. */
  public static @Nullable <T extends PsiElement> T getContextOfType(@Nullable PsiElement element, @NotNull Class<T> aClass, boolean strict) {
    if (!strict && aClass.isInstance(element)) return aClass.cast(element);
    return getContextOfType(element, aClass);
  }
}
