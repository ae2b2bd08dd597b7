package com.intellij.spring.references;

import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.PsiReferenceBase;

import org.jetbrains.uast.ULiteralExpression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * A reference from a string literal to a bean scope name, over the literal's value range.
 */
public class SpringBeanScopeReference extends PsiReferenceBase<PsiLanguageInjectionHost> {
  /** The scopes that Spring and Spring Web define. */
  private static final List<String> SCOPES = List.of("singleton", "prototype", "request", "session", "application", "websocket");

  private final ULiteralExpression myLiteral;

  public SpringBeanScopeReference(@NotNull ULiteralExpression literal, @NotNull PsiLanguageInjectionHost host) {
    super(host, ElementManipulators.getValueTextRange(host));
    myLiteral = literal;
  }

  @NotNull
  public ULiteralExpression getLiteral() {
    return myLiteral;
  }

  /** A known scope is a name only, with no declaration: it resolves to the literal itself; an unknown one to nothing. */
  @Nullable
  @Override
  public PsiElement resolve() {
    return SCOPES.contains(getValue()) ? getElement() : null;
  }

  @Override
  public Object @NotNull [] getVariants() {
    return SCOPES.toArray();
  }
}
