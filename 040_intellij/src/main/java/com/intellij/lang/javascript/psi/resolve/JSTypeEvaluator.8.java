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
@NotNull
  protected final JSTypeProcessorWrapper myTypeProcessor;

  @Nullable
  private static String detectTypeByExpression(@NotNull JSExpression rawqualifier) {
    if (rawqualifier == null) {
      $$$reportNull$$$0(121);
    }
    // A literal behind a sign is a number, for example -1 or +2.
    if (rawqualifier instanceof JSPrefixExpression && JSSymbolUtil.isLiteralOrLiteralWithSign(rawqualifier)) {
      return "number";
    }
    if (rawqualifier instanceof JSLiteralExpression) {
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
          if (kind.isNumeric()) return "number";
          // An XML literal falls through to the AST check below. Any other unhandled kind has no
          // type name.
          if (kind != JSLiteralExpressionKind.XML) return null;
      }
    }
    final ASTNode childNode = rawqualifier.getNode().getFirstChildNode();
    final IElementType constantType = childNode != null ? childNode.getElementType() : null;
    return constantType == JSTokenTypes.XML_START_TAG_START
           ? "XML"
           : constantType == JSTokenTypes.XML_START_TAG_LIST
             ? "XMLList"
             : constantType == JSTokenTypes.UNDEFINED_KEYWORD && !DialectDetector.isActionScript(rawqualifier)
               ? "undefined"
               : null;
  }

  @Nullable
  private static String getConstantLiteralText(@NotNull JSExpression jsExpression) {
    if (jsExpression == null) {
      $$$reportNull$$$0(122);
    }
    String prefix = null;
    // Only a minus sign is kept. "+5" yields "5" and "-5" yields "-5".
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
      // A literal's string value is returned as is, without the sign prefix.
      if (value != null) return value;
    }
    // A template with substitutions has no constant text.
    if (jsExpression instanceof JSStringTemplateExpression &&
        ((JSStringTemplateExpression)jsExpression).getArguments().length > 0) {
      return null;
    }
    final ASTNode node = jsExpression.getNode();
    final ASTNode childNode = node.getFirstChildNode();
    final String text = childNode.getText();
    // The sign is not prepended to empty text.
    if (prefix != null && text.length() > 0) {
      return prefix + text;
    }

    return text;
  }

  private boolean addAdditionalTypes(@NotNull final JSReferenceExpression localQualifier, @NotNull final JSReferenceExpression qualifier) {
    if (localQualifier == null) {
      $$$reportNull$$$0(123);
    }
    if (qualifier == null) {
      $$$reportNull$$$0(124);
    }
    // None of these library-specific types are added in TypeScript.
    if (DialectDetector.isTypeScript(localQualifier)) return false;

    boolean hasSomeType = false;

    if (JSSymbolUtil.isAccurateReferenceExpressionName(localQualifier, "$") ||
        JSSymbolUtil.isAccurateReferenceExpressionName(localQualifier, "jQuery") ||
        JSSymbolUtil.isAccurateReferenceExpressionName(localQualifier, "jQuery", "$")
       ) {
      final JSApplyContextElement peek = myContext.peekJSElementToApply();
      Runnable addTypeRunnable = () -> addJQueryType(localQualifier);

      // A pending call on the context stack is set aside so it is not applied to the added type.
      if (peek instanceof JSApplyCallElement) {
        myContext.processWithoutTopJSElementToApply(addTypeRunnable);
      }
      else {
        addTypeRunnable.run();
      }
      hasSomeType = true;
    }

    // An element reached through $ or jQuery is typed as HTMLElement.
    if (JSSymbolUtil.isAccurateReferenceExpressionName(qualifier, "$") ||
        JSSymbolUtil.isAccurateReferenceExpressionName(qualifier, "jQuery")) {
      final JSApplyContextElement peek = myContext.peekJSElementToApply();
      Runnable addTypeRunnable = () -> {
        JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(localQualifier, false);
        addType(
          JSNamedTypeFactory.createType("HTMLElement", typeSource, JSContext.UNKNOWN),
          localQualifier
        );
      };

      if (peek instanceof JSApplyCallElement) {
        myContext.processWithoutTopJSElementToApply(addTypeRunnable);
      }
      else {
        addTypeRunnable.run();
      }
      hasSomeType = true;
    } else if ("getComponentById".equals(qualifier.getReferenceName())) {
      hasSomeType |= tryAddBindowsType(qualifier);
    }

    return hasSomeType;
  }

  private void addJQueryType(@NotNull PsiElement source) {
    if (source == null) {
      $$$reportNull$$$0(125);
    }
    JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(source, false);
    addType(JSNamedTypeFactory.createType("jQuery", typeSource, JSContext.UNKNOWN), source, true);
  }

  private boolean tryAddBindowsType(JSReferenceExpression qualifier) {
    final PsiElement element = qualifier.getParent();

    if (!(element instanceof JSCallExpression)) return false;

    final JSArgumentList argumentList = ((JSCallExpression)element).getArgumentList();
    if (argumentList == null) return false;

    final JSExpression[] expressions = argumentList.getArguments();

    // The component id must be a literal first argument. Its text is unquoted and used as the
    // lookup key.
    if (expressions.length == 0 || !(expressions[0] instanceof JSLiteralExpression)) {
      return false;
    }
    final String val = StringUtil.unquoteString(expressions[0].getText());
    final PsiElement context = qualifier.getContainingFile().getContext();

    // Only code whose file has a context element inside a Bindows XML file is handled.
    if (context != null) {
      final PsiFile containingFile = context.getContainingFile();

      if (JSTagContextBuilder.isBindowsXml(containingFile)) {
        final JSIndexContent content = JSIndexContent.get(containingFile);
        final Collection<JSImplicitElementsIndex.JSElementProxy> proxies = content.getImplicitElements().get(val);
        if (proxies != null) {
          for (JSImplicitElementsIndex.JSElementProxy proxy : proxies) {
            PsiElement elementAtOffset = proxy.toOffsetBasedImplicitElement(containingFile).getElementAtOffset();
            if (elementAtOffset == null) continue;
            final XmlTag tag = PsiTreeUtil.getParentOfType(elementAtOffset, XmlTag.class);
            if (tag != null) {
              final JSType type = JSNamedTypeFactory
                .createType(JSTagContextBuilder.getTypeName(tag), JSTypeSourceFactory.createTypeSource(elementAtOffset, false), JSContext.UNKNOWN);
              myTypeProcessor.process(type, myContext, elementAtOffset);

              // The first proxy that lies inside an XML tag decides the type. Later ones are
              // ignored.
              return true;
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

    if (psiElement instanceof JSQualifiedNamedElement) {
      name = ((JSQualifiedNamedElement)psiElement).getQualifiedName();
    }
    // Falls back to the plain name when the element is not qualified or has no qualified name.
    if (name == null) name = psiElement.getName();
    return name;
  }

  protected void addTypeFromObjectLiteralExpression(JSObjectLiteralExpression expression, boolean evaluatePropertyTypes) {
    final JSApplyContextElement peek = myContext.peekJSElementToApply();

    // A pending property access on the context stack only needs that one property's type. The
    // element is popped while processing so nested evaluation does not apply it a second time.
    if (peek instanceof JSApplyPropertyElement) {
      myContext.processWithoutTopJSElementToApply(() -> {
        // A rest element in destructuring takes the remaining properties, so the whole literal
        // type is passed on instead of a single property.
        if (peek instanceof JSApplyDestructuringPropertyElement &&
            ((JSApplyDestructuringPropertyElement)peek).getProperty().isRest()) {
          JSType recordType = getObjectLiteralType(expression, evaluatePropertyTypes);
          JSApplyContextUtil.processProperty((JSApplyPropertyElement)peek, recordType, (newType, newElement) ->
          addType(newType, newElement));
        } else {
          JSProperty property = expression.findProperty(((JSApplyPropertyElement)peek).getName());

          if (property != null) {
            addTypeFromProperty(property);
          }
        }
      });
    }
    else {
      JSType recordType = getObjectLiteralType(expression, evaluatePropertyTypes);
      addType(recordType, expression);
    }
  }

  @NotNull
  protected JSType getObjectLiteralType(JSObjectLiteralExpression expression, boolean evaluatePropertyTypes) {
    // ActionScript object literals evaluate to a plain Object type with no members.
    if (DialectDetector.isActionScript(expression)) return new JSObjectType(JSTypeSourceFactory.createTypeSource(expression, false), JSTypeContext.UNKNOWN);
    // TypeScript always evaluates member types, whatever the caller asked for.
    if (DialectDetector.isTypeScript(expression)) evaluatePropertyTypes = true;

    JSElement[] properties = expression.getPropertiesIncludingSpreads();
    final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(expression, true);
    Map<String, JSRecordType.PropertySignature> propertyMembers = new HashMap<>();
    ArrayList<JSRecordType.TypeMember> nonPropertyMembers = new ArrayList<>();
    List<JSType> syntheticStringIndexerTypes = new SmartList<>();
    List<JSType> syntheticNumericIndexerTypes = new SmartList<>();
    List<JSType> unexpandedTypes = new ArrayList<>();
    boolean hasComputedProps = false;

    for(JSElement property: properties) {
      if (property instanceof JSProperty) {
        JSRecordType.PropertySignature member = getTypeMemberFromSimplePropertyValue((JSProperty)property, evaluatePropertyTypes);
        // A later property with the same valid name overwrites the earlier one. Members with
        // invalid names are left out of the map but still feed the indexer unions.
        if (member != null && member.hasValidName()) propertyMembers.put(member.getMemberName(), member);

        boolean hasComputedName = false;

        if (property instanceof JSComputedPropertyNameOwner) {
          ES6ComputedName computedPropertyName = ((JSComputedPropertyNameOwner)property).getComputedPropertyName();

          if (computedPropertyName != null) {
            hasComputedName = true;
            hasComputedProps = true;
            if (evaluatePropertyTypes) {
              JSExpression jsExpression = computedPropertyName.getExpression();
              final JSType propNameType = getExpressionTypeInContext(jsExpression);
              final JSType propNameValuableType = JSTypeUtils.getValuableType(propNameType);
              if (propNameValuableType instanceof JSStringType) {
                ContainerUtil.addIfNotNull(syntheticStringIndexerTypes, getWidenedPropertyType((JSProperty)property));
              }

              // A numeric computed key is also reachable as a string key, so its widened type goes
              // into both the numeric and the string indexer unions.
              if (propNameValuableType instanceof JSNumberType) {
                JSType widenedPropertyType = getWidenedPropertyType((JSProperty)property);
                ContainerUtil.addIfNotNull(syntheticNumericIndexerTypes, widenedPropertyType);
                ContainerUtil.addIfNotNull(syntheticStringIndexerTypes, widenedPropertyType);
              }
            }
          }
        }
        // A property without a computed name still feeds the string indexer union. That union is
        // only emitted when at least one computed property exists (see the checks after the loop).
        if (!hasComputedName) ContainerUtil.addIfNotNull(syntheticStringIndexerTypes, getWidenedPropertyType((JSProperty)property));
      }
      else if (property instanceof JSSpreadExpression) {
        JSType spreadType = JSTypeUtils.getValuableType(((JSSpreadExpression)property).getInnerExpressionType());
        if (spreadType != null) {
          if (spreadType instanceof JSAnyType) {
            final JSTypeSource source = spreadType.getSource();

            // A spread of an any-typed value ends the whole evaluation early: TypeScript returns
            // the any type itself, and other dialects return a record with only a string index
            // signature of that type, so every member collected before or after is dropped.
            if (spreadType.isTypeScript()) return spreadType; // in TS simply propagate any type
            PsiElement sourceElement = spreadType.getSourceElement();

            if (sourceElement == null) sourceElement = property;
            return new JSRecordTypeImpl(
              source,
              Collections
                .singletonList(
                  new JSRecordTypeImpl.IndexSignatureImpl(
                    new JSStringType(true, source, JSTypeContext.INSTANCE),
                    spreadType,
                    JSRecordMemberSourceFactory.createSource(sourceElement),
                    false
                  )
                )
            );
          }
          else if (JSTypeUtils.hasForeignGenericParameter(spreadType) ||
                   spreadType instanceof JSEvaluableOnlyType && spreadType.isJavaScript()) {
            // Spreads whose members cannot be listed here are kept whole and intersected with the
            // literal type at the end.
            unexpandedTypes.add(spreadType);
          }
          else {
            // Spread members are written into the same map as literal properties, so a later
            // spread or property with the same name replaces an earlier one. Index signatures from
            // a spread enum are skipped; other non-property members go through addMember.
            for(JSRecordType.TypeMember member: spreadType.asRecordType().getTypeMembers()) {
              if (member instanceof JSRecordType.PropertySignature) {
                propertyMembers.put(
                  ((JSRecordType.PropertySignature)member).getMemberName(),
                  mergeIfOptional(typeSource, propertyMembers, (JSRecordType.PropertySignature)member)
                );
              } else if (!(spreadType.getSourceElement() instanceof TypeScriptEnum) || !(member instanceof JSRecordType.IndexSignature)){
                addMember(nonPropertyMembers, member);
              }
            }
          }
        }
      }
    }

    // The synthetic index signatures are the union of the widened types gathered above. They are
    // added through addMember, so they replace any index signature of the same kind taken from a
    // spread.
    if (hasComputedProps && syntheticStringIndexerTypes.size() > 0) addMember(nonPropertyMembers, new JSRecordTypeImpl.IndexSignatureImpl(new JSStringType(true, typeSource, JSTypeContext.INSTANCE), JSCompositeTypeImpl.optimizeTypeIfComposite(JSCompositeTypeFactory.createUnionType(typeSource, syntheticStringIndexerTypes)), (PsiElement)null, true));
    if (hasComputedProps && syntheticNumericIndexerTypes.size() > 0) addMember(nonPropertyMembers, new JSRecordTypeImpl.IndexSignatureImpl(new JSNumberType(true, typeSource, JSTypeContext.INSTANCE), JSCompositeTypeImpl.optimizeTypeIfComposite(JSCompositeTypeFactory.createUnionType(typeSource, syntheticNumericIndexerTypes)), (PsiElement)null, true));

    // Non-property members come first. Property members follow in hash map order, not source
    // order.
    JSFreshObjectLiteralTypeImpl literalType = new JSFreshObjectLiteralTypeImpl(
      typeSource,
      ContainerUtil.concat(nonPropertyMembers, new ArrayList<>(propertyMembers.values()))
    );

    // With no unexpanded spreads, the fresh literal type is the result.
    if (unexpandedTypes.size() == 0) return literalType;

    // The literal part joins the intersection only when it has members. For example, {...t} with a
    // foreign generic t yields just the intersection of t.
    if (literalType.hasMembers()) unexpandedTypes.add(literalType);
    return JSCompositeTypeFactory.createIntersectionType(unexpandedTypes, typeSource, true);
  }

  @NotNull
  private static JSRecordType.PropertySignature mergeIfOptional(@NotNull JSTypeSource typeSource,
                                                                @NotNull Map<String, JSRecordType.PropertySignature> propertyMembers,
                                                                @NotNull JSRecordType.PropertySignature member) {
    if (typeSource == null) {
      $$$reportNull$$$0(129);
    }
    if (propertyMembers == null) {
      $$$reportNull$$$0(130);
    }
    if (member == null) {
      $$$reportNull$$$0(131);
    }
    String memberName = member.getMemberName();
    // An optional spread member may be missing at run time, so the earlier value of that name can
    // survive. The merged member gets the common type of both, with a null type read as any. It is
    // optional only if both are optional and const if either is.
    if (propertyMembers.containsKey(memberName) && member.isOptional()) {
      JSRecordType.PropertySignature oldMember = propertyMembers.get(memberName);

      member = new JSRecordTypeImpl.PropertySignatureImpl(
        memberName,
        JSCompositeTypeImpl.getCommonType(
          ObjectUtils.coalesce(oldMember.getJSType(), JSAnyType.get(typeSource)),
          ObjectUtils.coalesce(member.getJSType(), JSAnyType.get(typeSource)), typeSource,
          true
        ),
        oldMember.isOptional() && member.isOptional(),
        oldMember.isConst() || member.isConst()
      );
    }

    JSRecordType.PropertySignature signature = member;
    if (signature == null) {
      $$$reportNull$$$0(132);
    }
    return signature;
  }

  private static void addMember(ArrayList<JSRecordType.TypeMember> nonPropertyMembers, JSRecordType.TypeMember member) {
    boolean memberSet = false;

    // An index signature replaces every existing one of the same kind, so the last one added wins.
    // Any other member is always appended.
    if (member instanceof JSRecordType.IndexSignature) {
      for(int i = 0; i < nonPropertyMembers.size(); i++) {
        JSRecordType.TypeMember propertyMember = nonPropertyMembers.get(i);

        if (propertyMember instanceof JSRecordType.IndexSignature &&
            ((JSRecordType.IndexSignature)propertyMember).getIndexSignatureKind() == ((JSRecordType.IndexSignature)member).getIndexSignatureKind()) {
          nonPropertyMembers.set(i, member);
          memberSet = true;
        }
      }
    }

    if (!memberSet) nonPropertyMembers.add(member);
  }

  @Nullable
  protected JSType getWidenedPropertyType(@NotNull JSProperty property) {
    if (property == null) {
      $$$reportNull$$$0(133);
    }
    return JSTypeUtils.widenLiteralTypes(property.getJSType());
  }
}
