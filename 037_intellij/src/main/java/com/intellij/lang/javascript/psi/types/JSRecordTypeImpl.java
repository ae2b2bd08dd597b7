/*
 * Represents a structural object type as an ordered list of members (named properties, call
 * signatures and index signatures) and decides whether another type can be assigned to it and
 * whether two such types are equivalent. The constructor normalises the member list once. It
 * merges same-named properties into a single slot, combining function-typed ones into a composite
 * signature, and it picks out the string and numeric indexers, the call signatures and a weak-type
 * flag. The assignability check walks this type's members against the other record's property map,
 * call signatures and indexers. A shared ProcessingContext carries the subtyping flag, the
 * generic-argument map and the call-environment marker between the nested checks. Instances are
 * immutable after construction, and modified copies are built through createInstance; the nested
 * classes are plain member holders.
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
import com.intellij.openapi.util.Comparing;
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

/**
 * Fields are filled only by the constructor and are wrapped as unmodifiable views, so derived
 * copies always pass through the constructor again.
 */
public class JSRecordTypeImpl extends JSTypeBaseImpl implements JSRecordType, JSType.CompositeStructure {

  /**
   * Members in first-appearance order, with at most one entry per property name; a merged property
   * replaces the entry at its first position.
   */
  @NotNull private final List<TypeMember> myAllTypeMembers;
  @NotNull private final List<CallSignature> myCallSignatures;
  /**
   * Last STRING-kind indexer in the member list, or null; any earlier indexer of the same kind
   * stays in myAllTypeMembers but is not found by findIndexer.
   */
  @Nullable private final IndexSignature myStringIndexer;
  @Nullable private final IndexSignature myNumericIndexer;
  @NotNull private final Map<String, PropertySignature> myProperties;
  /**
   * True when every member is an optional property signature and there is at least one member.
   */
  private final boolean myIsWeakType;
  /**
   * Set when a duplicate property name produced a new merged signature; getMembersWithNewSource
   * only rebuilds members when this is set.
   */
  private final boolean myHasOverloadedProps;

  public JSRecordTypeImpl(@NotNull final JSTypeSource source, @NotNull final List<TypeMember> typeMembers) {
    // Defaults to removing freshness from object-literal property types.
    this(source, typeMembers, true);
  }

  public JSRecordTypeImpl(@NotNull final JSTypeSource source, @NotNull final List<TypeMember> typeMembers, boolean removeFreshness) {
    super(source);

    // Name-to-signature map for fast lookup, and the ordered member list that becomes
    // myAllTypeMembers.
    Map<String, PropertySignature> nameToPropertySignature = ContainerUtil.newTroveMap();
    List<TypeMember> allMembers = ContainerUtil.newArrayListWithCapacity(typeMembers.size());
    IndexSignature myStringIndexer = null;
    IndexSignature myNumericIndexer = null;
    List<CallSignature> myCallSignatures = null;
    // Maps a property name to its index in allMembers so a later duplicate can overwrite that slot
    // instead of appending.
    final TObjectIntHashMap<String> propNamesToCombinedList = new TObjectIntHashMap<>();
    boolean isPossiblyWeak = true;
    boolean hasOverloadedProps = false;
    // Index of the last element added to allMembers, so idx + 1 is the slot the current member
    // will occupy once appended.
    int idx = -1;
    for (TypeMember member : typeMembers) {
      if (member instanceof PropertySignature) {
        PropertySignature signature = (PropertySignature)member;
        if (removeFreshness) {
          signature = removePropertyTypeFreshness(signature);
          member = signature;
        }
        // Weakness is judged on each incoming property before merging, so one required duplicate
        // makes the whole type non-weak.
        if (!signature.isOptional()) {
          isPossiblyWeak = false;
        }
        String name = signature.getMemberName();
        PropertySignature existingSignature = nameToPropertySignature.get(name);
        // For a repeated name, e.g. two "f" properties of function type, the pair becomes one
        // composite signature stored at the slot of the first "f".
        if (existingSignature != null) {
          signature = mergeSignatures(name, signature, existingSignature, source);
          int loc = propNamesToCombinedList.get(name);
          allMembers.set(loc, signature);
          nameToPropertySignature.put(name, signature);
          // When mergeSignatures keeps the stored signature unchanged (non-function type), the
          // duplicate is dropped silently and no overload is recorded.
          if (signature != existingSignature) {
            hasOverloadedProps = true;
          }
          // merged into the existing entry, so the member is not added again
          continue;
        }
        else {
          nameToPropertySignature.put(name, signature);
          // Records the slot this property will take after idx++ and the add below.
          propNamesToCombinedList.put(name, idx + 1);
        }
      }
      else if (member instanceof IndexSignature) {
        // UNKNOWN-kind indexers match no case, so they are kept in the member list but never
        // become myStringIndexer or myNumericIndexer.
        IndexSignatureKind indexSignatureKind = ((IndexSignature)member).getIndexSignatureKind();
        switch (indexSignatureKind) {
          case STRING:
            myStringIndexer = (IndexSignature)member;
            break;
          case NUMERIC:
            myNumericIndexer = (IndexSignature)member;
            break;
        }
        isPossiblyWeak = false;
      }
      else if (member instanceof CallSignature) {
        if (myCallSignatures == null) {
          myCallSignatures = ContainerUtil.newArrayList();
        }
        myCallSignatures.add((CallSignature)member);
        isPossiblyWeak = false;
      }
      else {
        // Any member that is not a property signature, including an indexer or call signature,
        // rules out weakness.
        isPossiblyWeak = false;
      }
      // Merged duplicates skip these two steps through continue, so idx stays aligned with
      // allMembers.size() - 1.
      idx++;
      allMembers.add(member);
    }

    // An empty member list is never weak; e.g. {a?: number} gives true and {} gives false.
    myIsWeakType = isPossiblyWeak && !allMembers.isEmpty();
    this.myStringIndexer = myStringIndexer;
    this.myNumericIndexer = myNumericIndexer;
    // Without call signatures a shared empty list is used instead of allocating one.
    this.myCallSignatures = myCallSignatures == null ? ContainerUtil.emptyList() : Collections.unmodifiableList(myCallSignatures);
    myAllTypeMembers = Collections.unmodifiableList(allMembers);
    myProperties = Collections.unmodifiableMap(nameToPropertySignature);
    myHasOverloadedProps = hasOverloadedProps;
  }

