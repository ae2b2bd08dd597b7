// Stand-in for the host: a pattern of unified syntax tree expressions.
package com.intellij.patterns.uast;

import com.intellij.patterns.ElementPattern;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.uast.UAnnotation;
import org.jetbrains.uast.UElement;
import org.jetbrains.uast.UExpression;
import org.jetbrains.uast.ULiteralExpression;
import org.jetbrains.uast.UNamedExpression;
import org.jetbrains.uast.UastLiteralUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class UExpressionPattern implements ElementPattern<UExpression> {
  private final List<Predicate<UExpression>> myConditions = new ArrayList<>();

  UExpressionPattern with(@NotNull Predicate<UExpression> condition) {
    myConditions.add(condition);
    return this;
  }

  /** The value of the named parameter of an annotation with this qualified name. */
  public @NotNull UExpressionPattern annotationParam(@NotNull String annotationQualifiedName, @NotNull String parameterName) {
    return with(expression -> {
      UElement parent = expression.getUastParent();
      if (!(parent instanceof UNamedExpression)) return false;
      String name = ((UNamedExpression)parent).getName();
      if (!parameterName.equals(name == null ? "value" : name)) return false;
      UElement annotation = parent.getUastParent();
      return annotation instanceof UAnnotation && annotationQualifiedName.equals(((UAnnotation)annotation).getQualifiedName());
    });
  }

  @Override
  public boolean accepts(@Nullable Object o) {
    if (!(o instanceof UExpression)) return false;
    for (Predicate<UExpression> condition : myConditions) {
      if (!condition.test((UExpression)o)) return false;
    }
    return true;
  }

  /** A string literal that has an injection host. */
  static boolean isInjectionHost(UExpression expression) {
    return expression instanceof ULiteralExpression && UastLiteralUtils.getPsiLanguageInjectionHost((ULiteralExpression)expression) != null;
  }
}
