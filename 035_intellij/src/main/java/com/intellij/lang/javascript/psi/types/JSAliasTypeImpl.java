/*
 * Type that pairs an alias with the type it expands to, showing the alias in type text,
 * equivalence and hashing while delegating assignability, record conversion and visiting to the
 * expansion. Transforming the hierarchy rewrites both halves and keeps the wrapper only when
 * shouldPreserveAlias accepts the new expansion, otherwise returning the bare expansion.
 * Assignability checks for generic aliases go through a recursion guard keyed by resolved type
 * ids, with the expansion-based check as the callback.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.ecmascript6.types.JSTypeResolvedHashCodeUtil;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSResolvedTypeId;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSAliasTypeImpl extends JSTypeBaseImpl implements JSWrapperType {
  @NotNull
  private final JSType myAlias;
  @NotNull
  private final JSType myOriginal;

  public JSAliasTypeImpl(@NotNull JSType alias, @NotNull JSType expanded, @NotNull JSTypeSource source) {
    super(source);
    myAlias = alias;
    myOriginal = expanded;
  }

  @NotNull
  @Override
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    JSType alias = getAlias();
    JSType newAlias = JSTypeUtils.transformTypeHierarchySafe(alias, childTransform);
    JSType newOriginal = JSTypeUtils.transformTypeHierarchySafe(getOriginalType(), childTransform);
    // The whole type is kept only when the transform leaves both the alias and its expansion
    // unchanged.
    if (newAlias == alias && newOriginal == getOriginalType()) return this;
    // If the new expansion is not a record, a mapped type or an alias within the depth limit, the
    // alias is dropped and only the expansion survives.
    if (!shouldPreserveAlias(newOriginal)) {
      return newOriginal;
    } else {
      return new JSAliasTypeImpl(newAlias, newOriginal, getSource());
    }
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    JSResolvedTypeId lId = getIdForGuard();
    if (lId != null) {
      JSResolvedTypeId rId = JSGenericTypeImpl.getGenericOwnerIdOrSelfId(elementType);
      // The alias's id and the other type's generic-owner or own id are passed to the
      // recursive-type helper, which receives the expansion-based check as its callback.
      return JSRecursiveTypeUtil.computeGenericRecursiveTypes(lId, rId, elementType, processingContext,
                                                              this::isDirectlyAssignableTypeWithOriginal);
    }
    return isDirectlyAssignableTypeWithOriginal(elementType, processingContext);
  }

  @Nullable
  private JSResolvedTypeId getIdForGuard() {
    // only generic aliases provide an id for the recursion guard
    if (myAlias instanceof JSGenericTypeImpl) {
      JSType type = ((JSGenericTypeImpl)myAlias).getType();
      return type.getResolvedTypeId();
    }
    return null;
  }

  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSAliasTypeImpl(myAlias, myOriginal, source);
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format,
                                   @NotNull JSTypeTextBuilder builder) {
    // Only the alias is printed, so the expansion never appears in type text.
    myAlias.buildTypeText(format, builder);
  }

  @NotNull
  @Override
  public JSType getOriginalType() {
    return myOriginal;
  }

  @NotNull
  public JSType getAlias() {
    return myAlias;
  }

  @NotNull
  @Override
  protected JSRecordType asRecordTypeNoCache() {
    return getOriginalType().asRecordType();
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    // Visitors walk the expansion; the alias itself is not visited.
    getOriginalType().accept(visitor);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Hashing uses the alias, consistent with isEquivalentToWithSameClass, which also compares
    // only aliases.
    return JSTypeResolvedHashCodeUtil.getResolvedHashCodeSafe(getAlias());
  }

  private boolean isDirectlyAssignableTypeWithOriginal(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    return getOriginalType().isDirectlyAssignableType(elementType, processingContext);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type,
                                                @Nullable ProcessingContext context,
                                                boolean allowResolve) {
    return getAlias().isEquivalentTo(((JSAliasTypeImpl)type).getAlias(), context, allowResolve);
  }

  @NotNull
  public JSType distributeType() {
    JSType originalType = getOriginalType();
    if (originalType instanceof JSDistributedType) {
      JSType afterType = ((JSDistributedType)originalType).distributeType();
      // When distribution changes the expansion, the distributed result replaces the whole alias;
      // when it returns the same object, the alias wrapper is kept.
      JSType type = afterType == originalType ? this : afterType;
      return type;
    }
    else {
      return this;
    }
  }

  @Contract(value = "null -> false", pure = true)
  public static boolean shouldPreserveAlias(@Nullable JSType afterProcessing) {
    return afterProcessing instanceof JSRecordType ||
           afterProcessing instanceof TypeScriptMappedJSTypeImpl ||
           afterProcessing instanceof JSAliasTypeImpl && !(isAliasDepthExceeded((JSAliasTypeImpl)afterProcessing));
  }

  private static boolean isAliasDepthExceeded(@NotNull JSAliasTypeImpl processing) {
    int i = 0;
    JSType currentType = processing;
    // For example, eleven aliases nested through their originals reach i == 11 on the eleventh
    // unwrap and return true, while ten nested aliases end with i == 10 and return false.
    while (currentType instanceof JSAliasTypeImpl) {
      currentType = ((JSAliasTypeImpl)currentType).getOriginalType();
      if (++i > 10) return true; // no need to compute it further, 10 is our limit
    }
    return false;
  }
}
