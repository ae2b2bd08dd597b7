package com.intellij.lang.javascript.psi.resolve;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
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

public class JSTypeEvaluator {

  protected final JSEvaluateContext myContext;
  @NotNull protected final JSTypeProcessorWrapper myTypeProcessor;

  @Nullable
  private static String detectTypeByExpression(@NotNull final JSExpression rawqualifier) {
    // A signed numeric literal such as `-1` is a prefix expression, so it is checked before the
    // literal kinds.
    if (rawqualifier instanceof JSPrefixExpression && JSSymbolUtil.isLiteralOrLiteralWithSign(rawqualifier)) {
      return "number";
    }

    if (rawqualifier instanceof JSLiteralExpression) {
      final JSLiteralExpressionKind kind = ((JSLiteralExpression)rawqualifier).getExpressionKind(false);
      switch (kind) {
        case NULL:
          return "null";
        case REGEXP:
          return "RegExp";
        case TRUE:
        case FALSE:
          return "boolean";
        case QUOTED:
        case TEMPLATE_NO_ARGS:
        case TEMPLATE_WITH_ARGS:
          return "string";
        default:
          if (kind.isNumeric()) {
            return "number";
          }
          // Non-numeric literal kinds not listed above give null. Only XML literals fall through
          // to the token check below.
          if (kind != JSLiteralExpressionKind.XML) return null;
      }
    }
    final ASTNode qualifier_node = rawqualifier.getNode();
    final ASTNode child = qualifier_node.getFirstChildNode();

    final IElementType constantType = child != null ? child.getElementType() : null;

    // This maps the first token: an XML start tag gives "XML", a tag list gives "XMLList", and
    // `undefined` gives "undefined" except in ActionScript.
    return
      constantType == JSTokenTypes.XML_START_TAG_START
      ? "XML"
      :
      constantType == JSTokenTypes.XML_START_TAG_LIST
      ?
      "XMLList"
        :
        constantType == JSTokenTypes.UNDEFINED_KEYWORD && !DialectDetector.isActionScript(rawqualifier) ? "undefined" : null;
  }

  @Nullable
  private static String getConstantLiteralText(@NotNull JSExpression jsExpression) {
    String prefix = null;
    // Only a minus sign is recorded, and any other prefix operator is dropped. The sign is
    // prepended only to the raw-text fallback below, not to a string value from the literal.
    if (jsExpression instanceof JSPrefixExpression) {
      final IElementType sign = ((JSPrefixExpression)jsExpression).getOperationSign();
      if (sign == JSTokenTypes.MINUS) prefix = "-";
      jsExpression = ((JSPrefixExpression)jsExpression).getExpression();
    }
    if (jsExpression == null) {
      return null;
    }

    if (jsExpression instanceof JSLiteralExpression) {
      final String value = ((JSLiteralExpression)jsExpression).getStringValue();
      if (value != null) return value;
    }

    // Templates with substitutions have no constant text.
    if (jsExpression instanceof JSStringTemplateExpression && ((JSStringTemplateExpression)jsExpression).getArguments().length > 0) return null;

    final ASTNode node = jsExpression.getNode();
    final ASTNode childNode = node.getFirstChildNode();
    // The expression is assumed to have a first child node. The result is that token's text.
    final String text = childNode.getText();

    // An empty token text is returned without the sign.
    if (prefix != null && text.length() > 0) {
      return prefix + text;
    }
    return text;
  }

  private boolean addAdditionalTypes(@NotNull final JSReferenceExpression localQualifier,
                                     @NotNull JSReferenceExpression qualifier) {
    if (DialectDetector.isTypeScript(localQualifier)) return false;
    boolean hasSomeType = false;

    // The call element is removed from the apply stack while these types are added and restored
    // afterwards. The Ref carries the result out of the lambda.
    if (myContext.peekJSElementToApply() instanceof JSApplyCallElement) {
      // method call context -- add additional types without the call element on top
      final Ref<Boolean> result = Ref.create(false);
      myContext.processWithoutTopJSElementToApply(() -> {
        // The qualifier is passed as the context, so any added types are sourced at it.
        final boolean value = addAdditionalTypes(qualifier, localQualifier, qualifier);
        result.set(value);
      });
      hasSomeType = result.get();
    } else {
      hasSomeType = addAdditionalTypes(qualifier, localQualifier, qualifier);
    }

    // This extra lookup runs only for calls named getComponentById.
    if ("getComponentById".equals(qualifier.getReferenceName())) {
      hasSomeType |= tryAddBindowsType(qualifier);
    }

    return hasSomeType;
  }

