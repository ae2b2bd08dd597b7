/*
 * Models a structural object type as an ordered list of members (properties, call signatures and
 * index signatures) and answers whether another type can be assigned to it. The main constructor
 * walks the member list once and builds lookup tables from it. Properties with a repeated name are
 * merged, and repeated function properties become one composite overload signature. It keeps the
 * first string and the first numeric indexer, collects call signatures and works out the weak-type
 * flag. The assignability check compares another type against these tables in a fixed order of
 * checks. Copying and re-sourcing rebuild the type through createInstance only when the member
 * list really changed.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.JSNumberParser;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.ecmascript6.types.JSTypeResolvedHashCodeUtil;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeAssignableErrorMessage;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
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

import gnu.trove.TObjectIntHashMap;

import java.text.CharacterIterator;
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
 * The type is immutable once built: all tables are filled in the constructor, and the list and map
 * views are wrapped as unmodifiable there. The secondary protected constructor, however, stores
 * whatever collections it is given.
 */
public class JSRecordTypeImpl extends JSTypeBaseImpl implements JSRecordType, CompositeStructure {
  // all
  @NotNull
  protected final List<TypeMember> myAllTypeMembers;
  // call signature
  @NotNull
  protected final List<CallSignature> myCallSignatures;
  // index signature
  @Nullable protected final IndexSignature myStringIndexer;
  // same as string indexer, but in separate variable
  @Nullable protected final IndexSignature myNumericIndexer;
  // properties
  @NotNull
  protected final Map<String, PropertySignature> myProperties;

  /**
   * True only when the type has at least one member and every member is an optional property;
   * checkWeakTypeCondition then demands that an assigned type share a property name.
   */
  protected final boolean myIsWeakType;

  /**
   * Set when a repeated property name produced a merged signature different from the stored one.
   * getMembersWithNewSource skips rebuilding the member list when this is false.
   */
  protected final boolean myHasOverloadedProps;

  /**
   * Strips object-literal freshness from property types by default, so a stored property type is
   * never still fresh.
   */
  public JSRecordTypeImpl(@NotNull JSTypeSource source, @NotNull List<? extends TypeMember> typeMembers) {
    this(source, typeMembers, true);
  }

  /**
   * Rebuilds a type from its serialized text: the member list is read back and then runs through
   * the full constructor, so the lookup tables and flags are recomputed rather than stored.
   */
  protected JSRecordTypeImpl(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    this(source, JSTypeSerializer.TYPE_MEMBERS_SERIALIZER.read(source, inputStream));
  }

  /**
   * Single pass over the members. Each property is freshness-stripped if asked, then merged with
   * any earlier property of the same name. Indexers are kept by kind, and call signatures are
   * gathered. Every member except a merged duplicate property is appended to allMembers in input
   * order.
   */
  public JSRecordTypeImpl(@NotNull final JSTypeSource source, @NotNull final List<? extends TypeMember> typeMembers, boolean removeFreshness) {
    super(source);

    final Map<String, PropertySignature> nameToPropertySignature = ContainerUtil.newTroveMap();
    final List<TypeMember> allMembers = ContainerUtil.newArrayListWithCapacity(typeMembers.size());
    IndexSignature stringIndex = null;
    IndexSignature numericIndex = null;
    List<CallSignature> callSignatures = null;

    // Maps each property name to its slot in allMembers, so that a later duplicate replaces the
    // first occurrence in place instead of being appended.
    TObjectIntHashMap<String> propertyIndices = new TObjectIntHashMap<>();
    boolean isPossiblyWeak = true;
    boolean hasOverloads = false;
    // Index of the last appended member; starting at -1 makes positionInAllMembers + 1 the slot
    // the current member is about to take.
    int positionInAllMembers = -1;

    for (TypeMember member : typeMembers) {


      if (member instanceof PropertySignature) {
        PropertySignature propertySignature = (PropertySignature)member;
        if (removeFreshness) {
          // Reassigning member as well matters, because the stripped signature, not the original,
          // is what gets appended to allMembers below.
          member = propertySignature = removePropertyTypeFreshness(propertySignature);
        }

        // A single required property is enough to make the type non-weak, whatever other members
        // follow.
        if (!propertySignature.isOptional()) {
          isPossiblyWeak = false;
        }

        final String name = propertySignature.getMemberName();
        final PropertySignature storedSignature = nameToPropertySignature.get(name);
        // Example: members a: () => void, then a: (x) => void. The second arrives with "a" stored
        // at slot 0, so slot 0 is overwritten with a composite of both. The position counter does
        // not move, because continue skips the append.
        if (storedSignature != null) {
          final PropertySignature mergedSignature = mergeSignatures(name, propertySignature, storedSignature, source);
          int index = propertyIndices.get(name);
          allMembers.set(index, mergedSignature);
          nameToPropertySignature.put(name, mergedSignature);
          // Identity comparison: mergeSignatures returns the stored object unchanged when the
          // earlier non-function property simply wins, and that case does not count as an
          // overload.
          if (mergedSignature != storedSignature) {
            hasOverloads = true;
          }
          continue; //Because we don't need new PropertySignature to be added to allMembers
        }
        else {
          nameToPropertySignature.put(name, propertySignature);
          // Recorded before the append at the end of the loop; e.g. for a first member "a",
          // position is -1, so "a" maps to slot 0.
          propertyIndices.put(name, positionInAllMembers + 1);
        }
      }
      else {
        if (member instanceof IndexSignature) {
          final IndexSignatureKind kind = ((IndexSignature)member).getIndexSignatureKind();
          // Only the first indexer of each kind is remembered; later ones and UNKNOWN-kind
          // indexers stay in allMembers but are never used by findIndexer.
          switch (kind) {
            case NUMERIC:
              numericIndex = numericIndex == null ? (IndexSignature)member : numericIndex;
              break;
            case STRING:
              stringIndex = stringIndex == null ? (IndexSignature)member : stringIndex;
              break;
          }
        }
        else if (member instanceof CallSignature) {
          if (callSignatures == null) callSignatures = ContainerUtil.newArrayList();
          callSignatures.add((CallSignature)member);
        }
        // Any indexer, call signature or other non-property member rules out weakness.
        isPossiblyWeak = false;
      }

      positionInAllMembers++;
      allMembers.add(member);
    }

    // An empty member list is never weak, so an empty record does not trigger the shared-property
    // check.
    myIsWeakType = isPossiblyWeak && !allMembers.isEmpty();
    myStringIndexer = stringIndex;
    myNumericIndexer = numericIndex;
    // Without call signatures the shared empty list is used instead of allocating one per type.
    myCallSignatures = callSignatures == null ? ContainerUtil.<CallSignature>emptyList() : Collections.unmodifiableList(callSignatures);
    myAllTypeMembers = Collections.unmodifiableList(allMembers);
    myProperties = Collections.unmodifiableMap(nameToPropertySignature);
    myHasOverloadedProps = hasOverloads;
  }

