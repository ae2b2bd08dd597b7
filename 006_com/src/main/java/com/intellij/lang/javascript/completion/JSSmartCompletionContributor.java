/*
 * Computes smart-completion lookup items for a JavaScript or TypeScript reference from the type
 * expected at the caret. After `new` or an `as`/`is`/`instanceof` operator,
 * getSmartCompletionVariants offers the expected class and the names of its subclasses, or a
 * constructor-bearing variable, or an implement-abstract item. For other unqualified references it
 * tries literal values of the expected type, then static factory methods, then property names for
 * `obj[|]` or `T[|]`, and returns the first non-empty result. addVariantsForUnqualifiedReference
 * collects named elements in scope through a resolve processor that keeps only variants acceptable
 * for the expected type, with protected hooks for subclasses. The class holds no mutable state,
 * and one shared instance serves every caller.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.LanguageExtension;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.ecmascript6.TypeScriptQualifiedNameResolver;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexedAccessType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.CompletionResultSink;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSEvaluableTypeBase;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSGenericParameterType;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSPrimitiveLiteralType;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeKeyTypeImpl;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.lang.typescript.completion.ItemWithAction;
import com.intellij.lang.typescript.completion.TypeScriptSmartCompletionContributor;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stateless contributor with one shared instance. EP_NAME is a per-language extension point under
 * the given key.
 */
public class JSSmartCompletionContributor {
  public static final LanguageExtension<JSSmartCompletionContributor> EP_NAME = new LanguageExtension<JSSmartCompletionContributor>("JavaScript.smartCompletionContributor");

  private static final JSSmartCompletionContributor INSTANCE = new JSSmartCompletionContributor();

  public static JSSmartCompletionContributor getInstance() {
    return INSTANCE;
  }

  /**
   * Tries strategies in a fixed order and returns the first non-empty list, or null when none
   * applies. Class-type variants win whenever the context yields a named or generic type; the
   * other strategies run only for an unqualified reference.
   */
  @Nullable
  public List<LookupElement> getSmartCompletionVariants(@NotNull JSReferenceExpression position) {
    final PsiElement parent = position.getParent();

    // Type lookups run on the matching element of the original file when one exists, and on the
    // completion copy otherwise.
    final PsiElement originalParent = CompletionUtil.getOriginalOrSelf(parent);
    // Nullable components are removed before the type is classified, so an expected type such as
    // `Foo | null` still takes the class-type path.
    JSType expectedClassType = JSTypeUtils.getValuableType(JSTypeUtils.removeNullableComponents(findClassType(originalParent)));
    if (expectedClassType instanceof JSNamedType || expectedClassType instanceof JSGenericTypeImpl) {
      // When the dialect has no generics, the generic wrapper is dropped and only its base type is
      // offered.
      if (expectedClassType instanceof JSGenericTypeImpl &&
          !DialectDetector.hasFeature(position, JSLanguageFeature.GENERICS)) {
        expectedClassType = ((JSGenericTypeImpl)expectedClassType).getType();
      }

      return getClassTypeVariants(position, parent, expectedClassType);
    } else if (position.getQualifier() == null) {
      JSType expectedType = JSDialectSpecificHandlersFactory.findExpectedType(position);
      final List<LookupElement> stringLiteralVariants = getStringLiteralVariants(position, false, expectedType);
      // A non-null result here is never empty, because the literal path returns null for no
      // matches and the enum-field path adds exactly one item.
      if(stringLiteralVariants!=null) return stringLiteralVariants;

      List<LookupElement> elements = addOtherSmartVariants(expectedType);
      if (elements != null && !elements.isEmpty()) return elements;

      // For `obj[|]`, the property names of obj's type are offered as literals.
      if (parent instanceof JSIndexedPropertyAccessExpression) {
        JSType qualifierType = JSResolveUtil.getExpressionJSType(((JSIndexedPropertyAccessExpression)parent).getQualifier());
        if (qualifierType != null) {
          final List<LookupElement> smart = getItemsForPropertyNamesInIndexer(position, qualifierType);
          if (!smart.isEmpty()) return smart;
        }
      }

      // For a TypeScript indexed access type `T[|]`, the reference sits in a single type whose
      // parent is the indexed access, and T's property names are offered.
      if (parent instanceof TypeScriptSingleType) {
        final PsiElement parentParent = parent.getParent();
        if (parentParent instanceof TypeScriptIndexedAccessType) {
          TypeScriptType ownerTypeElement = ((TypeScriptIndexedAccessType)parentParent).getOwnerTypeElement();
          if (ownerTypeElement != null) {
            final List<LookupElement> smart = getItemsForPropertyNamesInIndexer(position, ownerTypeElement.getJSType());
            if (!smart.isEmpty()) return smart;
          }
        }
      }
    }

    return null;
  }

