package com.intellij.lang.javascript.patterns;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.patterns.PatternCondition;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A pattern of JavaScript reference expressions, matched by their names. */
public class JSReferenceExpressionPattern extends PsiElementPattern<JSReferenceExpression, JSReferenceExpressionPattern> {
  public JSReferenceExpressionPattern() {
    super(JSReferenceExpression.class);
  }

  /** The referenced name (the last one, without qualifiers) is one of the names. */
  public JSReferenceExpressionPattern withReferenceNames(String @NotNull ... names) {
    return with(new PatternCondition<>("withReferenceNames") {
      @Override
      public boolean accepts(@NotNull JSReferenceExpression expression, ProcessingContext context) {
        return ArrayUtil.contains(expression.getReferenceName(), names);
      }
    });
  }

  /** The dotted name of the reference with its qualifiers ("axios.get") starts with the prefix. */
  public JSReferenceExpressionPattern withNameStartingWith(@NotNull String prefix) {
    return with(new PatternCondition<>("withNameStartingWith") {
      @Override
      public boolean accepts(@NotNull JSReferenceExpression expression, ProcessingContext context) {
        String name = getQualifiedName(expression);
        return name != null && name.startsWith(prefix);
      }
    });
  }

  /** The dotted name of the reference with its qualifiers is the given name ("fetch", "window.fetch"). */
  public JSReferenceExpressionPattern withQualifiedName(@NotNull String qualifiedName) {
    return with(new PatternCondition<>("withQualifiedName") {
      @Override
      public boolean accepts(@NotNull JSReferenceExpression expression, ProcessingContext context) {
        return qualifiedName.equals(getQualifiedName(expression));
      }
    });
  }

  /** The names of the reference and its qualifiers joined by dots; null when a qualifier is not a plain reference. */
  static @Nullable String getQualifiedName(@NotNull JSReferenceExpression expression) {
    String name = expression.getReferenceName();
    if (name == null) return null;
    JSExpression qualifier = expression.getQualifier();
    if (qualifier == null) return name;
    if (!(qualifier instanceof JSReferenceExpression)) return null;
    String qualifierName = getQualifiedName((JSReferenceExpression)qualifier);
    return qualifierName == null ? null : qualifierName + "." + name;
  }
}
