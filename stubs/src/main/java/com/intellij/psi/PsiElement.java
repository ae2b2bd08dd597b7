// Stand-in for the host: an element of a PSI tree.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PsiElement extends UserDataHolder {
  PsiElement[] EMPTY_ARRAY = new PsiElement[0];

  /** User data that copies of the element keep as well; held here with the element's user data. */
  default @Nullable <T> T getCopyableUserData(@NotNull com.intellij.openapi.util.Key<T> key) {
    return getUserData(key);
  }

  default <T> void putCopyableUserData(@NotNull com.intellij.openapi.util.Key<T> key, @Nullable T value) {
    putUserData(key, value);
  }

  /** The project of the element's file (the default project for an element of no file). */
  default @NotNull Project getProject() {
    PsiFile file = getContainingFile();
    return file != null && file != this ? file.getProject() : com.intellij.openapi.project.ProjectManager.getInstance().getDefaultProject();
  }

  default @Nullable PsiElement getParent() {
    return null;
  }

  default @Nullable PsiElement getContext() {
    return getParent();
  }

  default PsiElement @NotNull [] getChildren() {
    return EMPTY_ARRAY;
  }

  default @Nullable PsiElement getFirstChild() {
    return null;
  }

  default @Nullable PsiElement getNextSibling() {
    return null;
  }

  default @Nullable PsiElement getPrevSibling() {
    return null;
  }

  /** The file up the tree (null for an element outside any file). */
  default PsiFile getContainingFile() {
    PsiElement parent = getParent();
    return parent instanceof PsiFile ? (PsiFile)parent : parent == null ? null : parent.getContainingFile();
  }

  default String getText() {
    return null;
  }

  default int getTextOffset() {
    return 0;
  }

  default int getTextLength() {
    String text = getText();
    return text == null ? 0 : text.length();
  }

  default com.intellij.openapi.util.TextRange getTextRange() {
    return null;
  }

  default boolean isValid() {
    return true;
  }

  default boolean isPhysical() {
    return true;
  }

  default @NotNull PsiElement getOriginalElement() {
    return this;
  }

  default @NotNull PsiElement getNavigationElement() {
    return this;
  }

  default @Nullable PsiReference getReference() {
    return null;
  }

  default PsiReference @NotNull [] getReferences() {
    return PsiReference.EMPTY_ARRAY;
  }

  default @NotNull PsiManager getManager() {
    return PsiManager.getInstance(getProject());
  }

  default @NotNull com.intellij.lang.Language getLanguage() {
    return com.intellij.lang.Language.ANY;
  }

  default @Nullable javax.swing.Icon getIcon(int flags) {
    return null;
  }

  default com.intellij.lang.ASTNode getNode() {
    return null;
  }

  default boolean textMatches(@NotNull PsiElement element) {
    return java.util.Objects.equals(getText(), element.getText());
  }

  default boolean textMatches(@NotNull CharSequence text) {
    return text.toString().equals(getText());
  }

  /** Puts a copy of the new element in this one's place in the tree; the copy is returned (an element outside a tree changes nothing). */
  default PsiElement replace(@NotNull PsiElement newElement) throws com.intellij.util.IncorrectOperationException {
    com.intellij.lang.ASTNode node = getNode(), parent = node == null ? null : node.getTreeParent();
    com.intellij.lang.ASTNode copy = parent == null ? null : copyOf(newElement.getNode());
    if (copy == null) return newElement;
    parent.replaceChild(node, copy);
    return copy.getPsi();
  }

  /** Takes the element out of its tree. */
  default void delete() throws com.intellij.util.IncorrectOperationException {
    com.intellij.lang.ASTNode node = getNode(), parent = node == null ? null : node.getTreeParent();
    if (parent != null) parent.removeChild(node);
  }

  /** Adds a copy of the element before the anchor child (last without one); the copy is returned. */
  default PsiElement addBefore(@NotNull PsiElement element, @Nullable PsiElement anchor) throws com.intellij.util.IncorrectOperationException {
    return addRangeBefore(element, element, anchor);
  }

  /** Adds a copy of the element after the anchor child (first without one); the copy is returned. */
  default PsiElement addAfter(@NotNull PsiElement element, @Nullable PsiElement anchor) throws com.intellij.util.IncorrectOperationException {
    return addRangeAfter(element, element, anchor);
  }

  /** Adds copies of the siblings first..last after the anchor child (first without one); the first copy is returned. */
  default PsiElement addRangeAfter(@NotNull PsiElement first, @NotNull PsiElement last, @Nullable PsiElement anchor) throws com.intellij.util.IncorrectOperationException {
    com.intellij.lang.ASTNode node = getNode();
    if (node == null) return first;
    com.intellij.lang.ASTNode before = anchor == null ? node.getFirstChildNode() : anchor.getNode().getTreeNext();
    return addCopies(node, first, last, before == null ? null : before.getPsi());
  }

  default PsiElement copy() {
    return this;
  }

  default void accept(@NotNull PsiElementVisitor visitor) {
    visitor.visitElement(this);
  }

  default void acceptChildren(@NotNull PsiElementVisitor visitor) {
    for (PsiElement child : getChildren()) child.accept(visitor);
  }

  default @NotNull com.intellij.psi.search.GlobalSearchScope getResolveScope() {
    return com.intellij.psi.search.GlobalSearchScope.allScope(getProject());
  }

  default @NotNull com.intellij.psi.search.SearchScope getUseScope() {
    return getResolveScope();
  }

  /**
   * The same element, or the same kind of element over the same range of one file on disk read twice (the host keeps one
   * tree per file; the stand-in reads a new one at each look-up).
   */
  default boolean isEquivalentTo(PsiElement another) {
    if (this == another) return true;
    if (another == null || another.getClass() != getClass()) return false;
    PsiFile file = getContainingFile(), otherFile = another.getContainingFile();
    return file != null && otherFile != null && file != otherFile && file.getVirtualFile() != null &&
           file.getVirtualFile().equals(otherFile.getVirtualFile()) && getTextRange().equals(another.getTextRange());
  }

  default boolean isWritable() {
    return true;
  }

  com.intellij.util.ArrayFactory<PsiElement> ARRAY_FACTORY = count -> count == 0 ? EMPTY_ARRAY : new PsiElement[count];

  default boolean textContains(char c) {
    String text = getText();
    return text != null && text.indexOf(c) >= 0;
  }

  default int getStartOffsetInParent() {
    return 0;
  }

  /** The leaf of this element's tree that holds the offset (counted from the element's start), or null outside its text. */
  default @Nullable PsiElement findElementAt(int offset) {
    com.intellij.lang.ASTNode node = getNode();
    if (node == null || offset < 0 || offset >= node.getTextLength()) return null;
    offset += node.getStartOffset();
    while (node.getFirstChildNode() != null) {
      com.intellij.lang.ASTNode child = node.getFirstChildNode();
      while (child.getStartOffset() + child.getTextLength() <= offset) child = child.getTreeNext();
      node = child;
    }
    return node.getPsi();
  }

  /** Passes the declarations this element makes visible at the place to the processor; false stops the walk. */
  default boolean processDeclarations(@NotNull com.intellij.psi.scope.PsiScopeProcessor processor, @NotNull ResolveState state,
                                      @Nullable PsiElement lastParent, @NotNull PsiElement place) {
    return true;
  }

  default @Nullable PsiElement getLastChild() {
    PsiElement[] children = getChildren();
    return children.length == 0 ? null : children[children.length - 1];
  }

  /** Adds a copy of the element as the last child; the copy is returned. */
  default PsiElement add(@NotNull PsiElement element) throws com.intellij.util.IncorrectOperationException {
    return addRangeBefore(element, element, null);
  }

  default @NotNull com.intellij.openapi.util.TextRange getTextRangeInParent() {
    com.intellij.openapi.util.TextRange range = getTextRange();
    PsiElement parent = getParent();
    com.intellij.openapi.util.TextRange parentRange = parent == null ? null : parent.getTextRange();
    if (range == null) return com.intellij.openapi.util.TextRange.EMPTY_RANGE;
    return parentRange == null ? range : range.shiftRight(-parentRange.getStartOffset());
  }

  /** Takes the children first..last out of the tree. */
  default void deleteChildRange(PsiElement first, PsiElement last) throws com.intellij.util.IncorrectOperationException {
    com.intellij.lang.ASTNode node = getNode();
    if (node != null) node.removeRange(first.getNode(), last.getNode().getTreeNext());
  }

  /** Adds copies of the siblings first..last as the last children; the first copy is returned. */
  default PsiElement addRange(PsiElement first, PsiElement last) throws com.intellij.util.IncorrectOperationException {
    return addRangeBefore(first, last, null);
  }

  /** Adds copies of the siblings first..last before the anchor child (last without one); the first copy is returned. */
  default PsiElement addRangeBefore(@NotNull PsiElement first, @NotNull PsiElement last, PsiElement anchor)
    throws com.intellij.util.IncorrectOperationException {
    com.intellij.lang.ASTNode node = getNode();
    return node == null ? first : addCopies(node, first, last, anchor);
  }

  /** Adds copies of the siblings first..last to the node before the anchor (last without one); the first copy's element, or first where it has no tree. */
  private static PsiElement addCopies(@NotNull com.intellij.lang.ASTNode node, @NotNull PsiElement first, @NotNull PsiElement last, @Nullable PsiElement anchor) {
    com.intellij.lang.ASTNode firstCopy = null;
    for (com.intellij.lang.ASTNode at = first.getNode(); at != null; at = at.getTreeNext()) {
      com.intellij.lang.ASTNode copy = copyOf(at);
      if (copy == null) return first;
      node.addChild(copy, anchor == null ? null : anchor.getNode());
      if (firstCopy == null) firstCopy = copy;
      if (at == last.getNode()) break;
    }
    return firstCopy == null ? first : firstCopy.getPsi();
  }

  /** A copy of the tree node, in no tree (null for no node of the stand-in's tree). */
  private static @Nullable com.intellij.lang.ASTNode copyOf(@Nullable com.intellij.lang.ASTNode node) {
    return node instanceof com.intellij.psi.impl.source.tree.TreeElement ? ((com.intellij.psi.impl.source.tree.TreeElement)node).copyElement() : null;
  }
}
