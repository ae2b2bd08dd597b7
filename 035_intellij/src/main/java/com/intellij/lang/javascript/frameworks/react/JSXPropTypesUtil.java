/*
 * Links React component prop declarations to IDE types in both directions.
 * resolveNamespacePropTypes looks up a component's `propTypes` declarations, unwraps each one to
 * an object literal, and turns every property or spread member into a prop element; spread members
 * loop back through the same unwrapping under recursion protection. processPropTypesExpression
 * turns validator expressions such as `PropTypes.number.isRequired` into a type and a required
 * flag, and toPropType turns a type back into validator text. getGenericPropType finds the props
 * type for a JSX tag by sending each component element to class, function, Flow cast or
 * variable-type handling, then joins the results in one union. No state is shared except the
 * isRequired constant.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.flow.psi.impl.FlowJSTypeCastImpl;
import com.intellij.lang.javascript.frameworks.react.tsx.TypeScriptReactComponentUtil;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSpreadExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.impl.JSLocalImplicitElementImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.ES6QualifiedNameResolver;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementImpl;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeFactory;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.evaluable.JSTypeWithDeclarations;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ArrayUtil;
import com.intellij.util.CommonProcessors;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static helpers only; nothing is instantiated and no mutable state is kept between calls.
 */
public class JSXPropTypesUtil {
  /**
   * Trailing member that marks a validator as required; processPropTypesExpression removes it once
   * and reports required=true, which later becomes optional=false.
   */
  public static final String PROPS_IS_REQUIRED_NAME = "isRequired";

  /**
   * Finds the elements declared under the component's `propTypes` namespace and expands each one
   * into per-prop elements.
   */
  @NotNull
  public static Stream<JSPsiElementBase> resolveNamespacePropTypes(@NotNull ReactComponent reactComponent, @NotNull GlobalSearchScope scope) {
    // Derives the propTypes namespace from the props namespace, e.g. "Foo.props" becomes
    // "Foo.propTypes"; String.replace swaps every occurrence, and a namespace without ".props" is
    // searched unchanged.
    String namespace = reactComponent.getNamespace().replace(".props", ".propTypes");

    CommonProcessors.CollectProcessor<JSPsiElementBase> processor = new CommonProcessors.CollectProcessor<>();
    // Collects every element, including implicit ones, whose qualified name equals the derived
    // namespace within the given scope.
    JSClassResolver.getInstance().processElementsByQNameIncludingImplicit(namespace, scope, processor);

    Collection<JSPsiElementBase> elements = processor.getResults();
    if (elements.size() == 0) {
      return Stream.empty();
    }

    // distinct() removes an element that is reached through more than one declaration, so each
    // prop appears at most once.
    return elements.stream().flatMap(element -> getPropTypesForNamespaceElement(element)).distinct();
  }

  /**
   * Unwraps a declaration to the object literal holding the validators, following a variable
   * initializer, an assignment's initializer or initializer reference, and a getter's single
   * return value; any path that doesn't end at an object literal adds nothing.
   */
  @NotNull
  private static Stream<JSPsiElementBase> getPropTypesForNamespaceElement(@NotNull JSPsiElementBase element) {
    Collection<PsiElement> meaningfulElements = JSStubBasedPsiTreeUtil.calculateMeaningfulElements(element);

    return meaningfulElements.stream().flatMap(candidate -> {
      PsiElement meaningfulElement = candidate;

      // For a variable or field, the initializer (or its stub) stands in for the declaration, so
      // `const propTypes = {...}` reaches the literal.
      if (meaningfulElement instanceof JSInitializerOwner) {
        final JSExpression initializer = ((JSInitializerOwner)meaningfulElement).getInitializerOrStub();
        if (initializer != null) {
          meaningfulElement = initializer;
        }
      }
      // For an assignment such as `Foo.propTypes = shared`, a recorded initializer reference name
      // is resolved and only its first target is kept; when nothing resolves, the value becomes
      // null and every later instanceof check fails, giving an empty stream.
      if (meaningfulElement instanceof JSDefinitionExpression) {
        final String reference = ((JSDefinitionExpression)meaningfulElement).getInitializerReference();
        if (!StringUtil.isEmptyOrSpaces(reference)) {
          final Collection<PsiElement> resolvedElements =
            new ES6QualifiedNameResolver(meaningfulElement, true).resolveQualifiedName(reference);
          meaningfulElement = ContainerUtil.getFirstItem(resolvedElements);
        }
        else {
          final JSExpression initializer = ((JSDefinitionExpression)meaningfulElement).getInitializerOrStub();
          if (initializer != null) {
            meaningfulElement = initializer;
          }
        }
      }
      // Handles `static get propTypes() { return {...}; }`; with zero or several return
      // expressions the getter is left as is and adds nothing.
      if (meaningfulElement instanceof JSFunction && ((JSFunction)meaningfulElement).isGetProperty()) {
        final Collection<JSExpression> expressions = JSStubBasedPsiTreeUtil.findReturnedExpressions((JSFunction)meaningfulElement);
        if (expressions.size() == 1) {
          meaningfulElement = ContainerUtil.getFirstItem(expressions);
        }
      }

      if (meaningfulElement instanceof JSObjectLiteralExpression) {
        return convertObjectLiteralToPropsType((JSObjectLiteralExpression) meaningfulElement);
      }

      return Stream.empty();
    });
  }