  /**
   * Combines a repeated property with the one already stored for the same name; the result is
   * optional only if both inputs are optional.
   */
  @NotNull
  private static PropertySignature mergeSignatures(@NotNull String name,
                                                   @NotNull PropertySignature newSignature,
                                                   @NotNull PropertySignature stored,
                                                   @NotNull JSTypeSource source) {
    boolean isOptional = newSignature.isOptional() && stored.isOptional();
    // An existing composite absorbs the new signature, keeping the stored overloads first.
    if (stored instanceof JSCompositeFunctionPropertySignatureImpl) {
      return addPropertyToCompositeFunctions(name, (JSCompositeFunctionPropertySignatureImpl)stored, newSignature, source, isOptional);
    }

    // A new composite absorbs the stored signature; here the composite's own members come before
    // the stored one.
    if (newSignature instanceof JSCompositeFunctionPropertySignatureImpl) {
      return addPropertyToCompositeFunctions(
        name,
        (JSCompositeFunctionPropertySignatureImpl)newSignature,
        stored,
        source,
        isOptional
      );
    }


    JSType storedType = stored.getType();
    // Only a stored function-typed property starts a new composite; for any other stored type the
    // first declaration wins and the new one is discarded.
    if (!(storedType instanceof JSFunctionTypeImpl)) {
      return stored;
    }
    // Composite order is [stored, new], so overloads keep declaration order.
    return new JSCompositeFunctionPropertySignatureImpl(name, ContainerUtil.newArrayList(stored, newSignature), isOptional, source);
  }

  /**
   * Builds a new composite rather than mutating the given one: its members are copied, then the
   * new property is appended, flattening it if it is itself a composite.
   */
  @NotNull
  private static PropertySignature addPropertyToCompositeFunctions(@NotNull String name,
                                                                   @NotNull JSCompositeFunctionPropertySignatureImpl composite,
                                                                   @NotNull PropertySignature newProperty,
                                                                   @NotNull JSTypeSource source,
                                                                   boolean isOptional) {
    final List<PropertySignature> members = composite.getMembers();
    List<PropertySignature> list = ContainerUtil.newArrayListWithCapacity(members.size() + 1);
    list.addAll(members);
    if (newProperty instanceof JSCompositeFunctionPropertySignatureImpl) {
      list.addAll(((JSCompositeFunctionPropertySignatureImpl)newProperty).getMembers());
    }
    else {
      list.add(newProperty);
    }

    return new JSCompositeFunctionPropertySignatureImpl(name, list, isOptional, source);
  }

  /**
   * Returns the same signature unless its type is a fresh object-literal type; then it rebuilds it
   * with the non-fresh type, keeping name, optionality and member source.
   */
  @NotNull
  private static PropertySignature removePropertyTypeFreshness(@NotNull PropertySignature propertySignature) {
    JSType type = propertySignature.getType();
    if (!(type instanceof JSFreshObjectLiteralType)) return propertySignature;
    return new PropertySignatureImpl(propertySignature.getMemberName(),
                                     ((JSFreshObjectLiteralType)type).removeFreshness(),
                                     propertySignature.isOptional(),
                                     propertySignature.getMemberSource());
  }