  @NotNull
  private List<LookupElement> getItemsForPropertyNamesInIndexer(@NotNull JSReferenceExpression position, JSType qualifierType) {
    final List<LookupElement> smart = new SmartList<LookupElement>();
    for (JSRecordType.PropertySignature propertySignature : qualifierType.asRecordType().getProperties()) {
      final PsiElement member = propertySignature.getMemberSource().getSingleElement();
      if (member instanceof JSComputedPropertyNameOwner) {
        final ItemWithAction itemWithAction = TypeScriptSmartCompletionContributor.getSpecialItemForCompletion(
          (JSComputedPropertyNameOwner)member,
          position);
        // Only computed names whose special item starts with "[" are handled here. The first
        // character and a trailing "]" are cut, so `[Foo.bar]` yields `Foo.bar`, with the item's
        // import action attached. Other computed members fall through to the plain-name path
        // below.
        if (itemWithAction != null && itemWithAction.item.startsWith("[")) {
          addLiteralLookupItem(position, true, smart, null,
                                       StringUtil.trimEnd(itemWithAction.item.substring(1), "]"),
                                       JSLookupPriority.SMART_PRIORITY, itemWithAction.importAction);
          continue;
        }
      }

      final String name = propertySignature.getMemberName();
      // Here isSymbol doubles as the inStringLiteral flag, which stops addLiteralLookupItem from
      // adding quotes around symbol names.
      final boolean isSymbol = name.startsWith("[Symbol.");
      addLiteralLookupItem(position, isSymbol, smart, null,
                                   isSymbol ? StringUtil.trimEnd(name.substring(1), "]") : name,
                                   JSLookupPriority.SMART_PRIORITY
      );
    }
    return smart;
  }

  @Nullable
  private static List<LookupElement> addOtherSmartVariants(@Nullable JSType _expectedType) {
    if (_expectedType == null) return null;

    final JSType expectedType = _expectedType instanceof JSGenericTypeImpl
                                ? ((JSGenericTypeImpl)_expectedType).getType()
                                : _expectedType;
    JSType jsType = JSTypeUtils.getValuableType(JSTypeUtils.removeNullableComponents(expectedType));
    if (jsType == null) return null;

    final List<LookupElement> staticItems = addStaticFactoryMethods(jsType);
    if (staticItems != null) return staticItems;
    return null;
  }

  @Nullable
  private static List<LookupElement> addStaticFactoryMethods(@NotNull JSType expectedType) {
    if (!(expectedType instanceof JSResolvableType)) {
      return null;
    }

    final JSResolvedTypeInfo resolveResult = ((JSResolvableType)expectedType).resolveType();
    final JSClass declarationOfType = resolveResult.getDeclarationOfType(JSClass.class);

    if (declarationOfType == null) return null;

    final List<LookupElement> staticItems = new ArrayList<LookupElement>();
    for (JSFunction function : declarationOfType.getFunctions()) {
      JSAttributeList list = function.getAttributeList();

      if (list != null &&
          list.getAccessType() == JSAttributeList.AccessType.PUBLIC &&
          list.hasModifier(JSAttributeList.ModifierType.STATIC)) {

        JSType returnType = function.getReturnType();
        // An evaluable return type is substituted first, so the equivalence check compares its
        // evaluated form rather than the unevaluated one.
        if (returnType instanceof JSEvaluableTypeBase) returnType = returnType.substitute();

        if (returnType != null && returnType.isEquivalentTo(expectedType, null)) {
          staticItems.add(JSLookupUtilImpl.createLookupItemForStaticCall(function, declarationOfType));
        }
      }
    }
    return staticItems;
  }