  /**
   * Turns each plain property into one prop element and expands each spread in place; entries of
   * any other kind are skipped, and an empty literal gives an empty stream.
   */
  @NotNull
  private static Stream<JSPsiElementBase> convertObjectLiteralToPropsType(@NotNull JSObjectLiteralExpression expression) {
    JSElement[] properties = expression.getPropertiesIncludingSpreads();
    if (properties.length == 0) {
      return Stream.empty();
    }

    List<JSPsiElementBase> result = new SmartList<>();
    for (JSElement element : properties) {
      if (element instanceof JSProperty) {
        addSimpleProperty(result, (JSProperty)element);
      }
      else if (element instanceof JSSpreadExpression) {
        addSpreadProperties(result, (JSSpreadExpression)element);
      }
    }

    return result.stream();
  }

  /**
   * Expands a spread by its evaluated operand type: record properties that come from a literal
   * property go through addSimpleProperty, other named PSI sources are added as they are, and
   * sources of any other kind are dropped.
   */
  private static void addSpreadProperties(@NotNull List<JSPsiElementBase> result, @NotNull JSSpreadExpression element) {
    PsiFile file = element.getContainingFile();
    if (file == null) {
      return;
    }

    JSType type = element.getInnerExpressionType();
    if (type == null) {
      return;
    }

    JSRecordType recordType = type.asRecordType();
    Collection<JSRecordType.PropertySignature> properties = recordType.getProperties();

    for (JSRecordType.PropertySignature member : properties) {
      PsiElement sourceElement = member.getMemberSource().getSingleElement();
      if (sourceElement instanceof JSProperty) {
        addSimpleProperty(result, (JSProperty)sourceElement);
      }
      else if (sourceElement instanceof JSPsiElementBase) {
        result.add((JSPsiElementBase)sourceElement);
      }
    }

    // Fallback when the spread type lists no properties but knows its declarations: each
    // declaration is unwrapped like a namespace element. RecursionManager keyed on this spread
    // returns null on re-entry, so a cycle such as `a = {...b}` with `b = {...a}` stops there and
    // adds nothing.
    if (properties.isEmpty() && type instanceof JSTypeWithDeclarations) {
      List<JSPsiElementBase> resultsFromSpread =
        (List<JSPsiElementBase>)RecursionManager.doPreventingRecursion(element, false,
                                                                                () -> StreamEx.of(((JSTypeWithDeclarations)type).getDeclarations())
                                                                                  .select(JSPsiElementBase.class)
                                                                                  .flatMap(JSXPropTypesUtil::getPropTypesForNamespaceElement)
                                                                                  .toList());

      if (resultsFromSpread != null) {
        result.addAll(resultsFromSpread);
      }
    }
  }