  /**
   * Produces "{" followed by each member's own presentation joined by a separator and then "}"; an
   * empty record renders as "{}".
   */
  @Override
  @NotNull
  public String getTypeText(final TypeTextFormat format) {
    StringBuilder builder = new StringBuilder("{");

    String separator = "";
    // TypeScript code text separates entries with "; ", while every other format or language uses
    // ", ", so two members become "{m1; m2}" or "{m1, m2}".
    String entry_separator = format == TypeTextFormat.CODE && isTypeScript() ? "; " : ", ";
    String typeSeparator = getTypeSeparator(format, ": ");
    char quote = getQuote(format);
    for (TypeMember typeMember : myAllTypeMembers) {
      builder.append(separator);
      typeMember.appendMemberPresentation(format, builder, typeSeparator, quote);
      separator = entry_separator;
    }
    builder.append("}");
    return builder.toString();
  }

  /**
   * SERIALIZED output always uses a double quote; other formats take the first character of the
   * default quote for the source element, so that string must be non-empty.
   */
  protected char getQuote(@NotNull TypeTextFormat format) {
    if (format == TypeTextFormat.SERIALIZED) return '"';
    String quote = JSSymbolPresentationProvider.getDefaultQuote(getSource().getSourceElement());
    return quote.charAt(0);
  }

  /**
   * Normalises the candidate type before comparing: substitutable types are resolved first, arrays
   * are viewed through their generic form, and record-like types are compared structurally.
   */
  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    if (canSubstitute(elementType)) {
      JSType substitute = elementType.substitute();
      // If substitution yields a different type, the whole check restarts on that type under a
      // recursion guard, so self-referencing named types cannot loop forever.
      if (elementType != substitute) {
        // The recursion guard stores its state in the context, so one is created when the caller
        // passed none.
        if (processingContext == null) processingContext = new ProcessingContext();
        return JSRecursiveTypeUtil.computeWithRecursiveTypes(this, elementType, processingContext, ctx -> {
          return isDirectlyAssignableType(substitute, ctx);
        }, true);
      }
      // When substitution returned the same object, the type is still turned into its record form
      // where possible so the record branch below can handle it.
      elementType = convertToRecordTypeIfPossible(elementType);
    }
    if (elementType instanceof JSArrayType) {
      elementType = convertToRecordTypeIfPossible(((JSArrayType)elementType).asGenericType());
    }
    // After conversion a record, or a record produced from an array's generic form, is checked
    // member by member.
    if (elementType instanceof JSRecordType) {
      return isDirectlyAssignableRecordType((JSRecordType)elementType, processingContext);
    }
    // Any plain object-type value is accepted without inspecting members.
    if (elementType instanceof JSObjectType) return true;
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @NotNull
  private static JSType convertToRecordTypeIfPossible(@NotNull final JSType elementType) {
    JSRecordType recordType = elementType.asRecordType();
    // NO_RECORD_TYPE is the sentinel for "no record view", so the original type is returned
    // unchanged in that case.
    JSType maybeRecordType = recordType == JSTypeCastUtil.NO_RECORD_TYPE ? elementType : recordType;

    return maybeRecordType;
  }

  /**
   * Function types, named types and generic types are the kinds this type resolves through
   * substitute() before comparing.
   */
  protected boolean canSubstitute(@NotNull JSType elementType) {
    if (elementType instanceof JSFunctionTypeImpl) return true;
    return (elementType instanceof JSNamedType || elementType instanceof JSGenericTypeImpl) ? true : false;
  }

  /**
   * True only when the record comes from a TypeScript interface named "Object"; such a source
   * skips the weak-type overlap rule.
   */
  private static boolean isObject(@NotNull JSRecordType t) {
    JSTypeSource source = t.getSource();
    PsiElement sourceElement = source.getSourceElement();
    if(sourceElement instanceof TypeScriptInterface) {
      if(Comparing.equal(((TypeScriptInterface)sourceElement).getName(), "Object")) {
        return true;
      }
    }
    return false;
  }

