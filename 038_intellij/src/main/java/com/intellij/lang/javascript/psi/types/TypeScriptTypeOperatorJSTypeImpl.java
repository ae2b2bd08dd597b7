/*
 * Models the TypeScript `keyof T` type operator over a referenced type. Substitution turns the
 * operand into a record type and builds a union from its public property names plus string and
 * number for any index signatures, with special cases for the unknown and any types. The operand
 * is left unsubstituted while it holds foreign generic parameters. The full substitution is
 * computed once and cached for assignability checks.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptTypeOperatorJSTypeImpl extends JSTypeBaseImpl implements JSType.CompositeStructure,
                                                                                     JSTypeWithIncompleteSubstitution, JSKeyofType,
                                                                                     JSEvaluableType {
  @NotNull
  private final JSType myReferencedType;

  /**
   * Computed lazily on first use and then reused; it decides whether normal substitution must be
   * postponed.
   */
  private final AtomicNotNullLazyValue<Boolean> myHasForeignParameters =
    AtomicNotNullLazyValue.createValue(this::hasForeignGenericParameters);

  public TypeScriptTypeOperatorJSTypeImpl(@NotNull JSType referencedType, @NotNull JSTypeSource source) {
    super(source);
    myReferencedType = referencedType;
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    builder.append("keyof ");
    myReferencedType.buildTypeText(format, builder);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Depends only on the operand, which matches isEquivalentToWithSameClass comparing only the
    // operands.
    return getReferencedType().resolvedHashCode();
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    final JSType substitute = substituteCompletely();
    // The substituted union is tried first, but only when substitution produced a different type;
    // otherwise the default check runs, which avoids recursing into this same object.
    if (substitute != this && substitute.isDirectlyAssignableType(elementType, processingContext)) return true;
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @NotNull
  @Override
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    JSType modifiedType = JSTypeUtils.transformTypeHierarchySafe(myReferencedType, childTransform);

    // Returns this when the child transform leaves the operand unchanged, so callers can detect
    // "no change" by identity.
    return (myReferencedType == modifiedType) ? this : new TypeScriptTypeOperatorJSTypeImpl(modifiedType, getSource());
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new TypeScriptTypeOperatorJSTypeImpl(myReferencedType, source);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext context, boolean allowResolve) {
    return myReferencedType.isEquivalentTo(((TypeScriptTypeOperatorJSTypeImpl)type).getReferencedType(), context, allowResolve);
  }

  @Nullable
  @Override
  public JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
    // While the operand contains generic parameters from another scope the key set cannot be known
    // yet, so the type stays as `keyof T` unchanged.
    if (myHasForeignParameters.getValue() == Boolean.TRUE) {
      return this;
    }
    return substituteInternal(context);
  }

  @Override
  public @NotNull JSType substituteCompletely() {
    // Skips the foreign-parameter check and substitutes with a fresh context; the result is cached
    // on this type under SUBSTITUTE_COMPLETE.
    return getLocalCachedType(() -> substituteInternal(new JSTypeSubstitutionContextImpl()), SUBSTITUTE_COMPLETE);
  }

  private boolean hasForeignGenericParameters() {
    return JSTypeUtils.hasForeignGenericParameter(getReferencedType());
  }

  private @Nullable JSType substituteInternal(@NotNull JSTypeSubstitutionContext context) {
    JSType type = getReferencedType();

    // `keyof unknown` is `never`, because unknown exposes no keys.
    if (type == JSUnknownType.TS_INSTANCE) {
      return new TypeScriptNeverJSTypeImpl(getSource());
    }

    List<JSType> resultTypes = new ArrayList<>();
    JSTypeSource typeSource = getSource();
    JSType valuableType = context.substituteNested(type);

    // When the operand cannot be substituted, the whole `keyof` cannot be either, and null is
    // passed up.
    if (valuableType == null) return null;
    if (valuableType instanceof JSAnyType) {
      // keyof any yields the key constraint type
      return TypeScriptTypeRelations.getKeyOfConstraintType(getSourceElement());
    }

    JSRecordType recordType = valuableType.asRecordType();

    JSRecordType.IndexSignature stringIndexer = recordType.findIndexer(JSRecordType.IndexSignatureKind.STRING);
    JSRecordType.IndexSignature numericIndexer = recordType.findIndexer(JSRecordType.IndexSignatureKind.NUMERIC);

    // Adds one key type per public property, with the member's own declaration as its source when
    // there is exactly one. For example, `{a: string; [k: string]: any}` gives the key "a", string
    // and number.
    for (JSRecordType.TypeMember member : recordType.getTypeMembers()) {
      if (member instanceof JSRecordType.PropertySignature && isAccessible(member)) {
        JSRecordType.MemberSource memberSource = member.getMemberSource();

        JSTypeSource source = memberSource.getSingleElement() == null
                              ? typeSource
                              : JSTypeSourceFactory.createTypeSource(memberSource.getSingleElement(), typeSource.isStrict());

        resultTypes.add(new JSTypeKeyTypeImpl(((JSRecordType.PropertySignature)member).getMemberName(), recordType, source));
      }
    }

    // A string index signature allows any string key.
    if (stringIndexer != null) {
      resultTypes.add(new JSStringType(true, typeSource, JSTypeContext.INSTANCE));
    }

    // Number is added for a string indexer, since numeric keys also satisfy a string index. For a
    // numeric indexer alone, it is added only when the indexer does not come from an enum.
    if (stringIndexer != null ||
        numericIndexer != null &&
        !(numericIndexer.getMemberSource().getSingleElement() instanceof TypeScriptEnum)
    ) {
      resultTypes.add(new JSNumberType(true, typeSource, JSTypeContext.INSTANCE));
    }

    // With no public properties and no indexers the list is empty, and that empty list is handed
    // to the union factory.
    return JSCompositeTypeFactory.createUnionType(typeSource, resultTypes);
  }

  private static boolean isAccessible(@NotNull JSRecordType.TypeMember m) {
    // Non-property members pass automatically. Callers here test only property signatures, so in
    // practice this keeps just public properties.
    return !(m instanceof JSRecordType.PropertySignature) ||
           ((JSRecordType.PropertySignature)m).getAccessType() == JSAttributeList.AccessType.PUBLIC;
  }

  @Override
  public @NotNull JSType getReferencedType() {
    return myReferencedType;
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    // The operand is the only child type visited.
    myReferencedType.accept(visitor);
  }
}
