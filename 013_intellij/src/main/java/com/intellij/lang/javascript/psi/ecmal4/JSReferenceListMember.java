package com.intellij.lang.javascript.psi.ecmal4;

import java.util.Collection;
import org.jetbrains.annotations.NotNull;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;

/** One entry of an extends or implements list. */
public interface JSReferenceListMember extends JSElement {
  JSExpression getExpression();

  String getReferenceText();

  /** The classes the reference resolves to. */
  @NotNull
  Collection<JSClass> getClasses();

  JSTypeDeclaration @NotNull [] getTypeArguments();
}