  /**
   * Treats this record as the target and otherType as the source; it returns false on the first
   * member of this type that the source does not satisfy.
   */
  private boolean isDirectlyAssignableRecordType(@NotNull JSRecordType otherType, @Nullable ProcessingContext processingContext) {
    List<CallSignature> otherCallSignatures = otherType.getCallSignatures();
    IndexSignature otherStringIndexer = otherType.findIndexer(IndexSignatureKind.STRING);
    IndexSignature otherNumericIndexer = otherType.findIndexer(IndexSignatureKind.NUMERIC);
    Map<String, PropertySignature> otherNamedProperties = getNamedProperties(otherType);
    boolean haveMembers = otherType.hasMembers();

    // Assigning from the "Object" interface is exempt from the weak-type check below.
    boolean isAssignedToObject = isObject(otherType);

    boolean typeIsSubtyping = false;
    // E.g. target {a?: number} with source {b: string}: the names share nothing, so the result is
    // false, while a source with no members passes this step.
    if (myIsWeakType && haveMembers && !isAssignedToObject) {
      // for weak type, it is suffice to have any matching property
      Set<String> namesIntersectection = ContainerUtil.newHashSet(myProperties.keySet());
      namesIntersectection.retainAll(otherNamedProperties.keySet());
      if (namesIntersectection.size() == 0) return false;
    }

    // Under a subtyping comparison the source may not have property names missing from this type:
    // {a} against source {a, b} fails because of "b".
    typeIsSubtyping = processingContext != null && processingContext.get(JSTypeComparingCache.SUBTYPING_CONTEXT) != null;

    if (typeIsSubtyping) {
      Set<String> names = myProperties.keySet();
      Set<String> otherNames = ContainerUtil.newHashSet(otherType.getPropertyNames());
      otherNames.removeAll(names);
      if (otherNames.size() > 0) return false;
    }

    // Both lazily created helpers are computed at most once per call and reused across members.
    JSTypeSource source = otherType.getSource();
    JSUndefinedType undefinedType = null;
    JSRecordType functionRecord = null;

    for (TypeMember lTypeMember : getTypeMembers()) {
      if (lTypeMember instanceof PropertySignature) {
        PropertySignature lProperty = (PropertySignature)lTypeMember;
        String lPropName = lProperty.getMemberName();
        PropertySignature rProperty = otherNamedProperties.get(lPropName);

        // In TypeScript a required target property cannot be fed from an optional source property.
        if (rProperty != null && rProperty.isOptional() && !lProperty.isOptional() && isTypeScript()) {
          return false;
        }

        // A required property missing from the source can still be satisfied in two ways before
        // the check fails.
        if (rProperty == null && !lProperty.isOptional()) {
          // In JS-language sources a missing property passes when its declared type is null or
          // assignable to undefined.
          if (source.getLanguage() == JSTypeSource.SourceLanguage.JS) {
            if (undefinedType == null) {
              undefinedType = new JSUndefinedType(source);
            }

            if (isUndefinedProperty(lProperty, undefinedType, processingContext)) continue;
          }

          // A callable source may supply the property through the members of the function record
          // derived from this type's source element, looked up once.
          if (!otherCallSignatures.isEmpty()) {
            if (functionRecord == null) {
              functionRecord = TypeScriptUtil.getFunctionTypeMembers(getSource().getSourceElement());
            }
            if (functionRecord != null && checkFunctionInterfaceProperties(processingContext, functionRecord, lTypeMember)) continue;
          }
          return false;
        }

        // A present source property must pass equivalence or type assignability; optional target
        // properties absent from the source pass without any check.
        if (rProperty != null && !checkPropertySignatureAssignable(lProperty, lProperty.getType(), rProperty, processingContext)) return false;
      }
      else if (lTypeMember instanceof CallSignature) {
        // A target call signature needs at least one source call signature that matches it.
        if (otherCallSignatures.isEmpty()) return false;
        if (!checkCallSignaturesAssignable((CallSignature)lTypeMember, otherCallSignatures, processingContext)) return false;
      }
      else if (lTypeMember instanceof IndexSignature) {
        // UNKNOWN-kind target indexers have no case here and impose no requirement.
        switch (((IndexSignature)lTypeMember).getIndexSignatureKind()) {
          // A numeric target indexer accepts a source numeric indexer, falls back to a source
          // string indexer, and otherwise needs an object literal whose numerically named
          // properties fit.
          case NUMERIC:
            JSType elementType = ((IndexSignature)lTypeMember).getMemberType();
            if (otherNumericIndexer != null) {
              if (!elementType.isDirectlyAssignableType(otherNumericIndexer.getMemberType(), processingContext)) return false;
            }
            else {
              // With only a string indexer in the source, its element type must fit, and an
              // object-literal source must also have every named property assignable to the
              // target's element type.
              if (otherStringIndexer != null &&
                  (!elementType.isDirectlyAssignableType(otherStringIndexer.getMemberType(), processingContext) ||
                   (isObjectLiteralType(otherType) &&
                    hasPropertyNotAssignableToIndexer(processingContext, otherNamedProperties, p -> true, (IndexSignature)lTypeMember)))
              ) {
                return false;
              }
              // With neither indexer, only an object-literal source can pass, and only if
              // properties such as "0" or "1" are assignable to the indexer type.
              if (otherStringIndexer == null &&
                  (!isObjectLiteralType(otherType) ||
                   hasPropertyNotAssignableToIndexer(processingContext, otherNamedProperties, JSRecordTypeImpl::isNumericallyNamedProperty,
                                                     (IndexSignature)lTypeMember))
                 ){
                return false;
              }
            }
            break;
          // A string target indexer requires either a compatible source string indexer or an
          // object-literal source whose every named property is assignable to its element type.
          case STRING:
            elementType = ((IndexSignature)lTypeMember).getMemberType();
            if(otherStringIndexer != null) {
              if (!elementType.isDirectlyAssignableType(otherStringIndexer.getMemberType(), processingContext)) return false;
            }
            else {
              if (otherStringIndexer == null &&
                  (!isObjectLiteralType(otherType) ||
                   hasPropertyNotAssignableToIndexer(processingContext, otherNamedProperties, p -> true, (IndexSignature)lTypeMember))) {
                return false;
              }
            }
            break;
        }
      }
    }
    return true;
  }