  /**
   * Adds one element for a named literal property; unnamed properties are ignored.
   */
  private static void addSimpleProperty(@NotNull List<JSPsiElementBase> result, @NotNull JSProperty property) {
    String name = property.getName();
    if (name == null) {
      return;
    }

    // Prefer an indexed implicit "props" element of the property, otherwise create a local one
    JSElementIndexingData data = property.getIndexingData();
    if (data != null) {
      Collection<JSImplicitElement> elements = data.getImplicitElements();
      if (elements != null) {
        for (JSImplicitElement element : elements) {
          // Accepts an indexed implicit element whose qualified name ends with "props.<name>",
          // e.g. "Foo.props.size" for property "size"; the first match wins, and returning here
          // stops the local fallback from being added too.
          if (element.getQualifiedName().endsWith("props." + element.getName())) {
            result.add(element);
            return;
          }
        }
      }
    }

    // Without a matching indexed element, an untyped local implicit property element named after
    // the property is used instead.
    result.add(createSimpleImplicitElement(property, name));
  }

  /**
   * Builds the implicit element for one prop, anchored to the property. It is optional unless the
   * validator says otherwise; e.g. `size: PropTypes.number.isRequired` gives type "number" with
   * optional=false, while a property without a value stays optional and untyped.
   */
  @NotNull
  public static JSImplicitElementImpl createImplicitReactPropsElement(@NotNull JSProperty property,
                                                                @NotNull JSQualifiedName prop) {
    JSImplicitElementImpl.Builder propBuilder = new JSImplicitElementImpl.Builder(prop, property)
      .setContext(JSContext.UNKNOWN)
      .setType(JSImplicitElement.Type.Property)
      .setNamespaceExplicitlyDeclared(true)
      .setOptional(true);

    final JSExpression value = property.getValue();
    if (value != null) {
      Pair<JSType, Boolean> pair = processPropTypesExpression(value);
      propBuilder
        .setTypeString(JSTypeUtils.serializeType(pair.first))
        .setOptional(!pair.second);
    }

    JSImplicitElementImpl impl = propBuilder.toImplicitElement();
    return impl;
  }

  private static JSImplicitElement createSimpleImplicitElement(@NotNull JSProperty property, @NotNull String name) {
    return new JSLocalImplicitElementImpl(name, null, property, JSImplicitElement.Type.Property);
  }

  /**
   * Resolves the chosen generic argument to a type, or null when no React base class in the
   * extends list supplies one.
   */
  @Nullable
  public static JSType getClassComponentGenericType(@NotNull JSClass contextClass, boolean isState) {
    JSTypeDeclaration typeDeclaration = getClassComponentGenericDeclaration(contextClass, isState);
    return typeDeclaration != null ? typeDeclaration.getJSType() : null;
  }

  /**
   * Scans the extends list for a member whose simple name is a React component class and picks its
   * type argument. Props use index 0 and state index 1, but with exactly three arguments both move
   * up by one: `Component<P, S>` gives P and S, while `<X, P, S>` gives P and S from indexes 1 and
   * 2. A member with too few arguments is skipped and the scan goes on to the next member.
   */
  @Nullable
  public static JSTypeDeclaration getClassComponentGenericDeclaration(@NotNull JSClass contextClass, boolean isState) {
    final JSReferenceList list = contextClass.getExtendsList();
    if (list == null) {
      return null;
    }

    for (JSReferenceListMember refMember : list.getMembers()) {
      final String text = refMember.getReferenceText();
      if (text != null && isPossibleReactClassName(text)) {
        final JSTypeDeclaration[] arguments = refMember.getTypeArguments();
        final int argsLength = arguments.length;
        int startIndex = isState ? 1 : 0;
        if (argsLength > startIndex) {
          return argsLength == 3 ? arguments[startIndex + 1] : arguments[startIndex];
        }
      }
    }

    return null;
  }

  /**
   * Compares only the text after the last dot, e.g. "React.Component" becomes "Component"; text
   * with no dot, or ending in a dot, is compared whole.
   */
  public static boolean isPossibleReactClassName(@NotNull String text) {
    final int index = text.lastIndexOf('.') + 1;
    final String className = text.contains(".") && index < text.length() ? text.substring(index) : text;

    return TypeScriptReactComponentUtil.REACT_COMPONENT_NAMES.contains(className);
  }

