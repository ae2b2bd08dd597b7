package com.intellij.lang.javascript.psi.ecmal4.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.List;

/** One entry of an extends or implements list: the expression that names the type, with its type arguments. */
public class JSReferenceListMemberImpl extends JSElementImpl implements JSReferenceListMember {
  public JSReferenceListMemberImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public JSExpression getExpression() {
    return PsiTreeUtil.getChildOfType(this, JSExpression.class);
  }

  /** The text of the name when the entry is a (qualified) name; null for another expression, such as a call. */
  @Override
  public String getReferenceText() {
    JSExpression expression = getExpression();
    return expression instanceof JSReferenceExpression ? expression.getText() : null;
  }

  /** The classes that the list resolves this entry to. */
  @Override
  public @NotNull Collection<JSClass> getClasses() {
    if (getParent() instanceof JSReferenceList list) {
      for (Pair<JSReferenceListMember, Collection<JSClass>> resolved : list.getResolvedExpressions()) {
        if (resolved.first == this) return resolved.second;
      }
    }
    return List.of();
  }

  @Override
  public JSTypeDeclaration @NotNull [] getTypeArguments() {
    return TypeScriptPsiUtil.getNestedTypeArguments(this);
  }
}