  /**
   * Uses the precomputed merged map for this implementation; for other record types it builds a
   * map where a later duplicate name overwrites an earlier one.
   */
  @NotNull
  private static Map<String, PropertySignature> getNamedProperties(@NotNull JSRecordType otherType) {
    if(otherType instanceof JSRecordTypeImpl) return ((JSRecordTypeImpl)otherType).getProperties();

    Map<String, PropertySignature> namedProperties = new THashMap<>(otherType.getTypeMembers().size());
    for (TypeMember typeMember : otherType.getTypeMembers()) {
      if (!(typeMember instanceof PropertySignature)) continue;
      PropertySignature propertySignature = (PropertySignature)typeMember;
      namedProperties.put(propertySignature.getMemberName(), propertySignature);
    }
    return namedProperties;
  }

  /**
   * A name counts as numeric only if it begins like a number and also parses as one, so "42"
   * qualifies and "x" does not.
   */
  private static boolean isNumericallyNamedProperty(@NotNull PropertySignature p) {
    final String name = p.getMemberName();
    return JSStringUtil.isNumericValueStart(name, false) && JSNumberParser.tryParseNumericValue(name, false) != null;
  }

  /**
   * Only simple record types built from a JS object literal or a TypeScript object type literal
   * count; other records with the same members are not object literals here.
   */
  private static boolean isObjectLiteralType(@NotNull JSRecordType recordType) {
    if (!(recordType instanceof JSSimpleRecordTypeImpl)) return false;
    final PsiElement sourceElement = recordType.getSource().getSourceElement();
    return sourceElement instanceof JSObjectLiteralExpression || sourceElement instanceof TypeScriptObjectType;
  }

  /**
   * Returns true if any property passing the filter has a non-null type not assignable to the
   * indexer's element type; an empty map gives false.
   */
  private static boolean hasPropertyNotAssignableToIndexer(@Nullable ProcessingContext processingContext,
                                                           @NotNull Map<String, PropertySignature> properties,
                                                           @NotNull Predicate<PropertySignature> filter,
                                                           @NotNull IndexSignature otherTypeMember) {
    final JSType elementType = otherTypeMember.getMemberType();
    // Generic arguments inferred during these checks are gathered in a separate map so they can be
    // discarded when the check fails.
    MultiMap<String, JSType> originalMap = null;
    MultiMap<String, JSType> newMap = MultiMap.createSmart();
    if(processingContext != null) {
      originalMap = processingContext.get(JSGenericTypesEvaluator.ourGenericArgumentsMapKey);
    }
    // The swap happens only when the context already holds a generic-argument map; otherwise
    // inference writes nothing here.
    if(originalMap != null) {
      processingContext.put(JSGenericTypesEvaluator.ourGenericArgumentsMapKey, newMap);
    }

    // Starts as true so that, if the stream throws, the finally block treats the check as failed
    // and merges nothing.
    boolean result = true;
    try {
      result = properties.values().stream().filter(filter).map(v -> v.getType())
        .anyMatch(t -> t != null && !elementType.isDirectlyAssignableType(t, processingContext));
    } finally {
      // The original map is always restored, even on an exception.
      if (originalMap != null) {
        processingContext.put(JSGenericTypesEvaluator.ourGenericArgumentsMapKey, originalMap);
        // Only on success is each newly inferred key merged back, with all its collected types
        // combined into one optimised composite type.
        if(!result) {
          for (String newKey : newMap.keySet()) {
            Collection<JSType> newTypes = newMap.get(newKey);
            originalMap.putValue(newKey, JSCompositeTypeImpl.optimizeTypeIfComposite(new JSCompositeTypeImpl(JSTypeSource.EXPLICITLY_DECLARED,
                                                                                         ContainerUtil.newArrayList(newTypes))));
          }
        }
      }
    }
    return result;
  }

