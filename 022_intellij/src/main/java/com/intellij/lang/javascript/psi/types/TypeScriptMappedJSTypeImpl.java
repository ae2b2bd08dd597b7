/*
 * Models a TypeScript mapped type, a key type ranged over by a named parameter and mapped to a
 * result type, with readonly and optional modifiers in plus and minus forms. Substitution first
 * tries distributeType, which spreads a type-operator key over unions, arrays and tuples.
 * Otherwise the key type's literal strings become one property each in a new record type; with no
 * strings or no parameter name it falls back to the language's any type. Substitution is guarded
 * by RecursionManager and cached separately for partial and complete requests. Assignability
 * delegates to the substituted form or compares indexed accesses, and each produced property
 * carries sources gathered from the original record, aliases, enums and literal key types.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSRecordType.MemberSource;
import com.intellij.lang.javascript.psi.JSResolvedTypeId;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptLiteralType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptStringLiteralType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptLiteralBasedPropertyElementImpl;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptMappedJSTypeImpl extends JSTypeBaseImpl
  implements JSType.CompositeStructure, JSTypeWithIncompleteSubstitution, JSDistributedType, JSEvaluableType {

  /**
   * Names the map that JSRecursiveTypeUtil.computeWithRecursiveTypes keeps in the processing
   * context, pairing the resolved id of a stripped operand with parameter-name type ids, so that
   * repeated nested checks of the same pair are guarded.
   */
  private static final Key<Map<JSResolvedTypeId, Set<JSResolvedTypeId>>> CONVERT_TO_INDEX_ACCESS_KEY = Key.create("convert.as.index.key");

  /**
   * The four modifier flags are stored independently; getTypeText lets the minus form win for
   * readonly but the plus form win for optional, while substitution lets minus win for optional.
   */
  private final boolean myReadonly;
  private final boolean myMinusReadonly;
  private final boolean myOptional;
  private final boolean myMinusOptional;
  /**
   * When null, the text shows "MapParameter", key-based substitution yields any, and array or
   * tuple distribution and indexed-access assignability are skipped.
   */
  @Nullable
  private final String myParameterName;
  /**
   * Key type that the parameter ranges over; when it is a type operator, distributeType works on
   * its referenced type.
   */
  @NotNull
  private final JSType myParameterType;
  /**
   * Value type of each produced property; it may mention the parameter, and occurrences are
   * rewritten per key during substitution.
   */
  @NotNull
  private final JSType myResultType;

  /**
   * The arguments arrive as readonly, optional, minusReadonly, minusOptional, which is not the
   * field order, so callers must keep this order.
   */
  public TypeScriptMappedJSTypeImpl(@NotNull JSTypeSource source,
                                    boolean readonly,
                                    boolean optional,
                                    boolean minusReadonly,
                                    boolean minusOptional,
                                    @Nullable String parameterName,
                                    @NotNull JSType parameterType,
                                    @NotNull JSType resultType) {
    super(source);
    myReadonly = readonly;
    myMinusReadonly = minusReadonly;
    myOptional = optional;
    myMinusOptional = minusOptional;
    myParameterName = parameterName;
    myParameterType = parameterType;
    myResultType = resultType;
  }

  @Override
  @NotNull
  public String getTypeText(TypeTextFormat format) {
    StringBuilder builder = new StringBuilder();
    builder.append("{");
    final boolean readonly = isReadonly();
    final boolean minusReadonly = isMinusReadonly();
    if (readonly || minusReadonly) {
      builder.append(minusReadonly ? "-readonly " : "readonly ");
    }
    builder.append("[");
    final String name = getParameterName();
    builder.append(name == null ? "MapParameter" : name);
    builder.append(" in ");
    builder.append(getParameterType().getTypeText(format));
    builder.append("]");
    final boolean optional = isOptional();
    final boolean minusOptional = isMinusOptional();
    if (optional || minusOptional) {
      builder.append(optional ? "?" : "-?");
    }
    builder.append(getTypeSeparator());
    builder.append(getResultType().getTypeText(format));
    builder.append("}");
    return builder.toString();
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // name is not considered because it either is from child parameter or match type structure
    return Objects.hash(
      getClass(),
      getParameterType().resolvedHashCode(),
      getResultType().resolvedHashCode()
    );
  }

  @Override
  @NotNull
  protected TypeScriptMappedJSTypeImpl copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    JSType newParameterType = JSTypeUtils.transformTypeHierarchySafe(getParameterType(), childTransform);
    JSType newResultType = JSTypeUtils.transformTypeHierarchySafe(getResultType(), childTransform);
    if (newParameterType == getParameterType() && newResultType == getResultType()) return this;
    return new TypeScriptMappedJSTypeImpl(getSource(), isReadonly(), isOptional(), isMinusReadonly(), isMinusOptional(), myParameterName, newParameterType, newResultType);
  }

  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // Keeps every child and flag and replaces only the source.
    return new TypeScriptMappedJSTypeImpl(source, myReadonly, myOptional, myMinusReadonly, myMinusOptional, myParameterName, myParameterType, myResultType);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    JSType substitute = substitute();
    if (substitute != this) {
      return substitute.isDirectlyAssignableType(elementType, processingContext);
    }

    JSType paramType = getParameterType();
    if (JSTypeCastUtil.isTypeOperatorLikeType(paramType) && isDirectAssignableForMappedTypeWithTypeOperator(elementType, this, processingContext, false)) {
      return true;
    }
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  /**
   * Builds operand[P], with P as a named type for the parameter name, and checks it against the
   * result type; isDirectComparing true asks whether the indexed access accepts the result, false
   * asks the reverse. Without a parameter name it returns false.
   */
  public static boolean isDirectAssignableForMappedTypeWithTypeOperator(@NotNull final JSType operand,
                                                                        @NotNull final TypeScriptMappedJSTypeImpl mappedType,
                                                                        @NotNull ProcessingContext processingContext,
                                                                        final boolean isDirectComparing) {
    String parameterName = mappedType.getParameterName();
    JSType paramType = mappedType.getParameterType();
    if (parameterName == null) {
      return false;
    }
    final JSType nameAsType = JSNamedTypeFactory.createType(parameterName, mappedType.getSource(), JSTypeContext.INSTANCE);

    // optimization: we only can compare matching pairs
    final JSType operandSubTypeType = getSubstitutionTypeInIndexAccess(operand);

    return JSRecursiveTypeUtil.computeWithRecursiveTypes(
      operandSubTypeType.getResolvedTypeId(), nameAsType.getResolvedTypeId(), CONVERT_TO_INDEX_ACCESS_KEY,
      processingContext, () -> {
        // Inside the guard, the indexed access uses the full operand, not the stripped one, so
        // only the key is simplified.
        TypeScriptIndexedAccessJSTypeImpl indexedType = new TypeScriptIndexedAccessJSTypeImpl(operand, nameAsType, mappedType.getSource());

        final JSType result = mappedType.getResultType();
        if (!isAssignableDirectOrInverseType(indexedType, result, processingContext, isDirectComparing)) {
          return false;
        }

        // During generic processing with a generic key parameter, a type operator over the operand
        // is also compared with the key type; its result does not change the returned value, which
        // is true once the first check passes.
        if (JSGenericTypesEvaluator.isGenericProcessingInProgress(processingContext) && paramType instanceof JSGenericParameterImpl) {
          TypeScriptTypeOperatorJSTypeImpl
            typeOperator = new TypeScriptTypeOperatorJSTypeImpl(operand, operand.getSource());
          isAssignableDirectOrInverseType(typeOperator, paramType, processingContext, isDirectComparing);
        }

        return true;
      });
  }

  private static boolean isAssignableDirectOrInverseType(@NotNull JSType thisType,
                                                         @NotNull JSType rType,
                                                         @NotNull ProcessingContext context,
                                                         boolean direct) {
    // Example: direct true evaluates thisType.isDirectlyAssignableType(rType), while false
    // evaluates rType.isDirectlyAssignableType(thisType) with the same context.
    return direct ? thisType.isDirectlyAssignableType(rType, context) : rType.isDirectlyAssignableType(thisType, context);
  }

  @NotNull
  public static JSType getSubstitutionTypeInIndexAccess(@NotNull JSType elementType) {
    while (elementType instanceof TypeScriptIndexedAccessJSTypeImpl) {
      elementType = ((TypeScriptIndexedAccessJSTypeImpl)elementType).getOwner();
    }
    return elementType;
  }

  @Override
  @NotNull
  public JSType substitute() {
    return substituteWithPreventingRecursion(false);
  }

  @Override
  @NotNull
  public JSType substituteCompletely() {
    return substituteWithPreventingRecursion(true);
  }

  @NotNull
  public JSType substituteWithPreventingRecursion(boolean complete) {
    // RecursionManager returns null when this resolved id is already being substituted, so
    // re-entry yields this type instead of looping.
    JSType type = (JSType)RecursionManager.doPreventingRecursion(getResolvedTypeId(), false, () -> substituteImpl(complete));
    return type == null ? this : type;
  }

  private JSType substituteImpl(boolean complete) {
    // Partial and complete results are cached under different completeness keys, so one never
    // serves the other.
    return getLocalCachedType(() -> substituteInternal(complete), complete ? COMPLETENESS_TRUE : COMPLETENESS_FALSE);
  }

  @NotNull
  private JSType substituteInternal(boolean complete) {
    // A distributed result wins even for partial requests and even when foreign generic parameters
    // remain.
    JSType distributeType = distributeType();

    if (distributeType != this){
      return distributeType;
    }

    if (!complete && !canBeSubstituted()) {
      // substitutes only if there is no foe T generic parameter or items are known for sure
      return this;
    }

    final JSType parameterType = getParameterType();
    final JSType originalResultType = getResultType();

    final JSType type = JSTypeUtils.getValuableType(parameterType);
    // The key type's literal names drive the result; an empty collection, or a missing parameter
    // name, leads to the any type below.
    final Collection<String> strings = TypeScriptIndexedAccessJSTypeImpl.getParameterStrings(type);
    final String name = getParameterName();
    if (!strings.isEmpty() && name != null) {
      final JSType resultType = JSTypeUtils.getValuableType(originalResultType, false);
      final boolean hasOptionalKeyword = isOptional();
      final boolean hasMinusOptionalKeyword = isMinusOptional();
      List<JSRecordType.TypeMember> result = ContainerUtil.newSmartList();

      // Record built from the types the key refers to, used only to enrich member sources.
      JSRecordType originalType = getOriginalType(parameterType);
      // When the result is an indexed access by this parameter, properties are copied from the
      // owner's record with their own types and kept only if their names are among the keys.
      // Example: keys a and b, owner with a?: number and c: string, gives just a?: number; a key
      // missing from the owner yields no property.
      if (resultType instanceof TypeScriptIndexedAccessJSTypeImpl &&
          isParameter(name, ((TypeScriptIndexedAccessJSTypeImpl)resultType).getParameterType())) {
        TypeScriptIndexedAccessJSTypeImpl accessJSType = (TypeScriptIndexedAccessJSTypeImpl)resultType;
        JSRecordType ownerRecordType = accessJSType.getOwner().asRecordType();
        final Set<String> propertyNames = new HashSet<>(strings);
        for (JSRecordType.TypeMember member : ownerRecordType.getTypeMembers()) {
          if (member instanceof JSRecordType.PropertySignature) {
            JSRecordType.PropertySignature propertySignature = (JSRecordType.PropertySignature)member;
            String memberName = propertySignature.getMemberName();
            if (propertyNames.contains(memberName)) {
              JSRecordType.MemberSource source = computeCommonMemberSource(type, originalType, propertySignature, memberName);
              // initialSignatureType is already assignable to this, so field visibility is ok.
              result.add(new JSRecordTypeImpl.PropertySignatureImpl(memberName, propertySignature.getType(), !hasMinusOptionalKeyword && (hasOptionalKeyword || propertySignature.isOptional()), source));
            }
          }
        }
      }
      else {
        // With a type-operator key, each parameter occurrence becomes a key type tied to the
        // referenced type; otherwise it becomes a plain string literal type for that key.
        final JSType keyBase = parameterType instanceof TypeScriptTypeOperatorJSTypeImpl ? ((TypeScriptTypeOperatorJSTypeImpl)parameterType).getReferencedType() : null;

        for (String string : strings) {
          // Example: keys x and y with result P produce properties x and y whose types are the
          // literal-based types for "x" and "y"; parts not naming the parameter stay unchanged.
          JSType propertyType = JSTypeUtils.transformTypeHierarchySafe(originalResultType, el -> {
            if (isParameter(name, el)) {
              return keyBase != null ? new JSTypeKeyTypeImpl(string, keyBase, el.getSource()) : new JSStringLiteralTypeImpl(string, false, el.getSource());
            }
            return el;
          });
          propertyType = JSTypeUtils.getValuableType(propertyType);
          // todo multiple signatures if so
          MemberSource source = computeCommonMemberSource(type, originalType, null, string);
          PsiElement sourceSingleElement = source.getSingleElement();
          boolean propIsOptional = hasOptionalKeyword;
          // Optionality is inherited only when the merged source resolves to exactly one element
          // that is itself a property signature.
          if (sourceSingleElement instanceof JSRecordType.PropertySignature) {
            propIsOptional |= ((JSRecordType.PropertySignature)sourceSingleElement).isOptional();
          }
          // As in the other branch, minus-optional overrides both the explicit ? and inherited
          // optionality.
          result.add(new JSRecordTypeImpl.PropertySignatureImpl(string, propertyType, !hasMinusOptionalKeyword && propIsOptional, source));
        }
      }

      return new JSRecordTypeImpl(getSource(), result);
    }
    else {
      // Keeps the source's language and strictness, so the fallback any matches this type's
      // context.
      return JSAnyType.getWithLanguage(getSource().getLanguage(), getSource().isStrict());
    }
  }

  public boolean canBeSubstituted() {
    // False when JSTypeUtils finds a foreign generic parameter anywhere in this type; partial
    // substitution then stops early.
    return !JSTypeUtils.hasForeignGenericParameter(this);
  }

  @NotNull
  private static List<JSType> collectReferencedTypes(@Nullable JSType type, boolean expandTypeof) {
    if (type instanceof TypeScriptTypeOperatorJSTypeImpl) {
      return ContainerUtil.createMaybeSingletonList(((TypeScriptTypeOperatorJSTypeImpl)type).getReferencedType());
    }
    else if (type instanceof JSUnionOrIntersectionType) {
      List<JSType> types = ContainerUtil.newArrayList();
      for (JSType t : ((JSUnionOrIntersectionType)type).getTypes()) {
        types.addAll(collectReferencedTypes(t, false));
      }
      return types;
    }
    else if (expandTypeof && type instanceof JSResolvableType) {
      JSResolvedTypeInfo info = ((JSResolvableType)type).resolveType();
      JSType alias = info.getAliasedType();
      if (alias != null) {
        return collectReferencedTypes(alias, false);
      }
    }
    return ContainerUtil.emptyList();
  }

  /**
   * if not, returns composite type
   */
  @Nullable
  private static JSRecordType getOriginalType(@Nullable final JSType type) {
    // Zero referenced types give null and one gives its record; several are merged into a
    // composite. The assert holds because a null input always yields an empty list.
    List<JSType> types = collectReferencedTypes(type, true);
    if (types.size() == 0) {
      return null;
    }
    if (types.size() == 1) {
      return types.get(0).asRecordType();
    }
    assert type != null;
    return new JSCompositeTypeImpl(type.getSource(), types).asRecordType();
  }

  @NotNull
  private MemberSource computeCommonMemberSource(JSType type,
                                                 @Nullable JSRecordType originalType,
                                                 @Nullable JSRecordType.PropertySignature propertySignature,
                                                 String memberName) {
    // need to compute signature from both wider member selection (Pick<T, keyof T> from interface) and narrower (Pick<T, keyof T> from type alias)
    MemberSource source = propertySignature == null ? JSRecordMemberSourceFactory.createEmptySource() : propertySignature.getMemberSource().copyWithKind(getMemberSourceKind());
    if (originalType != null) {
      JSRecordType.PropertySignature originalSignature = originalType.findPropertySignature(memberName);
      if (originalSignature != null) {
        MemberSource originalSignatureSource = originalSignature.getMemberSource();
        if (!originalSignatureSource.isEmpty()) {
          // An empty starting source is replaced rather than concatenated, so no empty entries are
          // carried along.
          if (source.isEmpty()) {
            source = originalSignatureSource.copyWithKind(getMemberSourceKind());
          } else {
            source = JSRecordMemberSourceFactory.createSource(
              ContainerUtil.concat(source.getAllSourceElements(), originalSignatureSource.getAllSourceElements()),
              getMemberSourceKind());
          }
        }
      }
    }
    // search also properties from type alias or literal field only
    Set<PsiElement> sourceElements = ContainerUtil.newHashSet();
    addExtraSourceElements(type, memberName, sourceElements, 0);
    if (!source.isEmpty()) {
      sourceElements.addAll(source.getAllSourceElements());
    }
    source = JSRecordMemberSourceFactory.createSource(ContainerUtil.newArrayList(sourceElements), getMemberSourceKind());

    return source;
  }

  @NotNull
  private JSRecordType.MemberSourceKind getMemberSourceKind() {
    @Nullable
    JSRecordType.MemberSourceKind mappedKind = JSRecordType.MemberSourceKind
      .getMappedKind(isOptional(), isMinusOptional(), isReadonly(), isMinusReadonly());
    return mappedKind;
  }

  /**
   * Limits recursion through nested union and intersection members; depths 0 to 10 are searched
   * and deeper calls return at once.
   */
  private static final int MAX_SOURCE_DEPTH = 10;

  /**
   * Reference types are checked first: an alias is searched through its aliased type and ends the
   * search; an enum with literal values adds each field whose literal string equals memberName; an
   * enum literal adds its own field on a match. Then the type is expanded and searched as union,
   * key type or tagged literal key.
   */
  private static void addExtraSourceElements(@Nullable JSType type, String memberName, @NotNull final Set<PsiElement> sourceElements, int depth) {
    if (depth > MAX_SOURCE_DEPTH) return;
    if (type instanceof JSTypeImpl) {
      JSResolvedTypeInfo typeInfo = ((JSTypeImpl)type).resolveType();
      if (typeInfo.getDeclarationOfType(TypeScriptTypeAlias.class) != null) {
        addSourceElementsFromAliasedType(memberName, sourceElements, typeInfo.getAliasedType());
        // Returning here skips expansion, so an alias contributes only what its aliased type
        // yields.
        return;
      }
      else if (typeInfo.isEnumWithLiteralValues()) {
        TypeScriptEnum tsEnum = typeInfo.getDeclarationOfType(TypeScriptEnum.class);
        if (tsEnum != null) {
          for (JSField field : tsEnum.getFields()) {
            JSExpression initializer = field.getInitializerOrStub();
            if (initializer instanceof JSLiteralExpression &&
                memberName.equals(((JSLiteralExpression)initializer).getStringValue())) {
              sourceElements.add(new TypeScriptLiteralBasedPropertyElementImpl(memberName, initializer));
            }
          }
        }
      }
      else if (typeInfo.isEnumLiteral()) {
        TypeScriptEnumField field = typeInfo.getDeclarationOfType(TypeScriptEnumField.class);
        if (field != null) {
          JSExpression initializer = field.getInitializerOrStub();
          if (initializer instanceof JSLiteralExpression &&
              memberName.equals(((JSLiteralExpression)initializer).getStringValue())) {
            sourceElements.add(new TypeScriptLiteralBasedPropertyElementImpl(memberName, initializer));
          }
        }
      }
    }

    // Expansion happens after the reference checks, so a non-alias reference is also searched in
    // its expanded form.
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);

    if (type instanceof JSUnionOrIntersectionType) {
      // Same-kind nested members are flattened first, and each member is searched one depth level
      // deeper.
      for (JSType t : JSCompositeTypeBaseImpl.flattenTypes(((JSUnionOrIntersectionType)type).getTypes().stream(), type.getClass())) {
        addExtraSourceElements(t, memberName, sourceElements, depth + 1);
      }
    }
    if (type instanceof JSTypeKeyTypeImpl) {
      final JSType referencedType = ((JSTypeKeyTypeImpl)type).getReferencedType();
      final JSRecordType recordType = referencedType.asRecordType();
      // For a key type, the sources of the matching property in the referenced record are added
      // directly.
      JSRecordType.PropertySignature signature = recordType.findPropertySignature(memberName);
      if (signature != null) {
        final MemberSource memberSource = signature.getMemberSource();
        sourceElements.addAll(memberSource.getAllSourceElements());
      }
    }
    if (type instanceof JSTaggedLiteralKeyTypeImpl) {
      // A tagged literal key adds its literal expression only when it matches memberName and its
      // source is a string literal type with an expression.
      if (memberName.equals(((JSTaggedLiteralKeyTypeImpl)type).getLiteral())) {
        final PsiElement element = type.getSource().getSourceElement();
        if (element instanceof TypeScriptStringLiteralType) {
          final JSExpression expression = ((TypeScriptStringLiteralType)element).getExpression();
          if (expression != null) {
            sourceElements.add(new TypeScriptLiteralBasedPropertyElementImpl(((JSTaggedLiteralKeyTypeImpl)type).myUnquotedValue, expression));
          }
        }
      }
    }
  }

  /**
   * Walks the expanded alias; each string literal type equal to memberName adds its literal
   * expression wrapped as a property element, or the field or property itself when the literal is
   * a key type sourced from one.
   */
  private static void addSourceElementsFromAliasedType(String memberName, Set<PsiElement> sourceElements, JSType typedef) {
    JSTypeUtils.processExpandedType(t -> {
      if (t instanceof JSStringLiteralTypeImpl && Objects.equals(((JSStringLiteralTypeImpl)t).getLiteral(), memberName)) {
        final PsiElement element = t.getSource().getSourceElement();
        if (element instanceof TypeScriptLiteralType) {
          final JSExpression expression = ((TypeScriptLiteralType)element).getExpression();
          if (expression != null) {
            sourceElements.add(new TypeScriptLiteralBasedPropertyElementImpl(memberName, expression));
          }
        } else if ((element instanceof JSField || element instanceof JSProperty) && t instanceof JSTypeKeyTypeImpl) {
          // keyof T
          sourceElements.add(element);
        }
      }
      // Returning true keeps the walk going, so every matching literal in the alias is collected.
      return true;
    }, typedef, false, true, true);
  }

  private static boolean isParameter(@NotNull String name, @NotNull JSType el) {
    // Matches only mapped-type generic parameters whose simple text equals the name, so another
    // generic parameter with the same name is left untouched.
    return el instanceof TypeScriptMappedTypeGenericParameterImpl && name.equals(el.getTypeText(TypeTextFormat.SIMPLE));
  }

  public boolean isReadonly() {
    return myReadonly;
  }

  public boolean isMinusReadonly() {
    return myMinusReadonly;
  }

  public boolean isMinusOptional() {
    return myMinusOptional;
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, ProcessingContext context, boolean allowResolve) {
    TypeScriptMappedJSTypeImpl mappedType = (TypeScriptMappedJSTypeImpl)type;
    // Compares all four flags and both children but not the parameter name, consistent with
    // resolvedHashCodeImpl.
    return isReadonly() == mappedType.isReadonly() &&
           isMinusReadonly() == mappedType.isMinusReadonly() &&
           isOptional() == mappedType.isOptional() &&
           isMinusOptional() == mappedType.isMinusOptional() &&
           getParameterType().isEquivalentTo(mappedType.getParameterType(), context, allowResolve) &&
           getResultType().isEquivalentTo(mappedType.getResultType(), context, allowResolve);
  }

  @NotNull
  public JSType getParameterType() {
    return myParameterType;
  }

  @NotNull
  public JSType getResultType() {
    return myResultType;
  }

  public boolean isOptional() {
    return myOptional;
  }

  @Nullable
  public String getParameterName() {
    return myParameterName;
  }

  @Override
  public void acceptChildren(JSRecursiveTypeVisitor visitor) {
    myResultType.accept(visitor);
    myParameterType.accept(visitor);
  }

  @Override
  @NotNull
  public JSType distributeType() {
    JSType parameterType = getParameterType();
    if (parameterType instanceof TypeScriptTypeOperatorJSTypeImpl){
      return distributeByKey(((TypeScriptTypeOperatorJSTypeImpl)parameterType).getReferencedType());
    }
    return this;
  }

  @NotNull
  private JSType distributeByKey(JSType keyType) {
    // A non-literal primitive key, such as number, makes the whole mapping collapse to that
    // primitive.
    if (keyType instanceof JSPrimitiveType && !(keyType instanceof JSPrimitiveLiteralType)) return keyType;

    final String parameterName = getParameterName();

    // Example: referenced type A | B yields a composite of two mapped types over operators on A
    // and on B, each with indexed accesses of the union rewritten to that member while keeping the
    // indexer.
    if (keyType instanceof JSUnionType){
      List<JSType> types = ((JSUnionType)keyType).getTypes();
      List<JSType> newTypes = ContainerUtil.newArrayListWithCapacity(types.size());

      JSType resultType = getResultType();
      for (JSType type : types) {
        newTypes.add(new TypeScriptMappedJSTypeImpl(
          getSource(),
          isReadonly(),
          isOptional(),
          isMinusReadonly(),
          isMinusOptional(),
          parameterName,
          new TypeScriptTypeOperatorJSTypeImpl(type, getSource()),
          transformForIndexer(keyType, parameterName, type, resultType, true)
        ));
      }

      return new JSCompositeTypeImpl(getSource(), newTypes);
    }
    else {
      JSGenericTypeImpl genericArrayType = getGenericArrayType(keyType);
      if (parameterName != null && genericArrayType != null) {
        final JSType arrayBase = genericArrayType.getType();
        // Takes the element type S as the first type argument, so the array type must carry at
        // least one argument; the result maps X over S and keeps the array base.
        final JSType S = (JSType)genericArrayType.getArguments().get(0);
        final JSType X = getResultType();
        return new JSGenericTypeImpl(getSource(), arrayBase, transformForIndexer(keyType, parameterName, S, X, false));
      }
      else if (parameterName != null && keyType instanceof JSTupleType) {
        // Each tuple element is mapped separately; strictness and the optional-element start of
        // the source tuple are kept.
        List<JSType> types = ((JSTupleType)keyType).getTypes();
        List<JSType> newTypes = ContainerUtil.newArrayListWithCapacity(types.size());
        final JSType X = getResultType();
        for (JSType type : types) {
          newTypes.add(transformForIndexer(keyType, parameterName, type, X, false));
        }

        return new JSTupleTypeImpl(getSource(), newTypes, keyType.isSourceStrict(), ((JSTupleType)keyType).getOptionalStart());
      }
    }

    return this;
  }

  private static JSType transformForIndexer(JSType keyType,
                                            String parameterName,
                                            JSType type,
                                            JSType x,
                                            boolean preserveIndexer) {
    // Rewrites owner[P] only when the owner is equivalent to keyType and P is this mapped
    // parameter. Example: keyType T, member string and X equal to T[P] give string[P] when
    // preserving the indexer, or just string otherwise.
    return x.transformTypeHierarchy(t -> {
        if (t instanceof TypeScriptIndexedAccessJSTypeImpl) {
          JSType owner = ((TypeScriptIndexedAccessJSTypeImpl)t).getOwner();
          JSType parameterType = ((TypeScriptIndexedAccessJSTypeImpl)t).getParameterType();

          if (owner.isEquivalentTo(keyType, null, true) && isParameter(parameterName, parameterType)) {
            return preserveIndexer ? new TypeScriptIndexedAccessJSTypeImpl(type, parameterType, t.getSource()) : type;
          }
        }

        return t;
      });
  }

  @Nullable
  private static JSGenericTypeImpl getGenericArrayType(@Nullable JSType keyType) {
    JSGenericTypeImpl genericArrayType = null;
    if (keyType instanceof JSArrayType) {
      genericArrayType = ((JSArrayType)keyType).asGenericType();
    }
    else if (keyType instanceof JSGenericTypeImpl) {
      JSType type = ((JSGenericTypeImpl)keyType).getType();
      if (type instanceof JSNamedType) {
        final String typeText = type.getTypeText(TypeTextFormat.SIMPLE);
        if ("Array".equals(typeText) || "ReadonlyArray".equals(typeText)) {
          genericArrayType = (JSGenericTypeImpl)keyType;
        }
      }
    }
    return genericArrayType;
  }
}
