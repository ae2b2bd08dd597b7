/*
 * Implements the shared behaviour of JS var statements, whether backed by an AST node or by a
 * stub. Name resolution enters through processDeclarations. Depending on the processor and on
 * whether the search starts inside the statement, it either walks the statement's own variables in
 * order or hands the whole statement to JSResolveUtil. handleChildDeletion keeps the statement
 * well formed when one declaration is removed, deleting the whole statement when only one
 * declaration is left.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.stubs.JSVarStatementStub;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSVarStatementBase extends JSStubbedStatementImpl<JSVarStatementStub> implements JSVarStatement, JSAttributeListOwner {
  /**
   * Element types that each count as one declaration of the statement: plain variables,
   * destructuring containers, elements and properties, and array rest. handleChildDeletion counts
   * children of these types.
   */
  public static final TokenSet VARIABLES_AND_DESTRUCTURING_CONTAINERS = TokenSet.orSet(
    JSExtendedLanguagesTokenSetProvider.VARIABLES,
    JSElementTypes.DESTRUCTURING_CONTAINERS,
    JSExtendedLanguagesTokenSetProvider.DESTRUCTURING_ELEMENTS,
    JSStubElementTypes.DESTRUCTURING_PROPERTIES,
    TokenSet.create(JSStubElementTypes.DESTRUCTURING_ARRAY_REST)
  );

  public JSVarStatementBase(ASTNode node) {
    super(node);
  }

  public JSVarStatementBase(final JSVarStatementStub stub, IStubElementType nodeType) {
    super(stub, nodeType);
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSVarStatement(this);
    } else {
      visitor.visitElement(this);
    }
  }

  public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, PsiElement lastParent, @NotNull PsiElement place) {
    if (shouldDirectProcessVariables(processor, lastParent)) {
      return processVariables(processor, state, lastParent, place);
    }
    return JSResolveUtil.processDeclarationsInScope(this, processor, state, null, place);
  }

  /**
   * True when the search comes from inside this statement (lastParent set), when the processor is
   * not a ResolveProcessor, or when it is one without a name. Only a named ResolveProcessor
   * arriving from outside goes to JSResolveUtil.processDeclarationsInScope instead.
   */
  protected boolean shouldDirectProcessVariables(@NotNull PsiScopeProcessor processor, PsiElement lastParent) {
    return lastParent != null || !(processor instanceof ResolveProcessor) ||
              ((ResolveProcessor)processor).getName() == null;
  }

  private boolean processVariables(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, PsiElement lastParent, @NotNull PsiElement place) {
    JSVariable[] vars = getVariables();
    for (JSVariable var : vars) {
      // Stops at the declaration that holds the place, so in `var a, b = a, c` a lookup from
      // inside b sees only a. A false from any variable ends the walk and is passed up to stop the
      // whole resolve.
      if (lastParent == var) break;
      if (!var.processDeclarations(processor, state, lastParent, place)) return false;
    }
    return true;
  }

  public void clearCaches() {
    super.clearCaches();
    // Each variable must be a JSVariableBaseImpl, as the cast has no fallback; this keeps every
    // variable's caches cleared together with the statement's own.
    for(JSVariable variable:getVariables()) {
      ((JSVariableBaseImpl)variable).clearCaches();
    }
  }

  @Nullable
  public JSAttributeList getAttributeList() {
    return JSUtils.getAttributeList(this);
  }

  public VarKeyword getVarKeyword() {
    return null;
  }

  /**
   * Deletes a declaration of a var statement: the statement with its only declaration, else the declaration with its
   * comma. False, deleting nothing, when the element's parent is no var statement.
   */
  public static boolean handleChildDeletion(@NotNull PsiElement child) {
    PsiElement parent = child.getParent();
    if (!(parent instanceof JSVarStatementBase)) return false;
    // For `var a, b`, deleting b finds two matching children, so only b and its comma go, leaving
    // `var a`. For `var a` the count is one and the statement itself is deleted.
    if (parent.getNode().getChildren(VARIABLES_AND_DESTRUCTURING_CONTAINERS).length == 1) parent.delete();
    else JSChangeUtil.removeRangeWithRemovalOfCommas(child.getNode(), parent.getNode());
    return true;
  }
}
