/*
 * Base for types that have no structure of their own and become concrete only by running the type
 * evaluator. substituteImpl creates a fresh evaluation context and result processor, picks the
 * evaluator for the source element's dialect, adds this type to it, and collapses whatever it
 * produces into one type. When evaluation yields nothing, this instance is returned, and text
 * building and assignability detect that by identity, falling back to "any" and to accepting every
 * type. Subclasses supply the identity, equivalence and hashing.
 */
package com.intellij.lang.javascript.psi.types.evaluable;

import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSSimpleTypeProcessor;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluationProcessor;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluationResultProcessor;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

public abstract class JSEvaluableOnlyTypeBase extends JSTypeBaseImpl implements JSEvaluableOnlyType {

  protected JSEvaluableOnlyTypeBase(@NotNull JSTypeSource source) {
    super(source);
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    if (format == TypeTextFormat.SIMPLE) {
      // Class.toString() adds a "class " prefix, so the text reads like "#class
      // com.intellij.lang.javascript.psi.types.evaluable.JSDestructuringTypeImpl".
      builder.append("#" + getClass());
      return;
    }

    final JSType result = substitute();
    if (result != this) {
      result.buildTypeText(format, builder);
      return;
    }
    // An unresolved type renders as the any type built with this type's source.
    JSAnyType.get(getSource()).buildTypeText(format, builder);
  }

  @NotNull
  @Override
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    // There are no children to transform, so any transform leaves the type unchanged.
    return this;
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType,
                                                 @NotNull ProcessingContext processingContext) {
    final JSType substitutionResult = substitute();

    if (substitutionResult != this) {
      return substitutionResult.isDirectlyAssignableType(elementType, processingContext);
    }

    // An unresolved type is treated as able to accept any element type.
    return true;
  }

  @NotNull
  @Override
  public JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
    JSEvaluateContext evaluationContext = new JSEvaluateContext(getSource().getScope());
    JSTypeEvaluationProcessor typeProcessor = new JSTypeEvaluationResultProcessor();
    PsiElement source = getSourceElement();
    // A missing or invalid source element falls back to the handlers for plain JavaScript, because
    // a dialect cannot be taken from it.
    JSTypeEvaluator evaluator = (source != null && source.isValid()
                                 ? JSDialectSpecificHandlersFactory.forElement(source)
                                 : JSDialectSpecificHandlersFactory.forLanguage(JavascriptLanguage.INSTANCE))
      .newTypeEvaluator(evaluationContext, typeProcessor);
    Runnable addTypeRunnable = () -> evaluator.addType(this, getSourceElement());
    // Outside TypeScript, evaluation runs with AST access forbidden, while TypeScript evaluation
    // runs directly.
    if (!isTypeScript()) {
      evaluationContext.withAstAccessForbidden(addTypeRunnable);
    } else {
      addTypeRunnable.run();
    }

    JSTypeEvaluationResult result = typeProcessor.getResult();
    // A null result means the evaluator produced nothing, so the type stays unresolved.
    if (result == null) return this;

    JSSimpleTypeProcessor simpleTypeProcessor = new JSSimpleTypeProcessor();
    result.applyToProcessor(simpleTypeProcessor);

    JSType type = simpleTypeProcessor.getType();
    // If the simple processor collapses the result to no single type, this is returned, which
    // callers read as unresolved.
    return type != null ? type : this;
  }

  /** Gives the evaluator the type this one stands for; the evaluator works out the kinds it knows itself when the type is added. */
  public void evaluate(@NotNull JSTypeEvaluator evaluator) {
    // Unlike substituteImpl, this feeds the caller's own evaluator directly, with no fresh context
    // and no AST-access restriction.
    evaluator.addType(this, getSourceElement());
  }
}
