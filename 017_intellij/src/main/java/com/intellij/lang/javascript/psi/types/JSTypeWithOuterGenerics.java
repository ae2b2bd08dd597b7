/*
 * Pairs a JavaScript type with a substitutor holding generic arguments bound from an enclosing
 * scope, so the type carries those bindings without being rewritten. Namespace queries,
 * assignability, type text and child visiting all delegate to the wrapped type. The outer
 * arguments matter only in equivalence, hashing, hierarchy copying and record-type building, where
 * they are applied to the wrapped type's record. Both fields are final, so every transformation
 * returns a new wrapper rather than mutating this one.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.ecmascript6.types.JSTypeResolvedHashCodeUtil;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.util.ArrayList;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSTypeWithOuterGenerics
extends JSTypeBaseImpl
implements JSType.CompositeStructure, JSNamespace, JSWrapperType {

  @NotNull
  private final JSTypeSubstitutor myOuterArguments;
  @NotNull
  private final JSType myType;

  /**
   * The source defaults to the wrapped type's own source.
   */
  public JSTypeWithOuterGenerics(@NotNull JSType type, @NotNull JSTypeSubstitutor outerArguments) {
    this(type, outerArguments, type.getSource());
  }

  public JSTypeWithOuterGenerics(@NotNull JSType type,
                                 @NotNull JSTypeSubstitutor outerArguments,
                                 @NotNull JSTypeSource source) {
    super(source);
    myType = type;
    myOuterArguments = outerArguments;
  }

  @NotNull
  public JSType getType() {
    return myType;
  }

  @Override
  @Nullable
  public JSQualifiedName getQualifiedName() {
    JSType type = getType();
    // Yields null when the wrapped type is not a namespace; the neighbouring namespace queries
    // likewise fall back to false or UNKNOWN through getNamespace.
    return type instanceof JSNamespace ? ((JSNamespace)type).getQualifiedName() : null;
  }

  @Override
  public boolean isLocal() {
    JSNamespace namespace = getNamespace();
    return namespace != null && namespace.isLocal();
  }

  @Override
  public boolean isDeclaration() {
    JSNamespace type = getNamespace();
    return type != null && type.isDeclaration();
  }

  @Override
  public boolean inheritsFunction() {
    JSNamespace type = getNamespace();
    return type != null && type.inheritsFunction();
  }

  @Override
  @NotNull
  public JSContext getJSContext() {
    JSNamespace type = getNamespace();
    return type != null ? type.getJSContext() : JSContext.UNKNOWN;
  }

  @Override
  public boolean isExplicitlyDeclared() {
    // Reads the wrapped type's source, not this wrapper's, so a wrapper rebuilt by
    // copyWithNewSource still answers from the inner type.
    return getType().getSource().isExplicitlyDeclared();
  }

  @NotNull
  public JSType distributeType() {
    // Only a distributed inner type is distributed; the result is rewrapped with the same outer
    // arguments and takes its source from the distributed type.
    if (myType instanceof JSDistributedType) {
      JSType distributeType = ((JSDistributedType)myType).distributeType();
      return new JSTypeWithOuterGenerics(distributeType, myOuterArguments);
    }
    return this;
  }

  @Override
  @NotNull
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    JSType newType = childTransform.fun(myType);
    JSTypeSubstitutor oldOuterArgs = getOuterArguments();
    // The transform is applied to each outer argument value as well as to the wrapped type, so
    // substitutions reach types bound from the enclosing scope.
    JSTypeSubstitutor newOuterArgs = oldOuterArgs.transformValues(el -> JSTypeUtils.transformTypeHierarchySafe(el, childTransform));
    boolean hasNewOuters = oldOuterArgs != newOuterArgs;
    // A new wrapper is built only when the wrapped type or the substitutor reference changed;
    // otherwise this instance is returned unchanged.
    if (hasNewOuters || myType != newType) {
      return new JSTypeWithOuterGenerics(newType, newOuterArgs);
    }
    return this;
  }

  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull final JSTypeSource source) {
    return new JSTypeWithOuterGenerics(myType, myOuterArguments, source);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    return myType.isDirectlyAssignableType(elementType, processingContext);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull final JSType type,
                                                @Nullable final ProcessingContext context,
                                                boolean allowResolve) {
    JSTypeWithOuterGenerics otherType = (JSTypeWithOuterGenerics)type;
    // The wrapped types are compared, and the outer arguments (same ids in the same order, as hashed)
    // must be equivalent as well.
    if (!myType.isEquivalentTo(otherType.myType, context, allowResolve) ||
        !new ArrayList<>(myOuterArguments.keys()).equals(new ArrayList<>(otherType.myOuterArguments.keys()))) {
      return false;
    }
    for (JSTypeSubstitutor.JSTypeGenericId id : myOuterArguments.keys()) {
      JSType argument = myOuterArguments.get(id);
      JSType otherArgument = otherType.myOuterArguments.get(id);
      if (argument == null ? otherArgument != null : !argument.isEquivalentTo(otherArgument, context, allowResolve)) return false;
    }
    return true;
  }

  @Override
  protected int resolvedHashCodeImpl() {
    JSTypeSubstitutor outer = getOuterArguments();
    int outerKeys = JSTypeResolvedHashCodeUtil.getHashCode(outer.keys());
    int outerValues = JSTypeResolvedHashCodeUtil.getResolvedHashCode(outer.types());
    // Combines key order, resolved argument values and the wrapped type's resolved hash, matching
    // the three checks made by isEquivalentToWithSameClass.
    return Objects.hash(outerValues, outerKeys, myType.resolvedHashCode());
  }

  @Override
  @NotNull
  public String getTypeText(final TypeTextFormat format) {
    // The outer arguments do not appear in the text, so two wrappers with different bindings can
    // print identically.
    return myType.getTypeText(format);
  }

  @Override
  @NotNull
  public JSType getOriginalType() {
    // substitute also returns this, so unwrapping discards the outer arguments.
    return myType;
  }

  @Nullable
  public static JSTypeSubstitutor getGenericArguments(@NotNull JSNamespace namespace) {
    if (namespace instanceof JSTypeWithOuterGenerics) {
      // Returns a copy via getOuterArguments; any other namespace yields null.
      return ((JSTypeWithOuterGenerics)namespace).getOuterArguments();
    }
    return null;
  }

  @Override
  public void acceptChildren(final JSRecursiveTypeVisitor visitor) {
    // Only the wrapped type is visited; outer argument values are not traversed.
    myType.accept(visitor);
  }

  @Nullable
  private JSNamespace getNamespace() {
    return myType instanceof JSNamespace ? (JSNamespace)myType : null;
  }

  @NotNull
  public JSTypeSubstitutor getOuterArguments() {
    // A fresh substitutor is built on every call, so callers cannot alter this wrapper's bindings
    // through the result.
    return new JSTypeSubstitutor(myOuterArguments);
  }

  @NotNull
  @Override
  public JSType substitute() {
    return getOriginalType();
  }

  @Override
  protected boolean useCacheForRecordType() {
    return true;
  }

  @Override
  @NotNull
  protected JSRecordType asRecordTypeNoCache() {
    final JSRecordType ownRecord = myType.asRecordType();
    final JSType applied = JSTypeUtils.applyGenericArguments(ownRecord, myOuterArguments);
    // If applying the arguments does not produce a record type, the unsubstituted record of the
    // wrapped type is used instead.
    return applied instanceof JSRecordType ? (JSRecordType)applied : ownRecord;
  }
}
