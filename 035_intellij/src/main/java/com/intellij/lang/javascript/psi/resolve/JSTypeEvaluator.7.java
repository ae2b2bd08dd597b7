package com.intellij.lang.javascript.psi.resolve;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.index.JSImplicitElementsIndex;
import com.intellij.lang.javascript.index.JSIndexContent;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpressionKind;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReferenceItem;
import com.intellij.lang.javascript.psi.JSSpreadExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextUtil;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyDestructuringPropertyElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyPropertyElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeFactory;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSFreshObjectLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSRecordMemberSourceFactory;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.evaluable.JSEvaluableOnlyType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Evaluates expression types against myContext and reports each one found to myTypeProcessor.
 */
public class JSTypeEvaluator {
    protected final JSEvaluateContext myContext;
    @NotNull
    protected final JSTypeProcessorWrapper myTypeProcessor;

    /**
     * Strips at most one unary plus or minus, so -10n counts. The result is true only where the
     * dialect supports BigInt.
     */
    private static boolean isBigIntLiteral(@NotNull JSExpression rawqualifier) {
        if (rawqualifier == null) {
            $$$reportNull$$$0(118);
        }

        if (rawqualifier instanceof JSPrefixExpression) {
            IElementType sign = ((JSPrefixExpression)rawqualifier).getOperationSign();
            if (sign == JSTokenTypes.PLUS || sign == JSTokenTypes.MINUS) {
                rawqualifier = ((JSPrefixExpression)rawqualifier).getExpression();
            }
        }

        return rawqualifier instanceof JSLiteralExpression && ((JSLiteralExpression)rawqualifier).isBigInteger() &&
               DialectDetector.hasFeature(rawqualifier, JSLanguageFeature.BIG_INT);
    }

    @NotNull
    private static JSType createConstantNamedType(@NotNull String name, @NotNull JSExpression rawqualifier) {
        if (name == null) {
            $$$reportNull$$$0(119);
        }
        if (rawqualifier == null) {
            $$$reportNull$$$0(120);
        }

        final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
        JSType type = JSNamedTypeFactory.createType(name, typeSource, JSContext.INSTANCE);
        if (type == null) {
            $$$reportNull$$$0(121);
        }
        return type;
    }

    /**
     * Maps a literal expression to a primitive type name, or to null when no name applies.
     * Template literals are "string" even when they have arguments.
     */
    @Nullable
    private static String detectTypeByExpression(@NotNull final JSExpression rawqualifier) {
        if (rawqualifier == null) {
            $$$reportNull$$$0(122);
        }

        // A signed literal such as -5 is a prefix expression, not a literal, so it is checked
        // before the literal kinds.
        if (rawqualifier instanceof JSPrefixExpression && JSSymbolUtil.isLiteralOrLiteralWithSign(rawqualifier)) {
            return "number";
        }
        else if (rawqualifier instanceof JSLiteralExpression) {
            final JSLiteralExpressionKind kind = ((JSLiteralExpression)rawqualifier).getExpressionKind(false);

            switch (kind) {
                case QUOTED:
                case TEMPLATE_NO_ARGS:
                case TEMPLATE_WITH_ARGS:
                    return "string";
                case REGEXP:
                    return "RegExp";
                case TRUE:
                case FALSE:
                    return "boolean";
                case NULL:
                    return "null";
                default:
                    if (kind.isNumeric()) {
                        return "number";
                    }
                    else if (kind != JSLiteralExpressionKind.XML) {
                        return null;
                    } // XML
            }
        }

        final ASTNode childNode = rawqualifier.getNode().getFirstChildNode();
        final IElementType constantType = childNode != null ? childNode.getElementType() : null;
        return constantType == JSTokenTypes.XML_START_TAG_START
               ? "XML"
               : constantType == JSTokenTypes.XML_START_TAG_LIST
                 ? "XMLList"
                 : constantType == JSTokenTypes.UNDEFINED_KEYWORD && !DialectDetector.isActionScript(rawqualifier)
                   ? "undefined" : null;
    }