  /**
   * Translates a PropTypes validator expression into a type and a required flag; shape and arrayOf
   * recurse into their arguments, and anything not recognised becomes any.
   */
  @NotNull
  private static Pair<@NotNull JSType, Boolean> processPropTypesExpression(@NotNull JSExpression expression) {
    boolean isRequired = false;
    if (expression instanceof JSReferenceExpression &&
        PROPS_IS_REQUIRED_NAME.equals(((JSReferenceExpression)expression).getReferenceName())) {
      isRequired = true;
      expression = ((JSReferenceExpression)expression).getQualifier();
    }

    JSTypeSource emptySource = JSTypeSource.EMPTY;

    // Only the last reference name is checked and the qualifier is ignored. "object", "array" and
    // "symbol" are capitalised to Object, Array and Symbol, "bool" becomes boolean and "func"
    // becomes a generic function type.
    if (expression instanceof JSReferenceExpression) {
      String name = ((JSReferenceExpression)expression).getReferenceName();
      if ("object".equals(name) || "array".equals(name) || "symbol".equals(name)) {
        return Pair.create(JSNamedTypeFactory.createType(StringUtil.capitalize(name), emptySource, JSContext.INSTANCE),
                           isRequired);
      }
      else if ("string".equals(name) || "number".equals(name)) {
        return Pair.create(JSNamedTypeFactory.createType(name, emptySource, JSContext.INSTANCE), isRequired);
      }
      else if ("bool".equals(name)) {
        return Pair.create(JSNamedTypeFactory.createType("boolean", emptySource, JSContext.INSTANCE), isRequired);
      }
      else if ("func".equals(name)) {
        return Pair.create(JSNamedTypeFactory.createFunctionType(emptySource), isRequired);
      }
    }
    else if (expression instanceof JSCallExpression) {
      JSExpression methodExpression = ((JSCallExpression)expression).getMethodExpression();

      if (!(methodExpression instanceof JSReferenceExpression)) {
        return Pair.create(JSAnyType.get(emptySource), isRequired);
      }

      String name = ((JSReferenceExpression)methodExpression).getReferenceName();
      JSExpression firstArgument = ArrayUtil.getFirstElement(((JSCallExpression)expression).getArguments());

      // Uses the argument's source text as the type name, so `instanceOf(Date)` gives Date and a
      // qualified argument keeps its full dotted text.
      if (StringUtil.equals(name, "instanceOf") && firstArgument instanceof JSReferenceExpression) {
        String text = firstArgument.getText();
        return Pair.create(JSNamedTypeFactory.createType(text, emptySource, JSContext.INSTANCE), isRequired);
      }
      else if (StringUtil.equals(name, "shape") && firstArgument instanceof JSObjectLiteralExpression) {
        JSObjectLiteralExpression shapeLiteral = (JSObjectLiteralExpression)firstArgument;
        ArrayList<JSRecordType.TypeMember> properties = new ArrayList<>();

        for (JSProperty property : shapeLiteral.getProperties()) {
          String propertyName = property.getName();
          JSExpression value = property.getValue();
          // Shape entries without a name or a value contribute no member.
          if (propertyName == null || value == null) {
            continue;
          }

          Pair<JSType, Boolean> pair = processPropTypesExpression(value);
          // A required inner validator becomes a non-optional record member, e.g. `shape({id:
          // PropTypes.number.isRequired})` gives a record with a required number member `id`.
          properties.add(new JSRecordTypeImpl.PropertySignatureImpl(propertyName, pair.first, !pair.second, false));
        }

        return Pair.create(new JSRecordTypeImpl(emptySource, properties), isRequired);
      }
      else if (StringUtil.equals(name, "oneOf") && firstArgument instanceof JSArrayLiteralExpression) {
        JSExpression[] expressions = ((JSArrayLiteralExpression)firstArgument).getExpressions();
        // Only literal entries contribute, e.g. `oneOf(['a', 'b', other])` gives the union of the
        // two string literal types and drops `other`.
        List<JSType> types = ContainerUtil.mapNotNull(expressions,
                                                 e -> e instanceof JSLiteralExpression ? JSTypeEvaluator
                                                   .getTypeFromConstant(e) : null);
        return Pair.create(JSCompositeTypeFactory.createUnionType(emptySource, types), isRequired);
      }
      else if (StringUtil.equals(name, "arrayOf") && firstArgument != null) {
        // The element validator's own required flag is dropped; only the outer isRequired of the
        // arrayOf call is reported.
        Pair<JSType, Boolean> pair = processPropTypesExpression(firstArgument);
        return Pair.create(new JSArrayTypeImpl(pair.first, emptySource), isRequired);
      }
    }

    return Pair.create(JSAnyType.get(emptySource), isRequired);
  }

