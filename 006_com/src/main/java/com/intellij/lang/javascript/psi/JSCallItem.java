package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.evaluation.JSExpressionTypeFactory;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.psi.PsiElement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A call seen by type evaluation: a call expression or a call implied by other code. */
public interface JSCallItem {
  /** True for a constructor call: new F(...). */
  default boolean isNewExpression() {
    return false;
  }

  /** The element the call's types are evaluated at: the call itself when it is in the tree. */
  default @Nullable PsiElement getPsiContext() {
    return this instanceof PsiElement ? (PsiElement)this : null;
  }

  /** The types of the call's arguments, in order, each made by the factory. */
  default @NotNull List<JSType> getArgumentTypes(@NotNull JSExpressionTypeFactory argumentTypeFactory) {
    if (!(this instanceof JSCallLikeExpression)) return Collections.emptyList();
    List<JSType> types = new ArrayList<>();
    for (JSExpression argument : ((JSCallLikeExpression)this).getArguments()) {
      types.add(argumentTypeFactory.createType(argument));
    }
    return types;
  }

  /** The type of the receiver the function is called on, when known. */
  default @Nullable JSType getQualifierType() {
    return null;
  }

  /** The explicit type arguments: f<number>(...). */
  default JSTypeDeclaration @NotNull [] getTypeArguments() {
    return JSTypeDeclaration.EMPTY_ARRAY;
  }
}
