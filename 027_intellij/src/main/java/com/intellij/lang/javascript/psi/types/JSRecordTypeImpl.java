/*
 * Models a structural object type as an ordered list of members: properties, index signatures, and
 * call or construct signatures. The main constructor normalizes that list once. It merges
 * properties that share a name, picks out the first string and numeric indexer, collects the call
 * signatures and works out whether the type is weak. Instances are then immutable. Assignability
 * runs from isDirectlyAssignableTypeImpl: it first turns the source type into a record where it
 * can, then runs a fixed chain of structural checks. That chain covers weak-type overlap, call
 * signature presence, indexers, properties, call signature types and literal excess properties.
 * Copying either reuses the derived fields or rebuilds them through the main constructor.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.JSNumberParser;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.ecmascript6.types.JSTypeResolvedHashCodeUtil;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeAssignableErrorMessage;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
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

import static com.intellij.lang.javascript.psi.types.JSTypeCastUtil.NO_RECORD_TYPE;
import static com.intellij.lang.javascript.psi.types.JSTypeCastUtil.executeJoinInferredGenerics;
import static com.intellij.util.containers.ContainerUtil.emptyList;
import static com.intellij.util.containers.ContainerUtil.equalsIdentity;
import static com.intellij.util.containers.ContainerUtil.newArrayList;
import static com.intellij.util.containers.ContainerUtil.newArrayListWithCapacity;
import static com.intellij.util.containers.ContainerUtil.newTroveMap;

/**
 * Immutable record type whose derived fields (properties by name, indexers, call signatures,
 * weakness) are all computed from the member list. Any constructor that takes these fields
 * directly must keep them consistent with myAllTypeMembers.
 */
@SuppressWarnings("UnstableApiUsage")
public class JSRecordTypeImpl extends JSTypeBaseImpl implements JSRecordType, JSType.CompositeStructure {
    /**
     * Members in declaration order. A repeated property name keeps the slot of its first
     * occurrence and holds the merged signature. Index signatures of unknown kind are kept here
     * even though no field refers to them.
     */
    @NotNull
    protected final List<TypeMember> myAllTypeMembers;
    /**
     * Call and construct signatures in declaration order; the shared empty list when there are
     * none.
     */
    @NotNull
    protected final List<CallSignature> myCallSignatures;
    /**
     * First STRING index signature found in the member list; later ones stay in myAllTypeMembers
     * but are ignored by the checks.
     */
    @Nullable
    protected final IndexSignature myStringIndexer;
    /**
     * First NUMERIC index signature found in the member list, chosen the same way as
     * myStringIndexer.
     */
    @Nullable
    protected final IndexSignature myNumericIndexer;
    /**
     * Property signatures keyed by name, after duplicate merging, so each name maps to exactly one
     * signature.
     */
    @NotNull
    protected final Map<String, PropertySignature> myProperties;
    /**
     * True when every member is an optional property and there is at least one member, for example
     * {a?: number; b?: string}.
     */
    protected final boolean myIsWeakType;

    /**
     * Freshness of object literal property types is always removed on this path.
     */
    public JSRecordTypeImpl(@NotNull JSTypeSource source, @NotNull List<? extends TypeMember> typeMembers) {
        this(source, typeMembers, true);
    }

    /**
     * Reads the members written by serialize and sends them through the main constructor, so all
     * derived fields are recomputed rather than read back.
     */
    protected JSRecordTypeImpl(@NotNull final JSTypeSource source, @NotNull final CharacterIterator inputStream) {
        this(source, JSTypeSerializer.TYPE_MEMBERS_SERIALIZER.read(source, inputStream));
    }

