/*
 * Models an object-shaped type as an ordered list of members (named and computed properties,
 * string and numeric index signatures, call and construct signatures) and decides whether another
 * type can be assigned to it structurally. The main constructor sorts the members in one pass into
 * a name-to-property map, a computed-property list, the first indexer of each kind and the call
 * signatures, and merges repeated property names in place. Assignability first turns the other
 * type into a record type where it can, then runs a fixed chain of checks that stops at the first
 * failure. The nested member classes each pair a serialize method with a deserialize method that
 * reads fields in the same order. After construction the derived collections are not modified, so
 * copies can share them.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.javascript.JSNumberParser;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.ecmascript6.TypeScriptLiteralKeyUtil;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.ecmascript6.types.JSTypeResolvedHashCodeUtil;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeAssignableErrorMessage;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeGuard;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.types.recordImpl.CallSignatureCommonImpl;
import com.intellij.lang.javascript.psi.types.recordImpl.IndexSignatureCommonImpl;
import com.intellij.lang.javascript.psi.types.recordImpl.PropertySignatureCommonImpl;
import com.intellij.lang.javascript.settings.JSSymbolPresentationProvider;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashMap;
import gnu.trove.TObjectIntHashMap;

import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Immutable after construction: every derived collection is filled once in a constructor and then
 * wrapped as unmodifiable, or taken as given by the copying constructor.
 */
public class JSRecordTypeImpl extends JSTypeBaseImpl implements JSRecordType, JSType.CompositeStructure {
  /**
   * Members in input order, except that a repeated property name keeps a single slot, which holds
   * the merged signature at the position of the first occurrence.
   */
  @NotNull
  protected final List<TypeMember> myAllTypeMembers;
  
  /**
   * Call and construct signatures in declaration order, or a shared empty list when there are
   * none.
   */
  @NotNull
  protected final List<CallSignature> myCallSignatures;
  /**
   * Only the first STRING-kind index signature is kept here; later ones stay in myAllTypeMembers
   * but play no part in indexer checks.
   */
  @Nullable
  protected final IndexSignature myStringIndexer;
  @Nullable
  protected final IndexSignature myNumericIndexer;
  /**
   * Holds only plainly named properties; computed properties are kept apart because their names
   * are resolved later.
   */
  @NotNull
  protected final Map<String, PropertySignature> myProperties;
  /**
   * True only when there is at least one member and every member is an optional property. For
   * example, {a?: number} is weak, while {a?: number, b: string}, {a?: number, [k: string]: any}
   * and {} are not.
   */
  protected final boolean myIsWeakType;
  /**
   * Computed properties are never merged by name, so two entries here may resolve to the same
   * name.
   */
  protected final List<PropertySignature> myComputedProperties;

  /**
   * Removes freshness from property types, which is what most callers and deserialization get.
   */
  public JSRecordTypeImpl(@NotNull final JSTypeSource source, @NotNull final List<? extends TypeMember> typeMembers) {
    this(source, typeMembers, true);
  }

  /**
   * Rebuilds the type from the member list written by serialize, so the derived maps and indexers
   * are computed again rather than read.
   */
  protected JSRecordTypeImpl(@NotNull final JSTypeSource source, @NotNull final CharacterIterator inputStream) {
    this(source, JSTypeSerializer.TYPE_MEMBERS_SERIALIZER.read(source, inputStream));
  }
  
  /**
   * When removeFreshness is false, property types that are fresh object literal types are stored
   * unchanged.
   */
  public JSRecordTypeImpl(@NotNull final JSTypeSource source,
                          @NotNull final List<? extends TypeMember> typeMembers,
                          boolean removeFreshness) {
    super(source);
    final Map<String, PropertySignature> nameToPropertySignature = new THashMap<>();
    final List<TypeMember> allMembers = new ArrayList<>(typeMembers.size());
    IndexSignature stringIndex = null;
    IndexSignature numericIndex = null;
    List<CallSignature> callSignatures = null;
    List<ComputedPropertySignatureImpl> computedProperties = null;
    // Maps each plain property name to the slot in allMembers that its first signature took, so a
    // later duplicate can overwrite that slot.
    TObjectIntHashMap<String> propertyIndices = new TObjectIntHashMap<>();
    boolean isPossiblyWeak = true;
    // Index of the last slot filled; starting at -1 makes positionInAllMembers + 1 the slot the
    // next add will take.
    int positionInAllMembers = -1;
    for (TypeMember member : typeMembers) {
      if (member instanceof PropertySignature) {
        PropertySignature propertySignature = (PropertySignature)member;
        if (removeFreshness) {
          // Reassigning member as well makes the shared add at the end of the loop store the
          // de-freshened signature.
          member = propertySignature = removePropertyTypeFreshness(propertySignature);
        }
        // One required property, or any non-property member, is enough to rule out a weak type.
        if (!propertySignature.isOptional()) {
          isPossiblyWeak = false;
        }
        if (propertySignature instanceof ComputedPropertySignatureImpl) {
          if (computedProperties == null) {
            computedProperties = new ArrayList<>();
          }
          computedProperties.add((ComputedPropertySignatureImpl)propertySignature);
          // The counter is advanced here because the continue skips the shared increment at the
          // end of the loop.
          positionInAllMembers++;
          allMembers.add(propertySignature);
          continue;
        }

        String name = propertySignature.getMemberName();
        PropertySignature storedSignature = nameToPropertySignature.get(name);
        // A duplicate takes no new slot, so the counter stays put. Example: members [a, b, a2]
        // give allMembers [merge of a2 and a, b] with indices {a: 0, b: 1}.
        if (storedSignature != null) {
          // the merged signature replaces the earlier one in place
          PropertySignature mergedSignature = mergeSignatures(name, propertySignature, storedSignature, source);
          int index = propertyIndices.get(name);
          allMembers.set(index, mergedSignature);
          nameToPropertySignature.put(name, mergedSignature);
          continue;
        }
        else {
          nameToPropertySignature.put(name, propertySignature);
          // Records the slot that the add at the bottom of the loop is about to fill.
          propertyIndices.put(name, positionInAllMembers + 1);
        }
      }
      else {
        if (member instanceof IndexSignature) {
          IndexSignatureKind kind = ((IndexSignature)member).getIndexSignatureKind();
          switch (kind) {
            case NUMERIC:
              // A later numeric indexer is dropped from the indexer field but still appended to
              // allMembers below.
              numericIndex = (numericIndex == null) ? ((IndexSignature)member) : numericIndex;
              break;
            case STRING:
              stringIndex = (stringIndex == null) ? ((IndexSignature)member) : stringIndex;
              break;
            // An indexer whose parameter type is neither string nor number becomes neither
            // indexer, but it still counts against weakness and stays in the member list.
            case UNKNOWN:
            default:
              break;
          }
        }
        else if (member instanceof CallSignature) {
          if (callSignatures == null) {
            callSignatures = new ArrayList<>();
          }
          callSignatures.add((CallSignature)member);
        }
        isPossiblyWeak = false;
      }
      positionInAllMembers++;
      allMembers.add(member);
    }
    // An empty member list keeps isPossiblyWeak true, so the emptiness test is what keeps {} from
    // being weak.
    myIsWeakType = isPossiblyWeak && !allMembers.isEmpty();
    myStringIndexer = stringIndex;
    myNumericIndexer = numericIndex;
    myCallSignatures = (callSignatures == null) ? ContainerUtil.<CallSignature>emptyList() : Collections.unmodifiableList(callSignatures);
    myAllTypeMembers = Collections.unmodifiableList(allMembers);
    myProperties = Collections.unmodifiableMap(nameToPropertySignature);
    myComputedProperties = computedProperties == null 
                           ? ContainerUtil.<PropertySignature>emptyList() 
                           : Collections.unmodifiableList(computedProperties);
  }

