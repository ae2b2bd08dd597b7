/*
 * Implements the PSI element for a TypeScript module declaration, built either from a syntax tree
 * node or from a stub. Its name comes from the first direct child that is a reference expression
 * or a literal expression. getName, setName, getNameIdentifier and getNavigationElement all locate
 * that child through findNameIdentifier. During resolution, processDeclarations first offers the
 * module itself to the scope processor. Only when the walk comes up from inside the module does it
 * then offer the declarations in the module's own scope.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.TypeScriptModuleStub;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptModuleImpl extends JSStubElementImpl<TypeScriptModuleStub> implements TypeScriptModule {

  /**
   * Either child kind can carry the module name: a reference expression, or a literal whose source
   * text is used as the name.
   */
  private static TokenSet NAME_TOKEN_TYPES = TokenSet.create(JSElementTypes.REFERENCE_EXPRESSION, JSElementTypes.LITERAL_EXPRESSION);

  public TypeScriptModuleImpl(final ASTNode node) {
    super(node);
  }

  public TypeScriptModuleImpl(final TypeScriptModuleStub stub) {
    super(stub, JSElementTypes.TYPESCRIPT_MODULE);
  }

  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptModule(this);
    } else {
      visitor.visitElement(this);
    }
  }


  @Nullable
  public ASTNode findNameIdentifier() {
    // findChildByType returns the first matching direct child, so when both kinds are present the
    // earlier one wins; the result is null when neither exists.
    return getNode().findChildByType(NAME_TOKEN_TYPES);
  }

  @Nullable
  public PsiElement getNameIdentifier() {
    final ASTNode node = findNameIdentifier();
    return node != null ? node.getPsi() : null;
  }

  public String getQualifiedName() {
    return TypeScriptUtil.unifyModuleName(JSPsiImplUtils.getQName(this));
  }


  public String getName() {
    PsiElement nameIdentifier = getNameIdentifier();
    if (nameIdentifier instanceof JSReferenceExpression) {
      return ((JSReferenceExpression)nameIdentifier).getReferencedName();
    }
    else if (nameIdentifier instanceof JSLiteralExpression) {
      // A literal name is returned as its full source text, so any quote characters stay in the
      // result.
      return nameIdentifier.getText();
    }
    // Returns an empty string rather than null when no name child was found.
    return "";
  }

  public PsiElement setName(@NonNls @NotNull final String name) throws IncorrectOperationException {
    final ASTNode nameNode = findNameIdentifier();
    if (nameNode != null) {
      // The new name is parsed as an expression, so the kind of node depends on the text given.
      // When no name child exists, the call changes nothing and still returns this.
      ASTNode nameElement = JSChangeUtil.createExpressionFromText(getProject(), name);
      // The name node's parent is this module's node, because findNameIdentifier only looks at
      // direct children.
      nameNode.getTreeParent().replaceChild(nameNode, nameElement);
    }
    return this;
  }


  @NotNull
  public PsiElement getNavigationElement() {
    PsiElement result;
    result = getNameIdentifier();
    if (result == null) {
      // Falls back to the module itself when it has no name child, so the result is never null.
      result = this;
    }
    return result;
  }

  @Nullable
  public JSAttributeList getAttributeList() {
    return (JSAttributeList)findChildByType(JSElementTypes.ATTRIBUTE_LIST);
  }

  public boolean processDeclarations(@NotNull final PsiScopeProcessor processor, @NotNull final ResolveState state, final PsiElement lastParent, @NotNull final PsiElement place) {
    // Announces this module as the declaration holder before anything is executed, so the
    // processor can tie later results to it.
    processor.handleEvent(PsiScopeProcessor.Event.SET_DECLARATION_HOLDER, this);
    // The module is itself a declaration; a false from execute means the processor is done, and
    // the search stops there.
    if (!processor.execute(this, state)) return false;
    // Inner declarations are offered only when lastParent is non-null, that is, when the walk
    // comes up from a child of this module; a reference outside sees only the module.
    if (lastParent != null) {
      // Passes a fresh ResolveState.initial() instead of the incoming state.
      if (!JSResolveUtil.processDeclarationsInScope(this, processor, ResolveState.initial(), lastParent, place)) {
        return false;
      }
    }

    return true;
  }
}
