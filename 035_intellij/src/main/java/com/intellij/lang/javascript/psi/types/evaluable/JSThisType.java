/*
 * Stands for the type of `this`, resolved only when evaluated. Beyond the type source it reads
 * nothing when deserialized, and equality and hashing go by the source element. Evaluation takes
 * the receiver of an enclosing plain call when one is being processed, and otherwise the context
 * resolved for the source element.
 */
package com.intellij.lang.javascript.psi.types.evaluable;

import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.resolve.JSContextResolver;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSThisType extends JSEvaluableOnlyTypeBase implements JSEvaluableOnlyType {
  public JSThisType(@NotNull JSTypeSource source) {
    super(source);
  }

  /**
   * Reads nothing further from the stream, so the deserialized type keeps only its source.
   */
  public JSThisType(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream) {
    super(typeSource);
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSThisType(source);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext context, final boolean allowResolve) {
    // Two this-types are equivalent when their source elements are equal, including when both are
    // null.
    return Objects.equals(getSourceElement(), type.getSourceElement());
  }

  @Override
  protected int resolvedHashCodeImpl() {
    return getSourceHashCode();
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    builder.append("this");
  }

  @Override
  public void evaluate(@NotNull JSTypeEvaluator evaluator) {
    JSReferenceExpression processedExpression = evaluator.getEvaluateContext().getProcessedExpression();
    // Applies only when the reference being resolved has a call as its parent and that call is not
    // a new expression; new calls and all other cases use the source element's context instead.
    if (processedExpression != null &&
        (processedExpression.getParent() instanceof JSCallExpression && !(processedExpression.getParent() instanceof JSNewExpression))) {
      // in a plain call, "this" is the call's qualifier, or the global namespace when there is none
      final JSExpression expression = processedExpression.getQualifier();
      if (expression == null) {
        evaluator.addType(JSNamedTypeFactory.createNamespace(null, getSource(), JSTypeContext.STATIC, false), null);
      }
      else {
        evaluator.evaluateTypes(expression);
      }
    }
    else {
      final PsiElement sourceElement = getSourceElement();
      if (sourceElement != null) {
        // Resolution runs under processItem and the complexity tracker, and AST access is allowed
        // only as far as the evaluator permits for that element; the task adds the resolved
        // context type and returns true.
        evaluator.processItem(sourceElement, () -> JSTypeEvaluator.getComplexityTracker().runTask(() -> {
          evaluator.addType(JSContextResolver.resolveContext(sourceElement, evaluator.isAstAccessAllowed(sourceElement)), sourceElement);
          return true;
        }));
      }
    }
  }
}