  /**
   * True when the property type is null or is assignable to undefined; it is used to let a missing
   * JS property pass.
   */
  private static boolean isUndefinedProperty(@NotNull PropertySignature typeMember,
                                             @NotNull JSUndefinedType undefinedType,
                                             @Nullable ProcessingContext processingContext) {
    JSType elementType = typeMember.getType();
    if (elementType != null && !undefinedType.isDirectlyAssignableType(elementType, processingContext)) {
      return false;
    }
    return true;
  }

  /**
   * The type argument is compared in place of property's own type; skipped types (null, or
   * non-strict sources in TypeScript) always pass.
   */
  private boolean checkPropertySignatureAssignable(@NotNull PropertySignature property,
                                                   @Nullable JSType type,
                                                   @NotNull PropertySignature rProperty,
                                                   @Nullable ProcessingContext processingContext) {
    // Equivalent signatures pass at once without any type comparison.
    if (property.isEquivalentTo(rProperty, false)) return true;
    JSType rPropertyType = rProperty.getType();
    if (!skipTypeChecking(type) && !skipTypeChecking(rPropertyType) && !type.isDirectlyAssignableType(rPropertyType, processingContext)) {
      return false;
    }
    return true;
  }

  /**
   * First looks for an equivalent source signature, then for one with the same construct flag
   * whose parameters and return type fit.
   */
  private boolean checkCallSignaturesAssignable(@NotNull CallSignature typeMember,
                                                @NotNull List<CallSignature> otherCallSignatures,
                                                @Nullable ProcessingContext processingContext) {
    for (CallSignature callSignature : otherCallSignatures) {
      if (typeMember.isEquivalentTo(callSignature, false)) return true;
    }
    for (CallSignature callSignature : otherCallSignatures) {
      if (typeMember.hasNew() == callSignature.hasNew()) {
        // Both function types must be JSFunctionTypeImpl instances; the casts throw otherwise.
        JSFunctionTypeImpl functionType = (JSFunctionTypeImpl)typeMember.getFunctionType();
        JSFunctionTypeImpl otherFunctionType = (JSFunctionTypeImpl)callSignature.getFunctionType();
        if (checkFunctionsArgumentsAndReturnType(functionType, otherFunctionType, processingContext)) return true;
      }
    }
    return false;
  }

  /**
   * Compares parameters with the language flags of this type, then the return types, while the
   * context is marked as a call environment.
   */
  private boolean checkFunctionsArgumentsAndReturnType(@NotNull JSFunctionTypeImpl functionType,
                                                       @NotNull JSFunctionTypeImpl otherFunctionType,
                                                       @Nullable ProcessingContext processingContext) {

    // The previous call-environment flag is remembered so nested checks restore it instead of
    // clearing it.
    boolean inCallEnv = false;
    if (processingContext != null) {
      inCallEnv = processingContext.get(JSGenericParameterImpl.CALL_ENV_KEY) == Boolean.TRUE;
      processingContext.put(JSGenericParameterImpl.CALL_ENV_KEY, true);
    }

    try {
      if (!JSTypeUtils.areArgumentsAssignable(functionType.getParameters(), otherFunctionType.getParameters(), processingContext,
                                              true, !isTypeScript(), isTypeScript())) return false;
      JSType returnType = functionType.getReturnType();
      JSType otherReturnType = otherFunctionType.getReturnType();
      // A target returning void or nothing accepts any source return type.
      if (returnType == null || returnType instanceof JSVoidType) return true;
      return returnType.isDirectlyAssignableType(otherReturnType, processingContext);
    }
    finally {
      // Restores the previous state: true stays true, otherwise the key is set back to null.
      if (processingContext != null) {
        processingContext.put(JSGenericParameterImpl.CALL_ENV_KEY, inCallEnv ? true : null);
      }
    }
  }

  /**
   * Decides whether a missing property is provided by the function record: by the same source
   * element, by an equivalent member, or by a same-named member whose type fits.
   */
  private boolean checkFunctionInterfaceProperties(@Nullable ProcessingContext processingContext,
                                                   @NotNull JSRecordType functionRecord,
                                                   @NotNull TypeMember typeMember) {
    boolean found = false;
    PropertySignature nameClash = null;
    // The first match by source element or by equivalence ends the search; among same-named
    // properties only the last one seen is kept as nameClash.
    for (TypeMember member : functionRecord.getTypeMembers()) {
      PsiElement memberSource = member.getMemberSource().getSingleElement();
      PsiElement typeMemberSource = typeMember.getMemberSource().getSingleElement();
      if (memberSource != null && memberSource.isEquivalentTo(typeMemberSource) || typeMember.isEquivalentTo(member, true)) {
        found = true;
        break;
      }
      // Callers pass only property signatures, which makes the cast of typeMember valid.
      if (member instanceof PropertySignature &&
          ((PropertySignature)typeMember).getMemberName().equals(((PropertySignature)member).getMemberName())) {
        nameClash = (PropertySignature)member;
      }
    }
    // A name clash is settled by wrapping each side in a one-member record and rerunning the
    // structural check, with the target property on the left.
    if (!found && nameClash != null) {
      found = new JSRecordTypeImpl(getSource(), ContainerUtil.createMaybeSingletonList(typeMember)).
        isDirectlyAssignableRecordType(new JSRecordTypeImpl(functionRecord.getSource(), ContainerUtil.createMaybeSingletonList(nameClash)), processingContext);
    }
    return found;
  }

