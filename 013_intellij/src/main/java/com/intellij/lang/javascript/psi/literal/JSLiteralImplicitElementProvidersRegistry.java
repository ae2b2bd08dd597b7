package com.intellij.lang.javascript.psi.literal;

import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementImpl;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;

/**
 * What the literal implicit element providers share: turning the string argument of a framework's call into an implicit element.
 */
public final class JSLiteralImplicitElementProvidersRegistry {
  private JSLiteralImplicitElementProvidersRegistry() {
  }

  /**
   * Adds the class the string argument names, provided by the call and marked with the framework's user string: 'a.b.C' is the class C
   * of the namespace a.b. An unquoted or empty argument adds nothing.
   */
  public static void addClassFromArgument(@NotNull JSLiteralExpression argument,
                                          @NotNull JSCallExpression callExpression,
                                          @NotNull String userString,
                                          @NotNull JSElementIndexingData outIndexingData) {
    String name = argument.isQuotedLiteral() ? StringUtil.unquoteString(argument.getText()) : null;
    if (StringUtil.isEmpty(name)) return;
    outIndexingData.addImplicitElement(new JSImplicitElementImpl.Builder(JSQualifiedNameImpl.fromQualifiedName(name), callExpression)
                                         .setType(JSImplicitElement.Type.Class)
                                         .setUserString(userString)
                                         .toImplicitElement());
  }
}