  /**
   * Inverse of processPropTypesExpression: writes validator text for a type under the given
   * qualifier. For example, a record {a: string, b: number[]} with qualifier "PropTypes" gives
   * "PropTypes.shape({a:PropTypes.string,b:PropTypes.arrayOf(PropTypes.number)})". The function
   * test comes first, so callable types become func; any and union types are kept out of that
   * test.
   */
  @NotNull
  public static String toPropType(String qualifier, @Nullable JSType type, @NotNull PsiElement context) {
    if (type != null && !(type instanceof JSAnyType) && !(type instanceof JSUnionOrIntersectionType) &&
        JSTypeUtils.hasFunctionType(type, false, context)) {
      return qualifier + ".func";
    }

    if (type instanceof JSRecordType) {
      return qualifier + String.format(".shape({%s})", StringUtil.join(((JSRecordType)type).getTypeMembers(), member -> {
        if (member instanceof JSRecordType.PropertySignature) {
          return ((JSRecordType.PropertySignature)member).getMemberName() + ":" + toPropType(qualifier, ((JSRecordType.PropertySignature)member).getJSType(), context);
        }

        // Record members other than property signatures add an empty string to the comma-joined
        // list.
        return "";
      }, ","));
    }
    if (type instanceof JSBooleanType) {
      return qualifier + ".bool";
    }
    if (type instanceof JSStringType) {
      return qualifier + ".string";
    }
    if (type instanceof JSNumberType) {
      return qualifier + ".number";
    }
    if (type instanceof JSArrayType) {
      return qualifier + String.format(".arrayOf(%s)", toPropType(qualifier, ((JSArrayType)type).getType(), context));
    }

    // Null and every unmatched type, unions included, map to any.
    return qualifier + ".any";
  }

  /**
   * Computes the props type a JSX tag expects by taking the props type of each element behind the
   * component and joining them; non-JSX tags, or components with no elements, give null.
   */
  @Nullable
  public static JSType getGenericPropType(@NotNull final XmlTag tag,
                                          @NotNull final ReactComponent reactComponent) {
    if (!DialectDetector.isJSX(tag)) return null;

    Collection<? extends PsiElement> elements = reactComponent.getElements();
    if (elements.isEmpty()) return null;

    List<JSType> results = new SmartList<>();
    for (PsiElement component : elements) {
      JSType currentResult = getPropsTypeFromPsiElement(component, tag);
      ContainerUtil.addIfNotNull(results, currentResult);
    }

    return unionPropTypes(tag, results);
  }

  /**
   * An empty list gives null and a single type is returned unchanged; two or more become one
   * contextual union whose source is the tag.
   */
  @Nullable
  private static JSType unionPropTypes(@NotNull XmlTag tag, @NotNull List<JSType> results) {
    return results.size() <= 1
           ? ContainerUtil.getFirstItem(results)
           : JSCompositeTypeFactory.createContextualUnionType(results,
                                                              JSTypeSourceFactory.createTypeSource(tag, false));
  }

  /**
   * Reads a component function's props type from its first parameter.
   */
  @Nullable
  private static JSType getTypeFromFunctionParameter(@NotNull JSFunction resolve) {
    JSParameterListElement[] parameters = resolve.getParameterVariables();
    JSType typeFromParam = getPropsTypeFromParameters(parameters);
    if (typeFromParam != null) {
      return typeFromParam;
    }
    return null;
  }

  /**
   * Treats the first of one or two parameters as props; zero or more than two parameters give
   * null. An explicit annotation keeps its type as is, an inferred type is copied as non-strict,
   * and a TypeScript parameter with no type falls back to the element type resolver.
   */
  @Nullable
  private static JSType getPropsTypeFromParameters(final JSParameterListElement @NotNull [] parameters) {
    if (parameters.length == 0 || parameters.length > 2) {
      return null;
    }
    final JSParameterListElement propParameter = parameters[0];
    boolean hasTypeElement = propParameter.getTypeElement() != null;

    final JSType type = propParameter.getType();
    if (type != null) {
      return hasTypeElement ? type : type.copyWithStrict(false);
    }

    return DialectDetector.isTypeScript(propParameter) ? JSResolveUtil.getElementJSType(propParameter) : null;
  }