  @NotNull
  public List<LookupElement> getClassTypeVariants(PsiElement position, PsiElement parent, JSType expectedClassType) {
    ArrayList<LookupElement> _variants = new ArrayList<LookupElement>();
    String className = expectedClassType.getTypeText();

    JSClass valueElement = null;
    if (expectedClassType instanceof JSPrimitiveType) {
      className = JSTypeUtils.getQualifiedNameMatchingType(expectedClassType, false);
      if (className == null) return _variants;
    }

    // The generic wrapper is dropped only to resolve the declaration. className keeps the type
    // arguments from the type text.
    JSType possiblyResolvable = expectedClassType instanceof JSGenericTypeImpl ? ((JSGenericTypeImpl)expectedClassType).getType()
                                                                               : expectedClassType;
    if (possiblyResolvable instanceof JSResolvableType) {
      JSResolvedTypeInfo resolveResult = ((JSResolvableType)possiblyResolvable).resolveType();

      valueElement = resolveResult.getDeclarationOfType(JSClass.class);

    }

    JSVariable variable = null;

    // A TypeScript interface may share its qualified name with a class, or with a variable whose
    // type can be called with `new`. The name is resolved again from the parent so either one can
    // be offered instead of the bare interface.
    if (valueElement instanceof TypeScriptInterface) {
      String qName = valueElement.getQualifiedName();
      if (qName != null) {
        Collection<PsiElement> elements = new TypeScriptQualifiedNameResolver(parent, false).resolveQualifiedName(qName);
        // The loop stops at the first element that is a class rather than an interface. Each
        // variable seen before that point replaces the previous result, including with null when
        // its check fails.
        for (PsiElement element : elements) {
          if (element instanceof JSClass) {
            if (((JSClass)element).isClassOrInterface() == JSElementBase.ClassOrInterface.CLASS) {
              valueElement = (JSClass)element;
              break;
            }
          }
          if (element instanceof JSVariable) {
            variable = verifyVariable((JSVariable)element, possiblyResolvable);
          }
        }

      }
    }

    // With no constructor found, the access counts as public, so the plain class item is offered.
    JSFunction constructor = valueElement == null ? null : JSResolveUtil.getClassConstructor(valueElement);
    JSAttributeList.AccessType constructorAccessType =
      constructor == null ? JSAttributeList.AccessType.PUBLIC : constructor.getAccessType();

    // Inside `new`, an interface or abstract class becomes an implement item, unless its
    // constructor is private. A verified variable always takes the plain-item branch instead.
    if (variable == null && shouldAddAsAbstract(parent, valueElement)) {
      if (constructorAccessType != JSAttributeList.AccessType.PRIVATE) {
        _variants.add(JSLookupUtilImpl.createImplementAbstractOrInterfaceLookupItem(valueElement, className));
      }
    } else if (variable != null ||
               (constructorAccessType == JSAttributeList.AccessType.PUBLIC) ||
               (JSDialectSpecificHandlersFactory
                 .forElement(position)
                 .createAccessibilityProcessingHandler(position, false)
                 .acceptsConstructorWithNew(valueElement, valueElement.getName()))) {
      // A name ending in ">" gets "()" appended, so `Map<K, V>` is inserted as `Map<K, V>()`. The
      // lookup element is the variable when one was verified, and the class otherwise.
      LookupElement item = JSLookupUtilImpl.createPrioritizedLookupItem(variable == null ? valueElement : variable,
                                                                        className.endsWith(">") ? className + "()" : className,
                                                                        JSLookupPriority.SMART_PRIORITY);
      _variants.add(item);
    }

    addAllJSClassInheritors(_variants, className, parent);

    return _variants;
  }

  @Nullable
  private static JSVariable verifyVariable(@Nullable JSVariable variable, @NotNull JSType possiblyResolvable) {
    if (variable == null) return null;
    final JSType jsType = JSTypeUtils.getTypeOfElement(variable);
    if (jsType == null) return null;

    final List<JSRecordType.CallSignature> callSignatures = jsType.asRecordType().getCallSignatures();

    if (callSignatures.size() > 0) {

      if (callSignatures.stream().filter(s -> s.hasNew()).anyMatch(s -> areEquivalentDroppingGenerics(s.getReturnType(), possiblyResolvable))) {
        return variable;
      }
    }
    return null;
  }

