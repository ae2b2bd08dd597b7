/*
 * Models a structural object type as an ordered list of members (properties, call signatures and
 * index signatures) and decides whether another type can be assigned to it. The constructor walks
 * the given members once. It merges same-named properties, turning function-typed ones into a
 * composite overload signature, keeps the last string and numeric indexer, collects call
 * signatures, and flags a weak type whose members are all optional properties. The resulting
 * unmodifiable collections back all the query methods. Assignability converts the right-hand type
 * to a record where it can, then checks it member by member against this type's properties, call
 * signatures and indexers. A shared ProcessingContext carries recursion, subtyping and
 * generic-argument state through those checks. Copies are rebuilt through createInstance, and the
 * nested classes are plain implementations of the three member kinds.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.JSNumberParser;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.types.recordImpl.CallSignatureCommonImpl;
import com.intellij.lang.javascript.psi.types.recordImpl.IndexSignatureCommonImpl;
import com.intellij.lang.javascript.psi.types.recordImpl.PropertySignatureCommonImpl;
import com.intellij.lang.javascript.settings.JSSymbolPresentationProvider;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import gnu.trove.THashMap;
import gnu.trove.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSRecordTypeImpl
  extends JSTypeBaseImpl
  implements JSRecordType, JSType.CompositeStructure {

  /**
   * Members in input order; a duplicate-named property never gets a new slot, and its merged
   * result replaces the first occurrence in place.
   */
  @NotNull private final List<TypeMember> myAllTypeMembers;
  /**
   * Call signatures in declaration order, or a shared empty list when there are none.
   */
  @NotNull private final List<CallSignature> myCallSignatures;
  /**
   * Last STRING-kind indexer seen; a later one overwrites an earlier one, while both stay in
   * myAllTypeMembers.
   */
  @Nullable private final IndexSignature myStringIndexer;
  @Nullable private final IndexSignature myNumericIndexer;
  /**
   * Maps each property name to its signature, which is the merged signature after duplicates were
   * folded in.
   */
  @NotNull private final Map<String, PropertySignature> myProperties;
  /**
   * True only when the member list is non-empty and every member is an optional property.
   */
  private final boolean myIsWeakType;
  /**
   * True when some duplicate name produced a signature other than the stored one, i.e. a composite
   * function signature was formed; getMembersWithNewSource relies on it to skip work.
   */
  private final boolean myHasOverloadedProps;

  public JSRecordTypeImpl(@NotNull final JSTypeSource source, @NotNull final List<TypeMember> typeMembers) {
    // Strips freshness from object literal property types by default.
    this(source, typeMembers, true);
  }

  /**
   * With removeFreshness false, property types that are fresh object literals are kept as given.
   */
  public JSRecordTypeImpl(@NotNull final JSTypeSource source, @NotNull final List<TypeMember> typeMembers, boolean removeFreshness) {
    super(source);

    final Map<String, PropertySignature> nameToPropertySignature = ContainerUtil.newTroveMap();
    final List<TypeMember> allMembers = ContainerUtil.newArrayListWithCapacity(typeMembers.size());
    IndexSignature stringIndex = null;
    IndexSignature numericIndex = null;
    List<CallSignature> callSignatures = null;
    // Records, per property name, the index in allMembers of its first occurrence, so a later
    // duplicate can overwrite that slot.
    TObjectIntHashMap<String> propertyIndices = new TObjectIntHashMap<>();
    boolean isPossiblyWeak = true;
    boolean hasOverloads = false;
    // Index of the last element appended to allMembers; starting at -1 makes the first appended
    // member index 0.
    int positionInAllMembers = -1;
    for (TypeMember member : typeMembers) {
      if (member instanceof PropertySignature) {
        PropertySignature propertySignature = (PropertySignature)member;
        if (removeFreshness) {
          // Reassigning member as well makes the defreshed signature the one appended at the end
          // of the loop.
          member = propertySignature = removePropertyTypeFreshness(propertySignature);
        }
        // A single required property rules out a weak type.
        if (!propertySignature.isOptional()) {
          isPossiblyWeak = false;
        }
        final String name = propertySignature.getMemberName();
        final PropertySignature storedSignature = nameToPropertySignature.get(name);
        if (storedSignature != null) {
          PropertySignature mergedSignature = mergeSignatures(name, propertySignature, storedSignature, source);
          int index = propertyIndices.get(name);
          allMembers.set(index, mergedSignature);
          nameToPropertySignature.put(name, mergedSignature);
          // mergeSignatures returns the stored signature unchanged for two non-function
          // properties, so the first one wins and no overload is recorded.
          if (mergedSignature != storedSignature) {
            hasOverloads = true;
          }
          // Skips the append and the position increment, because the merged signature already
          // occupies the original slot.
          continue;
        }
        else {
          nameToPropertySignature.put(name, propertySignature);
          // position + 1 is the index this property gets when appended below; e.g. after two
          // appended members the position is 1, so the property is recorded at 2.
          propertyIndices.put(name, positionInAllMembers + 1);
        }
      }
      else {
        if (member instanceof IndexSignature) {
          final IndexSignatureKind kind = ((IndexSignature)member).getIndexSignatureKind();
          switch (kind) {
            case NUMERIC:
              numericIndex = (IndexSignature)member;
              break;
            case STRING:
              stringIndex = (IndexSignature)member;
              break;
            // UNKNOWN-kind indexers are not kept as indexers but still reach allMembers below.
            case UNKNOWN:
              break;
          }
        }
        else if (member instanceof CallSignature) {
          if (callSignatures == null) {
            callSignatures = ContainerUtil.newArrayList();
          }
          callSignatures.add((CallSignature)member);
        }
        // Any indexer or call signature rules out a weak type.
        isPossiblyWeak = false;
      }
      positionInAllMembers++;
      allMembers.add(member);
    }
    // An empty record is never weak, even though the loop never cleared the flag.
    myIsWeakType = isPossiblyWeak && !allMembers.isEmpty();
    myStringIndexer = stringIndex;
    myNumericIndexer = numericIndex;
    myCallSignatures = callSignatures == null
                       ? ContainerUtil.<CallSignature>emptyList()
                       : Collections.unmodifiableList(callSignatures);
    myAllTypeMembers = Collections.unmodifiableList(allMembers);
    myProperties = Collections.unmodifiableMap(nameToPropertySignature);
    myHasOverloadedProps = hasOverloads;
  }

  @NotNull
  private static PropertySignature mergeSignatures(@NotNull String name,
                                                   @NotNull PropertySignature newSignature,
                                                   @NotNull PropertySignature stored,
                                                   @NotNull JSTypeSource source) {
    // The merged property is optional only when both declarations are optional.
    final boolean isOptional = newSignature.isOptional() && stored.isOptional();
    // An existing composite absorbs the new signature, which is appended after its members.
    if (stored instanceof JSCompositeFunctionPropertySignatureImpl) {
      return addPropertyToCompositeFunctions(name, (JSCompositeFunctionPropertySignatureImpl)stored, newSignature, source, isOptional);
    }
    else if (newSignature instanceof JSCompositeFunctionPropertySignatureImpl) {
      // When only the new signature is composite, the stored one is appended after the composite's
      // members.
      return addPropertyToCompositeFunctions(name, (JSCompositeFunctionPropertySignatureImpl)newSignature, stored, source, isOptional);
    }
    else if (stored.getType() instanceof JSFunctionTypeImpl) {
      return new JSCompositeFunctionPropertySignatureImpl(name, ContainerUtil.newArrayList(stored, newSignature), isOptional, source);
    }
    return stored;
  }

  @NotNull
  private static PropertySignature addPropertyToCompositeFunctions(@NotNull String name,
                                                                   @NotNull JSCompositeFunctionPropertySignatureImpl composite,
                                                                   @NotNull PropertySignature newProperty,
                                                                   @NotNull JSTypeSource source,
                                                                   boolean isOptional) {
    // Builds a new list, so the given composite is not changed.
    final List<PropertySignature> members = composite.getMembers();
    final List<PropertySignature> list = ContainerUtil.newArrayListWithCapacity(members.size() + 1);
    list.addAll(members);
    // A composite argument is flattened into its members, so composites never nest.
    if (newProperty instanceof JSCompositeFunctionPropertySignatureImpl) {
      list.addAll(((JSCompositeFunctionPropertySignatureImpl)newProperty).getMembers());
    }
    else {
      list.add(newProperty);
    }
    return new JSCompositeFunctionPropertySignatureImpl(name, list, isOptional, source);
  }

  @NotNull
  private static PropertySignature removePropertyTypeFreshness(@NotNull PropertySignature propertySignature) {
    final JSType type = propertySignature.getType();
    // Only fresh object literal types are rewritten; every other signature is returned as the same
    // instance.
    if (!(type instanceof JSFreshObjectLiteralType)) {
      return propertySignature;
    }
    return new PropertySignatureImpl(
      propertySignature.getMemberName(),
      ((JSFreshObjectLiteralType)type).removeFreshness(),
      propertySignature.isOptional(),
      propertySignature.getMemberSource()
    );
  }

  @Override
  @NotNull
  public String getTypeText(final TypeTextFormat format) {
    final StringBuilder builder = new StringBuilder("{");
    // TypeScript code text separates members with "; " and every other format uses ", "; an empty
    // record prints as "{}".
    final boolean useTypeScriptRecordTypeFormat = format == TypeTextFormat.CODE && isTypeScript();
    String prefix = "";
    final String nextPrefix = useTypeScriptRecordTypeFormat ? "; " : ", ";
    final String separator = getTypeSeparator(format, ": ");

    final char quote = getQuote(format);
    for (TypeMember typeMember : myAllTypeMembers) {
      builder.append(prefix);
      typeMember.appendMemberPresentation(format, builder, separator, quote);
      // prefix is empty before the first member only, so no separator leads the text.
      prefix = nextPrefix;
    }
    builder.append("}");
    return builder.toString();
  }

  protected char getQuote(@NotNull TypeTextFormat format) {
    // Serialized text always uses a double quote; other formats take the first character of the
    // default quote for this type's source element.
    if (format == TypeTextFormat.SERIALIZED) {
      return '"';
    }
    else {
      String quote = JSSymbolPresentationProvider.getDefaultQuote(getSource().getSourceElement());
      return quote.charAt(0);
    }
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType type, @Nullable ProcessingContext context) {
    // Function, named and generic types are substituted first; if that changes the type, the check
    // is repeated against the substitute inside a recursion guard.
    if (canSubstitute(type)) {
      JSType substitute = type.substitute();
      if (type != substitute) {
        // The recursion guard keeps its state in the context, so one is created when the caller
        // passed none.
        if (context == null) {
          context = new ProcessingContext();
        }
        return JSRecursiveTypeUtil.computeWithRecursiveTypes(this, type, context, ctx -> isDirectlyAssignableType(substitute, ctx), true);
      }
      // An unchanged type is compared through its record form when it has one.
      type = convertToRecordTypeIfPossible(type);
    }
    if (type instanceof JSArrayType) {
      // Arrays are compared as their generic form, turned into a record where possible, so their
      // members are checked structurally.
      type = ((JSArrayType)type).asGenericType();
      type = convertToRecordTypeIfPossible(type);
    }
    if (type instanceof JSRecordType) {
      return isDirectlyAssignableRecordType((JSRecordType)type, context);
    }
    else if (type instanceof JSObjectType) {
      return true;
    }
    return super.isDirectlyAssignableTypeImpl(type, context);
  }

  @NotNull
  private static JSType convertToRecordTypeIfPossible(@NotNull JSType type) {
    // NO_RECORD_TYPE marks a type without a record form, in which case the original type is
    // returned.
    final JSRecordType asRecordCandidate = type.asRecordType();
    return asRecordCandidate == JSTypeCastUtil.NO_RECORD_TYPE ? type : asRecordCandidate;
  }

  /**
   * Types accepted here go through substitution in isDirectlyAssignableTypeImpl; subclasses may
   * change the set.
   */
  protected boolean canSubstitute(@NotNull JSType type) {
    if (type instanceof JSFunctionTypeImpl) {
      return true;
    }
    if (type instanceof JSNamedType || type instanceof JSGenericTypeImpl) {
      return true;
    }
    return false;
  }

  private static boolean isObject(@NotNull final JSRecordType rType) {
    final PsiElement source = rType.getSource().getSourceElement();
    // Matches only a TypeScript interface named exactly "Object".
    return source instanceof TypeScriptInterface && "Object".equals(((TypeScriptInterface)source).getName());
  }

  /**
   * Checks this type's members one by one against the right-hand record; the first failing member
   * returns false, and true means every member passed.
   */
  private boolean isDirectlyAssignableRecordType(@NotNull final JSRecordType rRecord, @Nullable ProcessingContext typeCastContext) {
    List<JSRecordType.CallSignature> rCallSignature = rRecord.getCallSignatures();
    JSRecordType.IndexSignature rStringIndexSignature = rRecord.findIndexer(JSRecordType.IndexSignatureKind.STRING);
    JSRecordType.IndexSignature rNumericIndexSignature = rRecord.findIndexer(JSRecordType.IndexSignatureKind.NUMERIC);
    Map<String, PropertySignature> rProperties = getNamedProperties(rRecord);
    // The weak-type rule below applies only when the right-hand record has at least one member and
    // is not the Object interface.
    boolean rEmpty = rRecord.hasMembers();
    if (myIsWeakType && rEmpty && !isObject(rRecord)) {
      // A weak target needs at least one property name in common with the source; e.g. {a?:
      // number} rejects {b: 1} but continues with {a: 1, b: 2}.
      Set<String> ourProps = ContainerUtil.newHashSet(myProperties.keySet());
      ourProps.retainAll(rProperties.keySet());
      if (ourProps.size() == 0) return false;
    }

    // Under a subtyping context the right side may not carry property names missing here; e.g.
    // target {a} rejects source {a, b}.
    boolean ecma6typesIgnored = typeCastContext != null && typeCastContext.get(JSTypeComparingCache.SUBTYPING_CONTEXT) != null;
    if (ecma6typesIgnored) {
      Set<String> thisPropertyNames = myProperties.keySet();
      Set<String> rTypeProperties = ContainerUtil.newHashSet(rRecord.getPropertyNames());
      rTypeProperties.removeAll(thisPropertyNames);
      if (rTypeProperties.size() > 0) return false;
    }

    final JSTypeSource source = rRecord.getSource();
    // Created lazily and reused across the loop, since most members never need them.
    JSType js6UndefinedType = null;
    JSRecordType typeScriptFunctionRecord = null;
    for (TypeMember lTypeMember : getTypeMembers()) {
      if (lTypeMember instanceof PropertySignature) {
        final PropertySignature lProperty = (PropertySignature)lTypeMember;

        final String lPropName = lProperty.getMemberName();
        final PropertySignature rProperty = rProperties.get(lPropName);
        // A missing required property is not an immediate failure; two fallbacks below may still
        // accept it.
        if (rProperty == null && !lProperty.isOptional()) {
          // For JavaScript sources, a property whose type is null or assignable to undefined may
          // be absent.
          if (source.getLanguage() == JSTypeSource.SourceLanguage.JS) {
            if (js6UndefinedType == null) {
              js6UndefinedType = new JSUndefinedType(source);
            }
            if (isUndefinedProperty(lProperty, js6UndefinedType, typeCastContext)) continue;
          }

          // When the right side is callable, the missing property may match a member of the
          // function record found for this type's source element.
          if (!rCallSignature.isEmpty()) {
            // typescript interface
            if (typeScriptFunctionRecord == null) {
              typeScriptFunctionRecord = TypeScriptUtil.getFunctionTypeMembers(getSource().getSourceElement());
            }

            if (typeScriptFunctionRecord != null && checkFunctionInterfaceProperties(typeCastContext, typeScriptFunctionRecord, lTypeMember)) continue;
          }
          return false;
        }
        else if (rProperty != null && !checkPropertySignatureAssignable(lProperty, lProperty.getType(), rProperty, typeCastContext)) {
          return false;
        }
      }
      else if (lTypeMember instanceof CallSignature) {
        // A call signature here needs at least one call signature on the right, and one of them
        // must fit.
        if (rCallSignature.isEmpty()) return false;

        if (!checkCallSignaturesAssignable((CallSignature)lTypeMember, rCallSignature, typeCastContext)) return false;
      }
      else if (lTypeMember instanceof IndexSignature) {
        switch (((IndexSignature)lTypeMember).getIndexSignatureKind()) {
          case NUMERIC:
            // A numeric indexer accepts a right numeric indexer with an assignable type; with
            // none, a right string indexer must fit, or an object literal must supply fitting
            // properties.
            JSType memType = ((IndexSignature)lTypeMember).getMemberType();
            if (rNumericIndexSignature != null &&
                !memType.isDirectlyAssignableType(rNumericIndexSignature.getMemberType(), typeCastContext)) {
              return false;
            }
            if (rNumericIndexSignature == null) {
              if (rStringIndexSignature == null) {
                // With no indexer on the right only an object literal passes, and only its
                // numerically named properties are checked; e.g. in {0: "a", x: 1} the value 1 is
                // never checked.
                if (!isObjectLiteralType(rRecord) || hasPropertyNotAssignableToIndexer(typeCastContext, rProperties, JSRecordTypeImpl::isNumericallyNamedProperty, (IndexSignature)lTypeMember)) {
                  return false;
                }
              }
              else {
                if (!memType.isDirectlyAssignableType(rStringIndexSignature.getMemberType(), typeCastContext)) {
                  return false;
                }
                // With a string indexer to fall back on, every property of an object literal must
                // also fit the numeric indexer's type.
                if (isObjectLiteralType(rRecord) && hasPropertyNotAssignableToIndexer(typeCastContext, rProperties, p -> true, (IndexSignature)lTypeMember)) {
                  return false;
                }
              }
            }
            break;
          case STRING:
            JSType memberType = ((IndexSignature)lTypeMember).getMemberType();
            if (rStringIndexSignature != null &&
                !memberType.isDirectlyAssignableType(rStringIndexSignature.getMemberType(), typeCastContext)) {
              return false;
            }
            // A string indexer with no right string indexer accepts only an object literal whose
            // every property type fits.
            if (rStringIndexSignature == null &&
                (!isObjectLiteralType(rRecord) ||
                 hasPropertyNotAssignableToIndexer(typeCastContext, rProperties, p -> true, (IndexSignature)lTypeMember))) {
              return false;
            }
            // UNKNOWN-kind indexers have no case, so they impose no check.
            break;
        }
      }
    }
    return true;
  }

  @NotNull
  private static Map<String, PropertySignature> getNamedProperties(@NotNull JSRecordType recordType) {
    // The internal map is returned directly; for other record types a map is built, and a later
    // duplicate name overwrites an earlier one.
    if (recordType instanceof JSRecordTypeImpl) {
      return ((JSRecordTypeImpl)recordType).getProperties();
    }
    Map<String, PropertySignature> result = new THashMap<>(recordType.getTypeMembers().size());
    for (TypeMember typeMember : recordType.getTypeMembers()) {
      if (!(typeMember instanceof PropertySignature)) continue;
      PropertySignature propertySignature = (PropertySignature)typeMember;
      result.put(propertySignature.getMemberName(), propertySignature);
    }
    return result;
  }

  private static boolean isNumericallyNamedProperty(@NotNull JSRecordType.PropertySignature p) {
    String memberName = p.getMemberName();
    // Both the numeric-start check and a successful parse are needed; the name is tested as
    // written.
    return JSStringUtil.isNumericValueStart(memberName, false) && JSNumberParser.tryParseNumericValue(memberName, false) != null;
  }

  private static boolean isObjectLiteralType(@NotNull JSRecordType type) {
    // Only simple records whose source is an object literal expression or a TypeScript object type
    // literal count.
    if (!(type instanceof JSSimpleRecordTypeImpl)) return false;
    final PsiElement sourceElement = type.getSource().getSourceElement();
    return sourceElement instanceof JSObjectLiteralExpression
           || sourceElement instanceof TypeScriptObjectType;
  }

  /**
   * Returns true when any property passing the filter has a non-null type that cannot be assigned
   * to the given indexer's member type; an empty map gives false.
   */
  private static boolean hasPropertyNotAssignableToIndexer(@Nullable ProcessingContext typeCastContext,
                                                           @NotNull Map<String, PropertySignature> rProperties,
                                                           @NotNull Predicate<PropertySignature> propertyFilter,
                                                           @NotNull IndexSignature rIndexSignature) {
    JSType memberType = rIndexSignature.getMemberType();
    MultiMap<String, JSType> previousGenericArgumentsMap = null;
    final MultiMap<String, JSType> genericArgumentsMap = MultiMap.createSmart();
    if (typeCastContext != null) {
      previousGenericArgumentsMap = typeCastContext.get(JSGenericTypesEvaluator.ourGenericArgumentsMapKey);
    }
    // When the context already holds a generic arguments map, a fresh map is swapped in so this
    // check's inferences are collected apart from the outer ones.
    if (previousGenericArgumentsMap != null) {
      typeCastContext.put(JSGenericTypesEvaluator.ourGenericArgumentsMapKey, genericArgumentsMap);
    }
    // If the stream throws, result keeps this true value, so nothing is merged, but the outer map
    // is still restored.
    boolean result = true;
    try {
      result = rProperties
        .values()
        .stream()
        .filter(propertyFilter)
        .map(v -> v.getType())
        .anyMatch(t -> t != null && !memberType.isDirectlyAssignableType(t, typeCastContext));
    }
    finally {
      // Restores the outer map; only when every property fit are the collected types merged into
      // it, one composite type per key.
      if (previousGenericArgumentsMap != null) {
        typeCastContext.put(JSGenericTypesEvaluator.ourGenericArgumentsMapKey, previousGenericArgumentsMap);
        if (!result) {
          for (String key : genericArgumentsMap.keySet()) {
            final Collection<JSType> items = genericArgumentsMap.get(key);
            previousGenericArgumentsMap.putValue(
              key,
              JSCompositeTypeImpl.optimizeTypeIfComposite(new JSCompositeTypeImpl(JSTypeSource.EXPLICITLY_DECLARED, ContainerUtil.newArrayList(items)))
            );
          }
        }
      }
    }
    return result;
  }

  private static boolean isUndefinedProperty(@NotNull PropertySignature typeMember,
                                             @NotNull JSType undefinedType,
                                             @Nullable ProcessingContext typeCastContext) {
    final JSType memberType = typeMember.getType();
    // True when the member type is null or can be assigned to undefined; any other type returns
    // false.
    if (memberType != null && !undefinedType.isDirectlyAssignableType(memberType, typeCastContext)) {
      return false;
    }
    return true;
  }

  private boolean checkPropertySignatureAssignable(@NotNull PropertySignature propertySignature,
                                                   @Nullable final JSType type,
                                                   @NotNull PropertySignature rPropertySignature,
                                                   @Nullable ProcessingContext context) {
    // Equivalent signatures pass without a type check.
    if (propertySignature.isEquivalentTo(rPropertySignature, false)) {
      return true;
    }
    final JSType rType = rPropertySignature.getType();
    // Types are skipped when either is null or a TypeScript record meets a non-strict source;
    // otherwise type must accept rType.
    return skipTypeChecking(type) ||
           skipTypeChecking(rType) ||
           type.isDirectlyAssignableType(rType, context);
  }

  private boolean checkCallSignaturesAssignable(@NotNull CallSignature typeMember,
                                                @NotNull List<CallSignature> callSignatures,
                                                @Nullable ProcessingContext context) {
    for (CallSignature rCallSignature : callSignatures) {
      typeMember.isEquivalentTo(rCallSignature, false);
    }
    // The first right signature with the same hasNew flag, compatible parameters and a compatible
    // return type returns true; the casts require JSFunctionTypeImpl function types.
    for (TypeMember rCallSignatureTmp : callSignatures) {
      if (typeMember.hasNew() != ((CallSignature)rCallSignatureTmp).hasNew()) continue;
      JSFunctionTypeImpl function = (JSFunctionTypeImpl)typeMember.getFunctionType();
      JSType thisReturnType = function.getReturnType();
      JSFunctionTypeImpl rFunctionType = (JSFunctionTypeImpl)((CallSignature)rCallSignatureTmp).getFunctionType();
      JSType rReturnType = rFunctionType.getReturnType();

      if (!checkFunctionsArguments(context, function, rFunctionType)) continue;

      // A null or void return type on this side accepts any right return type.
      if (thisReturnType != null && !(thisReturnType instanceof JSVoidType)) {
        boolean backupValue = false;
        if (context != null) {
          // CALL_ENV_KEY is forced to true only for the return type check, and its previous state
          // is saved.
          backupValue = context.get(JSGenericParameterImpl.CALL_ENV_KEY) == Boolean.TRUE;
          context.put(JSGenericParameterImpl.CALL_ENV_KEY, true);
        }
        final boolean assignableType = thisReturnType.isDirectlyAssignableType(rReturnType, context);
        if (context != null) {
          // Restores the key, writing null rather than false when it was not TRUE before, so it
          // reads as unset again.
          context.put(JSGenericParameterImpl.CALL_ENV_KEY, backupValue ? true : null);
        }
        if (assignableType) {
          return true;
        }
      }
      else {
        return true;
      }
    }
    return false;
  }

  private boolean checkFunctionsArguments(@Nullable ProcessingContext context,
                                          JSFunctionTypeImpl function,
                                          JSFunctionTypeImpl rFunctionType) {
    // Parameter comparison passes flags that depend on whether this record comes from TypeScript.
    return JSTypeUtils.areArgumentsAssignable(function.getParameters(), rFunctionType.getParameters(), context, true, !isTypeScript(), isTypeScript());
  }

  /**
   * Tests a missing property against the function record's members: a member with an equivalent
   * source element, or an equivalent signature, accepts it at once. Otherwise the last same-named
   * property found is compared as a one-member record.
   */
  private boolean checkFunctionInterfaceProperties(@Nullable ProcessingContext context,
                                                   @NotNull JSRecordType typeScriptFunctionRecord,
                                                   @NotNull TypeMember typeMember) {
    boolean equivalent = false;
    PropertySignature interfaceProperty = null;

    for (TypeMember signature : typeScriptFunctionRecord.getTypeMembers()) {
      MemberSource interfaceFunctionTypeMemberSource = signature.getMemberSource();
      PsiElement interfaceFunctionType = interfaceFunctionTypeMemberSource.getSingleElement();
      MemberSource typeMemberSource = typeMember.getMemberSource();
      if (((interfaceFunctionType != null) && interfaceFunctionType.isEquivalentTo(typeMemberSource.getSingleElement())) ||
          typeMember.isEquivalentTo(signature, true)) {
        equivalent = true;
        break;
      }
      // The cast holds because the caller passes only property members.
      if (signature instanceof PropertySignature &&
          ((PropertySignature)typeMember).getMemberName().equals(((PropertySignature)signature).getMemberName())) {
        interfaceProperty = (PropertySignature)signature;
      }
    }

    if (!equivalent && interfaceProperty != null) {
      // Recurses with the same context, comparing one-member records built from each side.
      equivalent =
        new JSRecordTypeImpl(getSource(), ContainerUtil.createMaybeSingletonList(typeMember)).isDirectlyAssignableRecordType(
          new JSRecordTypeImpl(typeScriptFunctionRecord.getSource(), ContainerUtil.createMaybeSingletonList(interfaceProperty)), context);
    }
    return equivalent;
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull final JSType type, final ProcessingContext context, final boolean substAlias) {
    // Comparison is positional, so records with the same members in another order are not
    // equivalent.
    if (!(type instanceof JSRecordType)) return false;
    final JSRecordType rType = (JSRecordType)type;
    final List<TypeMember> thisMembers = getTypeMembers();
    final List<TypeMember> rMembers = rType.getTypeMembers();

    // A different member count fails before any member is compared.
    if (thisMembers.size() != rMembers.size()) return false;
    for (int i = 0; i < thisMembers.size(); i++) {
      final TypeMember member1 = thisMembers.get(i);
      final TypeMember member2 = rMembers.get(i);

      if (!member2.isEquivalentTo(member1, substAlias)) {
        return false;
      }
    }
    return true;
  }

  @Override
  @NotNull
  public List<TypeMember> getTypeMembers() {
    // The list is unmodifiable, so callers cannot alter the members.
    final List<TypeMember> result = myAllTypeMembers;
    return result;
  }

  @Override
  public boolean hasProperty(@NotNull String name) {
    return myProperties.containsKey(name);
  }

  @Override
  public boolean hasIndexers() {
    // UNKNOWN-kind indexers are never stored in either field, so they do not count.
    return myStringIndexer != null || myNumericIndexer != null;
  }

  @Override
  @NotNull
  public List<CallSignature> getCallSignatures() {
    return myCallSignatures;
  }

  @NotNull
  @Override
  public Set<String> getPropertyNames() {
    // An unmodifiable key view of the property map.
    return myProperties.keySet();
  }

  @Override
  public boolean hasMembers() {
    // Any member kind counts, including indexers and call signatures.
    return !myAllTypeMembers.isEmpty();
  }

  @Override
  public boolean hasProperties() {
    return !myProperties.isEmpty();
  }

  @Override
  @Nullable
  public PropertySignature findPropertySignature(@NotNull String name) {
    return myProperties.get(name);
  }

  @Override
  public void accept(JSRecursiveTypeVisitor visitor) {
    visitor.visitJSRecordType(this);
  }

  private boolean skipTypeChecking(JSType type) {
    // Skips checking for a null type, or for a TypeScript record when the type's source is not
    // strict.
    return type == null || (isTypeScript() && !type.getSource().isStrict());
  }

  @Override
  public void acceptChildren(JSRecursiveTypeVisitor visitor) {
    // Visits only each member's children; this record itself is visited through accept.
    for (TypeMember typeMember : myAllTypeMembers) {
      typeMember.acceptChildren(visitor);
    }
  }

  /**
   * Plain property member; a null type is kept as null.
   */
  public static class PropertySignatureImpl implements PropertySignatureCommonImpl {

    @NotNull private final String name;
    @Nullable private final JSType type;
    private final boolean optional;
    /**
     * Not final, because the constructor taking a MemberSource first delegates to the one that
     * installs an empty source and then overwrites it.
     */
    @NotNull private JSRecordType.MemberSource mySource;

    public PropertySignatureImpl(@NotNull String name,
                                 @Nullable final JSType type,
                                 boolean optional,
                                 @Nullable final PsiElement source) {
      // A PsiElement source, which may be null, is wrapped through the member source factory.
      this(name, type, optional, JSRecordMemberSourceFactory.createSource(source));
    }

    public PropertySignatureImpl(@NotNull String name,
                                 @Nullable final JSType type,
                                 boolean optional,
                                 @NotNull JSRecordType.MemberSource source) {
      this(name, type, optional);
      mySource = source;
    }

    public PropertySignatureImpl(@NotNull String name, @Nullable JSType type, boolean optional) {
      this.name = name;
      this.type = type;
      this.optional = optional;

      mySource = JSRecordMemberSourceFactory.createEmptySource();
    }

    @NotNull
    @Override
    public String getMemberName() {
      return name;
    }

    @Override
    @Nullable
    public JSType getType() {
      return type;
    }

    @Override
    public boolean isOptional() {
      return optional;
    }

    @Override
    @NotNull
    public JSRecordType.MemberSource getMemberSource() {
      return mySource;
    }
  }

  /**
   * Call or construct member; hasNew tells the two apart in call signature matching.
   */
  public static class CallSignatureImpl implements CallSignatureCommonImpl {

    private final boolean hasNew;
    @NotNull private final JSFunctionType functionType;

    public CallSignatureImpl(boolean hasNew, @NotNull JSFunctionType functionType) {
      this.hasNew = hasNew;
      this.functionType = functionType;
    }

    @Override
    public boolean hasNew() {
      return hasNew;
    }

    @NotNull
    @Override
    public JSFunctionType getFunctionType() {
      return functionType;
    }

    @NotNull
    @Override
    public JSRecordType.MemberSource getMemberSource() {
      // The member source is built on each call from the function type's source element.
      return JSRecordMemberSourceFactory.createSource(functionType.getSource().getSourceElement());
    }
  }

  /**
   * Index member whose kind is derived from its parameter type rather than stored.
   */
  public static class IndexSignatureImpl implements IndexSignatureCommonImpl {

    @Nullable private final JSType parameterType;
    @Nullable private final JSType type;
    @NotNull private final JSRecordType.MemberSource mySource;

    public IndexSignatureImpl(@Nullable final JSType parameterType, @Nullable final JSType type, @Nullable PsiElement source) {
      this(parameterType, type, JSRecordMemberSourceFactory.createSource(source));
    }

    public IndexSignatureImpl(@Nullable final JSType parameterType, @Nullable final JSType type, @NotNull JSRecordType.MemberSource source) {
      mySource = source;
      this.parameterType = parameterType;
      this.type = type;
    }

    @Override
    @NotNull
    public final JSType getMemberParameterType() {
      // A null parameter type is reported as the any type.
      return parameterType != null ? parameterType : JSAnyType.get(null, false);
    }

    @NotNull
    @Override
    public JSRecordType.IndexSignatureKind getIndexSignatureKind() {
      // The kind is recomputed on each call from the parameter type.
      return getIndexerKindFromType(getMemberParameterType());
    }

    @Override
    @NotNull
    public final JSType getMemberType() {
      // A null member type is reported as the any type.
      return type != null ? type : JSAnyType.get(null, false);
    }

    @Override
    @NotNull
    public final JSRecordType.MemberSource getMemberSource() {
      return mySource;
    }

    @NotNull
    public static JSRecordType.IndexSignatureKind getIndexerKindFromType(@Nullable JSType type) {
      if (type instanceof JSStringType) {
        return JSRecordType.IndexSignatureKind.STRING;
      }
      else if (type instanceof JSNumberType) {
        return JSRecordType.IndexSignatureKind.NUMERIC;
      }
      else {
        return JSRecordType.IndexSignatureKind.UNKNOWN;
      }
    }
  }

  @NotNull
  protected final Map<String, PropertySignature> getProperties() {
    // The same unmodifiable map used internally; getNamedProperties reads it directly.
    return myProperties;
  }

  @Nullable
  @Override
  public IndexSignature findIndexer(@NotNull IndexSignatureKind kind) {
    // UNKNOWN returns null, since such indexers are never stored.
    switch (kind) {
      case NUMERIC:
        return myNumericIndexer;
      case STRING:
        return myStringIndexer;
    }
    return null;
  }

  @Override
  @NotNull
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    final List<TypeMember> oldMembers = getTypeMembers();
    final List<TypeMember> newMembers = new ArrayList<>();
    JSTypeSource appliedTypeSource = getSource();
    // Members are asked to clean their sources only when this type's source has no element.
    boolean shouldCleanSource = appliedTypeSource.getSourceElement() == null;
    for (TypeMember member : oldMembers) {
      newMembers.add(member.copyTypeHierarchy(childTransform, shouldCleanSource));
    }
    // When the transform returned the very same member instances, this type is returned instead of
    // a copy.
    if (ContainerUtil.equalsIdentity(oldMembers, newMembers)) return this;
    return createInstance(getSource(), newMembers);
  }

  @NotNull
  protected JSRecordTypeImpl createInstance(@NotNull JSTypeSource source, @NotNull List<TypeMember> newMembers) {
    return new JSRecordTypeImpl(source, newMembers);
  }

  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // Member sources are adjusted only for merged overload signatures.
    return createInstance(source, getMembersWithNewSource(source));
  }

  @NotNull
  protected final List<TypeMember> getMembersWithNewSource(@NotNull final JSTypeSource source) {
    final List<TypeMember> members = getTypeMembers();
    // Without merged overloads, the existing unmodifiable member list is reused as it is.
    if (!myHasOverloadedProps) {
      return members;
    }
    final ArrayList<TypeMember> newMembers = ContainerUtil.newArrayListWithCapacity(members.size());
    for (TypeMember member : members) {
      if (member instanceof JSCompositeFunctionPropertySignatureImpl) {
        JSCompositeFunctionPropertySignatureImpl propertySignature = (JSCompositeFunctionPropertySignatureImpl)member;
        // A composite overload is re-sourced only when its source or the new source is EMPTY;
        // other composites and all other members are reused.
        if (propertySignature.getTypeSource() == JSTypeSource.EMPTY || source == JSTypeSource.EMPTY) {
          newMembers.add(propertySignature.copyWithNewSource(source));
          continue;
        }
      }
      newMembers.add(member);
    }
    return newMembers;
  }

  @NotNull
  @Override
  public JSRecordType asRecordType() {
    return this;
  }

  @NotNull
  @Override
  public String getTypeId() {
    // The id is "#record#" followed by the hash code, e.g. "#record#42" for hash 42.
    return "#record#" + hashCode();
  }
}
