package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;

/** The node of TypeScriptObjectType in the JavaScript tree. */
public class TypeScriptObjectTypeImpl extends JSElementImpl implements TypeScriptObjectType {
  public TypeScriptObjectTypeImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public JSType getJSType() {
    return TypeScriptTypeParser.buildTypeFromTypeScript(this);
  }
  @Override
  public TypeScriptTypeMember[] getTypeMembers() {
    return PsiTreeUtil.getChildrenOfTypeAsList(this, TypeScriptTypeMember.class).toArray(new TypeScriptTypeMember[0]);
  }

  /** Offers each member to the processor, as an interface offers its body's: a record type written as this object type is looked up so. */
  @Override
  public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, PsiElement lastParent,
                                     @NotNull PsiElement place) {
    for (TypeScriptTypeMember member : getTypeMembers()) {
      if (!processor.execute(member, state)) return false;
    }
    return true;
  }
}