    /**
     * A single pass over the members that fills the lookup maps and the member list together, so a
     * merged property can be written back into its original list slot.
     */
    public JSRecordTypeImpl(@NotNull JSTypeSource source, @NotNull List<? extends TypeMember> typeMembers, boolean removeFreshness) {
        super(source);
        final Map<String, PropertySignature> nameToPropertySignature = newTroveMap();

        final List<TypeMember> allMembers = newArrayListWithCapacity(typeMembers.size());
        IndexSignature stringIndex = null;

        IndexSignature numericIndex = null;
        List<CallSignature> callSignatures = null;
        // Maps each property name to its index in allMembers, used to replace the entry when a
        // duplicate is merged.
        final TObjectIntHashMap<String> propertyIndices = new TObjectIntHashMap<>();
        boolean isPossiblyWeak = true;

        // Holds the index of the last member added to allMembers, so positionInAllMembers + 1 is
        // the slot the current member will take.
        int positionInAllMembers = -1;
        for (TypeMember member : typeMembers) {
            if (member instanceof PropertySignature) {
                PropertySignature propertySignature = (PropertySignature)member;

                // Nested fresh object literal types are made non-fresh before they are stored or
                // merged.
                if (removeFreshness) {
                    member = propertySignature = removePropertyTypeFreshness(propertySignature);
                }

                // One required property is enough to make the type non-weak.
                if (!propertySignature.isOptional()) {
                    isPossiblyWeak = false;
                }

                String name = propertySignature.getMemberName();
                PropertySignature storedSignature = nameToPropertySignature.get(name);
                // Duplicate name: the merged signature replaces the earlier entry in both the list
                // and the map. The continue skips the append, so for {f(): void; g: number; f(x):
                // void} the list holds two entries and f stays at index 0.
                if (storedSignature != null) {
                    PropertySignature mergedSignature = mergeSignatures(name, propertySignature, storedSignature, source);
                    int index = propertyIndices.get(name);

                    allMembers.set(index, mergedSignature);
                    nameToPropertySignature.put(name, mergedSignature);
                    continue;
                } else {
                    nameToPropertySignature.put(name, propertySignature);
                    propertyIndices.put(name, positionInAllMembers + 1);
                }
            }
            else {
                if (member instanceof IndexSignature) {
                    // Index signatures of UNKNOWN kind get no field, but they still reach
                    // allMembers and still make the type non-weak.
                    IndexSignatureKind kind = ((IndexSignature)member).getIndexSignatureKind();
                    //noinspection EnumSwitchStatementWhichMissesCases
                    switch (kind) {
                        case NUMERIC:
                            // Keeps the first numeric indexer; a later one with a different member
                            // type does not replace it.
                            numericIndex = numericIndex == null ? (IndexSignature)member : numericIndex;
                            break;
                        case STRING:
                            stringIndex = stringIndex == null ? (IndexSignature)member : stringIndex;
                            break;
                    }
                }
                else if (member instanceof CallSignature) {
                    if (callSignatures == null) {
                        callSignatures = newArrayList();
                    }

                    callSignatures.add((CallSignature)member);
                }
                // Index and call signatures rule out weakness even if every property is optional.
                isPossiblyWeak = false;
            }
            positionInAllMembers++;
            allMembers.add(member);
        }

        // An empty member list is never weak, so {} does not trigger the weak-type overlap check.
        myIsWeakType = isPossiblyWeak && !allMembers.isEmpty();
        myStringIndexer = stringIndex;
        myNumericIndexer = numericIndex;
        // Wrapping in unmodifiable views lets the accessors hand out these collections directly
        // without copying.
        myCallSignatures = callSignatures == null ? emptyList() : Collections.unmodifiableList(callSignatures);
        myAllTypeMembers = Collections.unmodifiableList(allMembers);
        myProperties = Collections.unmodifiableMap(nameToPropertySignature);
    }

    /**
     * Takes already-derived fields as they are, without merging or validation; used by
     * createInstance to reuse the fields of an existing instance.
     */
    protected JSRecordTypeImpl(@NotNull final JSTypeSource source,
                               @NotNull final List<TypeMember> allTypeMembers,
                               @NotNull final List<CallSignature> callSignatures,
                               @Nullable final IndexSignature stringIndexer,
                               @Nullable final IndexSignature numericIndexer,
                               @NotNull final Map<String, PropertySignature> properties,
                               final boolean isWeakType) {
        super(source);

        myAllTypeMembers = allTypeMembers;
        myCallSignatures = callSignatures;
        myStringIndexer = stringIndexer;
        myNumericIndexer = numericIndexer;
        myProperties = properties;
        myIsWeakType = isWeakType;
    }

    /**
     * Only the member list is written after the base data; the other fields are rebuilt from it
     * when the CharacterIterator constructor reads it back.
     */
    @Override
    public void serialize(@NotNull final StringBuilder outputStream) {
        super.serialize(outputStream);
        JSTypeSerializer.TYPE_MEMBERS_SERIALIZER.write(myAllTypeMembers, outputStream);
    }

    /**
     * Decides what a repeated property name becomes. The result is optional only if both
     * signatures are optional. Composites absorb the other signature. A first signature that is
     * not a function type simply wins and the new one is dropped. Two function-typed signatures,
     * such as overloads f(): void and f(x: number): void, become one composite holding both in
     * declaration order.
     */
    @NotNull
    private static PropertySignature mergeSignatures(@NotNull String name,
                                                     @NotNull PropertySignature newSignature,
                                                     @NotNull PropertySignature stored,
                                                     @NotNull JSTypeSource source) {
        boolean isOptional = newSignature.isOptional() && stored.isOptional();
        if (stored instanceof JSCompositeFunctionPropertySignatureImpl) {
            return addPropertyToCompositeFunctions(name, (JSCompositeFunctionPropertySignatureImpl)stored, newSignature, source, isOptional);
        }
        if (newSignature instanceof JSCompositeFunctionPropertySignatureImpl) {
            return addPropertyToCompositeFunctions(name, (JSCompositeFunctionPropertySignatureImpl)newSignature, stored, source, isOptional);
        }
        if (!(stored.getJSType() instanceof JSFunctionTypeImpl)) {
            return stored;
        }
        return new JSCompositeFunctionPropertySignatureImpl(name, newArrayList(stored, newSignature), isOptional, source);
    }