    /**
     * Returns the literal's text, keeping a leading minus. The plus sign is dropped, so -5 gives
     * "-5" and +5 gives "5". A string value, when present, is returned without the sign.
     */
    @Nullable
    private static String getConstantLiteralText(@NotNull JSExpression jsExpression) {
        if (jsExpression == null) {
            $$$reportNull$$$0(123);
        }

        String prefix = null;
        if (jsExpression instanceof JSPrefixExpression) {
            final IElementType sign = ((JSPrefixExpression)jsExpression).getOperationSign();
            if (sign == JSTokenTypes.MINUS) {
                prefix = "-";
            }
            jsExpression = ((JSPrefixExpression)jsExpression).getExpression();
        }

        // In incomplete code such as a lone "-", the operand is missing.
        if (jsExpression == null) return null;

        if (jsExpression instanceof JSLiteralExpression) {
            final String value = ((JSLiteralExpression)jsExpression).getStringValue();
            if (value != null) {
                return value;
            }
        }
        // A template with arguments has no constant text.
        if (jsExpression instanceof JSStringTemplateExpression && ((JSStringTemplateExpression)jsExpression).getArguments().length > 0) {
            return null;
        }

        final ASTNode node = jsExpression.getNode();
        final ASTNode childNode = node.getFirstChildNode(); // raw
        final String text = childNode.getText();
        // The minus is not prefixed to empty text.
        if (prefix != null && text.length() > 0) {
            return prefix + text;
        }
        return text;
    }

    /**
     * TypeScript never gets these heuristic types. When the top apply element is a call, the inner
     * check runs with that element removed. Its result is carried out of the lambda through a Ref.
     */
    private boolean addAdditionalTypes(@NotNull JSReferenceExpression localQualifier, @NotNull JSReferenceExpression qualifier) {
        if (localQualifier == null) {
            $$$reportNull$$$0(124);
        }
        if (qualifier == null) {
            $$$reportNull$$$0(125);
        }
        if (DialectDetector.isTypeScript(localQualifier)) return false;

        boolean hasSomeType = false;
        if (myContext.peekJSElementToApply() instanceof JSApplyCallElement) {
            Ref<Boolean> result = Ref.create(false);
            myContext.processWithoutTopJSElementToApply(() -> {
                // The argument order is deliberate: qualifier is passed both as the context and as
                // the qualifier, and localQualifier is passed in the middle.
                boolean value = addAdditionalTypes(qualifier, localQualifier, qualifier);
                result.set(value);
            });
            hasSomeType = result.get();
        }
        else {
            hasSomeType = addAdditionalTypes(qualifier, localQualifier, qualifier);
        }

        // Calls named getComponentById may additionally get a type from the host XML document.
        if ("getComponentById".equals(qualifier.getReferenceName())) {
            hasSomeType |= tryAddBindowsType(qualifier);
        }

        return hasSomeType;
    }

    /**
     * Returns true if at least one type was added, and both branches may add one. A local
     * qualifier named $, jQuery or jQuery.$ yields the jQuery type. A qualifier named $ or jQuery
     * yields HTMLElement.
     */
    private boolean addAdditionalTypes(@NotNull PsiElement context, @NotNull JSReferenceItem localQualifier,
                                       @NotNull JSReferenceItem qualifier) {
        if (context == null) {
            $$$reportNull$$$0(126);
        }
        if (localQualifier == null) {
            $$$reportNull$$$0(127);
        }
        if (qualifier == null) {
            $$$reportNull$$$0(128);
        }
        if (DialectDetector.isTypeScript(context)) return false;

        boolean hasSomeType = false;

        if (JSSymbolUtil.isAccurateReferenceExpressionName(localQualifier, "$") ||
            JSSymbolUtil.isAccurateReferenceExpressionName(localQualifier, "jQuery") ||
            JSSymbolUtil.isAccurateReferenceExpressionName(localQualifier, "jQuery", "$")) {
            addJQueryType(context);
            hasSomeType = true;
        }

        if (JSSymbolUtil.isAccurateReferenceExpressionName(qualifier, "$") ||
            JSSymbolUtil.isAccurateReferenceExpressionName(qualifier, "jQuery")) {

            JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(context, false);
            addType(JSNamedTypeFactory.createType("HTMLElement", typeSource, JSContext.UNKNOWN), context);
            hasSomeType = true;
        }

        return hasSomeType;
    }

    private void addJQueryType(@NotNull PsiElement source) {
        if (source == null) {
            $$$reportNull$$$0(129);
        }

        JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(source, false);
        addType(JSNamedTypeFactory.createType("jQuery", typeSource, JSContext.UNKNOWN), source, true);
    }

