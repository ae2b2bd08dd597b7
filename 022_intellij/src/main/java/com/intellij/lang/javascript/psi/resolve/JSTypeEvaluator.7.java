package com.intellij.lang.javascript.psi.resolve;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.ecmascript6.psi.ES6FunctionProperty;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSNumberParser;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.index.JSImplicitElementsIndex;
import com.intellij.lang.javascript.index.JSIndexContent;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmptyExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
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
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextUtil;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyPropertyElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSBooleanLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSFreshObjectLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSRecordMemberSourceFactory;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.containers.ContainerUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeEvaluator {
  protected final JSEvaluateContext myContext;
  protected final JSTypeProcessor myTypeProcessor;
  @Nullable
  public static JSType getTypeFromConstant(@NotNull JSExpression rawqualifier) {
    if (rawqualifier == null) $$$reportNull$$$0(106);
    if (rawqualifier instanceof JSEmptyExpression) {
      return createConstantNamedType("undefined", rawqualifier);
    }

    String type = detectTypeByExpression(rawqualifier);

    // ActionScript splits numeric literals by their text: one without a '.' becomes "int" (for
    // example "42"), and one with a '.' stays "number" (for example "4.2"). This returns before
    // the literal-type handling below, so ActionScript never gets numeric literal types.
    if ("number" == type && DialectDetector.isActionScript(rawqualifier)) {
      final String text = getConstantLiteralText(rawqualifier);
      if (text != null && text.indexOf('.') == -1) {
        return createConstantNamedType("int", rawqualifier);
      }
      return createConstantNamedType(type, rawqualifier);
    }
    // The literal must be a BigInt literal and the dialect must support the BIG_INT feature;
    // otherwise it stays "number".
    if ("number" == type && isBigIntLiteral(rawqualifier)) {
      return createConstantNamedType("BigInt", rawqualifier);
    }

    // XML and XMLList literals get no type at all in TypeScript or JSX.
    if ((("XMLList" == type || "XML" == type) && (DialectDetector.isTypeScript(rawqualifier) || DialectDetector.isJSX(rawqualifier)))) {
      return null;
    }

    // String literals get a literal type in every dialect. Number and boolean literals get one
    // only in TypeScript; elsewhere they fall through to the named type at the end.
    if (type == "string" || (DialectDetector.isTypeScript(rawqualifier) && (type == "number" || type == "boolean"))) {
      final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true, false);
      // Outside TypeScript, a string longer than 4096 characters gets the plain string type
      // instead of a literal type.
      if (type == "string" && !DialectDetector.isTypeScript(rawqualifier) && rawqualifier.getTextLength() > 4096) {
        return new JSStringType(true, typeSource, JSTypeContext.INSTANCE);
      }
      String literalText = getConstantLiteralText(rawqualifier);
      if (literalText == null) literalText = "";

      // Drops the first and last characters, which are the quotes: 'abc' gives abc. The length
      // check keeps substring in range. A template literal's first child is its one-character
      // opening backquote, so it fails this check and falls through to the named string type.
      if (type == "string" && literalText.length() >= 2) {
        String literal = literalText.substring(1, literalText.length() - 1);
        return new JSStringLiteralTypeImpl(literal, true, typeSource);
      }
      else if (type == "boolean" && ("true".equals(literalText) || "false".equals(literalText))) {
        return new JSBooleanLiteralTypeImpl("true".equals(literalText), true, typeSource);
      }
      else if (type == "number" && literalText.length() > 0) {
        // The text may carry a leading minus from getConstantLiteralText, for example "-5". If
        // parsing fails, the named "number" type is used instead.
        Double literal = JSNumberParser.tryParseNumericValue(literalText, true);
        if (literal != null) {
          return new JSNumberLiteralTypeImpl(literal, true, typeSource, literalText);
        }
      }
    }

    // A null result means the expression is not one of the recognised constant forms.
    return type == null ? null : createConstantNamedType(type, rawqualifier);
  }

  private static boolean isBigIntLiteral(@NotNull JSExpression rawqualifier) {
    if (rawqualifier == null) $$$reportNull$$$0(107);
    return rawqualifier instanceof JSLiteralExpression &&
           ((JSLiteralExpression)rawqualifier).isBigInteger() &&
           DialectDetector.hasFeature(rawqualifier, JSLanguageFeature.BIG_INT);
  }

  @NotNull
  private static JSType createConstantNamedType(@NotNull String name, @NotNull JSExpression rawqualifier) {
    if (name == null) $$$reportNull$$$0(108);
    if (rawqualifier == null) $$$reportNull$$$0(109);
    JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true, false);
    final JSType type = JSNamedTypeFactory.createType(name, typeSource, JSContext.INSTANCE);
    if (type == null) $$$reportNull$$$0(110);
    return type;
  }

  @Nullable
  private static String detectTypeByExpression(@NotNull JSExpression rawqualifier) {
    if (rawqualifier == null) $$$reportNull$$$0(111);
    // A literal with a leading sign, such as -1 or +1, is a prefix expression whose first child is
    // the operator and not a literal token. It is therefore treated as a number up front.
    if (rawqualifier instanceof JSPrefixExpression && JSSymbolUtil.isLiteralOrLiteralWithSign(rawqualifier)) {
      return "number";
    }
    // The kind is decided by the first child token of the expression only.
    final ASTNode childNode = rawqualifier.getNode().getFirstChildNode();
    IElementType constantType = childNode != null ? childNode.getElementType() : null;

    String type = null;
    if (constantType == JSTokenTypes.STRING_LITERAL || constantType == JSTokenTypes.SINGLE_QUOTE_STRING_LITERAL
        || constantType == JSTokenTypes.BACKQUOTE) {
      type = "string";
    }
    else if (constantType == JSTokenTypes.NUMERIC_LITERAL) {
      type = "number";
    }
    else if (constantType == JSTokenTypes.REGEXP_LITERAL) {
      type = "RegExp";
    }
    else if (constantType == JSTokenTypes.XML_START_TAG_START) {
      type = "XML";
    }
    else if (constantType == JSTokenTypes.XML_START_TAG_LIST) {
      type = "XMLList";
    }
    else if (constantType == JSTokenTypes.TRUE_KEYWORD || constantType == JSTokenTypes.FALSE_KEYWORD) {
      type = "boolean";
    }
    else if (constantType == JSTokenTypes.NULL_KEYWORD && !DialectDetector.isActionScript(rawqualifier)) {
      type = "null";
    }
    else if (constantType == JSTokenTypes.UNDEFINED_KEYWORD && !DialectDetector.isActionScript(rawqualifier)) {
      type = "undefined";
    }
    return type;
  }


  @Nullable
  private static String getConstantLiteralText(@NotNull JSExpression jsExpression) {
    if (jsExpression == null) $$$reportNull$$$0(112);
    String prefix = null;
    // Only a minus sign is kept, so "+3" yields "3" and "-3" yields "-3".
    if (jsExpression instanceof JSPrefixExpression) {
      final IElementType sign = ((JSPrefixExpression)jsExpression).getOperationSign();
      if (sign == JSTokenTypes.MINUS) {
        prefix = "-";
      }
      jsExpression = ((JSPrefixExpression)jsExpression).getExpression();
    }
    if (jsExpression == null) return null;
    final ASTNode childNode = jsExpression.getNode().getFirstChildNode();
    String text = childNode.getText();
    if (prefix != null && text.length() > 0) {
      return prefix + text;
    }
    return text;
  }

  private boolean addAdditionalTypes(@NotNull JSReferenceExpression localQualifier, @NotNull final JSReferenceExpression qualifier) {
    if (localQualifier == null) $$$reportNull$$$0(113);
    if (qualifier == null) $$$reportNull$$$0(114);
    // TypeScript gets none of these library-specific guesses.
    if (DialectDetector.isTypeScript(localQualifier)) return false;
    boolean hasSomeType = false;
    // The local qualifier named $ or jQuery (or $ qualified by jQuery) evaluates to a jQuery
    // object.
    if (JSSymbolUtil.isAccurateReferenceExpressionName(localQualifier, "$") ||
        JSSymbolUtil.isAccurateReferenceExpressionName(localQualifier, "jQuery") ||
        JSSymbolUtil.isAccurateReferenceExpressionName(localQualifier, "jQuery", "$")) {
      final JSApplyContextElement peek = myContext.peekJSElementToApply();
      final Runnable addTypeRunnable = () -> addJQueryType(localQualifier);

      // When the top pending element is a call, it is set aside while the type is added so that
      // the call is not applied to the added type.
      if (peek instanceof JSApplyCallElement) {
        myContext.processWithoutTopJSElementToApply(addTypeRunnable);
      } else {
        addTypeRunnable.run();
      }
      hasSomeType = true;
    }

    // An element reached through $ or jQuery is typed as HTMLElement. Only when that does not
    // match is the getComponentById lookup tried.
    if (JSSymbolUtil.isAccurateReferenceExpressionName(qualifier, "$") || JSSymbolUtil.isAccurateReferenceExpressionName(qualifier, "jQuery")) {
      final JSApplyContextElement peek = myContext.peekJSElementToApply();
      final Runnable addTypeRunnable = () -> {
        final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(localQualifier, false);
        addType(JSNamedTypeFactory.createType("HTMLElement", typeSource, JSContext.UNKNOWN), localQualifier);
      };

      if (peek instanceof JSApplyCallElement) {
        myContext.processWithoutTopJSElementToApply(addTypeRunnable);
      } else {
        addTypeRunnable.run();
      }

      hasSomeType = true;
    } else if("getComponentById".equals(qualifier.getReferenceName())) {
      hasSomeType |= tryAddBindowsType(qualifier);
    }
    // True when at least one type was handed to the processor.
    return hasSomeType;
  }

  private void addJQueryType(@NotNull final PsiElement source) {
    if (source == null) $$$reportNull$$$0(115);
    final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(source, false);
    addType(JSNamedTypeFactory.createType("jQuery", typeSource, JSContext.UNKNOWN), source);
  }

  /**
   * Needs a call whose first argument is a literal. That argument, unquoted, is looked up among
   * the implicit elements of the Bindows XML file that hosts this fragment.
   */
  private boolean tryAddBindowsType(JSReferenceExpression qualifier) {
    PsiElement element = qualifier.getParent();

    if (!(element instanceof JSCallExpression)) {
      return false;
    }

    JSArgumentList argumentList = ((JSCallExpression)element).getArgumentList();
    if (argumentList == null) {
      return false;
    }

    JSExpression[] expressions = argumentList.getArguments();
    if (expressions.length == 0 || !(expressions[0] instanceof JSLiteralExpression)) {
      return false;
    }

    String val = StringUtil.unquoteString(expressions[0].getText());
    PsiElement contextElement = qualifier.getContainingFile().getContext();

    if (contextElement != null) {
      final PsiFile containingFile = contextElement.getContainingFile();
      if (JSTagContextBuilder.isBindowsXml(containingFile)) {
        JSIndexContent content = JSIndexContent.get(containingFile);
        Collection<JSImplicitElementsIndex.JSElementProxy> proxies = content.getImplicitElements().get(val);

        if (proxies != null) {
          // The first proxy that resolves inside an XmlTag decides the type, and later proxies are
          // ignored.
          for (JSImplicitElementsIndex.JSElementProxy proxy: proxies) {
            final PsiElement elementAtOffset = proxy.toOffsetBasedImplicitElement(containingFile).getElementAtOffset();
            if (elementAtOffset != null) {
              XmlTag tag = PsiTreeUtil.getParentOfType(elementAtOffset, XmlTag.class);
              if (tag != null) {
                JSType type = JSNamedTypeFactory.createType(
                  JSTagContextBuilder.getTypeName(tag),
                  JSTypeSourceFactory.createTypeSource(elementAtOffset, false),
                  JSContext.UNKNOWN
                );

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

     // The qualified name is preferred; the plain name is used when there is none.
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
    // When a destructuring property is pending, only the part of the literal it selects is added.
    // The pending element is set aside so it is not applied a second time.
    if (peek instanceof JSApplyPropertyElement && getEvaluationContext().isAstAccessAllowed()) {
      myContext.processWithoutTopJSElementToApply((Runnable) () -> {
        JSDestructuringProperty destructuringProperty = ((JSApplyPropertyElement)peek).getProperty();
        // A rest pattern takes the whole literal and lets the destructuring helper split it up.
        // Otherwise only the property with the same name contributes, and nothing is added if
        // there is no such property.
        if (destructuringProperty.isRest()) {
          JSType recordType = getObjectLiteralType(expression, evaluatePropertyTypes);
          JSApplyContextUtil.processDestructuringProperty((JSApplyPropertyElement)peek, recordType, (newType, newElement) -> addType(newType, newElement));
        }
        else {
          JSProperty property = expression.findProperty(destructuringProperty.getName());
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
    // ActionScript object literals are plain Object and carry no members.
    if (DialectDetector.isActionScript(expression)) {
      final JSObjectType type = new JSObjectType(JSTypeSourceFactory.createTypeSource(expression, false), JSTypeContext.UNKNOWN);
      if (type == null) $$$reportNull$$$0(116);
      return type;
    }

    final JSElement[] properties = expression.getPropertiesIncludingSpreads();
    final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(expression, true, false);

    List<JSRecordType.TypeMember> typeMembers = new ArrayList<>();
    boolean hasComputedProps = false;
    List<JSType> syntheticStringIndexerTypes = ContainerUtil.newArrayList();
    List<JSType> syntheticNumericIndexerTypes = ContainerUtil.newArrayList();

    // Every named property becomes a member. The value types also feed the synthetic index
    // signatures, which are emitted only if at least one computed name exists.
    for (JSElement property : properties) {
      if (property instanceof JSProperty) {
        JSRecordType.TypeMember type = getTypeFromSimplePropertyValue((JSProperty)property, evaluatePropertyTypes);
        if (type != null) {
          typeMembers.add(type);
        }

        boolean hasComputedName = false;
        if (property instanceof JSComputedPropertyNameOwner) {
          ES6ComputedName computedPropertyName = ((JSComputedPropertyNameOwner)property).getComputedPropertyName();
          if (computedPropertyName != null) {
            hasComputedName = true;
            hasComputedProps = true;
            JSExpression jsExpression = computedPropertyName.getExpression();
            JSType propNameType = getExpressionTypeInContext(jsExpression);
            final JSType propNameValuableType = JSTypeUtils.getValuableType(propNameType);
            if (propNameValuableType instanceof JSStringType) {
              ContainerUtil.addIfNotNull(syntheticStringIndexerTypes, getWidenedPropertyType(property));
            }
            // A numeric computed key is also reachable as a string key, so its value type goes
            // into both indexers.
            if (propNameValuableType instanceof JSNumberType) {
              final JSType widenedPropertyType = getWidenedPropertyType(property);
              ContainerUtil.addIfNotNull(syntheticNumericIndexerTypes, widenedPropertyType);
              ContainerUtil.addIfNotNull(syntheticStringIndexerTypes, widenedPropertyType);
            }
          }
        }
        if (!hasComputedName) {
          ContainerUtil.addIfNotNull(syntheticStringIndexerTypes, getWidenedPropertyType(property));
        }
      }
      else if (property instanceof JSSpreadExpression && evaluatePropertyTypes) {
        final JSType spreadType = getObjectLiteralPropertyValueType(((JSSpreadExpression)property).getExpression());
        if (spreadType != null) {
          // Spreading an any-like value makes the whole literal that type. The method returns at
          // once and drops the members gathered so far. A TypeScript any is returned as is;
          // otherwise the result is a record with a string index signature of that type.
          if (spreadType instanceof JSAnyType) {
            JSTypeSource source = spreadType.getSource();
            final JSType type = spreadType.isTypeScript() ? spreadType : new JSRecordTypeImpl(source, Collections.singletonList(
              new JSRecordTypeImpl.IndexSignatureImpl(new JSStringType(true, source, JSTypeContext.INSTANCE), spreadType, JSRecordMemberSourceFactory.createSource(spreadType.getSourceElement())))
            );
            if (type == null) $$$reportNull$$$0(117);
            return type;
          }
          typeMembers.addAll(spreadType.asRecordType().getTypeMembers());
        }
      }
    }

    // Value types from every property are merged into a single composite, for example { a: 1, [k]:
    // "x" } with k a string gives a string index of number | string.
    if (hasComputedProps && syntheticStringIndexerTypes.size() > 0) {
      final JSStringType stringType = new JSStringType(true, typeSource, JSTypeContext.INSTANCE);
      final JSCompositeTypeImpl composite = new JSCompositeTypeImpl(typeSource, syntheticStringIndexerTypes);
      typeMembers.add(new JSRecordTypeImpl.IndexSignatureImpl(stringType, JSCompositeTypeImpl.optimizeTypeIfComposite(composite), (PsiElement)null));
    }
    if (hasComputedProps && syntheticNumericIndexerTypes.size() > 0) {
      final JSNumberType numberType = new JSNumberType(true, typeSource, JSTypeContext.INSTANCE);
      final JSCompositeTypeImpl composite = new JSCompositeTypeImpl(typeSource, syntheticNumericIndexerTypes);
      typeMembers.add(new JSRecordTypeImpl.IndexSignatureImpl(numberType, JSCompositeTypeImpl.optimizeTypeIfComposite(composite), (PsiElement)null));
    }

    JSFreshObjectLiteralTypeImpl impl = new JSFreshObjectLiteralTypeImpl(typeSource, typeMembers);
    if (impl == null) $$$reportNull$$$0(118);
    return impl;
  }

  @Nullable
  private static JSType getWidenedPropertyType(JSElement property) {
    final JSType propType = ((JSProperty)property).getType();
    return JSTypeUtils.expandEnumLiteralIfNeeded(JSTypeUtils.widenLiteralTypes(propType));
  }

  @Nullable
  private JSRecordType.TypeMember getTypeFromSimplePropertyValue(@NotNull JSProperty property, boolean evaluatePropertyTypes) {
    if (property == null) $$$reportNull$$$0(119);
    String name = property.getName();

    // A computed name is used without its brackets; without any name the property yields no
    // member.
    if (name == null && property instanceof JSComputedPropertyNameOwner) {
      name = JSPsiImplUtils.getComputedPropertyNameWithoutBrackets((JSComputedPropertyNameOwner)property);
    }

    if (name == null) return null;
    JSType type = null;
    // Without evaluation the type stays null. It is still passed through the accessor adjustment,
    // and the member is always non-optional.
    if (evaluatePropertyTypes) {
      // A method property gets its type from its own function signature, not from a value
      // expression.
      if (property instanceof ES6FunctionProperty) {
        type = TypeScriptTypeParser.buildFunctionType((JSFunction)property);
      } else {
        type = getObjectLiteralPropertyValueType(property.getValue());
      }
    }
    type = modifyTypeIfAccessor(property, type);
    return new JSRecordTypeImpl.PropertySignatureImpl(name, type, false, property);
  }
}