  /**
   * Sends a component element to the right props handler: classes, functions, Flow casts, or the
   * declared type of a TypeScript variable.
   */
  @Nullable
  private static JSType getPropsTypeFromPsiElementImpl(@NotNull final XmlTag tag, @Nullable final PsiElement elementOrExpression) {
    if (elementOrExpression == null) return null;

    PsiElement resolvedElementOrExpression = elementOrExpression;
    // For an assignment like `Foo = class {...}`, the initializer is examined instead of the
    // assignment.
    if (resolvedElementOrExpression instanceof JSDefinitionExpression) {
      final JSExpression initializerOrStub = ((JSDefinitionExpression)resolvedElementOrExpression).getInitializerOrStub();
      if (initializerOrStub != null) {
        resolvedElementOrExpression = initializerOrStub;
      }
    }

    // For a Flow cast `(expr: ComponentType)`, props come from the call and construct signatures
    // of the cast target; a cast with no result type falls through to the checks below.
    if (resolvedElementOrExpression instanceof FlowJSTypeCastImpl) {
      final JSTypeDeclaration type = ((FlowJSTypeCastImpl)resolvedElementOrExpression).getResultType();

      if (type != null) {
        final JSType jsType = type.getJSType();
        return getPropsTypeFromJsType(tag, jsType);
      }
    }

    JSType result;
    if (resolvedElementOrExpression instanceof JSClass) {
      result = getPropsTypeFromClass(tag, (JSClass)resolvedElementOrExpression);
    }
    else if (resolvedElementOrExpression instanceof JSFunction) {
      result = getPropsTypeFromFunction(tag, (JSFunction)resolvedElementOrExpression);
    }
    else {
      // Plain variables are only handled in TypeScript, where their declared or inferred type is
      // available.
      if (!DialectDetector.isTypeScript(resolvedElementOrExpression)) return null;
      JSType varType = JSResolveUtil.getElementJSType(resolvedElementOrExpression);

      if (varType != null) {
        // If the variable's type is a generic whose base resolves to a single-variant component
        // interface or alias, its single type argument is returned directly as the props type.
        if (varType instanceof JSGenericTypeImpl) {
          final JSType genericStatelessArg =
            JSTypeUtils.getSingleGenericArgTypeFromGenericType((JSGenericTypeImpl)varType, JSXPropTypesUtil::isReactSingleVariantComponent, true);
          if (genericStatelessArg != null) {
            return genericStatelessArg;
          }
        }
        return getPropsTypeFromJsType(tag, varType);
      }
      else {
        return null;
      }
    }
    return result;
  }

  /**
   * Joins the props field type and the static propTypes field type; with neither present the
   * result is null.
   */
  @Nullable
  private static JSType getPropsTypeFromClass(@NotNull XmlTag tag, @NotNull JSClass componentClass) {
    final JSType props = getPropsFieldType(componentClass);
    final JSType propTypes = getPropTypesStaticFieldType(componentClass);
    return unionPropTypes(tag, StreamEx.of(props, propTypes).nonNull().toList());
  }

  /**
   * Only a static propTypes field with an explicit type annotation counts; an untyped field gives
   * null.
   */
  @Nullable
  private static JSType getPropTypesStaticFieldType(@NotNull JSClass componentClass) {
    final JSVariable propTypes = componentClass.findFieldByName("propTypes");

    if (propTypes != null && propTypes.getTypeElement() != null) {
      final JSType type = JSTypeUtils.getValuableType(propTypes.getJSType());
      if (type == null) {
        return null;
      }
      return type;
    }
    return null;
  }

  /**
   * Prefers a non-any type of the class's "props" member and otherwise falls back to the props
   * generic argument of the React base class. A class whose built record has no members gives null
   * before generics are checked.
   */
  @Nullable
  private static JSType getPropsFieldType(@NotNull JSClass componentClass) {
    final JSRecordType type = TypeScriptTypeParser.buildTypeFromClass(componentClass, false);
    if (!type.hasMembers()) return null;

    JSRecordType.PropertySignature signature = type.findPropertySignature("props");
    if (signature != null) {
      final JSType result = signature.getJSType();
      if (result != null && !(result instanceof JSAnyType)) {
        return result;
      }
    }

    final JSType genericsType = getClassComponentGenericType(componentClass, false);
    if (genericsType != null && !(genericsType instanceof JSAnyType)) {
      return genericsType;
    }
    else {
      return null;
    }
  }