  /**
   * Only record types can be equivalent; the comparison is done by areMembersEqual.
   */
  @Override
  public boolean isEquivalentToImpl(@NotNull final JSType type, final ProcessingContext processingContext, boolean allowResolve) {
    if (!(type instanceof JSRecordType)) {
      return false;
    }
    JSRecordType otherRecordType = (JSRecordType)type;
    final List<TypeMember> otherTypeMembers = otherRecordType.getTypeMembers();
    final List<TypeMember> members = getTypeMembers();
    return areMembersEqual(otherTypeMembers, members, allowResolve);
  }

  /**
   * Comparison is positional, so {a, b} and {b, a} differ even with equal members; differing
   * counts fail before any member is compared.
   */
  protected static boolean areMembersEqual(final List<TypeMember> otherTypeMembers, final List<TypeMember> members, boolean allowResolve) {
    if (otherTypeMembers.size() != members.size()) return false;
    for (int i = 0; i < members.size(); i++) {
      TypeMember otherTypeMember = otherTypeMembers.get(i);
      TypeMember typeMember = members.get(i);
      if (!otherTypeMember.isEquivalentTo(typeMember, allowResolve)) return false;
    }
    return true;
  }

  @Override
  @NotNull
  public List<TypeMember> getTypeMembers() {
    return myAllTypeMembers;
  }

  @Override
  public boolean hasProperty(@NotNull final String propertyName) {
    return myProperties.containsKey(propertyName);
  }

  @Override
  public boolean hasIndexers() {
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
    return myProperties.keySet();
  }

  @Override
  public boolean hasMembers() {
    return !myAllTypeMembers.isEmpty();
  }

  @Override
  public boolean hasProperties() {
    return !myProperties.isEmpty();
  }

  @Override
  @Nullable
  public PropertySignature findPropertySignature(@NotNull final String propertyName) {
    return myProperties.get(propertyName);
  }

  @Override
  public void accept(JSRecursiveTypeVisitor visitor) {
    visitor.visitJSRecordType(this);
  }

  /**
   * A null type is never compared; in TypeScript neither is a type whose source is not strict.
   */
  private boolean skipTypeChecking(JSType jsType) {
    return jsType == null || isTypeScript() && !jsType.getSource().isStrict();
  }

  @Override
  public void acceptChildren(JSRecursiveTypeVisitor visitor) {
    for (TypeMember member : myAllTypeMembers) {
      member.acceptChildren(visitor);
    }
  }

  /**
   * Copies members through the transform and returns this when every copied member is the
   * identical object, avoiding a new instance.
   */
  @Override
  @NotNull
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    final List<TypeMember> oldMembers = getTypeMembers();
    final List<TypeMember> newMembers = new ArrayList<>();

    final JSTypeSource appliedTypeSource = getSource();
    // Member sources are cleaned when this record has no source element.
    boolean shouldCleanSource = appliedTypeSource.getSourceElement() == null;