    /**
     * Builds a new composite from the existing overloads followed by newProperty. If newProperty
     * is itself a composite, its members are flattened in, so composites never nest.
     */
    @NotNull
    private static PropertySignature addPropertyToCompositeFunctions(@NotNull String name,
                                                                     @NotNull JSCompositeFunctionPropertySignatureImpl composite,
                                                                     @NotNull PropertySignature newProperty,
                                                                     @NotNull JSTypeSource source, boolean isOptional) {
        final List<PropertySignature> members = composite.getMembers();
        final List<PropertySignature> list = newArrayListWithCapacity(members.size() + 1);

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
     * Only properties whose type is a fresh object literal type are replaced. Every other
     * signature is returned unchanged, so callers can compare by identity.
     */
    @NotNull
    private static PropertySignature removePropertyTypeFreshness(@NotNull PropertySignature propertySignature) {
        final JSType type = propertySignature.getJSType();
        if (!(type instanceof JSFreshObjectLiteralType)) return propertySignature;

        return new PropertySignatureImpl(propertySignature.getMemberName(),
                                         ((JSFreshObjectLiteralType)type).removeFreshness(),
                                         propertySignature.isOptional(),
                                         propertySignature.getMemberSource());
    }

    /**
     * Members are joined with "; " only for CODE output of a TypeScript type, and with ", "
     * otherwise. Two properties a and b therefore print like {a: number; b: string} in TypeScript
     * code and {a: number, b: string} elsewhere, with the separator coming from getTypeSeparator.
     */
    @Override
    protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
        builder.append("{");

        final boolean useTypeScriptRecordTypeFormat = format == TypeTextFormat.CODE && isTypeScript();
        String prefix = "";
        String nextPrefix = useTypeScriptRecordTypeFormat ? "; " : ", ";

        final String separator = getTypeSeparator();
        final char quote = getQuote();
        for (final TypeMember typeMember : myAllTypeMembers) {
            builder.append(prefix);
            typeMember.appendMemberPresentation(format, builder, separator, quote);
            prefix = nextPrefix;
        }

        builder.append("}");
    }

    /**
     * Uses the first character of the default quote string that the presentation settings give for
     * this type's source element; member presentation uses it for quoted names.
     */
    protected char getQuote() {
        @NotNull String quote = JSSymbolPresentationProvider.getDefaultQuote(getSource().getSourceElement());
        return quote.charAt(0);
    }

    /**
     * The order matters. A TypeScript record with an index signature rejects primitive values
     * before any conversion. Substitutable types are replaced by their substitute and checked
     * again from the top. If substitution changes nothing, the type is converted to its record
     * form, and arrays are compared through their generic record form. Only then are records
     * compared structurally. Any object type is accepted, and a record with no members accepts any
     * JavaScript type.
     */
    @Override
    protected final boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
        if (isTypeScript() && hasIndexers() && elementType instanceof JSPrimitiveType && ((JSPrimitiveType)elementType).isPrimitive()) {
            return false;
        }
        if (canSubstitute(elementType)) {
            final JSType substitute = elementType.substitute();
            // Returning here means the substituted type goes through every check again, including
            // the primitive and array handling.
            if (elementType != substitute) return isDirectlyAssignableType(substitute, processingContext);
            elementType = convertToRecordTypeIfPossible(elementType);
        }

        if (elementType instanceof JSArrayType) {
            elementType = convertToRecordTypeIfPossible(((JSArrayType)elementType).asGenericType());
        }

        if (elementType instanceof JSRecordType) {
            return isDirectlyAssignableRecordType((JSRecordType)elementType, processingContext);
        }

        if (elementType instanceof JSObjectType) return true;

        if (!hasMembers() && elementType.isJavaScript()) return true;