  /**
   * Extracts props from every call signature of a component type: construct signatures take props
   * from the instance type, plain call signatures take their first parameter, and all found types
   * are joined in a contextual union.
   */
  @Nullable
  @Contract("_,null -> null")
  private static JSType getPropsTypeFromJsType(XmlTag tag, @Nullable JSType type) {
    if (type == null) return null;
    JSType valuableType = JSTypeUtils.getValuableType(type);

    final List<JSRecordType.CallSignature> signatures = valuableType.asRecordType().getCallSignatures();

    List<JSType> calls = new ArrayList<>();
    for (JSRecordType.CallSignature signature : signatures) {
      if (signature.hasNew()) {
        JSType result = getPropsTypeFromNewSignatureType(tag, signature.getReturnType());
        if (result != null) calls.add(result);
      }
      else {
        JSFunctionType functionType = signature.getFunctionType();
        JSType result = getPropsTypeFromCallSignatureType(tag, functionType.getParameters());
        if (result != null) calls.add(result);
      }
    }

    return calls.isEmpty()
           ? null
           : JSCompositeTypeFactory.createContextualUnionType(calls, JSTypeSourceFactory.createTypeSource(tag, true));
  }

  /**
   * The first parameter's simple type is the props type; a signature without parameters gives
   * null.
   */
  private static JSType getPropsTypeFromCallSignatureType(@NotNull XmlTag tag, @NotNull List<JSParameterTypeDecorator> parameters) {
    if (parameters.isEmpty()) {
      return null;
    }

    final JSParameterTypeDecorator props = parameters.get(0);

    return props.getSimpleType();
  }

  /**
   * Gets props from the instance type produced by a construct signature: a type that resolves to a
   * class goes through the class handler, and a generic of a React component class is read
   * directly.
   */
  @Nullable
  private static JSType getPropsTypeFromNewSignatureType(@NotNull XmlTag tag, @Nullable JSType returnType) {
    if (returnType == null) return null;

    if (returnType instanceof JSResolvableType) {
      JSResolvedTypeInfo info = ((JSResolvableType)returnType).resolveType();

      final JSClass resolved = info.getDeclarationOfType(JSClass.class);

      if (resolved != null) {
        JSType classPropTypes = getPropsTypeFromClass(tag, resolved);
        if (classPropTypes != null) return classPropTypes;
      }
    }


    if (!(returnType instanceof JSGenericTypeImpl)) {
      return null;
    }

    final JSGenericTypeImpl genericType = (JSGenericTypeImpl)returnType;
    JSType innerType = genericType.getType();
    if (!(innerType instanceof JSResolvableType)) {
      return null;
    }

    JSResolvedTypeInfo info = ((JSResolvableType)innerType).resolveType();
    final JSClass aClass = info.getDeclarationOfType(JSClass.class);
    // The base name comes from its class declaration when one resolves, otherwise from the text of
    // a named type.
    String className = aClass == null ? null : aClass.getName();
    if (className == null) {
      className = innerType instanceof JSNamedType ? innerType.getTypeText() : null;
    }

    // For a React component generic, an explicit "props" member wins; otherwise the first type
    // argument is used, e.g. `Component<P, S>` gives P.
    if (TypeScriptReactComponentUtil.REACT_COMPONENT_NAMES.contains(className)) {
      JSRecordType.PropertySignature signature = returnType.asRecordType().findPropertySignature("props");
      if (signature != null) {
        return signature.getJSType();
      }
      else {
        return ContainerUtil.getFirstItem(genericType.getArguments());
      }
    }

    return null;
  }