  /**
   * Strips type arguments from the candidate, so `Foo<string>` is compared as `Foo`. If structural
   * equivalence fails, it also accepts two plain JSTypeImpl types with the same resolved text.
   */
  private static boolean areEquivalentDroppingGenerics(@Nullable JSType _type, @NotNull JSType resolvable) {
    JSType type = _type;
    if (type instanceof JSGenericTypeImpl) {
      type = ((JSGenericTypeImpl)type).getType();
    }
    return resolvable.isEquivalentTo(type, null) ||
           resolvable instanceof JSTypeImpl && type instanceof JSTypeImpl &&
           resolvable.getResolvedTypeText().equals(type.getResolvedTypeText());
  }

  /**
   * True only for a `new` expression whose class is an interface or abstract. The contract records
   * that a null class always gives false.
   */
  @Contract("_, null -> false")
  public boolean shouldAddAsAbstract(@Nullable PsiElement parent, @Nullable JSClass valueElement) {
    return (parent instanceof JSNewExpression) && valueElement != null &&
           ((valueElement.isInterface()) || TypeScriptPsiUtil.isAbstractElement(valueElement));
  }



  @Nullable
  protected List<LookupElement> getStringLiteralVariants(@NotNull JSExpression position, boolean leaveQuotingIntact) {
    JSExpression originalExpression = (JSExpression)CompletionUtil.getOriginalOrSelf(position);
    return getStringLiteralVariants(originalExpression, leaveQuotingIntact, JSDialectSpecificHandlersFactory.findExpectedType(originalExpression));
  }

  @Nullable
  private List<LookupElement> getStringLiteralVariants(@NotNull JSExpression originalExpression,
                                               boolean leaveQuotingIntact,
                                               @Nullable JSType expectedType) {
    if (expectedType != null) {
      return getLiteralVariantsForExpectedType(originalExpression, leaveQuotingIntact, expectedType);
    } else {
      PsiElement parent = originalExpression.getParent();
      if (parent instanceof TypeScriptEnumField &&
          ((TypeScriptEnumField)parent).getInitializer() == originalExpression &&
          ((TypeScriptEnumField)parent).getName() != null) {
        final List<LookupElement> smart = new SmartList<LookupElement>();
        addLiteralLookupItem(originalExpression, leaveQuotingIntact, smart, null,
                             ((TypeScriptEnumField)parent).getName(), JSLookupPriority.SMART_PRIORITY
        );
        return smart;
      }
    }
    return null;
  }

  @Nullable
  protected List<LookupElement> getLiteralVariantsForExpectedType(@NotNull final JSExpression originalExpression,
                                                                  final boolean leaveQuotingIntact,
                                                                  @Nullable JSType expectedType) {
    // Constraints replace generic parameters before expansion, so a parameter bounded by literal
    // types can still yield those literals.
    expectedType = substituteCompletely(TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(replaceGenericsWithConstraints(expectedType)));

    final List<LookupElement> literalVariants = new SmartList<LookupElement>();
    JSTypeUtils.processExpandedType(type -> {
      type = substituteCompletely(type);
      processSingleLiteralVariant(originalExpression, leaveQuotingIntact, literalVariants, type);
      if (leaveQuotingIntact && type instanceof JSResolvableType) {
        addFromEnum(originalExpression, literalVariants, (JSResolvableType)type);
      }
      // Returning true keeps the walk going over every expanded type.
      return true;
    }, expectedType, false, true, true);

    if (!literalVariants.isEmpty()) {
      return literalVariants;
    }
    return null;
  }

  @Nullable
  private static JSType substituteCompletely(@Nullable JSType expectedType) {
    if (expectedType instanceof JSTypeWithIncompleteSubstitution) {
      expectedType = ((JSTypeWithIncompleteSubstitution)expectedType).substituteCompletely();
    }
    return expectedType;
  }

  @Nullable
  private static JSType replaceGenericsWithConstraints(@Nullable JSType expectedType) {
    return expectedType == null
           ? null
           : expectedType.transformTypeHierarchy(t -> {
             if (t instanceof JSGenericParameterType) {
               final JSType constraintType = ((JSGenericParameterType)t).getConstraintType();
               if (constraintType != null) {
                 return constraintType;
               }
             }
             return t;
           });
  }

