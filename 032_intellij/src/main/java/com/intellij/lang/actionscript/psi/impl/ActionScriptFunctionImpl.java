/*
 * Adds qualified-name handling to the ActionScript function element. It checks whether the
 * declared name is preceded by a dot. For such functions at file or package level, it takes the
 * namespace from the reference expression inside the declaration, and otherwise falls back to the
 * inherited namespace. Stub-backed elements answer from the stub without touching the tree.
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
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.TreeUtil;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.Nullable;

public class ActionScriptFunctionImpl extends JSFunctionImpl<ActionScriptFunctionStubImpl> {
  public ActionScriptFunctionImpl(final ASTNode node) {
    super(node);
  }

  public ActionScriptFunctionImpl(final ActionScriptFunctionStubImpl stub) {
    super(stub, ActionScriptElementTypes.FUNCTION_DECLARATION);
  }

  public boolean hasQualifiedName() {
    // When a stub is present, its stored flag is used so the AST is not loaded; the tree check
    // below runs only for parsed elements.
    final ActionScriptFunctionStubImpl stub = getStub();
    if (stub != null) return stub.hasQualifiedName();

    PsiElement identifier = getNameIdentifier();
    if(identifier == null) return false;

    // Walks back from the name past comments and whitespace. For a name written as a.b.foo, the
    // node before foo is the dot token, which gives true.
    ASTNode prevNode = TreeUtil.skipElementsBack(identifier.getNode().getTreePrev(), JSTokenTypes.COMMENTS_AND_WHITESPACES );
    return prevNode != null && prevNode.getElementType() == JSTokenTypes.DOT;
  }

  @Nullable
  public JSQualifiedName getNamespace() {
    if (hasQualifiedName()) {
      PsiElement parentElement = getParent();

      if (parentElement instanceof JSFile || parentElement instanceof JSPackageStatement) {
        // The first reference expression found anywhere under this function supplies the
        // qualifier; if there is none, the inherited namespace is used.
        final JSReferenceExpression expression = PsiTreeUtil.findChildOfType(this, JSReferenceExpression.class);

        if (expression != null) {
          return JSSymbolUtil.getAccurateReferenceName(expression);
        }
      }
    }

    return super.getNamespace();
  }
}