  /**
   * For an overload implementation, props are the union of the props types of its overload
   * signatures, leaving out the implementation itself and signatures without a usable parameter;
   * if none gives a type, the implementation's own parameter is used.
   */
  @Nullable
  private static JSType getPropsTypeFromFunction(@NotNull XmlTag tag, @NotNull JSFunction resolvedElementOrExpression) {
    if (resolvedElementOrExpression instanceof TypeScriptFunction && ((TypeScriptFunction)resolvedElementOrExpression).isOverloadImplementation()) {
      List<JSType> allTypes = new ArrayList<>();

      for (TypeScriptFunction overload : ((TypeScriptFunction)resolvedElementOrExpression).getOverloadDeclarations()) {
        if (overload.isOverloadImplementation()) continue;

        final JSType typeFromParam = getTypeFromFunctionParameter(overload);
        if (typeFromParam == null) continue;

        allTypes.add(typeFromParam);
      }

      if (allTypes.size() >= 1) {
        return JSCompositeTypeFactory.createContextualUnionType(allTypes, JSTypeSourceFactory.createTypeSource(tag, true));
      }
    }

    return getTypeFromFunctionParameter(resolvedElementOrExpression);
  }

  /**
   * True only when the type resolves to an interface or type alias whose name is in the
   * single-variant component name set.
   */
  @Contract("null -> false")
  private static boolean isReactSingleVariantComponent(@Nullable JSType t) {
    if (!(t instanceof JSResolvableType)) return false;

    JSResolvedTypeInfo info = ((JSResolvableType)t).resolveType();
    JSClass declaration = info.getDeclarationOfType(TypeScriptInterface.class);
    if (declaration == null) {
      declaration = (JSClass)info.getDeclarationOfType(TypeScriptTypeAlias.class);
    }

    return declaration != null && TypeScriptReactComponentUtil.REACT_SINGLE_VARIANT_COMPONENT_NAMES.contains(declaration.getName());
  }

  /**
   * Gets the props type, then applies the generic substitutions that the tag supplies for the
   * component.
   */
  @Nullable
  private static JSType getPropsTypeFromPsiElement(@Nullable PsiElement resolve, @NotNull XmlTag tag) {
    JSType result = getPropsTypeFromPsiElementImpl(tag, resolve);
    if (result == null) return null;

    return JSTypeUtils.applyGenericArguments(result, TypeScriptReactComponentUtil.getGenericSubstitutorForTag(resolve, tag));
  }

  /**
   * Maps a prop declaration to its implicit "props" element. A member of a `propTypes` namespace
   * returns its own indexed implicit element whose namespace is props. A member of `defaultProps`
   * or `getDefaultProps` looks up "<parent>.props.<name>", e.g. "Foo.defaultProps.size" gives
   * "Foo.props.size", and returns the first implicit element found there.
   */
  @Nullable
  public static JSImplicitElement substitutePropTypesPropDeclaration(@NotNull JSProperty property) {
    if (isNamespaceMember(property, "propTypes")) {
      JSElementIndexingData indexingData = property.getIndexingData();
      Collection<JSImplicitElement> implicitElements = indexingData != null ? indexingData.getImplicitElements() : null;
      if (implicitElements == null) return null;
      for (JSImplicitElement element : implicitElements) {
        if (isNamespaceMember(element, "props")) return element;
      }
      return null;
    }

    if (isNamespaceMember(property, "defaultProps", "getDefaultProps")) {
      JSQualifiedName namespace = property.getNamespace();
      // isNamespaceMember has already required a non-null namespace with a parent, so these
      // asserts hold on this branch.
      assert namespace != null;
      JSQualifiedName parent = namespace.getParent();
      assert parent != null;
      Collection<JSPsiElementBase> elements =
        JSClassResolver.getInstance().findElementsByQNameIncludingImplicit(
          parent.getQualifiedName() + "." + "props" + "." + property.getName(),
          property.getResolveScope());
      for (JSPsiElementBase element : elements) {
        if (element instanceof JSImplicitElement) {
          return (JSImplicitElement)element;
        }
      }
    }
    return null;
  }

  /**
   * True when the element's namespace ends in one of the given names and has a parent, e.g.
   * "Foo.propTypes" matches "propTypes" but a top-level "propTypes" does not.
   */
  public static boolean isNamespaceMember(@NotNull JSPsiElementBase element, String @NotNull ... namespaceNames) {
    JSQualifiedName namespace = element.getNamespace();
    return namespace != null && ArrayUtil.contains(namespace.getName(), namespaceNames) && namespace.getParent() != null;
  }
}