    for (TypeMember member : oldMembers) {
      newMembers.add(member.copyTypeHierarchy(childTransform, shouldCleanSource));
    }
    if (ContainerUtil.equalsIdentity(oldMembers, newMembers)) return this;
    // The copy goes through the constructor again, so duplicates are re-merged and freshness is
    // removed.
    return createInstance(getSource(), newMembers, true);
  }

  /**
   * This implementation ignores membersChanged and always uses the freshness-removing constructor.
   */
  @NotNull
  protected JSRecordTypeImpl createInstance(@NotNull JSTypeSource source,
                                            @NotNull List<TypeMember> newMembers,
                                            boolean membersChanged) {
    return new JSRecordTypeImpl(source, newMembers);
  }

  /**
   * Keeps the members, adjusting only composite signatures, and builds a new instance with the
   * given source.
   */
  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return createInstance(source, getMembersWithNewSource(source), false);
  }

  @NotNull
  protected final List<TypeMember> getMembersWithNewSource(@NotNull JSTypeSource source) {
    List<TypeMember> members = getTypeMembers();
    // Without merged overloads the existing unmodifiable list is returned as is.
    if (!myHasOverloadedProps) return members;
    final ArrayList<TypeMember> newMembers = ContainerUtil.newArrayListWithCapacity(members.size());
    for (TypeMember member : members) {
      if (member instanceof JSCompositeFunctionPropertySignatureImpl) {
        JSCompositeFunctionPropertySignatureImpl compositeSignature = (JSCompositeFunctionPropertySignatureImpl)member;
        final JSTypeSource typeSource = compositeSignature.getTypeSource();
        // A composite is re-sourced only when its own source or the new source is EMPTY; all other
        // members are reused unchanged.
        if (typeSource == JSTypeSource.EMPTY || source == JSTypeSource.EMPTY) {
          newMembers.add(compositeSignature.copyWithNewSource(source));
          continue;
        }
      }
      newMembers.add(member);
    }

    return newMembers;
  }

  @Override
  @Nullable
  public IndexSignature findIndexer(@NotNull IndexSignatureKind kind) {
    switch (kind) {
      case STRING:
        return myStringIndexer;
      case NUMERIC:
        return myNumericIndexer;
    }
    // UNKNOWN kind, or any other value, has no stored indexer.
    return null;
  }

  /**
   * Returns the unmodifiable merged name map; isDirectlyAssignableRecordType reads it directly for
   * other instances of this class.
   */
  @NotNull
  protected final Map<String, PropertySignature> getProperties() {
    return myProperties;
  }

  @Override
  @NotNull
  protected JSRecordType asRecordTypeNoCache() {
    return this;
  }

  /**
   * Uses the identity-based hashCode inherited from the superclass chain unless a superclass
   * overrides it.
   */
  @Override
  protected int resolvedHashCodeImpl() {
    return hashCode();
  }

  /**
   * Immutable apart from mySource, which the four-argument constructor assigns after the
   * three-argument one set an empty source.
   */
  public static class PropertySignatureImpl implements PropertySignatureCommonImpl {

    @NotNull private final String name;
    @Nullable private final JSType type;
    private final boolean optional;
    @NotNull private JSRecordType.MemberSource mySource;

    /**
     * Wraps a possibly null PSI element into a member source through the factory.
     */
    public PropertySignatureImpl(@NotNull String name, @Nullable JSType type, boolean optional, @Nullable PsiElement singleSource) {
      this(name, type, optional, JSRecordMemberSourceFactory.createSource(singleSource));
    }

    public PropertySignatureImpl(@NotNull String name,
                                 @Nullable JSType type,
                                 boolean optional,
                                 @NotNull JSRecordType.MemberSource source) {
      this(name, type, optional);
      mySource = source;
    }

    public PropertySignatureImpl(@NotNull String name,
                                 @Nullable JSType type,
                                 boolean optional) {
      this.name = name;
      this.type = type;
      this.optional = optional;
      // Default source when none is given, so getMemberSource never returns null.
      mySource = JSRecordMemberSourceFactory.createEmptySource();
    }

    @Override
    @NotNull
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

    @Override
    public String toString() {
      return "PropertySignatureImpl@" + name;
    }
  }

  /**
   * Stores whether the signature is a construct signature ("new") along with its function type.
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

    @Override
    @NotNull
    public JSFunctionType getFunctionType() {
      return functionType;
    }

    /**
     * Builds a new member source from the function type's source element on every call rather than
     * storing one.
     */
    @Override
    @NotNull
    public JSRecordType.MemberSource getMemberSource() {
      return JSRecordMemberSourceFactory.createSource(functionType.getSource().getSourceElement());
    }
  }

  /**
   * Index signature holder; a null parameter or element type is reported as the any type by the
   * getters.
   */
  public static class IndexSignatureImpl implements IndexSignatureCommonImpl {
    @Nullable private final JSType parameterType;
    @Nullable private final JSType type;
    @NotNull private final JSRecordType.MemberSource mySource;

    public IndexSignatureImpl(@Nullable JSType parameterType, @Nullable JSType type, @Nullable PsiElement singleSource) {
      this(parameterType, type, JSRecordMemberSourceFactory.createSource(singleSource));
    }

    public IndexSignatureImpl(@Nullable JSType parameterType, @Nullable JSType type, @NotNull MemberSource source) {
      mySource = source;
      this.parameterType = parameterType;
      this.type = type;
    }

    /**
     * A null parameter type reads as any, which getIndexerKindFromType maps to UNKNOWN.
     */
    @Override
    @NotNull
    public final JSType getMemberParameterType() {
      return parameterType != null ? parameterType : JSAnyType.get(null, false);
    }

    @Override
    @NotNull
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


    /**
     * String parameter types give STRING and number types give NUMERIC; anything else, including
     * null, gives UNKNOWN.
     */
    @NotNull
    public static IndexSignatureKind getIndexerKindFromType(@Nullable JSType parameterType) {
      if (parameterType instanceof JSStringType) {
        return IndexSignatureKind.STRING;
      }
      if (parameterType instanceof JSNumberType) {
        return IndexSignatureKind.NUMERIC;
      }
      return IndexSignatureKind.UNKNOWN;
    }
  }

}