    /**
     * Only a call whose first argument is a literal qualifies. Its unquoted text is looked up
     * among the implicit elements of the file this JS file is embedded in. Only the first proxy
     * that resolves inside an XML tag is used, and it is typed by that tag.
     */
    private boolean tryAddBindowsType(JSReferenceExpression qualifier) {
        final PsiElement parent = qualifier.getParent();
        if (!(parent instanceof JSCallExpression)) {
            return false;
        }

        final JSArgumentList argumentList = ((JSCallExpression)parent).getArgumentList();
        if (argumentList == null) return false;

        final JSExpression[] expressions = argumentList.getArguments();
        if (expressions.length == 0 || (!(expressions[0] instanceof JSLiteralExpression))) return false;

        final String val = StringUtil.unquoteString(expressions[0].getText());
        // A file with no context is not embedded in another file, so there is nothing to look up.
        final PsiElement context = qualifier.getContainingFile().getContext();
        if (context == null) return false;

        final PsiFile file = context.getContainingFile();
        if (!JSTagContextBuilder.isBindowsXml(file)) return false;

        final JSIndexContent indexContent = JSIndexContent.get(file);
        final Collection<JSImplicitElementsIndex.JSElementProxy> proxies = indexContent.getImplicitElements().get(val);

        if (proxies == null) return false;

        for (final JSImplicitElementsIndex.JSElementProxy proxy : proxies) {
            PsiElement elementAtOffset = proxy.toOffsetBasedImplicitElement(file).getElementAtOffset();

            if (elementAtOffset != null) {
                XmlTag tag = PsiTreeUtil.getParentOfType(elementAtOffset, XmlTag.class);
                if (tag != null) {
                    final JSType type =
                        JSNamedTypeFactory.createType(JSTagContextBuilder.getTypeName(tag),
                                                      JSTypeSourceFactory.createTypeSource(elementAtOffset, false), JSContext.UNKNOWN);
                    myTypeProcessor.process(type, myContext, elementAtOffset);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Prefers the qualified name and falls back to the plain name when there is none.
     */
    @Nullable
    private static String getElementQName(final JSNamedElement psiElement) {
        String name = null;
        if (psiElement instanceof JSQualifiedNamedElement) {
            name = ((JSQualifiedNamedElement)psiElement).getQualifiedName();
        }
        if (name == null) {
            name = psiElement.getName();
        }
        return name;
    }

    /**
     * If the top apply element is a property access, it is consumed here and evaluation runs
     * without it. A rest destructuring receives the whole literal type, narrowed by
     * processProperty. Otherwise only the named property's type is added, and a missing property
     * adds nothing.
     */
    protected void addTypeFromObjectLiteralExpression(JSObjectLiteralExpression expression, boolean evaluatePropertyTypes) {
        final JSApplyContextElement peek = myContext.peekJSElementToApply();
        if (peek instanceof JSApplyPropertyElement) {
            myContext.processWithoutTopJSElementToApply(() -> {
                if (peek instanceof JSApplyDestructuringPropertyElement &&
                    ((JSApplyDestructuringPropertyElement)peek).getProperty().isRest()) {
                    final JSType recordType = getObjectLiteralType(expression, evaluatePropertyTypes);
                    JSApplyContextUtil.processProperty((JSApplyPropertyElement)peek, recordType, (newType, newElement) -> addType(newType,
                                                                                                                                 newElement));
                }
                else {
                    final JSProperty property = expression.findProperty(((JSApplyPropertyElement)peek).getName());
                    if (property != null) {
                        addTypeFromProperty(property);
                    }
                }
            });
        }
        else {
            final JSType recordType = getObjectLiteralType(expression, evaluatePropertyTypes);
            addType(recordType, expression);
        }
    }

    /**
     * Builds the record type of an object literal from its properties and spreads, in source
     * order. A later member with the same name overwrites an earlier one in the map, so the last
     * occurrence wins. ActionScript literals always get a plain Object type.
     */
    @NotNull
    protected JSType getObjectLiteralType(JSObjectLiteralExpression expression, boolean evaluatePropertyTypes) {
        if (DialectDetector.isActionScript(expression)) {
            return new JSObjectType(JSTypeSourceFactory.createTypeSource(expression, false), JSTypeContext.UNKNOWN);
        }

        if (DialectDetector.isTypeScript(expression)) {
            evaluatePropertyTypes = true;
        }

        JSElement[] properties = expression.getPropertiesIncludingSpreads();

        final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(expression, true);
        Map<String, JSRecordType.PropertySignature> propertyMembers = new HashMap<>();
        ArrayList<JSRecordType.TypeMember> nonPropertyMembers = new ArrayList<>();

        List<JSType> syntheticStringIndexerTypes = new SmartList<>();
        List<JSType> syntheticNumericIndexerTypes = new SmartList<>();

        List<JSType> unexpandedTypes = new ArrayList<>();

        boolean hasComputedProps = false;

        for (JSElement property : properties) {
            if (property instanceof JSProperty) {
                JSRecordType.PropertySignature member =
                    getTypeMemberFromSimplePropertyValue((JSProperty)property, evaluatePropertyTypes);
                if (member != null && member.hasValidName()) {
                    propertyMembers.put(member.getMemberName(), member);
                }

                boolean hasComputedName = false;
                if (property instanceof JSComputedPropertyNameOwner) {
                    // handle computed props
                    ES6ComputedName computedPropertyName = ((JSComputedPropertyNameOwner)property).getComputedPropertyName();
                    if (computedPropertyName != null) {
                        hasComputedName = true;
                        hasComputedProps = true;
                        // A computed key's type is only looked at when property types are
                        // evaluated, which is always the case in TypeScript.
                        if (evaluatePropertyTypes) {
                            JSExpression jsExpression = computedPropertyName.getExpression();
                            JSType propNameType = getExpressionTypeInContext(jsExpression);
                            JSType propNameValuableType = JSTypeUtils.getValuableType(propNameType);

                            if (propNameValuableType instanceof JSStringType) {
                                ContainerUtil.addIfNotNull(syntheticStringIndexerTypes, getWidenedPropertyType((JSProperty)property));
                            }

                            // A number-typed computed key also feeds the string indexer, so the
                            // literal gets both indexers. With a number key whose value widens to
                            // string, both indexers yield string.
                            if (propNameValuableType instanceof JSNumberType) {
                                JSType widenedPropertyType = getWidenedPropertyType((JSProperty)property);
                                ContainerUtil.addIfNotNull(syntheticNumericIndexerTypes, widenedPropertyType);
                                ContainerUtil.addIfNotNull(syntheticStringIndexerTypes, widenedPropertyType);
                            }
                        }
                    }
                }

                // Every non-computed property also feeds the string indexer. This only has effect
                // when the literal has at least one computed property. For example, {a: 1, [s]:
                // "x"} with a string s gives a string indexer over the widened number and string
                // types.
                if (!hasComputedName) {
                    ContainerUtil.addIfNotNull(syntheticStringIndexerTypes, getWidenedPropertyType((JSProperty)property));
                }
            }
            else if (property instanceof JSSpreadExpression) {
                // A spread contributes the members of its valuable type. Null types add nothing,
                // and types that cannot be expanded are kept aside and intersected with the
                // literal's own members at the end.
                JSType spreadType = JSTypeUtils.getValuableType(((JSSpreadExpression)property).getInnerExpressionType());

                if (spreadType != null) {
                    // An 'any' spread ends evaluation at once and discards every other member.
                    // TypeScript returns 'any' itself, while JavaScript gets a record whose string
                    // indexer yields 'any'.
                    if (spreadType instanceof JSAnyType) {
                        JSTypeSource source = spreadType.getSource();

                        if (spreadType.isTypeScript()) {
                            // a TypeScript 'any' spread makes the whole literal 'any'
                            return spreadType;
                        }

                        PsiElement sourceElement = spreadType.getSourceElement();
                        if (sourceElement == null) {
                            sourceElement = property;
                        }

                        return new JSRecordTypeImpl(source, Collections.singletonList(new JSRecordTypeImpl.IndexSignatureImpl(
                            new JSStringType(true, source, JSTypeContext.INSTANCE),
                            spreadType, JSRecordMemberSourceFactory.createSource(sourceElement), false)));
                    }

                    // Spreads that carry generic parameters from another scope, and JavaScript
                    // evaluable-only types, are not expanded here. They go into unexpandedTypes
                    // instead.
                    if (!JSTypeUtils.hasForeignGenericParameter(spreadType) &&
                        !(spreadType instanceof JSEvaluableOnlyType && spreadType.isJavaScript())) {
                        JSRecordType spreadRecord = spreadType.asRecordType();
                        for (JSRecordType.TypeMember member : spreadRecord.getTypeMembers()) {
                            if (member instanceof JSRecordType.PropertySignature) {
                                // Private '#' members of the spread source are not copied into the
                                // literal.
                                if (member instanceof PsiElement && JSUtils.isPrivateSharpItem((PsiElement)member)) {
                                    continue;
                                }
                                // An optional spread member merges with an earlier member of the
                                // same name. A required one simply replaces it.
                                propertyMembers.put(((JSRecordType.PropertySignature)member).getMemberName(),
                                                    mergeIfOptional(typeSource, propertyMembers, (JSRecordType.PropertySignature)member));
                            }
                            else {
                                // Index signatures of a spread enum are dropped. Its other
                                // non-property members are kept.
                                if (spreadType.getSourceElement() instanceof TypeScriptEnum && member instanceof JSRecordType.IndexSignature) {
                                    continue;
                                }
                                addMember(nonPropertyMembers, member);
                            }
                        }
                    }
                    else {
                        unexpandedTypes.add(spreadType);
                    }
                }
            }
        }

        // Synthetic indexers are emitted only when some computed property exists. A literal with
        // only plain properties gets no indexer.
        if (hasComputedProps && syntheticStringIndexerTypes.size() > 0) {
            addMember(nonPropertyMembers, new JSRecordTypeImpl.IndexSignatureImpl(
                new JSStringType(true, typeSource, JSTypeContext.INSTANCE),
                JSCompositeTypeImpl.optimizeTypeIfComposite(JSCompositeTypeFactory.createUnionType(typeSource, syntheticStringIndexerTypes)),
                (PsiElement)null, true));
        }

        if (hasComputedProps && syntheticNumericIndexerTypes.size() > 0) {
            addMember(nonPropertyMembers, new JSRecordTypeImpl.IndexSignatureImpl(
                new JSNumberType(true, typeSource, JSTypeContext.INSTANCE),
                JSCompositeTypeImpl.optimizeTypeIfComposite(JSCompositeTypeFactory.createUnionType(typeSource, syntheticNumericIndexerTypes)),
                (PsiElement)null, true));
        }


        // Non-property members come first. Property order follows the HashMap, not the source.
        JSFreshObjectLiteralTypeImpl literalType = new JSFreshObjectLiteralTypeImpl(typeSource,
                                                                                     ContainerUtil.concat(nonPropertyMembers,
                                                                                                          new ArrayList(propertyMembers.values())));
        if (unexpandedTypes.size() == 0) {
            return literalType;
        }

        // The literal's own part joins the intersection only if it has members, so {...t} with an
        // unexpanded t yields just the intersection of t.
        if (literalType.hasMembers()) {
            unexpandedTypes.add(literalType);
        }

        JSType type = JSCompositeTypeFactory.createIntersectionType(unexpandedTypes, typeSource, true);
        if (type == null) {
            $$$reportNull$$$0(132);
        }
        return type;
    }

    /**
     * When the new member is optional and a member of that name exists, the result is their common
     * type. A null type on either side counts as 'any'. The merged member is optional only if both
     * are, and const if either is. For example, {a: 1, ...x} where x has a?: string gives a
     * required a: number | string.
     */
    @NotNull
    private static JSRecordType.PropertySignature mergeIfOptional(@NotNull JSTypeSource typeSource,
                                                                  @NotNull Map<String, JSRecordType.PropertySignature> propertyMembers,
                                                                  @NotNull JSRecordType.PropertySignature member) {
        if (typeSource == null) $$$reportNull$$$0(133);
        if (propertyMembers == null) $$$reportNull$$$0(134);
        if (member == null) $$$reportNull$$$0(135);

        String memberName = member.getMemberName();
        if (propertyMembers.containsKey(memberName) && member.isOptional()) {
            JSRecordType.PropertySignature oldMember = propertyMembers.get(memberName);
            member = new JSRecordTypeImpl.PropertySignatureImpl(
                memberName,
                JSCompositeTypeImpl.getCommonType(ObjectUtils.coalesce(oldMember.getJSType(), JSAnyType
                                                      .get(typeSource)),
                                                  ObjectUtils.coalesce(member.getJSType(), JSAnyType.get(typeSource)),
                                                  typeSource, true),
                oldMember.isOptional() && member.isOptional(), oldMember.isConst() || member.isConst());
        }
        if (member == null) $$$reportNull$$$0(136);
        return member;
    }

    /**
     * An index signature replaces every existing one of the same kind, so the last spread's
     * indexer wins. All other members are appended, and no duplicate check is made for them.
     */
    private static void addMember(ArrayList<JSRecordType.TypeMember> nonPropertyMembers, JSRecordType.TypeMember member) {
        boolean memberSet = false;
        if (member instanceof JSRecordType.IndexSignature) {
            for (int i = 0; i < nonPropertyMembers.size(); i++) {
                JSRecordType.TypeMember propertyMember = nonPropertyMembers.get(i);
                if (propertyMember instanceof JSRecordType.IndexSignature &&
                    ((JSRecordType.IndexSignature)propertyMember).getIndexSignatureKind() ==
                    ((JSRecordType.IndexSignature)member).getIndexSignatureKind()) {
                    nonPropertyMembers.set(i, member);
                    memberSet = true;
                }
            }
        }

        if (!memberSet) {
            nonPropertyMembers.add(member);
        }
    }

}