  private boolean addAdditionalTypes(@NotNull final PsiElement context,
                                     @NotNull final JSReferenceItem localQualifier,
                                     @NotNull JSReferenceItem qualifier) {
    if (DialectDetector.isTypeScript(context)) return false;
    boolean hasSomeType = false;
    // A local qualifier named `$`, `jQuery` or `jQuery.$` yields the jQuery type. A qualifier
    // named `$` or `jQuery` also adds HTMLElement, so both types can be added for one reference.
    if (JSSymbolUtil.isAccurateReferenceExpressionName(localQualifier, "$") ||
        JSSymbolUtil.isAccurateReferenceExpressionName(localQualifier, "jQuery") ||
        JSSymbolUtil.isAccurateReferenceExpressionName(localQualifier, "jQuery", "$")) {
      addJQueryType(context);
      hasSomeType = true;
    }

    if (JSSymbolUtil.isAccurateReferenceExpressionName(qualifier, "$") ||
        JSSymbolUtil.isAccurateReferenceExpressionName(qualifier, "jQuery")) {
      final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(context, false);
      addType(JSNamedTypeFactory.createType("HTMLElement", typeSource, JSContext.UNKNOWN), context);
      hasSomeType = true;
    }
    return hasSomeType;
  }

  private void addJQueryType(@NotNull PsiElement source) {
    final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(source, false);
    addType(JSNamedTypeFactory.createType("jQuery", typeSource, JSContext.UNKNOWN), source, true);
  }

  /**
   * This needs a call whose first argument is a literal, and a file injected into a host file that
   * JSTagContextBuilder.isBindowsXml accepts. The unquoted argument is looked up among that file's
   * implicit elements. The first proxy with an enclosing XmlTag determines the type, and later
   * matches are ignored.
   */
  private boolean tryAddBindowsType(JSReferenceExpression qualifier) {
    final PsiElement element = qualifier.getParent();
    if (!(element instanceof JSCallExpression)) return false;
    final JSArgumentList argumentList = ((JSCallExpression)element).getArgumentList();
    if (argumentList == null) return false;
    final JSExpression[] expressions = argumentList.getArguments();
    if (expressions.length == 0 || !(expressions[0] instanceof JSLiteralExpression)) return false;
    final String val = StringUtil.unquoteString(expressions[0].getText());
    final PsiElement contextElement = qualifier.getContainingFile().getContext();
    if (contextElement != null) {
      final PsiFile containingFile = contextElement.getContainingFile();
      if (JSTagContextBuilder.isBindowsXml(containingFile)) {
        final JSIndexContent content = JSIndexContent.get(containingFile);
        final Collection<JSImplicitElementsIndex.JSElementProxy> proxies = content.getImplicitElements().get(val);
        if (proxies != null) {
          for (JSImplicitElementsIndex.JSElementProxy proxy : proxies) {
            final PsiElement elementAtOffset = proxy.toOffsetBasedImplicitElement(containingFile).getElementAtOffset();
            if (elementAtOffset != null) {
              final XmlTag tag = PsiTreeUtil.getParentOfType(elementAtOffset, XmlTag.class);
              if (tag != null) {
                final JSType type = JSNamedTypeFactory.createType(JSTagContextBuilder.getTypeName(tag),
                                                                  JSTypeSourceFactory.createTypeSource(elementAtOffset, false),
                                                                  JSContext.UNKNOWN);
                myTypeProcessor.process(type, myContext, elementAtOffset);
                return true;
              }
            }
          }
        }
      }
    }
    return false;
  }

  @Nullable
  private static String getElementQName(JSNamedElement psiElement) {
    String name = null;

    // The qualified name is preferred, falling back to the simple name. The result is null only if
    // both are null.
    if (psiElement instanceof JSQualifiedNamedElement) {
      name = ((JSQualifiedNamedElement)psiElement).getQualifiedName();
    }

    if (name == null) {
      name = psiElement.getName();
    }
    return name;
  }

  protected void addTypeFromObjectLiteralExpression(final JSObjectLiteralExpression expression, boolean evaluatePropertyTypes) {
    final JSApplyContextElement peek = myContext.peekJSElementToApply();
    if (peek instanceof JSApplyPropertyElement) {
      myContext.processWithoutTopJSElementToApply(() -> {
        // A rest destructuring element takes the whole literal type and then applies the property
        // step to it. Any other property element looks up the single named property, and a missing
        // property adds no type.
        if (peek instanceof JSApplyDestructuringPropertyElement && ((JSApplyDestructuringPropertyElement)peek).getProperty().isRest()) {
          final JSType recordType = getObjectLiteralType(expression, evaluatePropertyTypes);
          JSApplyContextUtil.processProperty((JSApplyPropertyElement)peek, recordType, (newType, newElement) -> addType(newType, newElement));
        } else {
          final JSProperty property = expression.findProperty(((JSApplyPropertyElement)peek).getName());
          if (property != null) addTypeFromProperty(property);
        }
      });
    }
    else {
      final JSType recordType = getObjectLiteralType(expression, evaluatePropertyTypes);
      addType(recordType, expression);
    }
  }

