/*
 * Wraps a type so that literal and enum-literal types are widened lazily, only when the wrapper is
 * substituted: substituteImpl passes the wrapped type and the substitution context to a Widening
 * strategy, and that strategy's result becomes the substituted type. The strategies here either
 * widen plainly, widen against the expected type of a PSI element, or widen a function's return
 * type. Equality, hashing and nesting collapse all depend on the strategy object, so strategies
 * compare by value or are singletons. Only wrappers using the plain strategy can be serialized,
 * because reading one back always restores that strategy.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.types.TypeScriptOverloadContextualType;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptVariable;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.Objects;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSWidenType extends JSTypeBaseImpl implements JSWrapperType, JSCodeBasedType {

  /**
   * Strategy run on every substitution; it is part of equality and the resolved hash code, so two
   * wrappers of equivalent types with unequal strategies are not equivalent.
   */
  @NotNull
  private final Widening myWideningFunction;
  @NotNull
  private final JSType myType;

  /**
   * A null result means the substitution failed; returning the argument itself means nothing was
   * widened.
   */
  public interface Widening {
    @Nullable
    JSType apply(@NotNull JSType original, @SuppressWarnings("NullableProblems") JSTypeSubstitutionContext context);
  }

  /**
   * Stateless singleton; equality falls back to identity, which holds because only INSTANCE is
   * created here.
   */
  private static final class SimpleWidening implements Widening {
    private static final SimpleWidening INSTANCE = new SimpleWidening();
    @Override
    @Nullable
    public JSType apply(@NotNull JSType original, @SuppressWarnings("NullableProblems") JSTypeSubstitutionContext context) {
      final PsiElement sourceElement = original.getSourceElement();
      // Without a source element the const-context check cannot be made, so the type is returned
      // without substituting.
      if (sourceElement == null) return original;
      final JSType substitute = original.substitute(context);
      if (substitute == null) return null;
      // A substitute that still needs code-based resolution is not widened yet; the unsubstituted
      // original is handed back.
      if (substitute instanceof JSCodeBasedType) return original;
      // For a const TypeScript variable the literal survives, otherwise literals are widened first
      // and then reduced to their apparent type.
      return isConstContext(sourceElement) ?
             substitute : JSTypeUtils.getApparentType(JSTypeUtils.widenLiteralTypes(substitute, true));
    }
  }

  /**
   * Whether a literal type from this source element keeps its literal form: a const TypeScript
   * variable (the rule SimpleWidening applies).
   */
  public static boolean isConstContext(@Nullable PsiElement element) {
    // Only TypeScript variables count; a const declared in another dialect gets no const context.
    return element instanceof TypeScriptVariable && ((JSVariable)element).isConst();
  }

  /**
   * Widens against the expected type of one PSI element, compared by that element in equals and
   * hashCode.
   */
  public static final class ExpectedTypeWidening implements Widening {

    @NotNull
    private final PsiElement myElement;

    public ExpectedTypeWidening(@NotNull PsiElement element) {
      myElement = element;
    }

    @Override
    @Nullable
    public JSType apply(@NotNull JSType original, @SuppressWarnings("NullableProblems") JSTypeSubstitutionContext context) {
      if (myElement instanceof JSArrayLiteralExpression) {
        // Array literals only need tuple handling, so anything that is not a tuple is returned as
        // is, unsubstituted.
        if (!(original instanceof JSTupleType)) return original;
        final JSType contextType = getContextType();
        final boolean isTypeScript = DialectDetector.isTypeScript(myElement);
        // A tuple stays a tuple only when the expected type is tuple-like; otherwise it becomes
        // the matching array type.
        return isTupleLikeType(contextType, isTypeScript) ? original : ((JSTupleType)original).toArrayType(true);
      }
      final JSType widenedType = original.substitute(context);
      if (widenedType == null) return null;
      // Nothing in the substituted type can be widened, so the expected type is never looked up.
      if (!isWideningApplyable(widenedType)) return widenedType;
      final JSType contextType = getContextType();
      // Against an overload contextual type the substituted type is returned unexpanded; otherwise
      // enum and literal types are expanded as the optimized expected type dictates.
      return contextType instanceof TypeScriptOverloadContextualType ? widenedType : 
             JSTypeUtils.expandEnumAndLiteralTypeByExpectedType(widenedType, TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(contextType));
    }

    /**
     * Recursive test: literal types defer to their own flag, evaluable types always qualify, and a
     * union or intersection qualifies when any member does.
     */
    private boolean isWideningApplyable(@NotNull JSType type) {
      if (type instanceof JSLiteralType) {
        return ((JSLiteralType)type).allowWidening();
      }
      if (type instanceof JSEvaluableType) {
        return true;
      }
      if (type instanceof JSTypeImpl) {
        // A plain type qualifies only when it allows widening and resolves to an enum literal.
        return type instanceof JSTypeWithWidening && ((JSTypeWithWidening)type).allowWidening() && ((JSTypeImpl)type).resolveType().isEnumLiteral();
      }
      if (type instanceof JSUnionOrIntersectionType) {
        return ((JSUnionOrIntersectionType)type).getTypes().stream().anyMatch(this::isWideningApplyable);
      }
      return false;
    }

    @Nullable
    private JSType getContextType() {
      // Properties and expressions look up their expected type with the WIDENING kind; any other
      // element has no context type.
      JSExpectedTypeKind typeKind = JSExpectedTypeKind.WIDENING;
      if (myElement instanceof JSProperty) {
        return JSDialectSpecificHandlersFactory.findExpectedType((JSProperty)myElement, typeKind);
      }
      if (myElement instanceof JSExpression) {
        return JSDialectSpecificHandlersFactory.findExpectedType((JSExpression)myElement, typeKind);
      }
      return null;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ExpectedTypeWidening widening = (ExpectedTypeWidening)o;
      return myElement.equals(widening.myElement);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myElement);
    }
  }

  /**
   * Null is never tuple-like and a tuple always is; a generic type is first recast as an array
   * form where possible.
   */
  @Contract("null, _ -> false")
  private static boolean isTupleLikeType(@Nullable JSType type, boolean isTypeScript) {
    if (type == null) return false;
    if (type instanceof JSTupleType) return true;
    if (type instanceof JSGenericTypeImpl) {
      type = JSArrayTypeImpl.GenericArrayBuilder.asArrayIfGenericType(type);
    }
    // Outside TypeScript, or for utility types, the answer is false; in TypeScript a type with a
    // property named "0" counts as a tuple.
    if (isTypeScript && (!(type instanceof JSUtilType))) {
      if (type instanceof TypeScriptOverloadContextualType) return true;
      Ref<Boolean> isTuple = Ref.create(false);
      JSType finalType = type;
      // If the resolved type id is already being processed, the lambda is skipped and isTuple
      // keeps its initial false.
      RecursionManager.doPreventingRecursion(type.getResolvedTypeId(), false, () -> {
        isTuple.set(finalType.asRecordType().hasProperty("0"));
        return true;
      });
      return isTuple.get();
    }

    return false;
  }
  /**
   * Widens a function's inferred return type; equality covers both the function and the
   * expected-type kind.
   */
  public static final class ReturnTypeWidening implements Widening {
    @NotNull
    private final JSFunctionItem myFunction;
    @NotNull
    private final JSExpectedTypeKind myKind;

    public ReturnTypeWidening(@NotNull JSFunctionItem function, @NotNull JSExpectedTypeKind kind) {
      myFunction = function;
      myKind = kind;
    }

    @Override
    @Nullable
    public JSType apply(@NotNull JSType original, @SuppressWarnings("NullableProblems") JSTypeSubstitutionContext context) {
      final PsiElement sourceElement = original.getSourceElement();
      // if it is one statement function, deduce the widened type
      if (sourceElement != null && sourceElement.getContext() instanceof JSReturnStatement) {
        return widenOneStatementReturnType(myFunction, myKind, original, context);
      } else if (original instanceof JSUnionType && sourceElement == myFunction) {
        return widenMultiStatementReturnType(myFunction, (JSUnionType)original, context);
      }
      // otherwise the type is kept as is
      return original;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ReturnTypeWidening widening = (ReturnTypeWidening)o;
      return myFunction.equals(widening.myFunction) &&
             myKind == widening.myKind;
    }

    @Override
    public int hashCode() {
      return Objects.hash(myFunction, myKind);
    }
  }

  /**
   * Literals survive when every member of the substituted union contains literal types, e.g.
   * members 'a' and 'b'; if any member has none, or the substitution is not a union, the apparent
   * type is taken. Both branches optimize the composite and then run subtype reduction against the
   * function.
   */
  @Nullable
  private static JSType widenMultiStatementReturnType(@NotNull JSFunctionItem function, @NotNull JSUnionType returnType,
                                                      @NotNull JSTypeSubstitutionContext context) {
    final JSType substitutedType = returnType.substitute(context);
    boolean prohibitWidening = false;
    if (substitutedType instanceof JSUnionType) {
      prohibitWidening = ((JSUnionType)substitutedType).getTypes().stream().allMatch(JSTypeUtils::containsLiteralTypes);
    }
    return !prohibitWidening ? TypeScriptTypeRelations.subtypeReduction(JSTypeUtils
            .getApparentType(JSCompositeTypeImpl.optimizeTypeIfComposite(substitutedType)), function)
        : TypeScriptTypeRelations.subtypeReduction(JSCompositeTypeImpl.optimizeTypeIfComposite(substitutedType), function);
  }

  /**
   * Returns the unsubstituted return type, reduced to its apparent type unless widening is
   * prohibited.
   */
  @NotNull
  private static JSType widenOneStatementReturnType(@NotNull JSFunctionItem function, @NotNull JSExpectedTypeKind kind,
                                                    @NotNull JSType returnType,
                                                    @NotNull JSTypeSubstitutionContext context) {
    boolean prohibitWidening = false;
    if (function instanceof JSFunctionExpression) {
      // For function expressions only the CONTEXTUAL kind is widened; an expected function type
      // whose return type contains literals prohibits widening.
      if (kind != JSExpectedTypeKind.CONTEXTUAL) return returnType;
      final JSType expectedType = JSDialectSpecificHandlersFactory.findExpectedType((JSExpression)function, JSExpectedTypeKind.WIDENING);
      if (expectedType instanceof JSFunctionTypeImpl) {
        prohibitWidening = JSTypeUtils.containsLiteralTypes(((JSFunctionTypeImpl)expectedType).getReturnType());
      }
    }
    if (!prohibitWidening) {
      final JSType substitutedType = returnType.substitute(context);
      // A substituted union that contains literal types also keeps its literals.
      if (substitutedType instanceof JSUnionType && JSTypeUtils.containsLiteralTypes(substitutedType)) {
        prohibitWidening = true;
      }
    }
    if (!prohibitWidening) {
      returnType = JSTypeUtils.getApparentType(returnType);
    }
    return returnType;
  }

  /**
   * Wraps the type for widening: against the expected type of the contextual owner when one is given,
   * plainly otherwise. A null type stays null.
   */
  @org.jetbrains.annotations.Contract("null, _ -> null; !null, _ -> !null")
  public static JSType createWidening(@org.jetbrains.annotations.Nullable JSType type,
                                      @org.jetbrains.annotations.Nullable PsiElement contextualOwner) {
    // Null in gives null out; a contextual owner selects expected-type widening over plain
    // widening.
    if (type == null) return null;
    return contextualOwner != null ? new JSWidenType(type, contextualOwner) : new JSWidenType(type);
  }

  public JSWidenType(@NotNull JSType type) {
    this(type, SimpleWidening.INSTANCE);
  }

  public JSWidenType(@NotNull JSType type, @NotNull PsiElement contextualOwner) {
    this(type, new ExpectedTypeWidening(contextualOwner));
  }

  public JSWidenType(@NotNull JSType type, @NotNull Widening wideningFunction) {
    this(type, type.getSource(), wideningFunction);
  }

  JSWidenType(@NotNull JSType type, @NotNull JSTypeSource source, @NotNull Widening wideningFunction) {
    super(source);
    // Wrapping a wrapper that holds this very strategy instance (identity, not equals) unwraps it,
    // so the same widening is never stacked; equal but distinct instances are still nested.
    myType = (type instanceof JSWidenType && ((JSWidenType)type).getContextTypeProvider() == wideningFunction)
             ? ((JSWidenType)type).getOriginalType() : type;
    myWideningFunction = wideningFunction;
  }

  /**
   * Deserialization always restores the plain strategy, since only the wrapped type is written.
   */
  public JSWidenType(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source);
    myType = JSTypeSerializer.TYPE_SERIALIZER.read(source, inputStream);
    myWideningFunction = SimpleWidening.INSTANCE;
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.TYPE_SERIALIZER.write(myType, outputStream);
    // Checked after writing: any other strategy would be silently replaced by the plain one when
    // read back.
    assert myWideningFunction instanceof SimpleWidening;
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    myType.accept(visitor);
  }

  /**
   * Delegates to the substituted type when widening produced a distributed type; otherwise the
   * wrapper itself is returned.
   */
  @NotNull
  public JSType distributeType() {
    final JSType substitutedType = substitute();
    if (substitutedType != this && substitutedType instanceof JSDistributedType) {
      return ((JSDistributedType)substitutedType).distributeType();
    }
    return this;
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    final JSType substitutedType = substitute();
    // A substitution that yields the wrapper itself cannot be checked further and is accepted as
    // assignable.
    if (substitutedType == this) return true;
    return substitutedType.isDirectlyAssignableType(elementType, processingContext);
  }

  @NotNull
  @Override
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    // Only the wrapped type is transformed; when it is unchanged the same instance is kept,
    // otherwise a new wrapper reuses the strategy.
    final JSType originalType = childTransform.fun(myType);
    return originalType == myType ? this : new JSWidenType(originalType, myWideningFunction);
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSWidenType(myType, source, myWideningFunction);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext context, boolean allowResolve) {
    final JSWidenType rType = (JSWidenType)type;
    return myType.isEquivalentTo(rType.myType, context, allowResolve) && Objects.equals(myWideningFunction, rType.myWideningFunction);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    return Objects.hash(getClass(), myType.resolvedHashCode(), myWideningFunction);
  }

  @NotNull
  @Override
  public JSType getOriginalType() {
    return myType;
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // The SIMPLE format shows the unwidened form as "(widen T)"; other formats show the widened
    // result, or the wrapped type when substitution returns the wrapper.
    if (format == TypeTextFormat.SIMPLE) {
      builder.append("(widen ");
      myType.buildTypeText(format, builder);
      builder.append(")");
    }
    else {
      JSType type = substitute();
      if (type == this) type = myType;
      type.buildTypeText(format, builder);
    }
  }

  @Override
  @Nullable
  public JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
    // Each substitution re-runs the strategy, so its result can change with the context.
    return myWideningFunction.apply(myType, context);
  }

  @NotNull
  private static JSType expandIfCodeBaseType(@NotNull JSType type) {
    return type instanceof JSCodeBasedType ? type.substitute() : type;
  }

  /**
   * Exposes the strategy; the constructor compares it by identity to collapse nested wrappers.
   */
  @NotNull
  public Widening getContextTypeProvider() {
    return myWideningFunction;
  }
}
