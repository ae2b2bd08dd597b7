/*
 * Describes one call for type evaluation: its callee expression and argument expressions, or a
 * call item supplied ready-made. Argument types come either from the generic evaluator for
 * signature checking, or through the JSCallItem view, whose caller provides the type factory. For
 * tagged templates both routes put a TemplateStringsArray type before the argument types. Static
 * factories build instances from call expressions, tagged templates, or a callee alone when the
 * arguments must not be read.
 */
package com.intellij.lang.javascript.psi.resolve.context;

import com.intellij.lang.javascript.evaluation.JSExpressionTypeFactory;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCallItem;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.ES6TaggedTemplateExpression;
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSApplyCallElement implements JSApplyContextElement {
  /**
   * Has no callee and no arguments, so its argument type list is empty.
   */
  public static final JSApplyCallElement EMPTY = new JSApplyCallElement(null, JSExpression.EMPTY_ARRAY);

  @Nullable
  private final JSExpression myMethodExpression;

  @NotNull
  private final JSExpression[] myArguments;

  private final boolean myIsTemplateExpression;

  /**
   * Not final, because the call-item constructor assigns it after delegating with this(...), which
   * Java allows only for non-final fields.
   */
  @Nullable
  private JSCallItem myCallItem;

  public JSApplyCallElement(@Nullable JSExpression methodExpression, @NotNull JSExpression[] arguments) {
    this(methodExpression, arguments, false);
  }

  public JSApplyCallElement(@Nullable JSExpression methodExpression, @NotNull JSExpression[] arguments, boolean isTemplateExpression) {
    myMethodExpression = methodExpression;
    myArguments = arguments;
    myIsTemplateExpression = isTemplateExpression;
  }

  /** A call given as a call item (e.g. a call type), with no callee or argument expressions of its own. */
  public JSApplyCallElement(@NotNull JSCallItem callItem) {
    // In this form getMethodExpression is null and getArgumentTypes(PsiElement) returns an empty
    // list; only getCallItem uses the stored item.
    this(null, JSExpression.EMPTY_ARRAY, false);
    myCallItem = callItem;
  }

  @Nullable
  public JSExpression getMethodExpression() {
    return myMethodExpression;
  }

  @NotNull
  public List<JSType> getArgumentTypes(@NotNull PsiElement context) {
    final List<JSType> result = ContainerUtil.newSmartList();
    // A tag function's first parameter is the strings array, so a tagged template with two
    // arguments yields three types: TemplateStringsArray and then the two argument types.
    if (myIsTemplateExpression) {
      result.add(
        JSNamedTypeFactory.createType("TemplateStringsArray", JSTypeSourceFactory.createTypeSource(context, true), JSTypeContext.INSTANCE));
    }
    result.addAll(TypeScriptGenericTypesEvaluator.getArgumentTypesForSignatureChecking(myArguments, true));
    return result;
  }

  /** This call as a call item: its arguments are this element's, evaluated at the callee. */
  @NotNull
  public JSCallItem getCallItem() {
    // Otherwise a new anonymous item is built on every call and not cached; it reads this
    // element's fields directly.
    if (myCallItem != null) return myCallItem;
    return new JSCallItem() {
      @Override
      public @Nullable PsiElement getPsiContext() {
        // The callee serves as the context; it is null for EMPTY.
        return myMethodExpression;
      }

      @Override
      public @NotNull List<JSType> getArgumentTypes(@NotNull JSExpressionTypeFactory argumentTypeFactory) {
        final List<JSType> result = ContainerUtil.newSmartList();
        // As in getArgumentTypes(PsiElement): a tag function first receives the strings array.
        if (myIsTemplateExpression && myMethodExpression != null) {
          result.add(JSNamedTypeFactory.createType("TemplateStringsArray", JSTypeSourceFactory.createTypeSource(myMethodExpression, true),
                                                   JSTypeContext.INSTANCE));
        }
        // Each argument is typed by the caller's factory, keeping the argument order.
        result.addAll(ContainerUtil.map(myArguments, argumentTypeFactory::createType));
        return result;
      }
    };
  }

  @NotNull
  public static JSApplyCallElement fromTaggedTemplateExpression(@NotNull ES6TaggedTemplateExpression expression) {
    final JSStringTemplateExpression templateString = expression.getTemplateExpression();
    // A missing template gives no arguments, but the template flag is still set, so the
    // strings-array type is still added.
    final JSExpression[] args = templateString != null ? templateString.getArguments() : JSExpression.EMPTY_ARRAY;
    final JSExpression methodExpression = expression.getTag();
    return new JSApplyCallElement(methodExpression, args, true);
  }

  @NotNull
  public static JSApplyCallElement fromCall(@NotNull JSCallExpression callExpression) {
    // The assertion runs only when assertions are enabled; otherwise a new expression is accepted
    // like any call.
    assert !(callExpression instanceof JSNewExpression) : "use JSApplyInstanceContext for 'new' expressions";
    return new JSApplyCallElement(callExpression.getMethodExpression(), callExpression.getArguments());
  }

  /** The call of {@code callExpression}, made through {@code methodExpression}. */
  @NotNull
  public static JSApplyCallElement fromCall(@NotNull JSCallExpression callExpression, @Nullable JSExpression methodExpression) {
    // The callee comes from the parameter, not from callExpression, and may be null; only the
    // arguments are taken from the call.
    return new JSApplyCallElement(methodExpression, callExpression.getArguments());
  }

  /** A call through {@code methodExpression} whose arguments are not read (no syntax tree is loaded). */
  @NotNull
  public static JSApplyCallElement fromMethodExpressionStubSafe(@Nullable JSExpression methodExpression) {
    // The template flag is false, so the argument types here are always empty.
    return new JSApplyCallElement(methodExpression, JSExpression.EMPTY_ARRAY);
  }

  /** A call of {@code function} with no arguments read (no syntax tree is loaded). */
  @NotNull
  public static JSApplyCallElement fromContextStubSafe(@NotNull JSExpression function) {
    // Like fromMethodExpressionStubSafe, except that the callee must be non-null.
    return new JSApplyCallElement(function, JSExpression.EMPTY_ARRAY);
  }
}