        return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
    }

    /**
     * Returns the record form of the type, or the type itself when asRecordType reports
     * NO_RECORD_TYPE, so callers can still fall through to the non-record checks.
     */
    @NotNull
    private static JSType convertToRecordTypeIfPossible(@NotNull final JSType elementType) {
        final JSRecordType recordTypeCandidate = elementType.asRecordType();
        final JSType type = recordTypeCandidate == NO_RECORD_TYPE ? elementType : recordTypeCandidate;
        return type;
    }

    /**
     * Function, named, generic and alias types are the kinds whose substitute or record form is
     * tried before comparing.
     */
    protected static boolean canSubstitute(@NotNull JSType elementType) {
        return elementType instanceof JSFunctionTypeImpl ||
               elementType instanceof JSNamedType ||
               elementType instanceof JSGenericTypeImpl ||
               elementType instanceof JSAliasTypeImpl;
    }

    /**
     * Detects a record that comes from the TypeScript interface whose qualified name is Object;
     * such sources skip the weak-type overlap check.
     */
    private static boolean isObject(@NotNull JSRecordType recordType) {
        final PsiElement sourceElement = recordType.getSource().getSourceElement();
        return sourceElement instanceof TypeScriptInterface &&
               "Object".equals(((TypeScriptInterface)sourceElement).getQualifiedName());
    }

    /**
     * Runs the structural checks in a fixed order and stops at the first failure. Checks on names,
     * indexers and signature presence come before the per-property and per-signature type
     * comparisons.
     */
    private boolean isDirectlyAssignableRecordType(@NotNull JSRecordType sourceType, @NotNull ProcessingContext processingContext) {
        final List<CallSignature> rTypeCallSignatures = sourceType.getCallSignatures();
        final boolean hasMembers = sourceType.hasMembers();
        final boolean rTypeWithCallSignatures = !rTypeCallSignatures.isEmpty();

        if (!checkWeakTypeCondition(sourceType, hasMembers)) return false;
        if (!checkCallSignatureExistence(rTypeWithCallSignatures, processingContext)) return false;
        if (!checkStringIndexerTypes(sourceType, processingContext)) return false;
        if (!checkNumericIndexerTypes(sourceType, processingContext)) return false;
        if (!checkPropertyTypes(sourceType, rTypeWithCallSignatures, processingContext)) return false;
        if (!checkCallSignatureTypes(processingContext, rTypeCallSignatures)) return false;
        if (!checkObjectLiteralProperties(sourceType, processingContext)) return false;

        return true;
    }

    /**
     * Applies only in a subtyping context where this type comes from an object literal and the
     * source is an object-like type. Each source property that this literal lacks must have an
     * undefined type, so a missing property with a null type also fails.
     */
    private boolean checkObjectLiteralProperties(@NotNull JSRecordType sourceType, @NotNull ProcessingContext processingContext) {
        if (isObjectLiteralType(this) &&
            isObjectType(sourceType) &&
            processingContext.get(JSTypeComparingCache.SUBTYPING_CONTEXT) != null
        ) {
            for (PropertySignature property : sourceType.getProperties()) {
                if (!hasProperty(property.getMemberName())) {
                    final JSType type = property.getJSType();
                    if (!(type instanceof JSUndefinedType)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * A weak target needs at least one property name in common with a source that has members. For
     * example, {a?: number} rejects {b: 1} but accepts {a: 1, b: 2}, and a memberless source
     * always passes.
     */
    private boolean checkWeakTypeCondition(@NotNull JSRecordType recordType, boolean hasMembers) {
        // The Object interface is exempt from weak type detection
        if (myIsWeakType && hasMembers && !isObject(recordType)) {
            final Set<String> rNames = recordType.getPropertyNames();
            final Set<String> lNames = myProperties.keySet();
            if (lNames.stream().noneMatch(rNames::contains)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A target with call signatures rejects a source without any, and puts the error message key
     * into the processing context.
     */
    private boolean checkCallSignatureExistence(boolean rTypeWithCallSignatures, @NotNull ProcessingContext processingContext) {
        if (!myCallSignatures.isEmpty() && !rTypeWithCallSignatures) {
            JSTypeAssignableErrorMessage.addMessageToContext("javascript.no.call.signatures", processingContext);
            return false;
        }
        return true;
    }

    /**
     * Works in two phases. The first loop only checks presence and optionality and can return
     * early. Type comparisons for matching properties are queued and run afterwards, so no type
     * comparison runs once a presence check has failed. In a subtyping context with a source that
     * is not an object or array literal, even optional target properties must be present.
     */
    private boolean checkPropertyTypes(@NotNull JSRecordType sourceType,
                                       boolean hasCallSignatures,
                                       @NotNull ProcessingContext processingContext) {
        boolean subtyping = processingContext.get(JSTypeComparingCache.SUBTYPING_CONTEXT) != null && !isExpressionBasedType(sourceType);

        JSType undefinedType = null;
        JSRecordType additionalMembers = null;
        List<PropertyTypeChecker> toCheck = null;

        for (PropertySignature lProperty : getProperties()) {
            final String lPropName = lProperty.getMemberName();
            final PropertySignature rProperty = sourceType.findPropertySignature(lPropName);
            // In TypeScript an optional source property cannot satisfy a required target property,
            // for example {a?: number} against {a: number}.
            if (rProperty != null && rProperty.isOptional() && !lProperty.isOptional() && isTypeScript()) {
                return false;
            }
            if (rProperty == null && (!lProperty.isOptional() || subtyping)) {
                // Between two JavaScript types, a missing property is tolerated when its declared
                // type is absent or assignable to undefined.
                if (isJavaScript() && sourceType.isJavaScript()) {
                    if (undefinedType == null) undefinedType = new JSUndefinedType(sourceType.getSource());
                    if (isUndefinedProperty(lProperty, undefinedType, processingContext)) continue;
                }

                // A callable source may supply the missing property from the function type members
                // found for this type's source element. The lookup runs when first needed and is
                // kept once it finds something.
                if (hasCallSignatures) {
                    if (additionalMembers == null) {
                        additionalMembers = TypeScriptUtil.getFunctionTypeMembers(getSource().getSourceElement());
                    }
                    if (additionalMembers != null) {
                        if (checkFunctionInterfaceProperties(processingContext, additionalMembers, lProperty)) continue;
                    }
                }

                return false;
            }

            if (rProperty != null) {
                if (toCheck == null) toCheck = newArrayList();
                toCheck.add(context -> checkPropertySignatureAssignable(lProperty, rProperty, context));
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
     * Each call signature of this type must be matched by at least one of the source's call
     * signatures; an empty target list always passes.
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
     * Without a source string indexer, a source that is not object-like gets the empty-object
     * relaxation, unless the indexer type is any. An object-like source instead needs every
     * property type assignable to the indexer type. For example, {[k: string]: number} rejects the
     * literal {a: 1, b: "x"} because of b.
     */
    private boolean checkStringIndexerTypes(@NotNull JSRecordType recordType, @NotNull ProcessingContext processingContext) {
        if (myStringIndexer == null) return true;

        final JSRecordType.IndexSignature stringIndexSignature = recordType.findIndexer(IndexSignatureKind.STRING);
        final JSType memberType = myStringIndexer.getMemberType();
        if (stringIndexSignature != null) {
            return memberType.isDirectlyAssignableType(stringIndexSignature.getMemberType(), processingContext);
        }
        else {
            if (!isObjectType(recordType) && !(memberType instanceof JSAnyType)) {
                return acceptEmptyObjectForIndexer(recordType, processingContext, memberType);
            }

            if (hasPropertyNotAssignableToIndexer(recordType, p -> true, myStringIndexer, processingContext)) {
                return false;
            }
        }

        return true;
    }

    /**
     * A source numeric indexer is compared directly. Failing that, a source string indexer must be
     * assignable to the target's numeric member type, and an object-like source must also have all
     * its properties assignable. Otherwise only numerically named properties are checked. For
     * example, {[i: number]: string} accepts {0: "a", name: 5} because name is not checked.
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
            if (!memType.isDirectlyAssignableType(stringIndexSignature.getMemberType(), processingContext)) return false;
            if (isObjectType(recordType) &&
                hasPropertyNotAssignableToIndexer(recordType, p -> true, myNumericIndexer, processingContext)) {
                return false;
            }
        }
        else {
            if (!isObjectType(recordType) && !(memType instanceof JSAnyType)) {
                return acceptEmptyObjectForIndexer(recordType, processingContext, memType);
            }

            if (hasPropertyNotAssignableToIndexer(recordType, JSRecordTypeImpl::isNumericallyNamedProperty, myNumericIndexer, processingContext)) {
                return false;
            }
        }

        return true;
    }

    private static boolean acceptEmptyObjectForIndexer(@NotNull JSRecordType recordType,
                                                       @NotNull ProcessingContext processingContext,
                                                       @Nullable JSType memType) {
        // The relaxation applies only when the source has no members and the indexer type
        // is a generic parameter or an empty record. Every other non-object source fails the
        // indexer check.
        if (recordType.getTypeMembers().isEmpty()) {
            // The result of this call is discarded, so it matters only for what it records into
            // the processing context while a generic parameter is being applied.
            if (memType instanceof JSGenericParameterImpl) {
                if (JSGenericTypesEvaluator.isGenericProcessingInProgress(processingContext) &&
                    ((JSGenericParameterImpl)memType).isApplying()
                ) {
                    memType.isDirectlyAssignableType(new JSRecordTypeImpl(recordType.getSource(), emptyList()), processingContext);
                }
                return true;
            }
            else if (memType instanceof JSRecordType && !((JSRecordType)memType).hasMembers()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Enum fields always count as numeric keys. Any other name must both start like a number and
     * parse as one, so "0" qualifies and "a1" does not.
     */
    private static boolean isNumericallyNamedProperty(@NotNull PropertySignature p) {
        if (p instanceof TypeScriptEnumField) return true;

        String memberName = p.getMemberName();
        return JSStringUtil.isNumericValueStart(memberName, false) && JSNumberParser.tryParseNumericValue(memberName, false) != null;
    }

    /**
     * Types built from object or array literal expressions; these never enable the stricter
     * subtyping rule in checkPropertyTypes.
     */
    private static boolean isExpressionBasedType(@NotNull JSRecordType type) {
        final PsiElement sourceElement = type.getSourceElement();
        return sourceElement instanceof JSObjectLiteralExpression ||
               sourceElement instanceof JSArrayLiteralExpression;
    }

    /**
     * Object-like sources are object literals, TypeScript object type literals and enums. Only
     * these have their individual properties checked against an indexer.
     */
    private static boolean isObjectType(@NotNull JSRecordType type) {
        final PsiElement sourceElement = type.getSourceElement();
        return sourceElement instanceof JSObjectLiteralExpression ||
               sourceElement instanceof TypeScriptObjectType ||
               sourceElement instanceof TypeScriptEnum;
    }

    /**
     * Narrower than isObjectType: only object literal expressions.
     */
    private static boolean isObjectLiteralType(@NotNull JSRecordType type) {
        final PsiElement sourceElement = type.getSourceElement();
        return sourceElement instanceof JSObjectLiteralExpression;
    }

    /**
     * Runs inside executeJoinInferredGenerics, which supplies the context used for the
     * comparisons. Properties with a null type are skipped, and the result is true as soon as one
     * filtered property type is not assignable to the indexer's member type.
     */
    private boolean hasPropertyNotAssignableToIndexer(@NotNull JSRecordType recordType,
                                                      @NotNull Predicate<PropertySignature> propertyFilter,
                                                      @NotNull IndexSignature typeMember,
                                                      @NotNull ProcessingContext oldProcessingContext) {
        return executeJoinInferredGenerics(context -> {
                                               @NotNull final JSType memberType = typeMember.getMemberType();
                                               return recordType.getProperties().stream()
                                                                .filter(propertyFilter)
                                                                .map(PropertySignature::getJSType)
                                                                .anyMatch(t -> t != null && !memberType.isDirectlyAssignableType(t, context));
                                           }, oldProcessingContext, getSource()
        );
    }

    /**
     * A property with no type, or with a type assignable to undefined, counts as an undefined
     * property.
     */
    private static boolean isUndefinedProperty(@NotNull PropertySignature typeMember, @NotNull JSType undefinedType,
                                               @Nullable ProcessingContext processingContext) {
        final JSType propertyType = typeMember.getJSType();
        if (propertyType != null && !undefinedType.isDirectlyAssignableType(propertyType, processingContext)) return false;
        return true;
    }

    /**
     * Equivalent signatures pass without comparing types. A missing type, or a TypeScript target
     * whose type comes from a non-strict source, is accepted without checking. Otherwise the
     * source type must be assignable to the target type.
     */
    private boolean checkPropertySignatureAssignable(@NotNull PropertySignature signature,
                                                     @NotNull PropertySignature otherSignature,
                                                     @Nullable ProcessingContext processingContext) {
        if (signature.isEquivalentTo(otherSignature, processingContext, true)) return true;

        final JSType type = signature.getJSType();
        final JSType otherType = otherSignature.getJSType();

        if (skipTypeChecking(type) || skipTypeChecking(otherType)) return true;

        return type.isDirectlyAssignableType(otherType, processingContext);
    }

    /**
     * Looks for an equivalent signature first. Only if none is found does it try a full parameter
     * and return-type comparison against each signature of the same kind, call with call and
     * construct with construct.
     */
    private static boolean checkCallSignaturesAssignable(@NotNull final CallSignature typeMember,
                                                         @NotNull final List<CallSignature> callSignatures,
                                                         @Nullable final ProcessingContext processingContext) {
        for (CallSignature callSignature : callSignatures) {
            if (typeMember.isEquivalentTo(callSignature, processingContext, true)) return true;
        }

        for (TypeMember callSignature : callSignatures) {
            if (typeMember.hasNew() == ((CallSignature)callSignature).hasNew()) {
                final JSFunctionTypeImpl functionType = (JSFunctionTypeImpl)typeMember.getFunctionType();
                final JSFunctionTypeImpl otherFunctionType = (JSFunctionTypeImpl)((CallSignature)callSignature).getFunctionType();

                if (checkFunctionsArgumentsAndReturnType(functionType, otherFunctionType, processingContext)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Parameters are compared under a call-environment flag. The earlier flag value is restored in
     * finally, so an exception or an early return cannot leave it set for the caller's later
     * comparisons. A missing or void target return type accepts any source return type, so () =>
     * void accepts () => number.
     */
    public static boolean checkFunctionsArgumentsAndReturnType(@NotNull JSFunctionType functionType,
                                                               @NotNull JSFunctionType otherFunctionType,
                                                               @Nullable ProcessingContext processingContext) {
        boolean oldCallEnv = false;

        if (processingContext != null) {
            oldCallEnv = processingContext.get(CALL_ENV_KEY) == Boolean.TRUE;
            JSTypeComparingContextService.setCallEnvironment(processingContext, true);
        }

        try {
            if (!JSTypeUtils.areArgumentsAssignable(functionType.getParameters(), otherFunctionType.getParameters(),
                                                    processingContext, true, !functionType.isTypeScript(),
                                                    functionType.isTypeScript())) {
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
            if (processingContext != null) {
                JSTypeComparingContextService.setCallEnvironment(processingContext, oldCallEnv);
            }
        }
    }

    /**
     * Resolves a missing property through the function type's members: it fails if that record
     * lacks the name, passes if the sources match, and otherwise compares the types.
     */
    private boolean checkFunctionInterfaceProperties(@NotNull ProcessingContext processingContext,
                                                     @NotNull JSRecordType functionRecord,
                                                     @NotNull PropertySignature typeMember) {
        PropertySignature signature = functionRecord.findPropertySignature(typeMember.getMemberName());
        if (signature == null) return false;

        if (checkSources(typeMember, signature, processingContext)) return true;
        return checkPropertySignatureAssignable(typeMember, signature, processingContext);
    }

    /**
     * True when the member's single source element is equivalent to the target member's, or when
     * the two signatures are equivalent.
     */
    private static boolean checkSources(@NotNull final PropertySignature typeMember,
                                        @NotNull final TypeMember member,
                                        @NotNull final ProcessingContext processingContext) {
        MemberSource source = member.getMemberSource();
        PsiElement memberSource = source.getSingleElement();
        MemberSource typeMemberSource = typeMember.getMemberSource();

        return memberSource != null && memberSource.isEquivalentTo(typeMemberSource.getSingleElement()) ||
                typeMember.isEquivalentTo(member, processingContext, true);
    }

    /**
     * The cast relies on the caller having already matched the classes, as the method name
     * implies.
     */
    @Override
    public boolean isEquivalentToWithSameClass(@NotNull JSType type, ProcessingContext processingContext, boolean allowResolve) {
        JSRecordType otherType = (JSRecordType)type;
        List<TypeMember> otherMembers = otherType.getTypeMembers();
        List<TypeMember> members = getTypeMembers();
        return areMembersEqual(otherMembers, members, processingContext, allowResolve);
    }

    /**
     * The comparison is position by position, so {a; b} and {b; a} are not equivalent even with
     * identical members, and lists of different lengths fail at once.
     */
    protected static boolean areMembersEqual(@NotNull List<? extends TypeMember> otherMembers,
                                             @NotNull List<? extends TypeMember> members,
                                             @Nullable ProcessingContext processingContext,
                                             boolean allowResolve) {
        if (otherMembers.size() != members.size()) return false;
        for (int i = 0; i < members.size(); i++) {
            TypeMember otherMember = otherMembers.get(i);
            TypeMember member = members.get(i);
            if (!otherMember.isEquivalentTo(member, processingContext, allowResolve)) {
                return false;
            }
        }
        return true;
    }

    @Override
    @NotNull
    public List<TypeMember> getTypeMembers() {
        return myAllTypeMembers;
    }

    /**
     * The following accessors return the unmodifiable views built in the constructor, so callers
     * see a read-only collection and each query costs only a lookup.
     */
    @Override
    public final boolean hasProperty(@NotNull String name) {
        return myProperties.containsKey(name);
    }

    @Override
    public final boolean hasIndexers() {
        // True if either a string or a numeric indexer was recorded; unknown-kind index signatures
        // do not count.
        return myStringIndexer != null || myNumericIndexer != null;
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
        return myProperties.values();
    }

    @Override
    public final boolean hasMembers() {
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
     * TypeScript relaxes checks for types whose source is not strict; a null type is never
     * checked.
     */
    private boolean skipTypeChecking(@Nullable JSType type) {
        return type == null || (isTypeScript() && !type.getSource().isStrict());
    }

    @Override
    public final void acceptChildren(JSRecursiveTypeVisitor visitor) {
        for(TypeMember typeMember:myAllTypeMembers) {
            typeMember.acceptChildren(visitor);
        }
    }

    /**
     * If every member returns itself, this record is returned unchanged, so no new instance is
     * built. Otherwise the new members go through the main constructor, which merges duplicates
     * and removes freshness again.
     */
    @Override
    @NotNull
    protected final JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
        final List<TypeMember> oldMembers = getTypeMembers();
        final ArrayList<TypeMember> newMembers = newArrayListWithCapacity(oldMembers.size());

        for (final TypeMember member : oldMembers) {
            newMembers.add(member.copyTypeHierarchy(childTransform));
        }

        if (equalsIdentity(oldMembers, newMembers)) return this;

        return createInstance(getSource(), newMembers, true);
    }

    /**
     * When membersChanged is false, the newMembers argument is ignored and the existing derived
     * fields are shared with the new instance.
     */
    @NotNull
    protected JSRecordTypeImpl createInstance(@NotNull final JSTypeSource source,
                                              @NotNull final List<TypeMember> newMembers,
                                              final boolean membersChanged) {
        return membersChanged ? new JSRecordTypeImpl(source, newMembers) :
               new JSRecordTypeImpl(source, myAllTypeMembers, myCallSignatures,
                    myStringIndexer, myNumericIndexer, myProperties, myIsWeakType);
    }

    /**
     * Only the source changes, so every derived field is reused.
     */
    @Override
    @NotNull
    protected final JSType copyWithNewSource(@NotNull JSTypeSource source) {
        return createInstance(source, myAllTypeMembers, false);
    }

    /**
     * UNKNOWN kind always gives null, since such indexers are not stored in a field.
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

    @Override
    @NotNull
    protected JSRecordType asRecordTypeNoCache() {
        return this;
    }

    /**
     * The hash comes from the members alone, consistent with areMembersEqual comparing only the
     * members.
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
     * One index signature. Its parameter type decides the kind, and a missing parameter or member
     * type reads as any.
     */
    public static final class IndexSignatureImpl implements IndexSignatureCommonImpl {
        @Nullable
        private final JSType parameterType;
        @Nullable
        private final JSType type;
        private final boolean myIsForComputedProperty;
        @NotNull
        private final MemberSource mySource;

        public IndexSignatureImpl(@Nullable JSType parameterType,
                                   @Nullable JSType type,
                                   @Nullable PsiElement singleSource,
                                   boolean isForComputedProperty) {
            this(parameterType, type, JSRecordMemberSourceFactory.createSource(singleSource), isForComputedProperty);
        }

        public IndexSignatureImpl(@Nullable JSType parameterType,
                                  @Nullable JSType type,
                                  @NotNull MemberSource source,
                                  boolean isForComputedProperty) {
            mySource = source;
            this.parameterType = parameterType;
            this.type = type;
            myIsForComputedProperty = isForComputedProperty;
        }


        @Override
        @NotNull
        public final JSType getMemberParameterType() {
            return parameterType != null ? parameterType : JSAnyType.get(null, false);
        }

        /**
         * The kind is recomputed from the parameter type on every call rather than stored.
         */
        @Override
        @NotNull
        public IndexSignatureKind getIndexSignatureKind() {
            return getIndexerKindFromType(getMemberParameterType());
        }

        @Override
        @NotNull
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

        /**
         * String parameter types map to STRING, number types to NUMERIC and everything else to
         * UNKNOWN, including null.
         */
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

    /**
     * A named property with a possibly null type and an optional flag; instances never change
     * after construction.
     */
    public static final class PropertySignatureImpl implements PropertySignatureCommonImpl {
        @NotNull
        private final String name;
        @Nullable
        private final JSType type;
        private final boolean optional;
        @NotNull
        private final MemberSource mySource;

        public PropertySignatureImpl(@NotNull String name, @Nullable JSType type, boolean optional, @Nullable PsiElement singleSource) {
            this(name, type, optional, JSRecordMemberSourceFactory.createSource(singleSource));
        }

        public PropertySignatureImpl(@NotNull String name,
                                     @Nullable JSType type,
                                     boolean optional,
                                     @NotNull MemberSource source) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            mySource = source;
        }

        /**
         * For properties with no source element, an empty member source is used.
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
        public JSType getJSType() {
            return type;
        }

        @Override
        public boolean isOptional() {
            return optional;
        }

        @NotNull
        @Override
        public MemberSource getMemberSource() {
            return mySource;
        }

        /**
         * Includes only the name, so two properties with the same name but different types print
         * the same.
         */
        @Override
        public String toString() {
            return "PropertySignatureImpl@" + name;
        }
    }

    /**
     * A property type comparison queued by checkPropertyTypes and run after all presence checks
     * have passed.
     */
    private interface PropertyTypeChecker {
        boolean check(@NotNull ProcessingContext processingContext);
    }

    /**
     * A call or construct signature that wraps one function type; hasNew marks the construct form.
     */
    public static final class CallSignatureImpl implements CallSignatureCommonImpl {
        private final boolean hasNew;
        @NotNull
        private final JSFunctionType functionType;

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

        /**
         * Builds a new member source from the function type's source element on each call instead
         * of storing one.
         */
        @NotNull
        @Override
        public MemberSource getMemberSource() {
            return JSRecordMemberSourceFactory.createSource(functionType.getSource().getSourceElement());
        }
    }
}
