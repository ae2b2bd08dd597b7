package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSNumberParser;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.index.JSImplicitElementsIndex;
import com.intellij.lang.javascript.index.JSIndexContent;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmptyExpression;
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
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextUtil;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyDestructuringPropertyElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyPropertyElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSBigIntLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSBooleanLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSFreshObjectLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSIntersectionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSRecordMemberSourceFactory;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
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
import com.intellij.util.containers.ContainerUtil;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeEvaluator {
  protected final JSEvaluateContext myContext;
  protected final JSTypeProcessor myTypeProcessor;

  @Nullable
  public static JSType getTypeFromConstant(@NotNull JSExpression rawqualifier) {
    if (rawqualifier instanceof JSEmptyExpression) {
      return createConstantNamedType("undefined", rawqualifier);
    }

    String type = detectTypeByExpression(rawqualifier);

    // Identity comparison with == works here because detectTypeByExpression only returns string
    // literals (or null), and "bigint" below is a literal too.
    if (type == "number" && DialectDetector.isActionScript(rawqualifier)) {
      // In ActionScript a numeric constant whose text has no '.' is typed as int: "42" and "-3"
      // give int, "4.2" gives number, and missing text gives number.
      String text = getConstantLiteralText(rawqualifier);
      if (text != null && text.indexOf('.') == -1) {
        return createConstantNamedType("int", rawqualifier);
      }
      else {
        return createConstantNamedType(type, rawqualifier);
      }
    }
    // BigInt literals are also classified as "number" by detectTypeByExpression, so they are
    // refined here. ActionScript has already returned above.
    if (type == "number" && isBigIntLiteral(rawqualifier)) {
      type = "bigint";
    }
    // XML literal types are dropped in TypeScript and JSX, so the caller gets null there.
    if (type == "XMLList" || type == "XML") {
      if (DialectDetector.isTypeScript(rawqualifier) || DialectDetector.isJSX(rawqualifier)) {
        return null;
      }
    }

    // String constants get literal types in every dialect; number, boolean and bigint constants
    // get literal types only in TypeScript.
    if (type == "string" || DialectDetector.isTypeScript(rawqualifier) && (type == "number" || type == "boolean" || type == "bigint")) {
      JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);

      // Outside TypeScript, a string longer than 4096 characters (quotes included) gets the plain
      // string type instead of a literal type.
      if (type == "string" && !DialectDetector.isTypeScript(rawqualifier) && rawqualifier.getTextLength() > 4096) {
        return new JSStringType(true, typeSource, JSTypeContext.INSTANCE);
      }
      
      String literalText = getConstantLiteralText(rawqualifier);
      // Missing text becomes "" so the length checks below fail and the constant falls back to its
      // named type.
      if (literalText == null) {
        literalText = "";
      }
      // The first and last characters are the delimiters and are cut off, so "'ab'" gives ab. Text
      // shorter than two characters falls back to the named string type.
      if (type == "string" && literalText.length() >= 2) {
        String literal = literalText.substring(1, literalText.length() - 1);
        return new JSStringLiteralTypeImpl(literal, true, typeSource);
      }
      if (type == "boolean" && ("true".equals(literalText) || "false".equals(literalText))) {
        return new JSBooleanLiteralTypeImpl("true".equals(literalText), true, typeSource);
      }
      // Text that the parser rejects falls through to the named number type. The original text is
      // kept alongside the parsed value.
      if (type == "number" && literalText.length() > 0) {
        Double literal = JSNumberParser.tryParseNumericValue(literalText, true);
        if (literal != null) return new JSNumberLiteralTypeImpl(literal,true,typeSource, literalText);
      }
      if (type == "bigint" && literalText.length() > 0) {
        BigInteger literal = JSNumberParser.tryParseBigInt(literalText);
        if (literal != null) return new JSBigIntLiteralTypeImpl(literal,true,typeSource, literalText);
      }
    }
    
    return type != null ? createConstantNamedType(type, rawqualifier) : null;
  }

  /**
   * Accepts a BigInt literal, optionally under one unary + or -, such as -10n. The BIG_INT feature
   * must be enabled for the file.
   */
  private static boolean isBigIntLiteral(@NotNull JSExpression rawqualifier) {
    if (rawqualifier instanceof JSPrefixExpression) {
      IElementType sign = ((JSPrefixExpression)rawqualifier).getOperationSign();
      if (sign == JSTokenTypes.PLUS || sign == JSTokenTypes.MINUS) {
        rawqualifier = ((JSPrefixExpression)rawqualifier).getExpression();
      }
    }
    return rawqualifier instanceof JSLiteralExpression &&
           ((JSLiteralExpression)rawqualifier).isBigInteger() &&
           DialectDetector.hasFeature(rawqualifier, JSLanguageFeature.BIG_INT);
  }
  
  @NotNull
  private static JSType createConstantNamedType(@NotNull String name, @NotNull JSExpression rawqualifier) {
    JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
    JSType type = JSNamedTypeFactory.createType(name, typeSource, JSContext.INSTANCE);
    assert type != null;
    return type;
  }

  @Nullable
  private static String detectTypeByExpression(@NotNull JSExpression rawqualifier) {
    // Signed literals accepted by isLiteralOrLiteralWithSign count as numbers; getTypeFromConstant
    // refines the bigint case afterwards.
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
          // In ActionScript a null literal leaves the switch and is handled by the checks below.
          if (!DialectDetector.isActionScript(rawqualifier)) {
            return "null";
          }
      }

      if (kind.isNumeric()) {
        return "number";
      }

      // Only XML literal kinds go on to the token check; any other literal that has not been
      // matched yet has no constant type.
      if (kind != JSLiteralExpressionKind.XML) {
        return null;
      }
    }

    // Non-literal expressions also reach this point. Their first token decides between XML,
    // XMLList and undefined, and undefined is not recognised in ActionScript.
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
    String prefix = null;

    // Only a minus sign is kept in the text; a plus sign is dropped. So -5 gives "-5" and +5 gives
    // "5".
    if (jsExpression instanceof JSPrefixExpression) {
      final IElementType sign = ((JSPrefixExpression)jsExpression).getOperationSign();
      if (sign == JSTokenTypes.MINUS) prefix = "-";

      jsExpression = ((JSPrefixExpression)jsExpression).getExpression();
    }

    if (jsExpression == null) return null;

    ASTNode node = jsExpression.getNode();
    node = node.getFirstChildNode();
    String text = node.getText();
    // The sign is prepended only to non-empty text, so an empty operand never yields a bare "-".
    return prefix != null && text.length() > 0 ? prefix + text : text;
  }

  /**
   * Returns true when at least one heuristic type was added. TypeScript files never use these
   * heuristics.
   */
  private boolean addAdditionalTypes(@NotNull final JSReferenceExpression localQualifier,
                                     @NotNull final JSReferenceExpression qualifier) {
    if (DialectDetector.isTypeScript(localQualifier)) {
      return false;
    }
    boolean hasSomeType = false;
    if (JSSymbolUtil.isAccurateReferenceExpressionName(localQualifier, "$")
        || JSSymbolUtil.isAccurateReferenceExpressionName(localQualifier, "jQuery")
        || JSSymbolUtil.isAccurateReferenceExpressionName(localQualifier, "jQuery", "$")) {
      final JSApplyContextElement peek = myContext.peekJSElementToApply();
      Runnable addTypeRunnable = () -> addJQueryType(localQualifier);
      // If a call element is on top of the apply stack, the type is added with that element taken
      // off the stack.
      if (peek instanceof JSApplyCallElement) {
        myContext.processWithoutTopJSElementToApply(addTypeRunnable);
      }
      else {
        addTypeRunnable.run();
      }
      hasSomeType = true;
    }

    // A call through $ or jQuery gives the local qualifier an HTMLElement type.
    if (JSSymbolUtil.isAccurateReferenceExpressionName(qualifier, "$")
        || JSSymbolUtil.isAccurateReferenceExpressionName(qualifier, "jQuery")) {
      final JSApplyContextElement peek = myContext.peekJSElementToApply();

      Runnable addTypeRunnable = () -> {
        JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(localQualifier, false);
        addType(JSNamedTypeFactory.createType("HTMLElement", typeSource, JSContext.UNKNOWN), localQualifier);
      };
      if (peek instanceof JSApplyCallElement) {
        myContext.processWithoutTopJSElementToApply(addTypeRunnable);
      }
      else {
        addTypeRunnable.run();
      }
      hasSomeType = true;
    }
    else if ("getComponentById".equals(qualifier.getReferenceName())) {
      hasSomeType |= tryAddBindowsType(qualifier);
    }
    return hasSomeType;
  }

  private void addJQueryType(@NotNull PsiElement source) {
    final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(source, false);
    addType(JSNamedTypeFactory.createType("jQuery", typeSource, JSContext.UNKNOWN), source, true);
  }

  private boolean tryAddBindowsType(JSReferenceExpression qualifier) {
    final PsiElement element = qualifier.getParent();
    if (!(element instanceof JSCallExpression)) return false;
    final JSArgumentList argumentList = ((JSCallExpression)element).getArgumentList();
    if (argumentList == null) return false;
    final JSExpression[] expressions = argumentList.getArguments();
    if (expressions.length == 0 || !(expressions[0] instanceof JSLiteralExpression)) return false;
    // The component id is the first literal argument; it is looked up in the local index of the context file
    final String val = StringUtil.unquoteString(expressions[0].getText());
    // This lookup only applies when the file has a context element whose file is a Bindows XML
    // file.
    final PsiElement contextElement = qualifier.getContainingFile().getContext();
    if (contextElement != null) {
      final PsiFile containingFile = contextElement.getContainingFile();
      if (JSTagContextBuilder.isBindowsXml(containingFile)) {
        final JSIndexContent content = JSIndexContent.get(containingFile);
        final Collection<JSImplicitElementsIndex.JSElementProxy> proxies = content.getImplicitElements().get(val);
        if (proxies == null) return false;
        for (final JSImplicitElementsIndex.JSElementProxy proxy : proxies) {
          final PsiElement elementAtOffset = proxy.toOffsetBasedImplicitElement(containingFile).getElementAtOffset();
            if (elementAtOffset != null) {
              final XmlTag tag = PsiTreeUtil.getParentOfType(elementAtOffset, XmlTag.class);
              if (tag != null) {
                final JSType type = JSNamedTypeFactory.createType(JSTagContextBuilder.getTypeName(tag), JSTypeSourceFactory.createTypeSource(elementAtOffset, false), JSContext.UNKNOWN);
                // The first proxy that resolves to an element inside an XmlTag decides the type;
                // any remaining proxies are ignored.
                myTypeProcessor.process(type, myContext, elementAtOffset);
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

    // Falls back to the simple name when there is no qualified name.
    if (name ==null) name = psiElement.getName();
    return name;
  }

  protected void addTypeFromObjectLiteralExpression(JSObjectLiteralExpression objectLiteralExpression, boolean evaluatePropertyTypes) {
    final JSApplyContextElement peek = myContext.peekJSElementToApply();
    // A pending property access is taken off the apply stack so that only the accessed part of the
    // literal is typed.
    if (peek instanceof JSApplyPropertyElement) {
      myContext.processWithoutTopJSElementToApply(()-> {
        // For a rest element in destructuring, the whole record is built and processProperty
        // selects from it. Otherwise only the named property is typed, and nothing is added if
        // that property is absent.
        if (peek instanceof JSApplyDestructuringPropertyElement && ((JSApplyDestructuringPropertyElement)peek).getProperty().isRest()) {
          final JSType recordType = getObjectLiteralType(objectLiteralExpression, evaluatePropertyTypes);
          JSApplyContextUtil.processProperty((JSApplyPropertyElement)peek, recordType, (newType, newElement) -> addType(newType, newElement));
        }
        else {
          JSProperty property = objectLiteralExpression.findProperty(((JSApplyPropertyElement)peek).getName());
          if (property != null) {
            addTypeFromProperty(property);
          }
        }
      });
    }
    else {
      JSType newType = getObjectLiteralType(objectLiteralExpression, evaluatePropertyTypes);
      addType(newType, objectLiteralExpression);
    }
  }

  @NotNull
  protected JSType getObjectLiteralType(JSObjectLiteralExpression objectLiteralExpression, boolean evaluatePropertyTypes) {
    // ActionScript object literals are always typed as a plain Object, with no members.
    if (DialectDetector.isActionScript(objectLiteralExpression)) {
      return new JSObjectType(JSTypeSourceFactory.createTypeSource(objectLiteralExpression, false), JSTypeContext.UNKNOWN);
    }

    final JSElement[] properties = objectLiteralExpression.getPropertiesIncludingSpreads();
    JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(objectLiteralExpression, true);

    // Keyed by name, so a later property or spread member replaces an earlier one. In {a: 1,
    // ...{a: 'x'}} the spread wins for a.
    Map<String, JSRecordType.TypeMember> propertyMembers = ContainerUtil.newHashMap();
    final List<JSRecordType.TypeMember> nonPropertyMembers = ContainerUtil.newArrayList();
    final List<JSType> syntheticStringIndexerTypes = ContainerUtil.newArrayList();
    final List<JSType> syntheticNumericIndexerTypes = ContainerUtil.newArrayList();
    final List<JSType> unexpandedTypes = ContainerUtil.newArrayList();

    boolean hasComputedProps = false;
    for (final JSElement property : properties) {
      if (property instanceof JSProperty) {
        final JSRecordType.PropertySignature member = getTypeMemberFromSimplePropertyValue((JSProperty)property, evaluatePropertyTypes);
        if (member != null) {
          propertyMembers.put(member.getMemberName(), member);
        }

        // Properties with plain names still feed the string indexer, but that indexer is emitted
        // only if the literal has at least one computed property.
        boolean hasComputedName = false;
        if (property instanceof JSComputedPropertyNameOwner) {
          final ES6ComputedName computedPropertyName = ((JSComputedPropertyNameOwner)property).getComputedPropertyName();
          if (computedPropertyName != null) {
            hasComputedName = true;
            hasComputedProps = true;
            if (evaluatePropertyTypes) {
              final JSExpression jsExpression = computedPropertyName.getExpression();
              final JSType propNameType = getExpressionTypeInContext(jsExpression);
              final JSType propNameValuableType = JSTypeUtils.getValuableType(propNameType);
              if (propNameValuableType instanceof JSStringType) {
                ContainerUtil.addIfNotNull(syntheticStringIndexerTypes, getWidenedPropertyType(property));
              }
              // A numeric computed key adds its value type to both indexers, because numeric keys
              // are also reachable through string keys.
              if (propNameValuableType instanceof JSNumberType) {
                final JSType widenedPropertyType = getWidenedPropertyType(property);
                ContainerUtil.addIfNotNull(syntheticNumericIndexerTypes, widenedPropertyType);
                ContainerUtil.addIfNotNull(syntheticStringIndexerTypes, widenedPropertyType);
              }
            }
          }
        }
        if (!hasComputedName) {
          ContainerUtil.addIfNotNull(syntheticStringIndexerTypes, getWidenedPropertyType(property));
        }
      }
      else if (property instanceof JSSpreadExpression) {
        final JSType spreadType = JSTypeUtils.getValuableType(((JSSpreadExpression)property).getInnerExpressionType());
        if (spreadType != null) {
          // A spread of any type replaces the whole literal type and discards every other member.
          // TypeScript returns the any type itself; other dialects return a record with a string
          // index signature of that type.
          if (spreadType instanceof JSAnyType) {
            final JSTypeSource source = spreadType.getSource();
            if (spreadType.isTypeScript()) {
              return spreadType;
            } else {
              final PsiElement sourceElement = spreadType.getSourceElement();
              return new JSRecordTypeImpl(
                source,
                Collections.singletonList(new JSRecordTypeImpl.IndexSignatureImpl(
                  new JSStringType(true, source, JSTypeContext.INSTANCE),
                  spreadType,
                  JSRecordMemberSourceFactory.createSource(sourceElement != null ? sourceElement : property),
                  false
                )));
            }
          }
          else if (JSTypeUtils.hasForeignGenericParameter(spreadType) || spreadType instanceof JSEvaluableOnlyType) {
            unexpandedTypes.add(spreadType);
          }
          else {
            // Property signatures from the spread merge by name with the literal's own properties;
            // all other members are appended.
            final JSRecordType record = spreadType.asRecordType();

            for (JSRecordType.TypeMember member : record.getTypeMembers()) {
              if (member instanceof JSRecordType.PropertySignature) {
                propertyMembers.put(((JSRecordType.PropertySignature)member).getMemberName(), member);
              }
              else {
                nonPropertyMembers.add(member);
              }
            }
          }
        }
      }
    }
    // The indexer value is the composite of the widened property types collected above.
    if (hasComputedProps && syntheticStringIndexerTypes.size() > 0) {
      final JSRecordTypeImpl.IndexSignatureImpl indexSignature =
        new JSRecordTypeImpl.IndexSignatureImpl(new JSStringType(true, typeSource, JSTypeContext.INSTANCE),
                                                JSCompositeTypeImpl.optimizeTypeIfComposite(new JSCompositeTypeImpl(typeSource,
                                                                                                                    syntheticStringIndexerTypes)),
                                                (PsiElement)null, true);
      nonPropertyMembers.add(indexSignature);
    }
    if (hasComputedProps && syntheticNumericIndexerTypes.size() > 0) {
      final JSRecordTypeImpl.IndexSignatureImpl indexSignature =
        new JSRecordTypeImpl.IndexSignatureImpl(new JSNumberType(true, typeSource, JSTypeContext.INSTANCE),
                                                JSCompositeTypeImpl.optimizeTypeIfComposite(new JSCompositeTypeImpl(typeSource,
                                                                                                                    syntheticNumericIndexerTypes)),
                                                (PsiElement)null, true);
      nonPropertyMembers.add(indexSignature);
    }


    // Non-property members, including the synthetic indexers, come before the property members.
    final JSFreshObjectLiteralTypeImpl type = new JSFreshObjectLiteralTypeImpl(
      typeSource,
      ContainerUtil.concat(nonPropertyMembers, ContainerUtil.newArrayList(propertyMembers.values()))
    );

    if (unexpandedTypes.size() == 0) return type;

    // The literal's own type joins the intersection only when it has members. In {...t} with an
    // unexpandable t, the intersection holds t alone.
    if (type.hasMembers()) {
      unexpandedTypes.add(type);
    }
    return JSIntersectionTypeImpl.getIntersectionType(unexpandedTypes, typeSource, true);
  }

}
