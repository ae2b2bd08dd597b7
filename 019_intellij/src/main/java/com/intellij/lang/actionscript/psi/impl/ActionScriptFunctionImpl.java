/*
 * Represents an ActionScript function declaration in the code model, built either from a parsed
 * syntax node or from a stub. hasQualifiedName checks whether the name is written after a dot. It
 * reads the stub when one exists and otherwise looks at the syntax tree. getNamespace uses that
 * check to take the namespace from a reference expression inside the function. This applies only
 * to functions declared directly in a file or package statement. Outer declaration processing can
 * end early on an ActionScript-specific precondition check before the inherited walk runs.
 */
package com.intellij.lang.actionscript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.actionscript.ActionScriptElementTypes;
import com.intellij.lang.actionscript.psi.stubs.impl.ActionScriptFunctionStubImpl;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.resolve.ActionScriptResolveUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.impl.source.tree.TreeUtil;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActionScriptFunctionImpl extends JSFunctionImpl<ActionScriptFunctionStubImpl> {
  public ActionScriptFunctionImpl(final ASTNode node) {
    super(node);
  }

  public ActionScriptFunctionImpl(ActionScriptFunctionStubImpl stub) {
    super(stub, ActionScriptElementTypes.FUNCTION_DECLARATION);
  }

  public boolean hasQualifiedName() {
    // With a stub present, the stored flag answers without loading the syntax tree.
    final ActionScriptFunctionStubImpl stub = getStub();
    if (stub != null) {
      return stub.hasQualifiedName();
    }

    PsiElement name = getNameIdentifier();
    // A function without a name identifier is never treated as qualified.
    if (name == null) return false;

    // Comments and whitespace before the name are skipped, so the dot in a spaced name like "a .
    // b" is still found.
    final ASTNode prev = TreeUtil.skipElementsBack(name.getNode().getTreePrev(), JSTokenTypes.COMMENTS_AND_WHITESPACES);
    return prev != null && prev.getElementType() == JSTokenTypes.DOT;
  }

  @Nullable
  public JSQualifiedName getNamespace() {
    if (hasQualifiedName()) {
      PsiElement parent = getParent();

      // Only declarations sitting directly in a file or package statement take their namespace
      // from the written name; other parents use the inherited namespace.
      if (parent instanceof JSFile || parent instanceof JSPackageStatement) {
        // Uses the first reference expression found among this function's descendants; if none
        // exists, control falls through to the superclass result.
        JSReferenceExpression refExpr = PsiTreeUtil.findChildOfType(this, JSReferenceExpression.class);
        if (refExpr != null) {
          return JSSymbolUtil.getAccurateReferenceName(refExpr);
        }
      }
    }
    return super.getNamespace();
  }

  protected boolean processOuterDeclarations(final @NotNull PsiScopeProcessor processor,
                                             final @NotNull ResolveState state,
                                             final @NotNull PsiElement place) {
    // When the precondition check returns true, this method returns true at once and the
    // superclass walk over outer declarations is skipped.
    if (ActionScriptResolveUtil.checkProcessFunctionPreconditions(this, processor, state, place)) {
      return true;
    }
    return super.processOuterDeclarations(processor, state, place);
  }
}