  @NotNull
  protected JSType getObjectLiteralType(final JSObjectLiteralExpression expression, boolean evaluatePropertyTypes) {
    // ActionScript object literals are always typed as a plain Object. No members are collected,
    // and evaluatePropertyTypes is ignored.
    if (DialectDetector.isActionScript(expression)) {
      return new JSObjectType(JSTypeSourceFactory.createTypeSource(expression, false), JSTypeContext.UNKNOWN);
    }
    // TypeScript always evaluates property types, whatever the caller passed.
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
        final JSRecordType.PropertySignature member = getTypeMemberFromSimplePropertyValue((JSProperty)property, evaluatePropertyTypes);
        if (member != null) {
          // A member with an invalid name is left out of the record. The property's widened type
          // still reaches the string indexer when it has no computed name.
          if (member.hasValidName()) {
            propertyMembers.put(member.getMemberName(), member);
          }
        }

        boolean hasComputedName = false;
        if (property instanceof JSComputedPropertyNameOwner) {
          final ES6ComputedName computedPropertyName = ((JSComputedPropertyNameOwner)property).getComputedPropertyName();
          if (computedPropertyName != null) {
            hasComputedName = true;
            hasComputedProps = true;
            // Computed names whose type is neither string nor number still set hasComputedProps,
            // but they add nothing to either indexer. Without evaluatePropertyTypes no computed
            // name contributes.
            if (evaluatePropertyTypes) {
              final JSExpression jsExpression = computedPropertyName.getExpression();
              final JSType propNameType = getExpressionTypeInContext(jsExpression);
              final JSType propNameValuableType = JSTypeUtils.getValuableType(propNameType);
              if (propNameValuableType instanceof JSStringType) {
                ContainerUtil.addIfNotNull(syntheticStringIndexerTypes, getWidenedPropertyType((JSProperty)property));
              }
              // A number key also feeds the string indexer, because numeric keys are strings at
              // runtime.
              if (propNameValuableType instanceof JSNumberType) {
                final JSType widenedPropertyType = getWidenedPropertyType((JSProperty)property);
                ContainerUtil.addIfNotNull(syntheticNumericIndexerTypes, widenedPropertyType);
                ContainerUtil.addIfNotNull(syntheticStringIndexerTypes, widenedPropertyType);
              }
            }
          }
        }
        if (!hasComputedName) {
          ContainerUtil.addIfNotNull(syntheticStringIndexerTypes, getWidenedPropertyType((JSProperty)property));
        }
      }
      else if (property instanceof JSSpreadExpression) {
        final JSType _spreadType = ((JSSpreadExpression)property).getInnerExpressionType();
        JSType spreadType = JSTypeUtils.getValuableType(_spreadType);
        if (spreadType == null) continue;

        // A spread of an any-typed value ends the scan early. Properties collected so far and any
        // that follow are dropped from the result.
        if (spreadType instanceof JSAnyType) {
          final JSTypeSource source = spreadType.getSource();
          // In TypeScript the whole literal takes the spread's any type.
          if (spreadType.isTypeScript()) {
            return spreadType;
          }
          PsiElement sourceElement = spreadType.getSourceElement();
          if (sourceElement == null) sourceElement = property;

          // In JavaScript the literal becomes a record with only a string index signature whose
          // value is the any type. The member source falls back to the spread element when the
          // type has no source element.
          return new JSRecordTypeImpl(source, Collections.singletonList(
            new JSRecordTypeImpl.IndexSignatureImpl(new JSStringType(true, source, JSTypeContext.INSTANCE), spreadType,
                                                    JSRecordMemberSourceFactory.createSource(sourceElement), false)));
        }

        if (JSTypeUtils.hasForeignGenericParameter(spreadType) ||
            spreadType instanceof JSEvaluableOnlyType && spreadType.isJavaScript()) {
          // kept unexpanded and intersected with the literal type below
          unexpandedTypes.add(spreadType);
          continue;
        }

        for (JSRecordType.TypeMember member : spreadType.asRecordType().getTypeMembers()) {
          if (member instanceof JSRecordType.PropertySignature) {
            // Private `#` members of the spread type are not copied into the literal.
            if (member instanceof PsiElement && JSUtils.isPrivateSharpItem(((PsiElement)member))) {
              continue;
            }
            // Later spreads overwrite earlier same-named properties, matching runtime spread
            // order. The exception is an optional spread member, which is merged with the existing
            // one instead.
            propertyMembers.put(((JSRecordType.PropertySignature)member).getMemberName(),
                                mergeIfOptional(typeSource, propertyMembers, (JSRecordType.PropertySignature)member));
          } else if (!((spreadType.getSourceElement() instanceof TypeScriptEnum) && (member instanceof JSRecordType.IndexSignature))) {
            addMember(nonPropertyMembers, member); // index signatures of an enum are not spread
          }
        }
      }
    }

    // Synthetic indexers are added only when at least one computed name exists. The string indexer
    // then unions the widened types of all plainly named properties and of computed properties
    // keyed by string or number. For example, `{a: 1, [k]: "x"}` with `k: string` gives `[key:
    // string]: number | string`.
    if (hasComputedProps && syntheticStringIndexerTypes.size() > 0) {
      addMember(nonPropertyMembers, new JSRecordTypeImpl.IndexSignatureImpl(new JSStringType(true, typeSource, JSTypeContext.INSTANCE),
                                                                           JSCompositeTypeImpl.optimizeTypeIfComposite(
                                                                             JSCompositeTypeFactory.createUnionType(typeSource,
                                                                                                                    syntheticStringIndexerTypes)),
                                                                           (PsiElement)null, true));
    }
    if (hasComputedProps && syntheticNumericIndexerTypes.size() > 0) {
      addMember(nonPropertyMembers, new JSRecordTypeImpl.IndexSignatureImpl(new JSNumberType(true, typeSource, JSTypeContext.INSTANCE),
                                                                            JSCompositeTypeImpl.optimizeTypeIfComposite(
                                                                              JSCompositeTypeFactory.createUnionType(typeSource,
                                                                                                                     syntheticNumericIndexerTypes)),
                                                                            (PsiElement)null, true));
    }
    // Non-property members come first. Property order follows the HashMap, not the source.
    final JSFreshObjectLiteralTypeImpl literalType = new JSFreshObjectLiteralTypeImpl(typeSource,
                                                                                      ContainerUtil.concat(nonPropertyMembers,
                                                                                              new ArrayList<>(propertyMembers.values())));

    // With no unexpanded spreads the fresh literal type is returned as is. Otherwise it joins the
    // unexpanded types in an intersection, but only when it has members, so `{...t}` yields just
    // `t`.
    if (unexpandedTypes.size() == 0) return literalType;
    if (literalType.hasMembers()) {
      unexpandedTypes.add(literalType);
    }
    final JSType type = JSCompositeTypeFactory.createIntersectionType(unexpandedTypes, typeSource, true);
    return type;
  }

  @NotNull
  private static JSRecordType.PropertySignature mergeIfOptional(@NotNull JSTypeSource typeSource,
                                                @NotNull Map<String, JSRecordType.PropertySignature> propertyMembers,
                                                @NotNull JSRecordType.PropertySignature member) {
    final String memberName = member.getMemberName();
    // A merge happens only when the name is already present and the incoming member is optional.
    // The merged type is the common type of both, with a missing type read as any. The result is
    // optional only if both were optional, and const if either was. For example, `{a: 1, ...x}`
    // with `x: {a?: string}` keeps `a` required, with a type covering both.
    if (propertyMembers.containsKey(memberName) && member.isOptional()) {
      JSRecordType.PropertySignature oldMember = propertyMembers.get(memberName);
      member = new JSRecordTypeImpl.PropertySignatureImpl(memberName, JSCompositeTypeImpl.getCommonType(
        ObjectUtils.coalesce(oldMember.getJSType(), JSAnyType.get(typeSource)),
        ObjectUtils.coalesce(member.getJSType(), JSAnyType.get(typeSource)),
        typeSource, true), oldMember.isOptional() && member.isOptional(), oldMember.isConst() || member.isConst());
    }
    return member;
  }

  /**
   * An index signature replaces an existing one of the same kind, so each kind appears at most
   * once and the last one wins. Every other member is appended.
   */
  private static void addMember(ArrayList<JSRecordType.TypeMember> nonPropertyMembers, JSRecordType.TypeMember member) {
    boolean memberSet = false;
    if (member instanceof JSRecordType.IndexSignature) {
      for (int i = 0; i < nonPropertyMembers.size(); i++) {
        final JSRecordType.TypeMember propertyMember = nonPropertyMembers.get(i);
        if (propertyMember instanceof JSRecordType.IndexSignature) {
          if (((JSRecordType.IndexSignature)propertyMember).getIndexSignatureKind() == ((JSRecordType.IndexSignature)member).getIndexSignatureKind()) {
            nonPropertyMembers.set(i, member);
            memberSet = true;
          }
        }
      }
    }
    if (!memberSet) {
      nonPropertyMembers.add(member);
    }
  }

  @Nullable
  protected JSType getWidenedPropertyType(@NotNull JSProperty property) {
    // Widening keeps indexer types general, so a property `1` contributes number rather than the
    // literal `1`.
    return JSTypeUtils.widenLiteralTypes(property.getJSType());
  }
}