  /**
   * Reuses already computed tables as-is, with no copying or validation; callers must pass
   * collections that agree with each other, as createInstance does with this instance's own
   * fields.
   */
  protected JSRecordTypeImpl(@NotNull JSTypeSource source,
                             @NotNull List<TypeMember> allTypeMembers,
                             @NotNull List<CallSignature> callSignatures,
                             @Nullable IndexSignature stringIndexer,
                             @Nullable IndexSignature numericIndexer,
                             @NotNull Map<String, PropertySignature> properties,
                             boolean isWeakType,
                             boolean hasOverloadedProps) {
    super(source);
    myAllTypeMembers = allTypeMembers;
    myCallSignatures = callSignatures;
    myStringIndexer = stringIndexer;
    myNumericIndexer = numericIndexer;
    myProperties = properties;
    myIsWeakType = isWeakType;
    myHasOverloadedProps = hasOverloadedProps;
  }

  /**
   * Only the full member list is written; the derived tables are recomputed when read back through
   * the CharacterIterator constructor.
   */
  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.TYPE_MEMBERS_SERIALIZER.write(myAllTypeMembers, outputStream);
  }

  /**
   * Decides what a repeated property name turns into. A composite on either side absorbs the
   * other. A stored function-typed property becomes a two-member composite in the order [stored,
   * new]. Otherwise the stored property wins and the new one is dropped.
   */
  @NotNull
  private static PropertySignature mergeSignatures(@NotNull final String name,
                                                   @NotNull PropertySignature newSignature,
                                                   @NotNull PropertySignature stored,
                                                   @NotNull JSTypeSource source) {

    // The merged property is optional only if both declarations are optional; one required
    // declaration makes it required.
    final boolean isOptional = newSignature.isOptional() && stored.isOptional();

    if (stored instanceof JSCompositeFunctionPropertySignatureImpl) {
      return addPropertyToCompositeFunctions(name, (JSCompositeFunctionPropertySignatureImpl)stored, newSignature, source, isOptional);
    }

    if (newSignature instanceof JSCompositeFunctionPropertySignatureImpl) {
      // Here the stored signature is appended after the new composite's members, so overload order
      // follows the composite first.
      return addPropertyToCompositeFunctions(name, (JSCompositeFunctionPropertySignatureImpl)newSignature, stored, source, isOptional);
    }

    if (stored.getType() instanceof JSFunctionTypeImpl) {
      return new JSCompositeFunctionPropertySignatureImpl(name, ContainerUtil.newArrayList(stored, newSignature), isOptional, source);
    }

    return stored;
  }

  /**
   * Builds a new composite rather than mutating the existing one. A composite newProperty is
   * flattened, so composites never nest: e.g. [f1, f2] plus [f3] yields [f1, f2, f3].
   */
  @NotNull
  private static PropertySignature addPropertyToCompositeFunctions(@NotNull final String name,
                                                                   @NotNull JSCompositeFunctionPropertySignatureImpl composite,
                                                                   @NotNull PropertySignature newProperty,
                                                                   @NotNull JSTypeSource source,
                                                                   boolean isOptional) {
    final List<PropertySignature> members = composite.getMembers();
    final List<PropertySignature> list = ContainerUtil.newArrayListWithCapacity(members.size() + 1);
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
   * Only a property whose type is a fresh object literal is rebuilt; any other signature is
   * returned as the same object, which keeps identity checks elsewhere cheap.
   */
  @NotNull
  private static PropertySignature removePropertyTypeFreshness(@NotNull PropertySignature propertySignature) {
    final JSType type = propertySignature.getType();
    if (!(type instanceof JSFreshObjectLiteralType)) {
      return propertySignature;
    }
    return new PropertySignatureImpl(
      propertySignature.getMemberName(),
      ((JSFreshObjectLiteralType)type).removeFreshness(),
      propertySignature.isOptional(),
      propertySignature.getMemberSource());
  }

  /**
   * Joins member presentations between braces: "; " between members for TypeScript code output, ",
   * " otherwise. No separator goes before the first member, and an empty type prints as "{}".
   */
  @NotNull
  @Override
  public String getTypeText(TypeTextFormat format) {
    StringBuilder builder = new StringBuilder("{");
    final boolean useTypeScriptRecordTypeFormat = format == TypeTextFormat.CODE && isTypeScript();
    String prefix = "";
    String nextPrefix = (useTypeScriptRecordTypeFormat) ? "; " : ", ";

    final String separator = getTypeSeparator();
    char quote = getQuote();

    for (TypeMember typeMember : myAllTypeMembers) {
      builder.append(prefix);
      typeMember.appendMemberPresentation(format, builder, separator, quote);
      prefix = nextPrefix;
    }

    builder.append("}");
    return builder.toString();
  }

  /**
   * Takes the first character of the default quote string chosen for this type's source element,
   * so that string is expected to be non-empty.
   */
  protected char getQuote() {
    return JSSymbolPresentationProvider.getDefaultQuote(getSource().getSourceElement()).charAt(0);
  }

  /**
   * Normalizes the incoming type before comparing. Substitutable types are substituted, or viewed
   * as records if substitution changes nothing. Arrays are viewed through their generic form.
   * After that, records get the full structural check.
   */
  @Override
  protected final boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull final ProcessingContext processingContext) {
    if (canSubstitute(elementType)) {
      final JSType otherType = elementType.substitute();
      // When substitution yields a different type, the check restarts on it through the public
      // entry point, so that type gets the same normalization.
      if (elementType != otherType) {
        return isDirectlyAssignableType(otherType, processingContext);
      }
      else {
        elementType = convertToRecordTypeIfPossible(elementType);
      }
    }
    if (elementType instanceof JSArrayType) {
      elementType = convertToRecordTypeIfPossible(((JSArrayType)elementType).asGenericType());
    }

    if (elementType instanceof JSRecordType) {
      return isDirectlyAssignableRecordType((JSRecordType)elementType, processingContext);
    }
    // Any value of the primitive object type is accepted as assignable to a record type here.
    if (elementType instanceof JSObjectType) {
      return true;
    }
    // A record with no members accepts any type whose source is JavaScript.
    if (!hasMembers() && elementType.isJavaScript()) return true;

    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  /**
   * asRecordType reports failure with the NO_RECORD_TYPE sentinel rather than null; in that case
   * the original type is kept.
   */
  @NotNull
  private static JSType convertToRecordTypeIfPossible(@NotNull JSType elementType) {
    final JSRecordType candidate = elementType.asRecordType();
    return candidate == JSTypeCastUtil.NO_RECORD_TYPE ? elementType : candidate;
  }

  /**
   * Function types, named types and generic types are the only kinds that get substituted before
   * comparison.
   */
  protected static boolean canSubstitute(@NotNull JSType elementType) {
    if (elementType instanceof JSFunctionTypeImpl) return true;
    if (elementType instanceof JSNamedType || elementType instanceof JSGenericTypeImpl) return true;

    return false;
  }

  /**
   * Detects the global Object interface by qualified name so that it is exempt from the weak-type
   * overlap rule.
   */
  private static boolean isObject(@NotNull JSRecordType recordType) {
    PsiElement element = recordType.getSource().getSourceElement();
    return element instanceof TypeScriptInterface &&
           "Object".equals(((TypeScriptInterface)element).getQualifiedName());
  }

  /**
   * Cheap presence checks run before type comparisons. The property pass itself defers type
   * comparisons until every property has been found. Call signature types are compared last, and
   * the first failing step ends the check with false.
   */
  private boolean isDirectlyAssignableRecordType(@NotNull final JSRecordType recordType, @NotNull final ProcessingContext processingContext) {
    final List<CallSignature> rTypeCallSignatures = recordType.getCallSignatures();
    final boolean hasMembers = recordType.hasMembers();
    final boolean rTypeWithCallSignatures = !rTypeCallSignatures.isEmpty();

    if (!checkWeakTypeCondition(recordType, hasMembers)) return false;
    if (!checkCallSignatureExistence(rTypeWithCallSignatures, processingContext)) return false;
    if (!checkStringIndexerTypes(recordType, processingContext)) return false;
    if (!checkNumericIndexerTypes(recordType, processingContext)) return false;
    if (!checkPropertyTypes(recordType, rTypeWithCallSignatures, processingContext)) {
      return false;
    }
    if (!checkCallSignatureTypes(processingContext, rTypeCallSignatures)) return false;

    return true;
  }

  private boolean checkWeakTypeCondition(@NotNull JSRecordType recordType, boolean hasMembers) {
    // Example: this is {a?: number}. Assigning {b: 1} fails, since no name is shared. Assigning {}
    // passes, because a type with no members skips the rule.
    if (myIsWeakType && hasMembers && !isObject(recordType)) {
      final Set<String> rNames = recordType.getPropertyNames();
      final Set<String> lNames = myProperties.keySet();
      if (lNames.stream().noneMatch(rNames::contains)) {
        return false;
      }
    }
    return true;
  }

  private boolean checkCallSignatureExistence(boolean rTypeWithCallSignatures, @NotNull ProcessingContext processingContext) {
    // Records a message key in the context so that callers can report why assignment failed.
    if (!myCallSignatures.isEmpty() && !rTypeWithCallSignatures) {
      JSTypeAssignableErrorMessage.addMessageToContext("javascript.no.call.signatures", processingContext);
      return false;
    }
    return true;
  }

  /**
   * Two phases: first every property of this type is located in the other type, failing fast on a
   * missing one; then the deferred type comparisons run. The subtyping flag comes from the
   * context, but is ignored for object-literal sources.
   */
  private boolean checkPropertyTypes(@NotNull JSRecordType recordType, boolean hasCallSignatures, @NotNull ProcessingContext processingContext) {
    JSTypeSource source = recordType.getSource();
    boolean subtyping = processingContext.get(JSTypeComparingCache.SUBTYPING_CONTEXT) != null &&
                        !isObjectLiteralType(recordType);
    JSType undefinedType = null;
    JSRecordType additionalMembers = null;
    List<PropertyTypeChecker> toCheck = null;

    for (JSRecordType.PropertySignature lProperty : getProperties()) {
      final String lPropName = lProperty.getMemberName();

      JSRecordType.PropertySignature rProperty = recordType.findPropertySignature(lPropName);
      // In TypeScript an optional source property cannot satisfy a required target property.
      if (rProperty != null && rProperty.isOptional() && !lProperty.isOptional() && isTypeScript()) return false;

      // A missing property is tolerated only if it is optional and this is not a subtyping check.
      // Otherwise two exceptions remain: for JavaScript sources, its type accepts undefined; or
      // the other type is callable and the property comes from the Function interface members.
      if (rProperty == null && (!lProperty.isOptional() || subtyping)) {
        if (source.getLanguage() == JSTypeSource.SourceLanguage.JS) {
          // Created lazily, at most once per call, and only for JavaScript sources.
          if (undefinedType == null) undefinedType = new JSUndefinedType(source);
          if (isUndefinedProperty(lProperty, undefinedType, processingContext)) continue;
        }
        if (hasCallSignatures) {
          if (additionalMembers == null) {
            // Looked up at most once; a null result means no Function members are available, and
            // the missing property then fails.
            additionalMembers = TypeScriptUtil.getFunctionTypeMembers(getSource().getSourceElement());
          }
          if (additionalMembers != null && checkFunctionInterfaceProperties(processingContext, additionalMembers, lProperty)) {
            continue;
          }
        }
        return false;
      }

      if (rProperty != null) {
        if (toCheck == null) toCheck = ContainerUtil.newArrayList();
        // Copies rProperty into a final local so that the lambda can capture it. The comparison
        // waits until all properties have been found.
        final JSRecordType.PropertySignature hProperty = rProperty;
        toCheck.add(context -> checkPropertySignatureAssignable(lProperty, hProperty, context));
      }
    }
    if (toCheck != null) {
      for (PropertyTypeChecker checker : toCheck) {
        if (!checker.check(processingContext)) return false;
      }
    }


    return true;
  }

  /**
   * Every call signature of this type must be matched by at least one of the other type's call
   * signatures.
   */
  private boolean checkCallSignatureTypes(@NotNull ProcessingContext processingContext, @NotNull List<CallSignature> rTypeCallSignatures) {
    for (CallSignature lCallSignature : myCallSignatures) {
      if (!checkCallSignaturesAssignable(lCallSignature, rTypeCallSignatures, processingContext)) return false;
    }
    return true;
  }

  /**
   * A matching string indexer on the other side must have an assignable value type. Without one,
   * it is accepted only if the other type is an object literal or this indexer's value type is
   * any, and then every property type must fit the indexer.
   */
  private boolean checkStringIndexerTypes(@NotNull JSRecordType recordType, @NotNull ProcessingContext processingContext) {
    if (myStringIndexer == null) return true;

    final IndexSignature stringIndexSignature = recordType.findIndexer(IndexSignatureKind.STRING);
    final JSType memberType = myStringIndexer.getMemberType();

    if (stringIndexSignature != null) {
      return memberType.isDirectlyAssignableType(stringIndexSignature.getMemberType(), processingContext);
    }
    else if (isObjectLiteralType(recordType) || memberType instanceof JSAnyType) {
      return !hasPropertyNotAssignableToIndexer(recordType, p -> true, myStringIndexer, processingContext);
    }
    return false;
  }

  /**
   * Preference order on the other side: its numeric indexer, then its string indexer, then its
   * numerically named properties. A type with none of these is rejected unless it is an object
   * literal or this indexer's value type is any.
   */
  private boolean checkNumericIndexerTypes(@NotNull JSRecordType recordType, @NotNull ProcessingContext processingContext) {
    if (myNumericIndexer == null) return true;

    final IndexSignature stringIndexSignature = recordType.findIndexer(IndexSignatureKind.STRING);
    final IndexSignature numericIndexSignature = recordType.findIndexer(IndexSignatureKind.NUMERIC);
    final JSType memType = myNumericIndexer.getMemberType();
    if (numericIndexSignature != null) {
      return memType.isDirectlyAssignableType(numericIndexSignature.getMemberType(), processingContext);
    }
    else if (stringIndexSignature != null) {
      // With only a string indexer on the other side, its value type must fit. For object literals
      // every property, numeric or not, is also checked, and other sources fall through to true.
      if (!memType.isDirectlyAssignableType(stringIndexSignature.getMemberType(), processingContext)) return false;

      if (isObjectLiteralType(recordType)) {
        return !hasPropertyNotAssignableToIndexer(recordType, p -> true, myNumericIndexer, processingContext);
      }
    }
    else if (isObjectLiteralType(recordType) || memType instanceof JSAnyType) {
      return !hasPropertyNotAssignableToIndexer(recordType, JSRecordTypeImpl::isNumericallyNamedProperty, myNumericIndexer, processingContext);
    }
    else {
      return false;
    }
    return true;
  }

  /**
   * Both tests must pass: the name must start like a number and parse fully as a numeric value.
   */
  private static boolean isNumericallyNamedProperty(@NotNull PropertySignature p) {
    String memberName = p.getMemberName();
    return JSStringUtil.isNumericValueStart(memberName, false) &&
           JSNumberParser.tryParseNumericValue(memberName, false) != null;

  }

  /**
   * Object literal expressions and TypeScript object type literals both count as literal sources;
   * these get the relaxed indexer and subtyping rules.
   */
  private static boolean isObjectLiteralType(@NotNull final JSRecordType type) {
    final PsiElement sourceElement = type.getSource().getSourceElement();
    return sourceElement instanceof JSObjectLiteralExpression || sourceElement instanceof TypeScriptObjectType;
  }

  /**
   * Runs the comparison through executeJoinInferredGenerics with the context it supplies, instead
   * of comparing directly in the caller's context. Properties without a type are skipped, so they
   * never count as a mismatch.
   */
  private boolean hasPropertyNotAssignableToIndexer(@NotNull JSRecordType recordType,
                                                    @NotNull Predicate<PropertySignature> propertyFilter,
                                                    @NotNull final IndexSignature typeMember,
                                                    @NotNull final ProcessingContext oldProcessingContext) {
    return JSTypeCastUtil.executeJoinInferredGenerics(context -> {
      final JSType memberType = typeMember.getMemberType();

      return recordType.getProperties().stream().filter(propertyFilter).map(v -> v.getType()).anyMatch(t -> t != null &&
                                                                                                           !memberType.isDirectlyAssignableType(
                                                                                                             t, context));
    }, oldProcessingContext, getSource());
  }

  /**
   * A property with no type counts as undefined-compatible; otherwise its type must accept
   * undefined.
   */
  private static boolean isUndefinedProperty(@NotNull PropertySignature typeMember,
                                             @NotNull JSType undefinedType, @Nullable ProcessingContext processingContext) {
    final JSType propertyType = typeMember.getType();
    if (propertyType != null && !undefinedType.isDirectlyAssignableType(propertyType, processingContext)) return false;
    return true;
  }

  /**
   * Equivalent signatures pass at once. Otherwise types are compared only when both are present
   * and, in TypeScript, come from strict sources; a null or non-strict type on either side is
   * accepted without comparison.
   */
  private boolean checkPropertySignatureAssignable(@NotNull PropertySignature signature,
                                                   @NotNull PropertySignature otherSignature,
                                                   @Nullable final ProcessingContext processingContext) {
    if (signature.isEquivalentTo(otherSignature, true)) return true;

    final JSType type = signature.getType();
    final JSType otherType = otherSignature.getType();
    if (!skipTypeChecking(type) && !skipTypeChecking(otherType) &&
        !type.isDirectlyAssignableType(otherType, processingContext)) return false;
    return true;
  }

  /**
   * First pass looks for an equivalent signature. Second pass compares parameters and return type,
   * but only against signatures with the same construct ("new") flag. Both function types are cast
   * to JSFunctionTypeImpl.
   */
  private static boolean checkCallSignaturesAssignable(@NotNull CallSignature typeMember, @NotNull List<CallSignature> callSignatures,
                                                       @Nullable final ProcessingContext processingContext) {
    for (CallSignature callSignature : callSignatures) {
      if (typeMember.isEquivalentTo(callSignature, true)) return true;
    }
    for (CallSignature callSignature : callSignatures) {
      if (typeMember.hasNew() == callSignature.hasNew()) {
        final JSFunctionTypeImpl functionType = (JSFunctionTypeImpl)typeMember.getFunctionType();
        final JSFunctionTypeImpl otherFunctionType = (JSFunctionTypeImpl)callSignature.getFunctionType();
        if (checkFunctionsArgumentsAndReturnType(functionType, otherFunctionType, processingContext)) return true;
      }
    }
    return false;
  }

  /**
   * Marks the context as a call environment for the comparison and restores the previous flag in
   * finally, so nested comparisons do not leak the setting to the caller. A null or void return
   * type on this side accepts any other return type.
   */
  public static boolean checkFunctionsArgumentsAndReturnType(@NotNull JSFunctionType functionType, @NotNull JSFunctionType otherFunctionType,
                                                             @Nullable ProcessingContext processingContext) {
    boolean oldCallEnv = false;
    if (processingContext != null) {
      oldCallEnv = processingContext.get(CALL_ENV_KEY) == Boolean.TRUE;
      JSTypeComparingContextService.setCallEnvironment(processingContext, true);
    }
    try {
      // Optional-parameter handling differs by language: the two flags passed are the negated and
      // the plain TypeScript flag of this function type.
      if (!JSTypeUtils.areArgumentsAssignable(functionType.getParameters(), otherFunctionType.getParameters(), processingContext, true,
                                              !functionType.isTypeScript(), functionType.isTypeScript())) {
        return false;
      }

      final JSType returnType = functionType.getReturnType();
      final JSType otherReturnType = otherFunctionType.getReturnType();

      if (returnType == null || returnType instanceof JSVoidType) {
        return true;
      }

      return returnType.isDirectlyAssignableType(otherReturnType, processingContext);
    }
    finally {
      if (processingContext != null) JSTypeComparingContextService.setCallEnvironment(processingContext, oldCallEnv);
    }
  }

  /**
   * Lets a property missing from a callable type count as present when the Function interface
   * declares it. The two declarations must share a source or be equivalent, or else the types must
   * be assignable.
   */
  private boolean checkFunctionInterfaceProperties(@NotNull ProcessingContext processingContext,
                                                   @NotNull JSRecordType functionRecord,
                                                   @NotNull PropertySignature typeMember) {
    PropertySignature signature = functionRecord.findPropertySignature(typeMember.getMemberName());
    if (signature == null) return false;
    if (checkSources(typeMember, signature)) return true;
    return checkPropertySignatureAssignable(typeMember, signature, processingContext);
  }

  /**
   * Passes when both members come from the same single PSI element, or when the signatures are
   * equivalent; a member without a single source element falls back to the equivalence test.
   */
  private static boolean checkSources(@NotNull PropertySignature typeMember, @NotNull TypeMember member) {
    final MemberSource source = member.getMemberSource();
    PsiElement memberSource = source.getSingleElement();

    final MemberSource typeMemberSource = typeMember.getMemberSource();
    return memberSource != null && memberSource.isEquivalentTo(typeMemberSource.getSingleElement()) ||
           typeMember.isEquivalentTo(member, true);
  }

  // Deferred check of a single property pair
  private interface PropertyTypeChecker {
    boolean check(@NotNull ProcessingContext processingContext);
  }

  /**
   * The cast assumes the caller passes a record type; comparison is delegated to the ordered
   * member-by-member check.
   */
  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType type, ProcessingContext processingContext, boolean allowResolve) {
    final JSRecordType otherType = (JSRecordType)type;
    final List<TypeMember> otherMembers = otherType.getTypeMembers();
    List<TypeMember> members = getTypeMembers();
    return areMembersEqual(otherMembers, members, allowResolve);
  }

  /**
   * Equality is positional: the same members in a different order compare as unequal.
   */
  protected static boolean areMembersEqual(@NotNull List<? extends TypeMember> otherMembers, @NotNull List<? extends TypeMember> members,
                                           boolean allowResolve) {
    if (otherMembers.size() != members.size()) return false;
    for (int i = 0; i < members.size(); i++) {
      final TypeMember otherMember = otherMembers.get(i);
      final TypeMember member = members.get(i);
      if (!otherMember.isEquivalentTo(member, allowResolve)) return false;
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
    return myProperties.containsKey(name);
  }

  @Override
  public final boolean hasIndexers() {
    return (myStringIndexer != null || myNumericIndexer != null);
  }

  @Override
  @NotNull
  public final List<CallSignature> getCallSignatures() {
    return myCallSignatures;
  }

  @Override
  @NotNull
  public final Set<String> getPropertyNames() {
    return myProperties.keySet();
  }

  @Override
  @NotNull
  public final Collection<PropertySignature> getProperties() {
    // A view of the unmodifiable property map; merged duplicates appear once, as their merged
    // signature.
    return myProperties.values();
  }

  @Override
  public final boolean hasMembers() {
    // Counts every member kind, so a type with only an indexer or only a call signature still has
    // members.
    return !myAllTypeMembers.isEmpty();
  }

  @Override
  public final boolean hasProperties() {
    return !myProperties.isEmpty();
  }

  @Override
  @Nullable
  public final PropertySignature findPropertySignature(@NotNull String name) {
    return myProperties.get(name);
  }

  @Override
  public final void accept(JSRecursiveTypeVisitor visitor) {
    visitor.visitJSRecordType(this);
  }

  /**
   * Null types are never compared. In TypeScript, types whose source is not strict are also
   * skipped.
   */
  private boolean skipTypeChecking(@Nullable JSType type) {
    return type == null || (isTypeScript() && !type.getSource().isStrict());
  }

  @Override
  public final void acceptChildren(JSRecursiveTypeVisitor visitor) {
    for (TypeMember typeMember : myAllTypeMembers) {
      typeMember.acceptChildren(visitor);
    }
  }

  /**
   * Copies each member with the transform and returns this when every copied member is the
   * identical object, avoiding a needless new instance.
   */
  @NotNull
  @Override
  protected final JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    final List<TypeMember> oldMembers = getTypeMembers();
    ArrayList<TypeMember> newMembers = ContainerUtil.newArrayListWithCapacity(oldMembers.size());
    for (TypeMember member : oldMembers) {
      newMembers.add(member.copyTypeHierarchy(childTransform));
    }
    return ContainerUtil.equalsIdentity(oldMembers, newMembers) ? this : createInstance(getSource(), newMembers, true);
  }

  /**
   * With membersChanged true the tables are recomputed from newMembers, freshness stripping
   * included. With false, newMembers is ignored and this instance's tables are shared under the
   * new source.
   */
  @NotNull
  protected JSRecordTypeImpl createInstance(@NotNull JSTypeSource source, @NotNull List<TypeMember> newMembers, boolean membersChanged) {
    return membersChanged ? new JSRecordTypeImpl(source, newMembers)
                          : new JSRecordTypeImpl(source, myAllTypeMembers, myCallSignatures, myStringIndexer, myNumericIndexer, myProperties,
                                             myIsWeakType, myHasOverloadedProps);
  }

  @NotNull
  @Override
  protected final JSType copyWithNewSource(@NotNull JSTypeSource source) {
    final List<TypeMember> newMembers = getMembersWithNewSource(source);
    // Identity comparison: getMembersWithNewSource returns the very same list when nothing needed
    // re-sourcing, and then the existing tables are reused.
    return createInstance(source, newMembers, newMembers != getTypeMembers());
  }

  /**
   * Only composite function signatures carry their own type source. They are re-sourced when
   * either their source or the new one is EMPTY, and all other members are kept as they are.
   */
  @NotNull
  protected final List<TypeMember> getMembersWithNewSource(@NotNull JSTypeSource source) {
    final List<TypeMember> members = getTypeMembers();

    if (!myHasOverloadedProps) return members;

    final ArrayList<TypeMember> newMembers = ContainerUtil.newArrayListWithCapacity(members.size());

    for (TypeMember member : members) {
      if (member instanceof JSCompositeFunctionPropertySignatureImpl) {
        JSCompositeFunctionPropertySignatureImpl propertySignature = (JSCompositeFunctionPropertySignatureImpl)member;

        if (propertySignature.getTypeSource() == JSTypeSource.EMPTY || source == JSTypeSource.EMPTY) {
          newMembers.add(propertySignature.copyWithNewSource(source));
          continue;
        }
      }

      newMembers.add(member);

    }
    return newMembers;
  }

  /**
   * UNKNOWN-kind requests always return null, since only string and numeric indexers are stored.
   */
  @Override
  @Nullable
  public final IndexSignature findIndexer(@NotNull IndexSignatureKind kind) {
    switch (kind) {
      case NUMERIC:
        return myNumericIndexer;
      case STRING:
        return myStringIndexer;
    }
    return null;
  }

  /**
   * A record type serves as its own record view.
   */
  @NotNull
  @Override
  protected JSRecordType asRecordTypeNoCache() {
    return this;
  }

  /**
   * The hash is computed from the member list alone, matching the member-based equivalence check.
   */
  @Override
  protected int resolvedHashCodeImpl() {
    return JSTypeResolvedHashCodeUtil.getResolvedHashCodeForMembers(getTypeMembers());
  }

  @Override
  public final boolean isWeak() {
    return myIsWeakType;
  }

  /**
   * An index signature whose missing parameter or value type is reported as the any type; the kind
   * is computed from the parameter type on each request.
   */
  public static final class IndexSignatureImpl implements IndexSignatureCommonImpl {
    @Nullable private final JSType parameterType;
    @Nullable private final JSType type;
    @NotNull private final MemberSource mySource;

    public IndexSignatureImpl(@Nullable JSType parameterType, @Nullable JSType type, @Nullable PsiElement singleSource) {
      this(parameterType, type, JSRecordMemberSourceFactory.createSource(singleSource));
    }

    public IndexSignatureImpl(@Nullable JSType parameterType, @Nullable JSType type, @NotNull MemberSource source) {
      mySource = source;
      this.parameterType = parameterType;
      this.type = type;
    }

    @Override
    @NotNull
    public final JSType getMemberParameterType() {
      return parameterType != null ? parameterType : JSAnyType.get(null, false);
    }

    @NotNull
    @Override
    public IndexSignatureKind getIndexSignatureKind() {
      // A missing parameter type becomes any and therefore yields UNKNOWN.
      return getIndexerKindFromType(getMemberParameterType());
    }

    @NotNull
    @Override
    public final JSType getMemberType() {
      return type != null ? type : JSAnyType.get(null, false);
    }

    @Override
    @NotNull
    public final MemberSource getMemberSource() {
      return mySource;
    }

    /**
     * Only string and number parameter types give a usable kind; any other type, or null, is
     * UNKNOWN.
     */
    @NotNull
    public static IndexSignatureKind getIndexerKindFromType(@Nullable JSType memberParameterType) {
      if (memberParameterType instanceof JSStringType) return IndexSignatureKind.STRING;
      if (memberParameterType instanceof JSNumberType) return IndexSignatureKind.NUMERIC;

      return IndexSignatureKind.UNKNOWN;
    }
  }

  /**
   * A call or construct signature wrapping a function type; hasNew separates construct signatures
   * from plain calls when signatures are matched.
   */
  public static final class CallSignatureImpl implements CallSignatureCommonImpl {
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

    @NotNull
    @Override
    public MemberSource getMemberSource() {
      // The member source is rebuilt from the function type's source element on every call rather
      // than stored.
      return JSRecordMemberSourceFactory.createSource(functionType.getSource().getSourceElement());
    }
  }

  /**
   * A named property with a possibly null type, an optional flag and the source it was declared
   * in.
   */
  public static final class PropertySignatureImpl implements PropertySignatureCommonImpl {
    @NotNull private final String name;
    @Nullable private final JSType type;
    private final boolean optional;
    @NotNull private final MemberSource mySource;

    public PropertySignatureImpl(@NotNull String name, @Nullable JSType type, boolean optional, @Nullable PsiElement singleSource) {
      this(name, type, optional, JSRecordMemberSourceFactory.createSource(singleSource));
    }

    public PropertySignatureImpl(@NotNull String name, @Nullable JSType type, boolean optional, @NotNull MemberSource source) {
      this.name = name;
      this.type = type;
      this.optional = optional;
      mySource = source;
    }

    /**
     * Used where no declaring element exists; the source is an empty member source.
     */
    public PropertySignatureImpl(@NotNull String name, @Nullable JSType type, boolean optional) {
      this(name, type, optional, JSRecordMemberSourceFactory.createEmptySource());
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
    public MemberSource getMemberSource() {
      return mySource;
    }

    /**
     * Shows only the name, which is enough to tell properties apart in debug output.
     */
    @Override
    public String toString() {
      return "PropertySignatureImpl@" + name;
    }
  }
}