  /**
   * For an enum with literal values, it collects the constant of every TypeScript enum field in
   * every matching declaration. Otherwise it uses the single enum constant attached to the
   * resolved type.
   */
  private void addFromEnum(@NotNull JSExpression originalExpression, @NotNull List<LookupElement> literalVariants, @NotNull JSResolvableType type) {
    final JSResolvedTypeInfo resolveResult = type.resolveType();
    if (resolveResult.isEnumWithLiteralValues()) {
      for (TypeScriptEnum typeScriptEnum : resolveResult.getDeclarationsOfType(TypeScriptEnum.class)) {
        for (JSField field : typeScriptEnum.getFields()) {
          if (field instanceof TypeScriptEnumField) {
            addStringFromEnumField(originalExpression, literalVariants, ((TypeScriptEnumField)field).getConstantValue());
          }
        }
      }
    } else {
      addStringFromEnumField(originalExpression, literalVariants, resolveResult.getEnumConstValue());
    }
  }

  /**
   * Values that are not strings are skipped. Strings are added with inStringLiteral set, so no
   * quotes are added around them.
   */
  private void addStringFromEnumField(@NotNull JSExpression originalExpression, @NotNull List<LookupElement> literalVariants, @NotNull EnumConstantValue value) {
    final String stringValue = value.getStringValue();
    if (stringValue != null) {
      addLiteralLookupItem(originalExpression, true, literalVariants, null, stringValue, JSLookupPriority.SMART_PRIORITY);
    }
  }

  /**
   * Outside ActionScript, a generic parameter with a constraint contributes the literal variants
   * of that constraint, by recursing through the full literal path. A literal type contributes its
   * own value, which addLiteralLookupItem drops inside a string literal unless the value is a
   * string.
   */
  protected void processSingleLiteralVariant(@NotNull JSExpression expression,
                                             boolean inStringLiteral,
                                             @NotNull List<LookupElement> literalVariants, JSType type) {
    if (!DialectDetector.isActionScript(expression) && type instanceof JSGenericParameterImpl) {
      final JSType constraint = ((JSGenericParameterImpl)type).getConstraintType();
      if (constraint != null) {
        final List<LookupElement> variants = getLiteralVariantsForExpectedType(expression, inStringLiteral, constraint);
        if (variants != null) {
          literalVariants.addAll(variants);
        }
      }
    }
    if (type instanceof JSPrimitiveLiteralType) {
      final Object _value = ((JSPrimitiveLiteralType)type).getLiteral();
      addLiteralLookupItem(expression, inStringLiteral, literalVariants, type, _value, JSLookupPriority.SMART_PRIORITY);
    }
  }

  /**
   * Same as the full overload, but with no insert-handler action.
   */
  protected void addLiteralLookupItem(@NotNull JSExpression expression,
                                      boolean inStringLiteral,
                                      @NotNull List<LookupElement> literalVariants,
                                      @Nullable JSType type,
                                      Object _value,
                                      JSLookupPriority priority) {
    addLiteralLookupItem(expression, inStringLiteral, literalVariants, type, _value, priority, null);
  }

  /**
   * Inside a string literal only String values are accepted, and they are inserted unquoted.
   * Outside one, strings are wrapped in the code-style quote, so `foo` becomes `'foo'` or `"foo"`.
   * Any other value is shown as its type's code text.
   */
  protected void addLiteralLookupItem(@NotNull JSExpression expression,
                                      boolean inStringLiteral,
                                      @NotNull List<LookupElement> literalVariants,
                                      @Nullable JSType type,
                                      Object _value,
                                      JSLookupPriority priority,
                                      @Nullable Runnable insertHandlerAction) {

    if (inStringLiteral && !(_value instanceof String)) return;

    // A value that is not a string needs a type to produce its text. Every String value works with
    // a null type, as the property-name callers use.
    assert _value instanceof String || type != null;
    String q = _value instanceof String && !inStringLiteral ? JSCodeStyleSettings.getQuote(expression) : "";
    String desc = _value instanceof String ? q + _value + q : type.getTypeText(JSType.TypeTextFormat.CODE);
    String tailText = _value instanceof String ? (String)_value : null;
    // The PSI source is attached only for key types. The raw string is the tail text, and for
    // other values the tail text is null.
    LookupElement item = JSLookupUtilImpl.createPrioritizedLookupItem(
      type instanceof JSTypeKeyTypeImpl ? type.getSourceElement() : null,
      desc,
      priority, false, null, false,
      tailText,
      insertHandlerAction
    );
    literalVariants.add(item);
  }