  /**
   * Takes already sorted collections as they are, with no merging, no freshness removal and no
   * copying; the caller must pass parts that agree with each other, as createInstance does when
   * only the source changes.
   */
  protected JSRecordTypeImpl(@NotNull JSTypeSource source,
                             @NotNull List<TypeMember> allTypeMembers,
                             @NotNull List<CallSignature> callSignatures,
                             @Nullable IndexSignature stringIndexer,
                             @Nullable IndexSignature numericIndexer,
                             @NotNull Map<String, PropertySignature> properties, 
                             @NotNull List<PropertySignature> computedProperties,
                             boolean isWeakType) {
    super(source);
    myAllTypeMembers = allTypeMembers;
    myCallSignatures = callSignatures;
    myStringIndexer = stringIndexer;
    myNumericIndexer = numericIndexer;
    myProperties = properties;
    myComputedProperties = computedProperties;
    myIsWeakType = isWeakType;
  }

  /**
   * Only the full member list is written; the reading constructor derives the map, the indexers
   * and the weak flag from it again.
   */
  @Override
  public void serialize(@NotNull final StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.TYPE_MEMBERS_SERIALIZER.write(myAllTypeMembers, outputStream);
  }

  /**
   * Chooses a merge by case, in this order: a composite on either side absorbs the other; a getter
   * paired with a setter becomes one accessor property; a stored function-typed property becomes a
   * composite of both; otherwise the stored signature wins and the new one is dropped. The merged
   * result is optional only if both are optional and readonly only if both are readonly.
   */
  @NotNull
  private static PropertySignature mergeSignatures(@NotNull String name,
                                                   @NotNull final PropertySignature newSignature,
                                                   @NotNull final PropertySignature stored,
                                                   @NotNull final JSTypeSource source) {
    boolean isOptional = newSignature.isOptional() && stored.isOptional();
    boolean isReadonly = newSignature.isConst() && stored.isConst();
    if (stored instanceof JSCompositeFunctionPropertySignatureImpl) {
      return addPropertyToCompositeFunctions(name, (JSCompositeFunctionPropertySignatureImpl)stored, newSignature, source, isOptional, isReadonly);
    } else if (newSignature instanceof JSCompositeFunctionPropertySignatureImpl) {
      return addPropertyToCompositeFunctions(name, (JSCompositeFunctionPropertySignatureImpl)newSignature, stored, source, isOptional, isReadonly);
    } else if (stored instanceof JSFunctionItem
        && newSignature instanceof JSFunctionItem
        && (((JSFunctionItem)stored).isGetProperty() && ((JSFunctionItem)newSignature).isSetProperty()
            || ((JSFunctionItem)stored).isSetProperty() && ((JSFunctionItem)newSignature).isGetProperty())
    ) {
      // The stored signature is passed first whichever accessor it is, so the merged property's
      // type comes from the stored accessor.
      return mergeAccessors(name, stored, newSignature);
    } else if (stored.getJSType() instanceof JSFunctionTypeImpl) {
      return new JSCompositeFunctionPropertySignatureImpl(name, ContainerUtil.newArrayList(stored, newSignature), isOptional, isReadonly, source);
    }
    return stored;
  }

  @NotNull
  private static PropertySignature mergeAccessors(final String name, final PropertySignature getter, final PropertySignature setter) {
    return new PropertySignatureImpl(
      name, getter.getJSType(), getter.isOptional() && setter.isOptional(), false,
      JSRecordMemberSourceFactory.createSource(ContainerUtil.concat(getter.getMemberSource().getAllSourceElements(), 
                                                                    setter.getMemberSource().getAllSourceElements()), 
                                               MemberSourceKind.MergedAccessor));
  }

  /**
   * Builds a fresh list instead of changing the composite: the composite's members come first,
   * then the other property, whose members are added one by one when it is itself a composite, so
   * composites never nest.
   */
  @NotNull
  private static PropertySignature addPropertyToCompositeFunctions(@NotNull String name,
                                                                   @NotNull JSCompositeFunctionPropertySignatureImpl composite,
                                                                   @NotNull PropertySignature newProperty,
                                                                   @NotNull JSTypeSource source,
                                                                   boolean isOptional,
                                                                   boolean isReadonly) {
    final List<PropertySignature> members = composite.getMembers();
    List<PropertySignature> list = new ArrayList<>(members.size() + 1);
    list.addAll(members);
    if (newProperty instanceof JSCompositeFunctionPropertySignatureImpl) {
      list.addAll(((JSCompositeFunctionPropertySignatureImpl)newProperty).getMembers());
    } else {
      list.add(newProperty);
    }
    return new JSCompositeFunctionPropertySignatureImpl(name, list, isOptional, isReadonly, source);
  }

  @NotNull
  private static PropertySignature removePropertyTypeFreshness(@NotNull PropertySignature propertySignature) {
    final JSType type = propertySignature.getJSType();
    if (type instanceof JSFreshObjectLiteralType) {
      return new PropertySignatureImpl(propertySignature.getMemberName(),
                                       ((JSFreshObjectLiteralType)type).removeFreshness(), 
                                       propertySignature.isOptional(),
                                       propertySignature.isConst(),
                                       propertySignature.getMemberSource());
    }
    return propertySignature;
  }

