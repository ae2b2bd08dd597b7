/*
 * Models a generic type parameter, identified by a generic id plus an applying flag, for the type
 * substitution machinery. During generic application, assignability checks against it do not
 * reject types: they record each candidate argument type in the shared mapping held by the
 * applying context stored in the ProcessingContext. Outside application every type is accepted.
 * With no constraint type, substituteCompletely returns the parameter itself and its record view
 * is empty, while subclasses can supply a constraint through getConstraintType. Serialization
 * writes only the name.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.resolve.JSGenericApplyingContext;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.MultiMap;

import java.text.CharacterIterator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSGenericParameterImpl extends JSTypeBaseImpl implements JSTypeWithIncompleteSubstitution {
  /**
   * Used together with myApplying for hashing and equivalence, and shared unchanged by every copy.
   */
  @NotNull private final JSTypeSubstitutor.JSTypeGenericId myId;
  private final boolean myApplying;

  public JSGenericParameterImpl(@NotNull String name, @NotNull JSTypeSource source) {
    this(new JSTypeSubstitutor.StringGenericId(name), source, false);
  }

  public JSGenericParameterImpl(@NotNull JSTypeSubstitutor.JSTypeGenericId id, @NotNull JSTypeSource source, boolean isGenericApplying) {
    super(source);
    myId = id;
    myApplying = isGenericApplying;
  }

  protected JSGenericParameterImpl(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source);
    // Only the name is read back, so a deserialized parameter always has a StringGenericId and
    // applying set to false, whatever it had before serialization.
    myId = new JSTypeSubstitutor.StringGenericId(JSTypeSerializer.readString(inputStream));
    myApplying = false;
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.writeString(myId.getName(), outputStream);
  }

  @Override
  public void accept(JSRecursiveTypeVisitor transform) {
    transform.visitJSGenericParameter(this);
  }

  @Override
  @NotNull
  public String getTypeText(TypeTextFormat format) {
    String name = myId.getName();
    if (format == TypeTextFormat.SIMPLE) {
      // In SIMPLE format an applying parameter T becomes " 'Applying'T", and any constraint is
      // appended as "(extends ...)".
      name = myApplying ? " 'Applying'" + name : name;
      JSType constraintType = getConstraintType();
      if (constraintType != null) {
        return name + "(extends " + constraintType.getTypeText(TypeTextFormat.SIMPLE) + ")";
      }
    }
    return name;
  }

  @Override
  protected int resolvedHashCodeImpl() {
    return Objects.hash(getClass(), myId, myApplying);
  }

  @Override
  protected final boolean checkAlwaysAssignableType(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    boolean result = super.checkAlwaysAssignableType(elementType, processingContext);
    // A mapping is recorded only when the base check already succeeded, this parameter is applying
    // and a context exists. The recording call's return value is ignored and true is returned.
    if (result && isApplying() && processingContext != null) {
      isDirectlyAssignableTypeImpl(elementType, processingContext);
      // the call above records the mapping for this parameter
      return true;
    }
    return result;
  }

  @Override
  protected final boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    // A missing context, or one that is not applying this parameter, falls through to the
    // non-applying check.
    JSGenericApplyingContext context = processingContext.get(JSGenericTypesEvaluator.ourGenericArgumentsMapKey);
    if (context != null && context.isApplying(this)) {
      return isDirectAssignableInApplying(elementType, processingContext, context);
    }
    return isDirectlyAssignableTypeWithoutApplying(elementType, processingContext);
  }

  protected final boolean isDirectAssignableInApplying(@NotNull JSType elementType,
                                                       @NotNull ProcessingContext processingContext,
                                                       @NotNull JSGenericApplyingContext context) {
    MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> genericArgumentsMap = context.myMapping;
    // Candidates accumulate under the same id, so repeated checks add more values rather than
    // replacing one. When the context widens this parameter, the type first goes through
    // widenLiteralTypes and then expandEnumLiteralIfNeeded.
    genericArgumentsMap.putValue(getGenericId(), context.isWidening(this) ? JSTypeUtils.expandEnumLiteralIfNeeded(JSTypeUtils.widenLiteralTypes(elementType)) : elementType);
    if (isContravariant()) {
      // Flags to the evaluator, through the shared context, that a contravariant generic was seen.
      processingContext.put(JSGenericTypesEvaluator.ourHadContravariantGenerics, true);
    }
    return true;
  }

  protected boolean isDirectlyAssignableTypeWithoutApplying(@NotNull JSType elementType,
                                                         @NotNull ProcessingContext processingContext) {
    // Accepts any type here. Subclasses may narrow this.
    return true;
  }

  @Nullable
  public JSType getConstraintType() {
    // No constraint by default, which makes substituteCompletely return this and
    // asRecordTypeNoCache return an empty record.
    return null;
  }

  @NotNull
  @Override
  public final JSType substituteCompletely() {
    JSType constraintType = getConstraintType();
    return constraintType == null ? this : constraintType;
  }

  public static boolean isCallEnvironment(@Nullable final ProcessingContext processingContext) {
    // Only an explicit Boolean.TRUE counts. A null context or an absent value gives false.
    return processingContext != null && Boolean.TRUE.equals(processingContext.get(CALL_ENV_KEY));
  }

  @NotNull
  public final String getName() {
    return myId.getName();
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext context, boolean strict) {
    // The cast requires the caller to pass the same class. Source and constraint are ignored, so
    // only the id and the applying flag decide equivalence.
    return myId.equals(((JSGenericParameterImpl)type).getGenericId()) && ((JSGenericParameterImpl)type).myApplying == myApplying;
  }

  @NotNull
  @Override
  protected final JSGenericParameterImpl copyWithNewSource(@NotNull JSTypeSource source) {
    return copyWithSourceAndApplying(source, myApplying);
  }

  @NotNull
  public JSGenericParameterImpl copyWithSourceAndApplying(@NotNull JSTypeSource source, boolean isApplying) {
    // The copy keeps the id but takes the new source and applying flag.
    return new JSGenericParameterImpl(myId, source, isApplying);
  }

  @NotNull
  @Override
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    // The parameter has no child types, so the transform is never applied.
    return this;
  }

  protected boolean isContravariant() {
    PsiElement sourceElement = getSource().getSourceElement();
    if (!(sourceElement instanceof TypeScriptType)) {
      // A parameter whose source is not a TypeScript type element is treated as contravariant.
      return true;
    }
    // A TypeScript-sourced parameter counts as contravariant only when some enclosing context is a
    // TypeScriptFunctionType.
    return PsiTreeUtil.getContextOfType(sourceElement, TypeScriptFunctionType.class) != null;
  }

  @NotNull
  public final JSTypeSubstitutor.JSTypeGenericId getGenericId() {
    return myId;
  }

  @NotNull
  @Override
  protected JSRecordType asRecordTypeNoCache() {
    // Member lookup on an unconstrained parameter sees no members.
    return getConstraintType() != null ? super.asRecordTypeNoCache() : emptyRecordType();
  }

  public boolean isApplying() {
    return myApplying;
  }
}