  /**
   * Gathers the qualified name of every subclass of className first, then adds each one as a
   * smart-priority item with no PSI element.
   */
  private static void addAllJSClassInheritors(List<LookupElement> _variants, String className, PsiElement position) {
    final List<String> all = new ArrayList<String>();

    JSTypeEvaluateManager.iterateSubclasses(position, className, new JSTypeEvaluateManager.NamespaceProcessor() {
      @Override
      public boolean process(String qName, VirtualFile file) {
        all.add(qName);
        // Returning true lets the iteration visit every subclass.
        return true;
      }
    });

    for (String s : all) {
      LookupElement item = JSLookupUtilImpl.createPrioritizedLookupItem(null, s, JSLookupPriority.SMART_PRIORITY);
      _variants.add(item);
    }
  }


  @Nullable
  protected JSType findClassType(PsiElement parent) {
    if (parent instanceof JSNewExpression) {
      return JSDialectSpecificHandlersFactory.findExpectedType((JSExpression)parent);
    } else {
      IElementType opSign;
      if ((parent instanceof JSBinaryExpression) &&
          ((opSign = ((JSBinaryExpression)parent).getOperationSign()) == JSTokenTypes.AS_KEYWORD ||
            opSign == JSTokenTypes.IS_KEYWORD ||
            opSign == JSTokenTypes.INSTANCEOF_KEYWORD)) {

        JSType type = JSResolveUtil.getExpressionJSType(((JSBinaryExpression)parent).getLOperand());
        if (type != null &&
            !(type instanceof JSAnyType) &&
            !(type instanceof JSObjectType)) {
          return type;
        }
        return JSDialectSpecificHandlersFactory.findExpectedType((JSExpression)parent);
      } else {
        return null;
      }
    }
  }

  @NotNull
  protected List<LookupElement> addVariantsForUnqualifiedReference(@NotNull JSReferenceExpression position) {
    final JSType expectedType = JSDialectSpecificHandlersFactory.findExpectedType(position);
    if (expectedType == null) {
      return Collections.emptyList();
    }
    List<LookupElement> variants = new ArrayList<LookupElement>();
    addVariantsForUnqualifiedExpectedType(expectedType, position, variants);
    return variants;
  }

  /**
   * Runs the filtering processor, then turns its results into items, one per distinct name.
   * Functions and variables at or after qualifiedStaticVariantsStart are shown as `Class.name`,
   * with the bare name as an extra lookup string. The start begins at Integer.MAX_VALUE, so
   * nothing is qualified unless processContextClass lowers it.
   */
  protected void addVariantsForUnqualifiedExpectedType(@NotNull JSType expectedType, @NotNull JSReferenceExpression position, @NotNull List<LookupElement> variants) {
    final PsiElement parent = position.getParent();
    int qualifiedStaticVariantsStart = Integer.MAX_VALUE;

    final PsiElement parentInOriginalTree = CompletionUtil.getOriginalOrSelf(parent);
    SinkResolveProcessor<?> processor = createProcessor(expectedType, parentInOriginalTree);
    JSClass ourClass = JSResolveUtil.getClassOfContext(parentInOriginalTree);
    // The smart-only tree walk must run before processClasses and processContextClass, because it
    // changes processor settings that those later steps see.
    processVariantsIfDoingSmartCompletion(expectedType, variants, parentInOriginalTree, processor, ourClass);
    processClasses(parentInOriginalTree, processor);
    qualifiedStaticVariantsStart = processContextClass(position, expectedType, parent, variants, qualifiedStaticVariantsStart, processor, ourClass);
    int i = 0;
    final Set<String> used = new THashSet<String>();
    List<PsiElement> results = processor.getResults();
    if (results != null) {
      String referencedParameterName = null;
      // In an argument list, the name of the parameter bound to this argument is remembered. A
      // result with the same name gets the priority picked for a match.
      if (parent instanceof JSArgumentList) {
        JSParameterItem parameter = JSResolveUtil.findParameterForUsedArgument(position, (JSArgumentList)parent);
        if (parameter != null) referencedParameterName = parameter.getName();
      }

      for (PsiElement o : results) {
        JSNamedElement namedElement = (JSNamedElement)o;
        String name = namedElement.getName();

        String additionalPrefix = null;
        if ((namedElement instanceof JSVariable || namedElement instanceof JSFunction) && needToQualify(qualifiedStaticVariantsStart, i)) {
          final PsiElement namespace = JSResolveUtil.findParent(namedElement);
          if (namespace instanceof JSClass) {
            additionalPrefix = name;
            name = ((JSClass)namespace).getName() + "." + name;
          }
        }

        // A name already used, or a null name, is dropped, so only the first element with a given
        // name becomes an item.
        if (name != null && used.add(name)) {
          final JSLookupPriority priority = JSLookupPriority.getSmartVariantPriority(name.equals(referencedParameterName));

          LookupElement item = JSLookupUtilImpl.createPrioritizedLookupItem(namedElement, name, priority, false, null, false, additionalPrefix);
          variants.add(item);
          i++;
        } else {
          // i counts only accepted items, so the start index is lowered for each drop before it,
          // which keeps it aligned with result positions. For example, with start 3 and results
          // r0, r1 (duplicate), r2, r3: the drop of r1 lowers start to 2. r2 is then added with i
          // 1, which is below 2, and r3 with i 2, which is qualified.
          if (i < qualifiedStaticVariantsStart) qualifiedStaticVariantsStart--;
        }
      }
    }
  }