  @Override
  protected void buildTypeTextImpl(@NotNull final TypeTextFormat format, @NotNull final JSTypeTextBuilder builder) {
    builder.append("{");
    final boolean useTypeScriptRecordTypeFormat = format == TypeTextFormat.CODE && isTypeScript();
    String prefix = "";
    String nextPrefix = useTypeScriptRecordTypeFormat ? "; " : ", ";
    final String separator = getTypeSeparator();
    final char quote = getQuote();
    for (int i = 0; i < myAllTypeMembers.size(); i++) {
      TypeMember typeMember = myAllTypeMembers.get(i);
      builder.append(prefix);
      if (i > 10 && format == TypeTextFormat.PRESENTABLE) {
        builder.append("...");
        builder.append("}");
        return;
      }
      typeMember.appendMemberPresentation(format, builder, separator, quote);
      prefix = nextPrefix;
    }
    builder.append("}");
  }

  protected char getQuote() {
    // Only the first character of the provider's quote string is used.
    final String quote = JSSymbolPresentationProvider.getDefaultQuote(getSource().getSourceElement());
    return quote.charAt(0);
  }

  @Override
  protected final boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    // For example, in TypeScript {[k: string]: number} rejects a primitive number value, even
    // though an object with the same members would pass.
    if (isTypeScript() && hasIndexers() && elementType instanceof JSPrimitiveType && ((JSPrimitiveType)elementType).isPrimitive()) return false;
    
    if (canSubstitute(elementType)) {
      JSType substitute = elementType.substitute();
      // The check is repeated only when substitution gives a different instance; when the type
      // substitutes to itself, it falls through to conversion instead.
      if (elementType != substitute) {
        return isDirectlyAssignableType(substitute, processingContext);
      }
      elementType = convertToRecordTypeIfPossible(elementType);
    } 
    if (elementType instanceof JSArrayType) {
      elementType = convertToRecordTypeIfPossible(((JSArrayType)elementType).asGenericType());
    }
    if (elementType instanceof JSRecordType) {
      return isDirectlyAssignableRecordType((JSRecordType)elementType, processingContext);
    }
    if (elementType instanceof JSObjectType) return true;
    // An empty record in JavaScript, such as {}, accepts any JavaScript type.
    if (!hasMembers() && elementType.isJavaScript()) {
      return true;
    }
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @NotNull
  private static JSType convertToRecordTypeIfPossible(@NotNull JSType elementType) {
    JSRecordType recordTypeCandidate = elementType.asRecordType();
    return recordTypeCandidate == JSTypeCastUtil.NO_RECORD_TYPE ? elementType : recordTypeCandidate;
  }

  /**
   * These kinds stand for other types, and substitute() must be called before their structure can
   * be compared.
   */
  protected static boolean canSubstitute(@NotNull JSType elementType) {
    if (elementType instanceof JSFunctionTypeImpl) return true;
    return elementType instanceof JSNamedType ||
            elementType instanceof JSGenericTypeImpl ||
            elementType instanceof JSAliasTypeImpl ||
            elementType instanceof JSUnionOrIntersectionType;
  }

  /**
   * Matches only a TypeScript interface whose qualified name is exactly "Object"; such a source is
   * exempt from the weak-type rule.
   */
  private static boolean isObject(@NotNull JSRecordType recordType) {
    final PsiElement sourceElement = recordType.getSource().getSourceElement();
    return sourceElement instanceof TypeScriptInterface && "Object".equals(((TypeScriptInterface)sourceElement).getQualifiedName());
  }

  /**
   * The checks are joined with &&, so each one runs only if the ones before it passed; presence
   * checks come before the more costly type comparisons.
   */
  private boolean isDirectlyAssignableRecordType(@NotNull JSRecordType sourceType, @NotNull ProcessingContext processingContext) {
    final List<CallSignature> rTypeCallSignatures = sourceType.getCallSignatures();
    final boolean hasMembers = sourceType.hasMembers();
    boolean rTypeWithCallSignatures = !rTypeCallSignatures.isEmpty();
    
    return checkWeakTypeCondition(sourceType, hasMembers)
           && checkCallSignatureExistence(rTypeWithCallSignatures, processingContext)
           && checkStringIndexerTypes(sourceType, processingContext)
           && checkNumericIndexerTypes(sourceType, processingContext)
           && checkPropertyTypes(sourceType, rTypeWithCallSignatures, processingContext)
           && checkCallSignatureTypes(processingContext, rTypeCallSignatures)
           && checkObjectLiteralProperties(sourceType, processingContext);
  }

