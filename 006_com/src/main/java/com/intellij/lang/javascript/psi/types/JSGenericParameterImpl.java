/*
 * Models a generic type parameter for JavaScript/TypeScript type evaluation. It has an id, an
 * optional constraint type, and an "applying" flag that marks the parameter while it takes part in
 * inference for a call. When a parameter is applying and the processing context holds generic
 * mappings, its assignability checks accept the candidate type and record it under the parameter's
 * id. Otherwise any type is accepted unless a subclass overrides the hook. Substitution,
 * function-type lookup and the record view fall back to the constraint, with this parameter
 * replaced by the any type. Serialization keeps only the name and the constraint.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.ecmascript6.types.JSTypeResolvedHashCodeUtil;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.resolve.JSGenericMappings;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.MultiMap;

import java.text.CharacterIterator;
import java.util.Objects;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSGenericParameterImpl extends JSTypeBaseImpl implements JSTypeWithIncompleteSubstitution, JSGenericParameterType {
  /**
   * The identity compared in equivalence, hashed, and used as the key in the generic mappings.
   */
  private final @NotNull JSTypeSubstitutor.JSTypeGenericId myId;
  protected final @Nullable JSType myConstraintType;
  /**
   * Set only through the four-argument constructor; copies keep it, except cloneWithEnvironment,
   * which sets the flag it is given.
   */
  private final boolean myApplying;

  public JSGenericParameterImpl(@NotNull String name, @NotNull JSTypeSource source) {
    this(name, source, null);
  }

  public JSGenericParameterImpl(@NotNull String name, @NotNull JSTypeSource source, @Nullable JSType constraintType) {
    this(new JSTypeSubstitutor.StringGenericId(name), source, false, constraintType);
  }

  public JSGenericParameterImpl(@NotNull JSTypeSubstitutor.JSTypeGenericId id, @NotNull JSTypeSource source, boolean isGenericApplying, @Nullable JSType constraintType) {
    super(source);
    myId = id;
    myApplying = isGenericApplying;
    myConstraintType = constraintType;
  }

  /**
   * Reads the name and then the nullable constraint, the order serialize writes them after the
   * base data, so the two must change together; the result always has a string id and applying
   * false.
   */
  protected JSGenericParameterImpl(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source);
    myId = new JSTypeSubstitutor.StringGenericId(JSTypeSerializer.readString(inputStream));
    myConstraintType = JSTypeSerializer.NULLABLE_TYPE_SERIALIZER.read(source, inputStream);
    myApplying = false;
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    // Only the id's name is written, so the id's concrete kind and the applying flag are not kept
    // across a round trip.
    JSTypeSerializer.writeString(myId.getName(), outputStream);
    JSTypeSerializer.NULLABLE_TYPE_SERIALIZER.write(myConstraintType, outputStream);
  }

  @Override
  public void accept(@NotNull JSRecursiveTypeVisitor visitor) {
    visitor.visitJSGenericParameter(this);
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    // The constraint is the only child, so a parameter without one has nothing further to visit.
    if (myConstraintType != null) {
      myConstraintType.accept(visitor);
    }
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    String name = myId.getName();
    // In SIMPLE format an applying parameter T bounded by X prints as " 'Applying'T(extends X)";
    // other formats print just the name and omit the constraint.
    if (format == TypeTextFormat.SIMPLE) {
      name = (myApplying ? " 'Applying'" : "") + name;
      JSType constraintType = getConstraintType();
      if (constraintType != null) {
        builder.append(name + "(extends " + constraintType.getTypeText(TypeTextFormat.SIMPLE) + ")");
        return;
      }
    }
    builder.append(name);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Hashes the same three parts that isEquivalentToWithSameClass compares, keeping hashing
    // consistent with equivalence.
    return Objects.hash(myId, myApplying, JSTypeResolvedHashCodeUtil.getResolvedHashCodeSafe(getConstraintType()));
  }

  @Override
  protected final boolean checkAlwaysAssignableType(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    boolean result = super.checkAlwaysAssignableType(elementType, processingContext);
    // record the generic mapping even when the type is always assignable
    if (result && isApplying() && processingContext != null) {
      isDirectlyAssignableTypeImpl(elementType, processingContext);
    }
    return result;
  }

  @Override
  protected final boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    JSGenericMappings context = (JSGenericMappings)processingContext.get(JSGenericTypesEvaluator.ourGenericArgumentsMapKey);
    // Recording happens only when both the mappings are in the context and this parameter is
    // applying; a non-applying parameter goes to the overridable hook.
    if (context != null && isApplying()) {
      return isDirectAssignableInApplying(elementType, processingContext, context);
    }
    else {
      return isDirectlyAssignableTypeWithoutApplying(elementType, processingContext);
    }
  }

  protected final boolean isDirectAssignableInApplying(@NotNull JSType elementType,
                                                 @NotNull ProcessingContext processingContext,
                                                 @NotNull JSGenericMappings context) {
    MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> genericArgumentsMap = context.getMapping();
    MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> deepGenericArgumentsMap = context.getDeepMapping();

    final JSTypeSubstitutor.JSTypeGenericId ownId = getGenericId();
    // If the argument is itself a generic parameter and this id already has candidates, those
    // candidates are copied into the deep mapping under the argument's id. For example, T mapped
    // to {number} checked against U gives U number in the deep mapping and leaves T unchanged.
    // Otherwise the argument becomes a new candidate for this id.
    if (elementType instanceof JSGenericParameterType && genericArgumentsMap.containsKey(ownId)) {
      deepGenericArgumentsMap.putValues(((JSGenericParameterType)elementType).getGenericId(), genericArgumentsMap.get(ownId));
    } else {
      genericArgumentsMap.putValue(ownId, elementType);
    }
    // Lets the evaluator know a parameter in parameter position took part, so it can treat the
    // collected candidates accordingly.
    if (isContravariant()) {
      processingContext.put(JSGenericTypesEvaluator.ourHadContravariantGenerics, true);
    }
    return true;
  }

  /**
   * Hook for subclasses; by default every type is accepted.
   */
  protected boolean isDirectlyAssignableTypeWithoutApplying(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    return true;
  }

  @Override
  public @Nullable JSType getConstraintType() {
    return myConstraintType;
  }

  /**
   * Overridable source of the constraint used for substitution, record view and function types; by
   * default it is the declared constraint.
   */
  protected @Nullable JSType getRawConstraintType() {
    return getConstraintType();
  }

  @Override
  public final @NotNull JSType substituteCompletely() {
    JSType rawConstraintType = getRawConstraintType();
    // With no constraint, complete substitution leaves the parameter as it is.
    JSType type = rawConstraintType != null ? getNonRecursiveConstraintType(rawConstraintType) : this;
    assert type != null;
    return type;
  }

  /**
   * Replaces this parameter with any inside its own constraint, so T bounded by Comparable<T>
   * becomes Comparable<any>, and lookups on the constraint do not loop back to T.
   */
  private @NotNull JSType getNonRecursiveConstraintType(@NotNull JSType rawConstraintType) {
    JSTypeSubstitutor substitutor = new JSTypeSubstitutor();
    substitutor.put(getGenericId(), JSAnyType.get(getSource()));
    JSType type = JSTypeUtils.applyGenericArguments(rawConstraintType, substitutor);
    assert type != null;
    return type;
  }

  public static boolean isCallEnvironment(@Nullable ProcessingContext processingContext) {
    // A missing key reads as null, which Boolean.TRUE.equals turns into false.
    return processingContext != null && Boolean.TRUE.equals(processingContext.get(CALL_ENV_KEY));
  }

  public final @NotNull String getName() {
    String name = myId.getName();
    assert name != null;
    return name;
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext processingContext, boolean allowResolve) {
    // Ids and applying flags must both match before the constraints are compared.
    if (myId.equals(((JSGenericParameterImpl)type).getGenericId()) &&
        ((JSGenericParameterImpl)type).myApplying == myApplying) {
      final JSGenericParameterImpl rType = (JSGenericParameterImpl)type;
      final JSType constraintType = getConstraintType();
      final JSType rConstraintType = rType.getConstraintType();

      // Identical references, including both null, are equal; a null constraint on this side only
      // is not.
      if (constraintType == rConstraintType) return true;
      if (constraintType == null) return false;

      return constraintType.isEquivalentTo(rConstraintType, processingContext, allowResolve);
    }

    return false;
  }

  @Override
  protected final @NotNull JSGenericParameterImpl copyWithNewSource(@NotNull JSTypeSource source) {
    JSGenericParameterImpl impl = copyWithSourceAndApplying(source, myApplying);
    assert impl != null;
    return impl;
  }

  /** A copy of the parameter for a call (applying: it records the arguments given for it) or out of one. */
  public static @NotNull JSGenericParameterImpl cloneWithEnvironment(@NotNull JSGenericParameterImpl type, boolean isCallEnv) {
    return type.copyWithSourceAndApplying(type.getSource(), isCallEnv);
  }

  /**
   * The copy shares the same id and constraint references; only the source and flag may differ.
   */
  public @NotNull JSGenericParameterImpl copyWithSourceAndApplying(@NotNull JSTypeSource source, boolean applying) {
    return new JSGenericParameterImpl(myId, source, applying, myConstraintType);
  }

  @Override
  protected @NotNull JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    // Returns this object when there is nothing to transform or the transform left the constraint
    // untouched, so callers can detect "no change" by identity.
    if (getConstraintType() == null) {
      return this;
    }
    final JSType transformedConstraint = getConstraintType().transformTypeHierarchy(childTransform);
    if (transformedConstraint == getConstraintType()) {
      return this;
    }

    // If the transform turned the constraint into a parameter with this same id, that parameter's
    // own constraint is used, so the result is not bounded by itself.
    if (transformedConstraint instanceof JSGenericParameterImpl) {
      JSGenericParameterImpl constraintParameter = (JSGenericParameterImpl)transformedConstraint;
      if (getGenericId().equals(constraintParameter.getGenericId())) {
        return new JSGenericParameterImpl(getGenericId(), getSource(), myApplying, constraintParameter.getConstraintType());
      }
    }
    // Copies made here keep the applying flag, as copyWithNewSource does.
    return new JSGenericParameterImpl(getGenericId(), getSource(), myApplying, transformedConstraint);
  }

  /**
   * True when the source is not a TypeScript type node. Otherwise it is true only when the node
   * lies inside a function type but outside its return type: T in (x: T) => void gives true, while
   * T in () => T, or outside any function type, gives false.
   */
  protected boolean isContravariant() {
    final PsiElement sourceElement = getSource().getSourceElement();
    if (!(sourceElement instanceof TypeScriptType)) {
      return true;
    } else {
      final TypeScriptFunctionType type =
        (TypeScriptFunctionType)PsiTreeUtil.getContextOfType(sourceElement, TypeScriptFunctionType.class);
      return type != null && !PsiTreeUtil.isContextAncestor(type.getReturnTypeElement(), sourceElement, false);
    }
  }

  @Override
  public final @NotNull JSTypeSubstitutor.JSTypeGenericId getGenericId() {
    return myId;
  }

  @Override
  protected @NotNull JSRecordType asRecordTypeNoCache() {
    // An unconstrained parameter exposes no members, so it views as the empty record.
    JSRecordType type = getRawConstraintType() != null
                                   ? super.asRecordTypeNoCache()
                                   : emptyRecordType();
    assert type != null;
    return type;
  }

  @Override
  protected @NotNull Stream<JSType> getFunctionTypesImpl(@NotNull ProcessingContext processingContext, boolean newCallSignatures) {
    JSType constraintType = getRawConstraintType();
    if (constraintType != null) {
      // Prevent infinite recursion by getting the constraint type without this type parameter
      Stream<JSType> result = getNonRecursiveConstraintType(constraintType).getFunctionTypes(processingContext, newCallSignatures);
      assert result != null;
      return result;
    }
    // Without a constraint there are no call signatures to offer.
    Stream<JSType> result = Stream.empty();
    assert result != null;
    return result;
  }

  public boolean isApplying() {
    return myApplying;
  }
}
