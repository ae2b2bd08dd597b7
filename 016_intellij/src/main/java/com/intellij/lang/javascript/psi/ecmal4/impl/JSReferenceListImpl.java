/*
 * Gives extends and implements lists visitor dispatch and access to their entries, whether the
 * list is built from the syntax tree or from a stub. getExpressions builds on getMembers by taking
 * each entry's expression. Subclasses get two helpers: one picks the dialect's import handler, the
 * other looks classes up by qualified name within the element's resolve scope.
 */
package com.intellij.lang.javascript.psi.ecmal4.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSImportHandler;
import com.intellij.lang.javascript.psi.stubs.JSReferenceListStub;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.stubs.IStubElementType;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The base of extends and implements lists: their members and the classes they name. */
public abstract class JSReferenceListImpl<T extends JSReferenceListStub<?>> extends JSStubElementImpl<T> implements JSReferenceList {
  protected JSReferenceListImpl(@NotNull ASTNode node) {
    super(node);
  }

  /**
   * The element type is read from the stub itself, so a caller passes only the stub.
   */
  protected JSReferenceListImpl(@NotNull T stub) {
    super(stub, (IStubElementType)stub.getStubType());
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // JavaScript visitors get the list-specific callback; any other visitor falls back to the
    // default handling.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSReferenceList(this);
    }
    else {
      super.accept(visitor);
    }
  }

  @Override
  public JSReferenceListMember @NotNull [] getMembers() {
    List<JSReferenceListMember> members = new ArrayList<>();
    // Children of other kinds are skipped, and entries keep source order.
    for (PsiElement child : getChildren()) {
      if (child instanceof JSReferenceListMember) members.add((JSReferenceListMember)child);
    }
    return members.toArray(new JSReferenceListMember[0]);
  }

  @Override
  public JSExpression @NotNull [] getExpressions() {
    List<JSExpression> expressions = new ArrayList<>();
    // An entry with no expression is dropped, so indexes here need not match those of getMembers.
    for (JSReferenceListMember member : getMembers()) {
      JSExpression expression = member.getExpression();
      if (expression != null) expressions.add(expression);
    }
    return expressions.toArray(new JSExpression[0]);
  }

  /** The import handler of this list's dialect. */
  @NotNull
  protected JSImportHandler getImportHandler() {
    return JSDialectSpecificHandlersFactory.forElement(this).getImportHandler();
  }

  /** The classes with the given qualified name in this list's resolve scope. */
  @NotNull
  protected Collection<JSClass> resolveDirectlyToClasses(@NotNull String qName) {
    // Copied into a new list, so callers may change the result without touching the resolver's
    // collection.
    return new ArrayList<>(JSClassResolver.getInstance().findClassesByQName(qName, getResolveScope()));
  }
}