  /**
   * Applies only in subtyping mode, when this type comes from an object literal and the source is
   * object-like. Every source property missing here must have a type that is a JSUndefinedType.
   * Example: against {a: 1}, the source {a: number, b: undefined} passes and {a: number, b:
   * string} fails.
   */
  private boolean checkObjectLiteralProperties(@NotNull JSRecordType sourceType, @NotNull ProcessingContext processingContext) {
    if (isObjectLiteralType(this) && isObjectType(sourceType)) {
      if (processingContext.get(JSTypeComparingCache.SUBTYPING_CONTEXT) != null) {
        for (PropertySignature property : sourceType.getProperties()) {
          if (!hasProperty(property.getMemberName())) {
            JSType type = property.getJSType();
            if (!(type instanceof JSUndefinedType)) {
              return false;
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * A weak target accepts a source with members only when they share at least one property name.
   * Example: weak {a?: number} rejects {b: 1}, but accepts a source with no members. A source with
   * only a call signature has members but no property names, so it is rejected.
   */
  private boolean checkWeakTypeCondition(@NotNull JSRecordType recordType, boolean hasMembers) {
    if (myIsWeakType && hasMembers && !isObject(recordType)) {
      final Set<String> rNames = recordType.getPropertyNames();
      // A copy is needed because getPropertyNames may return the unmodifiable key set itself, and
      // retainAll on that set would throw.
      Set<String> lNames = new HashSet<>(getPropertyNames());
      lNames.retainAll(rNames);
      if (lNames.isEmpty()) return false;
    }
    return true;
  }

  /**
   * A target with call signatures needs at least one in the source; the message key is added to
   * the context for error reporting.
   */
  private boolean checkCallSignatureExistence(boolean rTypeWithCallSignatures, @NotNull ProcessingContext processingContext) {
    if (!myCallSignatures.isEmpty() && !rTypeWithCallSignatures) {
      JSTypeAssignableErrorMessage.addMessageToContext(processingContext, "javascript.no.call.signatures");
      return false;
    }
    return true;
  }

  /**
   * The subtyping flag is off for sources built from object or array literals. Presence is checked
   * for every target property first, and type comparisons are stored in toCheck and run only
   * afterwards, so a missing property fails before any type is compared.
   */
  private boolean checkPropertyTypes(@NotNull JSRecordType sourceType,
                                     boolean hasCallSignatures,
                                     @NotNull ProcessingContext processingContext)
  {
    final boolean subtyping = processingContext.get(JSTypeComparingCache.SUBTYPING_CONTEXT) != null && !isExpressionBasedType(sourceType);
    JSType undefinedType = null;
    JSRecordType additionalMembers = null;
    List<PropertyTypeChecker> toCheck = null;
    for (PropertySignature lProperty : getProperties()) {
      final String lPropName = lProperty.getMemberName(); 
      final PropertySignature rProperty = sourceType.findPropertySignature(lPropName);
      // For example, in TypeScript the target {a: number} rejects the source {a?: number}.
      if (rProperty != null && rProperty.isOptional() && !lProperty.isOptional() && isTypeScript()) {
        return false;
      }
      // Outside subtyping, a missing property fails only if the target marks it required; in
      // subtyping, even optional target properties must be found, unless one of the exceptions
      // below applies.
      if (rProperty == null && (!lProperty.isOptional() || subtyping)) {
        if (isJavaScript() && sourceType.isJavaScript()) {
          if (undefinedType == null) {
            undefinedType = new JSUndefinedType(sourceType.getSource());
          }
          // Between two JavaScript types, a missing property is allowed when its declared type is
          // absent or accepts undefined.
          if (isUndefinedProperty(lProperty, undefinedType, processingContext)) continue;
        }
        if (hasCallSignatures) {
          if (additionalMembers == null) {
            // The function-interface members are looked up at most once per call and may be null;
            // when the source is callable, they can supply a property that the source lacks.
            additionalMembers = TypeScriptUtil.getFunctionTypeMembers(getSource().getSourceElement());
          }
          if (additionalMembers != null && checkFunctionInterfaceProperties(processingContext, additionalMembers, lProperty)) continue;
        }
        
        return false;
      }
      else if (rProperty != null) {
        if (toCheck == null) {
          toCheck = new ArrayList<>();
        }
        // The lambda captures this pair, so each deferred check compares the matching target and
        // source signatures.
        toCheck.add((context) -> checkPropertySignatureAssignable(lProperty, rProperty, context));
      }
    }
    
    if (toCheck != null) {
      for (PropertyTypeChecker checker : toCheck) {
        if (!checker.check(processingContext)) {
          return false;
        }
      }
    }
    
    return true;
  }

  /**
   * Each target signature must be matched by some source signature; a target with no call
   * signatures passes at once.
   */
  private boolean checkCallSignatureTypes(@NotNull ProcessingContext processingContext, @NotNull List<CallSignature> callSignatures) {
    for (CallSignature lCallSignature : myCallSignatures) {
      if (!checkCallSignaturesAssignable(lCallSignature, callSignatures, processingContext)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Without a target string indexer this passes. Otherwise the source string indexer's type is
   * compared. Failing that, in subtyping a source numeric indexer with an assignable type is
   * enough. Failing that, an object-like source (or a target member type of any or a generic
   * parameter) passes only if every source property type is assignable. Example: {[k: string]:
   * number} accepts the literal {a: 1, b: 2}.
   */
  private boolean checkStringIndexerTypes(@NotNull JSRecordType recordType, @NotNull ProcessingContext processingContext) {
    if (myStringIndexer == null) return true;

    JSType memberType = myStringIndexer.getMemberType();
    final IndexSignature stringIndexSignature = recordType.findIndexer(IndexSignatureKind.STRING);
    if (stringIndexSignature != null) {
      return memberType.isDirectlyAssignableType(stringIndexSignature.getMemberType(), processingContext);
    }
    else {
      if (JSTypeComparingContextService.isSubtyping(processingContext)) {
        final IndexSignature numericIndexSignature = recordType.findIndexer(IndexSignatureKind.NUMERIC);
        if (numericIndexSignature != null && memberType.isDirectlyAssignableType(numericIndexSignature.getMemberType(), processingContext)) {
          return true;
        }
      }
      if ((isObjectType(recordType) || memberType instanceof JSAnyType || memberType instanceof JSGenericParameterType)
          && !hasPropertyNotAssignableToIndexer(recordType, p -> true, myStringIndexer, processingContext)
          ) {
        return true;
      }
    }
    return false;
  }

  /**
   * A source numeric indexer is compared directly. Failing that, a source string indexer must be
   * assignable, and an object-like source must also have all its properties assignable. With no
   * source indexer, only numerically named properties are checked. Example: {[i: number]: string}
   * accepts a literal {0: "a", name: 1}, because only "0" is checked.
   */
  private boolean checkNumericIndexerTypes(@NotNull JSRecordType recordType, @NotNull ProcessingContext processingContext) {
    if (myNumericIndexer == null) return true;

    final IndexSignature stringIndexSignature = recordType.findIndexer(IndexSignatureKind.STRING);
    final IndexSignature numericIndexSignature = recordType.findIndexer(IndexSignatureKind.NUMERIC);
    
    JSType memType = myNumericIndexer.getMemberType();
    if (numericIndexSignature != null) {
      return memType.isDirectlyAssignableType(numericIndexSignature.getMemberType(), processingContext);
    } else if (stringIndexSignature != null) {
      if (memType.isDirectlyAssignableType(stringIndexSignature.getMemberType(), processingContext)) {
        if (isObjectType(recordType) && hasPropertyNotAssignableToIndexer(recordType, p -> true, myNumericIndexer, processingContext)) {
          return false;
        }
      } else {
        return false;
      }
    }
    else if ((isObjectType(recordType) || memType instanceof JSAnyType || memType instanceof JSGenericParameterType)
             && !hasPropertyNotAssignableToIndexer(recordType, JSRecordTypeImpl::isNumericallyNamedProperty, myNumericIndexer, processingContext)
      ) {
      return true;
    }
    else {
      return false;
    }
    // Reached only from the string-indexer branch after its type was assignable and no property
    // check failed.
    return true;
  }

  private static boolean isNumericallyNamedProperty(@NotNull PropertySignature p) {
    // Enum fields always count as numerically named; other properties count only when the name
    // both starts like a numeric value and parses as one.
    return p instanceof TypeScriptEnumField || JSStringUtil.isNumericValueStart(p.getMemberName(), false) && JSNumberParser.tryParseNumericValue(
      p.getMemberName(), false) != null;
  }

  /**
   * Literal-built sources are exempt from the stricter subtyping rule in checkPropertyTypes.
   */
  private static boolean isExpressionBasedType(@NotNull JSRecordType type) {
    final PsiElement sourceElement = type.getSourceElement();
    return sourceElement instanceof JSObjectLiteralExpression || sourceElement instanceof JSArrayLiteralExpression;
  }

  /**
   * Covers object literals, TypeScript object type literals, enums and mapped types; interfaces
   * and classes are not object-like here.
   */
  private static boolean isObjectType(@NotNull JSRecordType type) {
    final PsiElement sourceElement = type.getSourceElement();
    return sourceElement instanceof JSObjectLiteralExpression
           || sourceElement instanceof TypeScriptObjectType
           || sourceElement instanceof TypeScriptEnum
           || sourceElement instanceof TypeScriptMappedType;
  }

  private static boolean isObjectLiteralType(@NotNull JSRecordType type) {
    final PsiElement sourceElement = type.getSourceElement();
    return sourceElement instanceof JSObjectLiteralExpression;
  }

  /**
   * Runs inside executeJoinInferredGenerics with a context derived from the old one. It returns
   * true as soon as one filtered property with a non-null type is not assignable to the indexer's
   * member type; a source with no properties gives false.
   */
  private boolean hasPropertyNotAssignableToIndexer(@NotNull JSRecordType recordType,
                                                    @NotNull Predicate<PropertySignature> propertyFilter,
                                                    @NotNull IndexSignature typeMember,
                                                    @NotNull ProcessingContext oldProcessingContext) {
    return JSTypeCastUtil.executeJoinInferredGenerics(context -> {
      final JSType memberType = typeMember.getMemberType();

      return recordType.getProperties().stream()
        .filter(propertyFilter)
        .map(PropertySignature::getJSType)
        .anyMatch(t -> t != null && !memberType.isDirectlyAssignableType(t, context));
    }, oldProcessingContext, getSource());
  }

  private static boolean isUndefinedProperty(@NotNull PropertySignature typeMember,
                                             @NotNull final JSType undefinedType,
                                             @Nullable ProcessingContext processingContext) {
    JSType propertyType = typeMember.getJSType();
    if (propertyType != null && !undefinedType.isDirectlyAssignableType(propertyType, processingContext)) {
      return false;
    }
    return true;
  }

  private boolean checkPropertySignatureAssignable(@NotNull PropertySignature signature,
                                                   @NotNull PropertySignature otherSignature,
                                                   @Nullable ProcessingContext processingContext) {
    if (signature.isEquivalentTo(otherSignature, processingContext, true)) return true;
    JSType type = signature.getJSTypeWithOptionality();
    JSType otherType = otherSignature.getJSTypeWithOptionality();
    return skipTypeChecking(type) || skipTypeChecking(otherType)
           || type.isDirectlyAssignableType(otherType, processingContext);
  }

  private static boolean checkCallSignaturesAssignable(@NotNull CallSignature currentSignature,
                                                       @NotNull List<CallSignature> callSignatures,
                                                       @Nullable ProcessingContext processingContext)
  {
    for (CallSignature callSignature : callSignatures) {
      if (currentSignature.isEquivalentTo(callSignature, processingContext, true)) return true;
    }
    final boolean cached = JSGenericTypesEvaluator.isGenericProcessingInProgress(processingContext);
    if (cached || callSignatures.size() == 1) {
      return simpleCheckCallSignatureAssignable(currentSignature, callSignatures, processingContext);
    } else {
      final int size = currentSignature.getParameterTypeDecorators().size();
      List<CallSignature> rest = new SmartList<>();
      for (CallSignature signature : callSignatures) {
        final List<JSParameterTypeDecorator> params = signature.getParameterTypeDecorators();
        if (params.size() != size) {
          rest.add(signature);
          continue;
        }
        if (checkAssignableForCallSignatures(currentSignature, processingContext, signature)) {
          return true;
        }
      }
      return simpleCheckCallSignatureAssignable(currentSignature, rest, processingContext);
    }
  }

  private static boolean simpleCheckCallSignatureAssignable(@NotNull CallSignature currentSignature,
                                                            @NotNull List<CallSignature> rest,
                                                            @Nullable ProcessingContext processingContext) {
    for (CallSignature callSignature : rest) {
      if (checkAssignableForCallSignatures(currentSignature, processingContext, callSignature)) return true;
    }
    return false;
  }

  private static boolean checkAssignableForCallSignatures(@NotNull CallSignature typeMember,
                                                          @Nullable ProcessingContext processingContext,
                                                          @NotNull CallSignature callSignature) {
    if (typeMember.hasNew() == callSignature.hasNew()) {
      final JSFunctionType functionType = typeMember.getFunctionType();
      final JSFunctionType otherFunctionType = callSignature.getFunctionType();

      if (checkFunctionsArgumentsAndReturnType(functionType, otherFunctionType, processingContext)) return true;
    }
    return false;
  }
  
  public static boolean checkFunctionsArgumentsAndReturnType(@NotNull final JSFunctionType functionType,
                                                             @NotNull final JSFunctionType otherFunctionType,
                                                             @Nullable final ProcessingContext processingContext) {
    boolean oldCallEnv = false;
    if (processingContext != null) {
      // The previous flag is saved so that nested comparisons put back the outer state and do not
      // just clear it.
      oldCallEnv = processingContext.get(CALL_ENV_KEY) == Boolean.TRUE;
      JSTypeComparingContextService.setCallEnvironment(processingContext, true);
    }

    try {
      if (!JSTypeUtils.areArgumentsAssignable(functionType.getParameters(), otherFunctionType.getParameters(), processingContext, true,
                                              !functionType.isTypeScript(), functionType.isTypeScript())) {
        return false;
      }

      final JSType returnType = functionType.getReturnType();
      final JSType otherReturnType = otherFunctionType.getReturnType();
      if (returnType == null || returnType instanceof JSVoidType) return true;
      
      return returnType.isDirectlyAssignableType(otherReturnType, processingContext);
    } finally {
      if (processingContext != null) {
        JSTypeComparingContextService.setCallEnvironment(processingContext, oldCallEnv);
      }
    }
  }

  private boolean checkFunctionInterfaceProperties(@NotNull ProcessingContext processingContext,
                                                   @NotNull JSRecordType functionRecord,
                                                   @NotNull PropertySignature typeMember) {
    final PropertySignature signature = functionRecord.findPropertySignature(typeMember.getMemberName());
    if (signature == null) return false;
    if (checkSources(typeMember, signature, processingContext)) return true;
    
    return checkPropertySignatureAssignable(typeMember, signature, processingContext);
  }

  private static boolean checkSources(@NotNull final PropertySignature typeMember,
                                      @NotNull final TypeMember member,
                                      @NotNull final ProcessingContext processingContext) {
    final MemberSource source = member.getMemberSource();
    final PsiElement memberSource = source.getSingleElement();
    final MemberSource typeMemberSource = typeMember.getMemberSource();
    return memberSource != null && memberSource.isEquivalentTo(typeMemberSource.getSingleElement())
           || typeMember.isEquivalentTo(member, processingContext, true);
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType type, ProcessingContext processingContext, boolean allowResolve) {

    final JSRecordType otherType = (JSRecordType)type;
    List<TypeMember> otherMembers = otherType.getTypeMembers();
    List<TypeMember> members = getTypeMembers();

    return areMembersEqual(otherMembers, members, processingContext, allowResolve);
  }

  protected static boolean areMembersEqual(@NotNull List<? extends TypeMember> otherMembers,
                                           @NotNull List<? extends TypeMember> members,
                                           @Nullable ProcessingContext processingContext,
                                           boolean allowResolve)
  {
    if (otherMembers.size() != members.size()) return false;
    for (int i = 0; i < members.size(); i++) {
      final TypeMember otherMember = otherMembers.get(i);
      final TypeMember member = members.get(i);
      if (!otherMember.isEquivalentTo(member, processingContext, allowResolve)) return false;
    }
    return true;
  }

  @Override
  @NotNull
  public List<TypeMember> getTypeMembers() {
    return myAllTypeMembers;
  }

  @Override
  public final boolean hasProperty(@NotNull String name) {
    if (myProperties.containsKey(name)) return true;
    return myComputedProperties.stream().anyMatch(p -> name.equals(p.getMemberName()));
  }

  @Override
  public final boolean hasIndexers() {
    return myStringIndexer != null || myNumericIndexer != null;
  }

  @Override
  @NotNull
  public final List<CallSignature> getCallSignatures() {
    return myCallSignatures;
  }

  @NotNull
  @Override
  public final Set<String> getPropertyNames() {
    Set<String> keys = myProperties.keySet();
    if (myComputedProperties.isEmpty()) {
      return keys;
    }
    Set<String> strings = ContainerUtil.map2Set(myComputedProperties, property -> property.getMemberName());
    strings.addAll(keys);
    return strings;
  }

  @NotNull
  @Override
  public final Collection<PropertySignature> getProperties() {
    Collection<PropertySignature> props = myProperties.values();
    if (myComputedProperties.isEmpty()) {
      return props;
    }
    List<PropertySignature> result = new ArrayList<>(props.size() + myComputedProperties.size());
    result.addAll(props);
    result.addAll(myComputedProperties);
    return result;
  }

  @Override
  public final boolean hasMembers() {
    return !myAllTypeMembers.isEmpty();
  }

  @Override
  public final boolean hasProperties() {
    return !myProperties.isEmpty() || !myComputedProperties.isEmpty();
  }

  @Override
  @Nullable
  public final PropertySignature findPropertySignature(@NotNull String name) {
    PropertySignature signature = myProperties.get(name);
    if (signature == null && !myComputedProperties.isEmpty()) {
      for (PropertySignature property : myComputedProperties) {
        if (name.equals(property.getMemberName())) {
          return property;
        }
      }
      return null;
    }
    return signature;
  }

  @Override
  public final void accept(@NotNull JSRecursiveTypeVisitor visitor) {
    visitor.visitJSRecordType(this);
  }

  private boolean skipTypeChecking(@Nullable JSType type) {
    // An absent type, or a non-strict source type in TypeScript, is not compared.
    return type == null || isTypeScript() && !type.getSource().isStrict();
  }

  @Override
  public final void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    for (TypeMember typeMember : myAllTypeMembers) {
      typeMember.acceptChildren(visitor);
    }
  }

  @NotNull
  @Override
  protected final JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    List<TypeMember> oldMembers = getTypeMembers();
    ArrayList<TypeMember> newMembers = new ArrayList<>(oldMembers.size());
    for (TypeMember member : oldMembers) {
      newMembers.add(member.copyTypeHierarchy(childTransform));
    }
    if (ContainerUtil.equalsIdentity(oldMembers, newMembers)) return this;
    return createInstance(getSource(), newMembers, true);
  }

  @NotNull
  protected JSRecordTypeImpl createInstance(@NotNull JSTypeSource source,
                                            @NotNull List<TypeMember> newMembers,
                                            final boolean membersChanged)
  {
    return membersChanged ? new JSRecordTypeImpl(source, newMembers) : new JSRecordTypeImpl(source,
                                                                                            myAllTypeMembers,
                                                                                            myCallSignatures,
                                                                                            myStringIndexer,
                                                                                            myNumericIndexer, myProperties,
                                                                                            myComputedProperties,
                                                                                            myIsWeakType);
  }

  @NotNull
  @Override
  protected final JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // Only the source changes; the member collections are shared, not copied.
    return createInstance(source, myAllTypeMembers, false);
  }

  /**
   * Pairs a construct flag with a function type; both are fixed at creation.
   */
  public static final class CallSignatureImpl implements CallSignatureCommonImpl {
    private final boolean hasNew;
    @NotNull
    private final JSFunctionType functionType;

    public CallSignatureImpl(boolean hasNew, @NotNull final JSFunctionType functionType) {
      this.hasNew = hasNew;
      this.functionType = functionType;
    }

    /** Writes the new flag, then the function type; deserialize reads them in this order. */
    public void serialize(@NotNull StringBuilder outputStream) {
      JSTypeSerializer.writeBoolean(hasNew, outputStream);
      JSTypeSerializer.TYPE_SERIALIZER.write(functionType, outputStream);
    }

    /**
     * Throws JSTypeDeserializationException when the type read back is not a function type.
     */
    static @NotNull CallSignatureImpl deserialize(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
      boolean hasNew = JSTypeSerializer.readBoolean(inputStream);
      JSType type = JSTypeSerializer.TYPE_SERIALIZER.read(source, inputStream);
      if (!(type instanceof JSFunctionType)) throw new JSTypeSerializer.JSTypeDeserializationException("expected a function type");
      return new CallSignatureImpl(hasNew, (JSFunctionType)type);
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
    public MemberSource getMemberSource() {
      // A new member source is built on each call from the function type's source element.
      return JSRecordMemberSourceFactory.createSource(functionType.getSource().getSourceElement());
    }
  }

  /**
   * A named property signature; its readonly flag is reported through isConst.
   */
  public static final class PropertySignatureImpl implements PropertySignatureCommonImpl {
    @NotNull
    private final String name;
    @Nullable
    private final JSType type;
    private final boolean optional;
    private final boolean isReadonly;
    @NotNull
    private final MemberSource mySource;

    @Deprecated
    @SuppressWarnings("unused")
    public PropertySignatureImpl(@NotNull String name,
                                 @Nullable final JSType type,
                                 boolean optional,
                                 @Nullable PsiElement singleSource) {
      // Deprecated overloads default readonly to false.
      this(name, type, optional, false, singleSource);
    }

    public PropertySignatureImpl(@NotNull String name,
                                 @Nullable final JSType type,
                                 boolean optional,
                                 boolean isReadonly, 
                                 @Nullable PsiElement singleSource) {
      this(name, type, optional, isReadonly, JSRecordMemberSourceFactory.createSource(singleSource));
    }

    @Deprecated
    public PropertySignatureImpl(@NotNull String name,
                                 @Nullable final JSType type,
                                 boolean optional,
                                 @NotNull MemberSource source) {
      this(name, type, optional, false, source);
    }

    public PropertySignatureImpl(@NotNull String name,
                                 @Nullable final JSType type,
                                 boolean optional,
                                 boolean isReadonly, 
                                 @NotNull MemberSource source) {
      this.name = name;
      this.type = type;
      this.optional = optional;
      mySource = source;
      this.isReadonly = isReadonly;
    }

    @Deprecated
    @SuppressWarnings({"unused", "WeakerAccess"})
    public PropertySignatureImpl(@NotNull String name,
                                 @Nullable final JSType type,
                                 boolean optional) {
      this(name, type, optional, false);
    }

    public PropertySignatureImpl(@NotNull String name,
                                 @Nullable final JSType type,
                                 boolean optional, 
                                 boolean isReadonly) {
      // Without a source element the signature gets an empty member source.
      this(name, type, optional, isReadonly, JSRecordMemberSourceFactory.createEmptySource());
    }

    /** Writes the name, the optional and readonly flags, then the type; the source elements are not written. */
    public void serialize(@NotNull StringBuilder outputStream) {
      JSTypeSerializer.writeString(name, outputStream);
      JSTypeSerializer.writeBoolean(optional, outputStream);
      JSTypeSerializer.writeBoolean(isReadonly, outputStream);
      JSTypeSerializer.NULLABLE_TYPE_SERIALIZER.write(type, outputStream);
    }

    /**
     * Fields are read in the order serialize writes them, and the signature gets an empty member
     * source because none was written.
     */
    static @NotNull PropertySignatureImpl deserialize(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
      String name = JSTypeSerializer.readString(inputStream);
      boolean optional = JSTypeSerializer.readBoolean(inputStream);
      boolean isReadonly = JSTypeSerializer.readBoolean(inputStream);
      return new PropertySignatureImpl(name, JSTypeSerializer.NULLABLE_TYPE_SERIALIZER.read(source, inputStream), optional, isReadonly);
    }


    @NotNull
    @Override
    public String getMemberName() {
      return name;
    }

    @Nullable
    @Override
    public JSType getJSType() {
      return type;
    }

    @Nullable
    @Override
    public JSType getJSTypeWithOptionality() {
      JSType type = getJSType();
      if (isOptional() && type != null) {
        return TypeScriptTypeGuard.wrapWithUndefined(type, type.getSource());
      }
      return type;
    }

    @Override
    public boolean isOptional() {
      return optional;
    }

    @Override
    @NotNull
    public MemberSource getMemberSource() {
      return mySource;
    }

    @Override
    public String toString() {
      return "PropertySignatureImpl@" + name;
    }

    @Override
    public boolean isConst() {
      return isReadonly;
    }
  }

  /**
   * A property whose name comes from a computed-name expression and is resolved from the source
   * element each time it is asked for; nameRef keeps the expression text.
   */
  public static final class ComputedPropertySignatureImpl implements JSRecordType.PropertySignature {

    @NotNull
    private final String nameRef;
    @Nullable
    private final JSType type;
    private final boolean optional;
    private final boolean isReadonly;
    @NotNull
    private final MemberSource mySource;
    
    /**
     * A sentinel; hasValidName compares with != by identity, so it depends on computeValue
     * returning this very constant instance.
     */
    private static final String INVALID_NAME = "[unknown]";
    private static final Key<ParameterizedCachedValue<String, String>> PROP_NAME_KEY = Key.create("ComputedPropertySignatureImpl.PROP_NAME_KEY");

    public ComputedPropertySignatureImpl(@NotNull String propertyNameRef,
                                         @Nullable final JSType type,
                                         boolean optional,
                                         boolean isReadonly,
                                         @NotNull MemberSource source) {
      nameRef = propertyNameRef;
      this.type = type;
      this.optional = optional;
      this.isReadonly = isReadonly;
      mySource = source;
    }

    @NotNull
    @Override
    public String getMemberName() {
      // Precondition: the member source must be a single JSComputedPropertyNameOwner element.
      final PsiElement psiElement = mySource.getSingleElement();
      assert psiElement instanceof JSComputedPropertyNameOwner;
      return computeValue(((JSComputedPropertyNameOwner)psiElement).getComputedPropertyName(), nameRef);
    }

    @Override
    public boolean isConst() {
      return isReadonly;
    }

    @Override
    public boolean hasValidName() {
      return getMemberName() != INVALID_NAME;
    }
    
    @NotNull
    private static String computeValue(@Nullable ES6ComputedName computedName, @NotNull String nameRef) {
      
      if (computedName == null) return INVALID_NAME;
      final String parameterizedCachedValue = CachedValuesManager.getManager(computedName.getProject())
          .getParameterizedCachedValue(
              computedName, PROP_NAME_KEY, key -> {
                JSType type = TypeScriptLiteralKeyUtil.getTypeForComputedName(computedName, key);
                final String name = TypeScriptTypeMemberParser.getComputedPropNameFromType(type);
                return new CachedValueProvider.Result<>(name == null ? INVALID_NAME : name, computedName);
              }, false, nameRef);
      return parameterizedCachedValue;
    }

    @Nullable
    @Override
    public JSType getJSType() {
      return type;
    }

    @Override
    public boolean isOptional() {
      return optional;
    }

    @Override
    @NotNull
    public MemberSource getMemberSource() {
      return mySource;
    }

    @Override
    public String toString() {
      return "ComputedPropertySignatureImpl@" + nameRef;
    }

    @NotNull
    @Override
    public PropertySignature copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
      JSType oldType = getJSType();
      JSType type = JSTypeUtils.transformTypeHierarchySafe(oldType, childTransform);
      if (oldType == type) return this;
      MemberSource sourceElement = getMemberSource();
      return new ComputedPropertySignatureImpl(nameRef, type, isOptional(), isConst(), sourceElement);
    }

    @Override
    public int resolvedHashCode() {
      return Objects.hash(ComputedPropertySignatureImpl.class.hashCode(), nameRef,
                          JSTypeResolvedHashCodeUtil.getResolvedHashCodeSafe(getJSType()), isOptional());
    }

    @Override
    public boolean isEquivalentTo(@Nullable TypeMember other, @Nullable ProcessingContext context, boolean allowResolve) {
      return arePropertySignaturesEqual(this, other, context, allowResolve);
    }

    static boolean arePropertySignaturesEqual(@NotNull ComputedPropertySignatureImpl first,
                                              @Nullable TypeMember otherRaw,
                                              @Nullable ProcessingContext processingContext,
                                              boolean allowResolve)
    {
      if (allowResolve) {
        return PropertySignatureCommonImpl.arePropertySignaturesEqual(first, otherRaw, processingContext, true);
      }
      if (otherRaw == first) return true;
      if (!(otherRaw instanceof ComputedPropertySignatureImpl)) return false;
      final ComputedPropertySignatureImpl other = ((ComputedPropertySignatureImpl)otherRaw);
      return first.nameRef.equals(other.nameRef)
             && (first.getJSType() != null
                 ? first.getJSType().isEquivalentTo(other.getJSType(), processingContext, false)
                 : other.getJSType() == null)
             && first.isOptional() == other.isOptional();
    }

    @Override
    public void appendMemberPresentation(@NotNull TypeTextFormat format,
                                         @NotNull JSTypeTextBuilder builder,
                                         @NotNull String typeSeparator,
                                         char quote) {
      // Readable output shows the resolved name, while other formats show the expression in
      // brackets, so a nameRef of Symbol.iterator prints as [Symbol.iterator].
      PropertySignatureCommonImpl.appendPresentation(this, format, builder, typeSeparator, quote, 
                                                     format == TypeTextFormat.PRESENTABLE ? getMemberName() : "[" + nameRef + "]");
    }

    @Override
    public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
      JSType type = getJSType();
      if (type != null) {
        type.accept(visitor);
      }
    }

    @NotNull
    public String getNameRef() {
      return nameRef;
    }
  }
  
  /**
   * A deferred type comparison, collected by checkPropertyTypes and run after all presence checks.
   */
  private interface PropertyTypeChecker {
    boolean check(@NotNull ProcessingContext processingContext);
  }

  /**
   * An index signature whose parameter type decides its kind; an absent parameter or member type
   * is reported as any.
   */
  public static final class IndexSignatureImpl implements IndexSignatureCommonImpl {
    @Nullable
    private final JSType parameterType;
    @Nullable
    private final JSType type;
    private final boolean myIsForComputedProperty;
    @NotNull
    private final MemberSource mySource;

    public IndexSignatureImpl(@Nullable final JSType parameterType,
                              @Nullable final JSType type,
                              @Nullable PsiElement singleSource,
                              boolean isForComputedProperty) {
      this(parameterType, type, JSRecordMemberSourceFactory.createSource(singleSource), isForComputedProperty);
    }

    public IndexSignatureImpl(@Nullable final JSType parameterType, @Nullable final JSType type, @NotNull MemberSource source) {
      this(parameterType, type, source, false);
    }

    public IndexSignatureImpl(@Nullable final JSType parameterType,
                              @Nullable final JSType type,
                              @NotNull MemberSource source, final boolean isForComputedProperty) {
      mySource = source;
      this.parameterType = parameterType;
      this.type = type;
      myIsForComputedProperty = isForComputedProperty;
    }

    /** Writes the parameter type, the member type, then the computed-property flag; the source elements are not written. */
    public void serialize(@NotNull StringBuilder outputStream) {
      JSTypeSerializer.NULLABLE_TYPE_SERIALIZER.write(parameterType, outputStream);
      JSTypeSerializer.NULLABLE_TYPE_SERIALIZER.write(type, outputStream);
      JSTypeSerializer.writeBoolean(myIsForComputedProperty, outputStream);
    }

    /**
     * Reads in serialize's order and attaches an empty member source.
     */
    static @NotNull IndexSignatureImpl deserialize(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
      JSType parameterType = JSTypeSerializer.NULLABLE_TYPE_SERIALIZER.read(source, inputStream);
      JSType type = JSTypeSerializer.NULLABLE_TYPE_SERIALIZER.read(source, inputStream);
      boolean isForComputedProperty = JSTypeSerializer.readBoolean(inputStream);
      return new IndexSignatureImpl(parameterType, type, JSRecordMemberSourceFactory.createEmptySource(), isForComputedProperty);
    }

    @NotNull
    @Override
    public final JSType getMemberParameterType() {
      // An absent parameter type becomes any, which is neither string nor number, so such an
      // indexer has kind UNKNOWN and is never stored as an indexer.
      return parameterType != null ? parameterType : JSAnyType.get(null, false);
    }

    @NotNull
    @Override
    public IndexSignatureKind getIndexSignatureKind() {
      return getIndexerKindFromType(getMemberParameterType());
    }

    @NotNull
    @Override
    public final JSType getMemberType() {
      return type != null ? type : JSAnyType.get(null, false);
    }

    @NotNull
    @Override
    public final MemberSource getMemberSource() {
      return mySource;
    }

    @Override
    public boolean isForComputedProperty() {
      return myIsForComputedProperty;
    }

    @NotNull
    public static IndexSignatureKind getIndexerKindFromType(@Nullable JSType memberParameterType) {
      if (memberParameterType instanceof JSStringType) {
        return IndexSignatureKind.STRING;
      }
      if (memberParameterType instanceof JSNumberType) {
        return IndexSignatureKind.NUMERIC;
      }
      return IndexSignatureKind.UNKNOWN;
    }
    
  }

  @Override
  @Nullable
  public final IndexSignature findIndexer(@NotNull IndexSignatureKind kind) {
    // UNKNOWN always gives null, because only string and numeric indexers are kept.
    switch (kind) {
      case NUMERIC:
        return myNumericIndexer;
      case STRING:
        return myStringIndexer;
      case UNKNOWN:
      default:
        return null;
    }
  }

  @NotNull
  @Override
  protected JSRecordType asRecordTypeNoCache() {
    return this;
  }

  @NotNull
  @Override
  protected Stream<JSType> getFunctionTypesImpl(@NotNull ProcessingContext processingContext, boolean newCallSignatures) {
    // Passing true yields only construct signatures' function types, and false only plain call
    // signatures'.
    return getCallSignatures().stream()
      .filter(typeMember -> typeMember.hasNew() == newCallSignatures)
      .map(typeMember -> typeMember.getFunctionType());
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Built from the full ordered member list, so merged duplicates count once.
    return JSTypeResolvedHashCodeUtil.getResolvedHashCodeForMembers(getTypeMembers());
  }

  @Override
  public final boolean isWeak() {
    return myIsWeakType;
  }
}