  /**
   * Acts only during the explicit smart-completion action. It enables hierarchy processing scoped
   * to the context class and walks up from the original parent. After the walk, it stops
   * unqualified statics from being reached through an instance. For a boolean expected type it
   * also adds `true` and `false` items.
   */
  protected void processVariantsIfDoingSmartCompletion(@NotNull JSType expectedType,
                                                       @NotNull List<LookupElement> variants,
                                                       PsiElement parentInOriginalTree,
                                                       @NotNull SinkResolveProcessor<?> processor,
                                                       JSClass ourClass) {
    if (JSCompletionContributor.getInstance().isDoingSmartCodeCompleteAction()) {
      processor.setToProcessHierarchy(true);
      processor.configureClassScope(ourClass);
      JSResolveUtil.treeWalkUp(processor, parentInOriginalTree, parentInOriginalTree.getParent(), parentInOriginalTree);
      processor.setAllowUnqualifiedStaticsFromInstance(false);

      if (expectedType instanceof JSBooleanType) {
        variants.add(JSLookupUtilImpl.createPrioritizedLookupItem(null, "true", JSLookupPriority.SMART_PRIORITY));
        variants.add(JSLookupUtilImpl.createPrioritizedLookupItem(null, "false", JSLookupPriority.SMART_PRIORITY));
      }
    }
  }

  @NotNull
  private static SinkResolveProcessor<CompletionResultSink> createProcessor(JSType expectedType, PsiElement parentInOriginalTree) {
    final CompletionResultSink resultSink = new CompletionResultSink(parentInOriginalTree, null);
    resultSink.setSmartCompletionInheritanceProcessingContext(JSSmartCompletionVariantsHandler.initProcessingContext(parentInOriginalTree));
    return new SinkResolveProcessor<CompletionResultSink>(resultSink) {
      {
        setAllowUnqualifiedStaticsFromInstance(true);
        setLocalResolve(true);
      }

      @Override
      public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
        // A rejected element returns true, so resolving continues without collecting it. Only
        // accepted elements reach the sink through super.execute.
        return !JSSmartCompletionVariantsHandler.isAcceptableVariant(element, expectedType, resultSink.getSmartCompletionInheritanceProcessingContext()) || super.execute(element, state);
      }
    };
  }

  /**
   * Hook that returns the start index unchanged, so by default no results are class-qualified. A
   * subclass may add items and move the start.
   */
  protected int processContextClass(@NotNull JSReferenceExpression position, JSType expectedType, PsiElement parent, List<LookupElement> variants, int qualifiedStaticVariantsStart, SinkResolveProcessor<?> processor, JSClass ourClass) {
    return qualifiedStaticVariantsStart;
  }

  /**
   * Results at or after the start index are qualified.
   */
  protected boolean needToQualify(int qualifiedStaticVariantsStart, int i) {
    return qualifiedStaticVariantsStart <= i;
  }

  /**
   * Hook that adds nothing to the processor here.
   */
  protected void processClasses(PsiElement parentInOriginalTree, SinkResolveProcessor<?> processor) {
  }

  @Nullable
  protected static <T> List<T> mergeVariants(@Nullable List<T> completionVariants, @Nullable List<T> realVariants) {
    if (realVariants == null) return completionVariants;
    if (completionVariants == null) return realVariants;
    return ContainerUtil.concat(realVariants, completionVariants);
  }
}
