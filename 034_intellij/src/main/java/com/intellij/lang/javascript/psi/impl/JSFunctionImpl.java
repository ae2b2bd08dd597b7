/*
 * Implements the syntax-tree element for named function declarations, with stub-backed answers for
 * constructor and override checks and a cached symbol namespace. The static return-type helpers
 * work in three steps. First, a strict declared type or the nearest overridden method's type is
 * chosen. Then ActionScript gets Vector element or vector types from the call site. Other dialects
 * get their literal types widened under TypeScript rules. The namespace is computed at most once
 * per containing-file change, read from the green stub when one is loaded and otherwise derived
 * from JSDoc and the tree; getNamespace, getJSContext and isNamespaceExplicitlyDeclared all read
 * that one cached value.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.icons.AllIcons;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionDeclaration;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSSuppressionHolder;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.ActionScriptResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSFunctionStub;
import com.intellij.lang.javascript.psi.stubs.JSFunctionStubBase;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.evaluable.JSEvaluableOnlyType;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.PlatformIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSFunctionImpl<StubT extends JSFunctionStub<?>> extends JSFunctionBaseImpl<StubT> implements JSSuppressionHolder, JSFunctionDeclaration {
  public static final Icon CONSTRUCTOR_ICON = AllIcons.Nodes.Method;

  /**
   * Key that stores the namespace cached value on each function element; NAMESPACE_PROVIDER fills
   * it and getJSNamespace reads it.
   */
  private static final Key<ParameterizedCachedValue<JSNamespace, JSFunctionImpl<?>>> NAMESPACE_PROVIDER_KEY = Key.create("js.function.symbol.namespace");

  /**
   * Takes the namespace from a loaded green stub so the tree is not parsed; otherwise it
   * calculates it from the element. The result depends on the containing file, so any change to
   * that file drops it.
   */
  private static final ParameterizedCachedValueProvider<JSNamespace, JSFunctionImpl<?>> NAMESPACE_PROVIDER = function -> {
    JSFunctionStub<?> stub = (JSFunctionStub)function.getGreenStub();
    final JSNamespace data = stub != null ? stub.getJSNamespace() : function.calculateSymbolNamespace();
    return CachedValueProvider.Result.create(data, function.getContainingFile());
  };

  public JSFunctionImpl(final ASTNode node) {
    super(node);
  }

  public JSFunctionImpl(final StubT stub, IStubElementType type) {
    super(stub, type);
  }

  /**
   * Uses CONTEXTUAL, the only kind under which widenOneStatementReturnType goes on to check a
   * function expression's expected type instead of returning the type unwidened.
   */
  @Nullable
  public static JSType getReturnTypeInContext(@NotNull JSFunctionItem function, @Nullable PsiElement place) {
    return getReturnTypeInContext(function, place, JSExpectedTypeKind.CONTEXTUAL);
  }

  /**
   * place is only consulted for ActionScript and kind only for other dialects; both paths start
   * from the type chosen by evaluateReturnTypeFromHierarchy and may return null.
   */
  @Nullable
  public static JSType getReturnTypeInContext(@NotNull JSFunctionItem function, @Nullable PsiElement place, final JSExpectedTypeKind kind) {
    JSType returnType = evaluateReturnTypeFromHierarchy(function);

    if (DialectDetector.isActionScript(function)) {
      return getActionScriptReturnTypeFromVector(function, place, returnType);
    } else {
      return getWidenReturnType(function, kind, returnType);
    }
  }

  @Nullable
  private static JSType getWidenReturnType(@NotNull JSFunctionItem function,
                                           @NotNull JSExpectedTypeKind kind,
                                           @Nullable JSType returnType) {
    // Non-TypeScript dialects always get the expanded, optimized apparent type and never reach the
    // literal-preserving checks below.
    if (!DialectDetector.isTypeScript(function)) {
      return JSTypeUtils.getApparentType(TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(returnType));
    }
    // Guards null: a function with no known return type skips both widening paths and returns null
    // unchanged at the end.
    PsiElement sourceElement = returnType == null ? null : returnType.getSource().getSourceElement();
    // A source element whose context is a return statement means the type came from one returned
    // expression; a union whose source is the function itself was combined from several returns.
    if (sourceElement != null && sourceElement.getContext() instanceof JSReturnStatement) {
      return widenOneStatementReturnType(function, kind, returnType);
    } else {
      if (returnType instanceof JSUnionType && sourceElement == function) {
        return widenMultiStatementReturnType(function, (JSUnionType)returnType);
      }
      return returnType;
    }
  }

  /**
   * Aliases are expanded first so the literal check sees real members. Take a union of two members
   * that both contain literal types: prohibitWidening becomes true and getApparentType is skipped.
   * If one member has no literal type, the optimized union is passed through getApparentType
   * before subtype reduction.
   */
  @Nullable
  private static JSType widenMultiStatementReturnType(@NotNull JSFunctionItem function, @NotNull JSUnionType returnType) {
    JSType type = TypeScriptTypeRelations.expandAliasesRecursive(returnType);
    boolean prohibitWidening = false;
    if (type instanceof JSUnionType && ((JSUnionType)type).getTypes().stream().allMatch(JSTypeUtils::containsLiteralTypes)) {
      prohibitWidening = true;
    }
    if (!prohibitWidening) {
      return TypeScriptTypeRelations.subtypeReduction(
        JSTypeUtils.getApparentType(JSCompositeTypeImpl.optimizeTypeIfComposite(type)), function);
    }
    else {
      return TypeScriptTypeRelations.subtypeReduction(
        JSCompositeTypeImpl.optimizeTypeIfComposite(type), function);
    }
  }

  /**
   * Widening is skipped in three cases: a function expression under a non-CONTEXTUAL kind, one
   * whose expected function type returns literal types, or a return type that, after alias
   * expansion, is a union containing literals. Any other type goes through getApparentType.
   */
  @Nullable
  private static JSType widenOneStatementReturnType(@NotNull JSFunctionItem function,
                                                    @NotNull JSExpectedTypeKind kind,
                                                    @NotNull JSType returnType) {
    boolean prohibitWidening = false;
    if (function instanceof JSFunctionExpression) {
      if (kind != JSExpectedTypeKind.CONTEXTUAL) {
        return returnType;
      }
      // The expected type is looked up with the WIDENING kind even though the caller asked for
      // CONTEXTUAL.
      JSType expectedType = JSDialectSpecificHandlersFactory.findExpectedType((JSFunctionExpression)function, JSExpectedTypeKind.WIDENING);
      if (expectedType instanceof JSFunctionTypeImpl &&
          JSTypeUtils.containsLiteralTypes(((JSFunctionTypeImpl)expectedType).getReturnType())) {
        prohibitWidening = true;
      }
    }
    if (!prohibitWidening) {
      // The alias-expanded type is only inspected; the unexpanded returnType is what gets
      // returned. A single literal that is not a union still reaches getApparentType.
      JSType type = TypeScriptTypeRelations.expandAliasesRecursive(returnType);
      if (type instanceof JSUnionType && JSTypeUtils.containsLiteralTypes(type)) {
        prohibitWidening = true;
      }
    }
    if (!prohibitWidening) {
      return JSTypeUtils.getApparentType(returnType);
    }
    return returnType;
  }

  /**
   * Replaces an untyped or generic vector return type with one taken from the qualifier at place.
   * When no branch produces a type, the incoming returnType is returned as is.
   */
  @Nullable
  private static JSType getActionScriptReturnTypeFromVector(@NotNull JSFunctionItem function, @Nullable PsiElement place, @Nullable JSType returnType) {
    String name;
    // name is assigned inside the condition, so the name comparison only runs when the return type
    // is the any type.
    if (returnType instanceof JSAnyType && (("pop".equals(name = function.getName())) || "shift".equals(name))) {
      PsiElement element = JSResolveUtil.findParent(function);
      JSType classType = element instanceof JSClass ? ((JSClass)element).getJSType():null;

      // Only applies to pop and shift declared in a class whose type is a Vector, called through a
      // qualified reference; the result is built from the generic argument of the qualifier's type
      // string.
      if (classType != null && JSTypeUtils.isActionScriptVectorType(classType) &&
          place instanceof JSReferenceExpression) {
        JSExpression instance = ((JSReferenceExpression)place).getQualifier();
        if (instance != null) {
          String qualifiedExpressionType = JSResolveUtil.getQualifiedExpressionType(
            instance, place.getContainingFile()
          );

          if (qualifiedExpressionType != null) {
            JSResolveUtil.GenericSignature signature = JSResolveUtil.extractGenericSignature(qualifiedExpressionType);

            if (signature != null) {
              return JSTypeUtils.createType(signature.genericType, JSTypeSourceFactory.createTypeSource(place));
            }
          }
        }
      }
    } else if (JSGenericTypeImpl.isGenericActionScriptVectorType(returnType) && place instanceof JSExpression) {
      JSExpression expression = (JSExpression) place;
      JSExpression processedExpression = expression;

      if (place instanceof JSReferenceExpression) {
        processedExpression = ((JSReferenceExpression)place).getQualifier();
      }

      // A non-reference expression leaves processedExpression equal to expression, and an
      // unqualified reference gives null; both skip the lookup and fall back to returnType.
      if (processedExpression != null && processedExpression != expression) {
        JSExpression expressionToCheckType = processedExpression;

        PsiElement parent = processedExpression.getContext();

        // When the qualifier is the context of a call expression, the call's type is checked
        // instead of the qualifier's own type.
        if (parent instanceof JSCallExpression) {
          expressionToCheckType = (JSExpression)parent;
        }

        String expressionType = JSResolveUtil.getQualifiedExpressionType(expressionToCheckType, expression.getContainingFile());

        // Only the plain "Vector" type or a parameterized "Vector.<...>" type string replaces the
        // declared type; any other receiver type keeps returnType.
        if (expressionType != null && (expressionType.equals("Vector") || expressionType.startsWith("Vector.<"))) {
          return JSTypeUtils.createType(expressionType, JSTypeSourceFactory.createTypeSource(place));
        }
      }
    }
    return returnType;
  }

  /**
   * Returns the function's own type when it is strict and not evaluable-only. Otherwise, for
   * overrides, it returns the type of the first overridden method found with a return type. If
   * every visited method lacks one, the last visited method's null type is returned rather than
   * the function's own type.
   */
  @Nullable
  public static JSType evaluateReturnTypeFromHierarchy(@NotNull JSFunctionItem function) {
    JSType type = function.getReturnType();

    if (type != null && type.getSource().isStrict() && !(type instanceof JSEvaluableOnlyType)) {
      return type;
    }

    if (function.isOverride()) {
      final Ref<JSFunction> overridden = Ref.create(null);
      JSInheritanceUtil.processNearestOverriddenMethods(
        function,
        overriddenMethod -> {
          overridden.set(overriddenMethod);
          // Returning true keeps the walk going while the current method has no return type, so
          // the loop stops at the first method that declares one.
          return overriddenMethod == null || overriddenMethod.getReturnType() == null;
        }
      );

      if (!overridden.isNull()) {
        return overridden.get().getReturnType();
      }
    }
    return type;
  }

  @Override
  public boolean isConstructor() {
    // A loaded green stub answers without touching the tree; without one, the answer is derived
    // from the enclosing class and the name.
    JSFunctionStubBase stub = (JSFunctionStubBase)getGreenStub();
    if (stub != null) return stub.isConstructor();

    final PsiElement parent = JSResolveUtil.findParent(this);
    if (parent instanceof JSClass) {
      DialectOptionHolder dialect = DialectDetector.dialectOfElement(this);
      // In ECMAScript 6 classes a constructor is the method named "constructor". Otherwise the
      // ActionScript rule applies: the name, after replaceInternalName, must equal the class name,
      // compared case-sensitively.
      if (dialect != null && dialect.isECMA6) {
        return Comparing.equal("constructor", getName(), true);
      }
      return Comparing.equal(((JSClass)parent).getName(), ActionScriptResolveUtil.replaceInternalName(getName()), true);
    }
    return super.isConstructor();
  }

  @Override
  public boolean isOverride() {
    JSFunctionStubBase stub = (JSFunctionStubBase)getGreenStub();
    if (stub != null) return stub.isOverride();
    return super.isOverride();
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSFunctionDeclaration(this);
    } else {
      visitor.visitElement(this);
    }
  }

  @Override
  @Nullable
  public Icon getIcon(final int flags) {
    return getFunctionIcon(this, flags);
  }
  /**
   * Class and package members get kind-specific icons blended with their modifiers and visibility;
   * everything else falls back to the generic base icon with flags.
   */
  public static Icon getFunctionIcon(JSFunctionItem function, final int flags) {
    // Choose special icon for functions declared in classes or packages.
    final PsiElement parent = JSResolveUtil.findParent(function);
    if (parent instanceof JSClass || parent instanceof JSPackageStatement) {
      final JSAttributeList attributeList = function instanceof JSAttributeListOwner? ((JSAttributeListOwner)function).getAttributeList():null;
      if (attributeList != null && function instanceof JSFunction) {
        final JSFunction.FunctionKind kind = ((JSFunction)function).getKind();
        final boolean isStatic = attributeList.hasModifier(JSAttributeList.ModifierType.STATIC);
        Icon initialIcon;
        //noinspection EnumSwitchStatementWhichMissesCases
        switch (kind) {
          case GETTER:
            initialIcon = isStatic ? AllIcons.Nodes.PropertyReadStatic : AllIcons.Nodes.PropertyRead;
            break;
          case SETTER:
            initialIcon = isStatic ? AllIcons.Nodes.PropertyWriteStatic : AllIcons.Nodes.PropertyWrite;
            break;
          case CONSTRUCTOR:
            initialIcon = CONSTRUCTOR_ICON;
            break;
          case SIMPLE:
            initialIcon = PlatformIcons.METHOD_ICON;
            break;
          default:
            // With assertions disabled, an unexpected kind still falls back to the method icon.
            assert false : "unexpected kind: " + kind;
            initialIcon = PlatformIcons.METHOD_ICON;
            break;
        }

        // Only SIMPLE methods pass true for the last blending flag; getters, setters and
        // constructors pass false.
        final Icon baseIcon = blendModifierFlags(initialIcon, attributeList, kind == JSFunction.FunctionKind.SIMPLE);
        return iconWithVisibilityIfNeeded(flags, baseIcon, attributeList.getAccessType().getIcon());
      }
    }

    return getIcon(function, getFunctionBaseIcon(function), flags);
  }

  @NotNull
  public static Icon getFunctionBaseIcon(@NotNull JSFunctionItem function) {
    // The function icon is shown only when the namespace is null yet explicitly declared; every
    // other combination, including a null implicit namespace, shows the method icon.
    final boolean isFunction = function.getNamespace() == null && function.isNamespaceExplicitlyDeclared();
    final Icon icon = isFunction ? PlatformIcons.FUNCTION_ICON : PlatformIcons.METHOD_ICON;
    return icon;
  }

  /**
   * This method and the two that follow are final and delegate to getJSNamespace, so every
   * subclass reads the same cached value.
   */
  @Override
  @Nullable
  public final JSQualifiedName getNamespace() {
    return getJSNamespace().getQualifiedName();
  }

  @Override
  @NotNull
  public final JSContext getJSContext() {
    final JSContext jsContext = getJSNamespace().getJSContext();
    return jsContext;
  }

  @Override
  public final boolean isNamespaceExplicitlyDeclared() {
    return getJSNamespace().isSourceStrict();
  }

  @Override
  @NotNull
  public final JSNamespace getJSNamespace() {
    // The element itself is passed as the provider parameter, so a single static provider serves
    // all instances.
    final JSNamespace namespace = CachedValuesManager.getManager(getProject()).getParameterizedCachedValue(this, NAMESPACE_PROVIDER_KEY, NAMESPACE_PROVIDER, false, this);
    return namespace;
  }

  /**
   * A strict JSDoc namespace wins. A missing or non-strict one is replaced by the namespace
   * derived from the tree, which discards a non-strict JSDoc qualified name. Locality is then
   * decided separately, and both results go to createNamespace.
   */
  @NotNull
  protected JSNamespace calculateSymbolNamespace() {
    final boolean useJSDocTypes = useTypesFromJSDoc();
    final JSNamespace fromJSDoc = useJSDocTypes ? JSDocumentationUtils.getNamespaceFromJSDoc(this) : null;
    JSQualifiedName namespace = fromJSDoc != null ? fromJSDoc.getQualifiedName() : null;
    if (fromJSDoc == null || !fromJSDoc.isSourceStrict()) {
      namespace = JSPsiImplUtils.getNamespace(this);
    }

    // The nearest execution scope or class decides locality. A function nested in another function
    // is local at first, while one declared directly in a class or at file level is not.
    final PsiElement declarationScope = PsiTreeUtil.getContextOfType(this, JSExecutionScope.class, JSClass.class);
    boolean isLocal = declarationScope instanceof JSFunction;
    if (isLocal) {
      // a doc comment declaring a class or an explicit name makes a nested function non-local
      final PsiComment comment = JSDocumentationUtils.findDocComment(this);
      if (comment instanceof JSDocComment) {
        isLocal = !((JSDocComment)comment).isClassExplicitly() && ((JSDocComment)comment).getExplicitName() == null;
      }
    }

    JSNamespace contextNamespace = JSNamedTypeFactory.createNamespace(
      namespace,
      JSSymbolUtil.getContext(this, useJSDocTypes),
      this,
      true,
      true,
      isLocal
    );
    return contextNamespace;
  }

  @NotNull
  @Override
  public SearchScope getUseScope(){
    // Constructors keep the default scope from the superclass; other functions use
    // JSUseScopeProvider.
    if (isConstructor()) {
      final SearchScope useScope = super.getUseScope();
      return useScope;
    }
    final SearchScope scope = JSUseScopeProvider.findUseScope(this);
    return scope;
  }

  @Override
  @NotNull
  public PsiElement getNavigationElement() {
    final PsiElement parent = getParent();
    if (parent instanceof JSClass) {
      final PsiElement parentOriginalElement = parent.getNavigationElement();

      // Only when the parent class navigates to a different element is a same-name, same-kind
      // function looked up there. If none exists, a special ActionScript constructor navigates to
      // that class, and otherwise the function navigates to itself.
      if (parentOriginalElement != parent) {
        final JSFunction functionByNameAndKind = ((JSClass)parentOriginalElement).findFunctionByNameAndKind(getName(), getKind());
        final PsiElement element = functionByNameAndKind != null ? functionByNameAndKind : isActionScriptDecompiledConstructor() ? parentOriginalElement : this;
        return element;
      }
    }

    // Functions outside a class, or whose class navigates to itself, use the top-level navigatable
    // element.
    final PsiElement element = JSPsiImplUtils.findTopLevelNavigatableElement(this);
    return element;
  }

  /**
   * All four conditions must hold: an ActionScript constructor, a native modifier, an empty
   * parameter list and the return type string "*". A missing attribute or parameter list gives
   * false.
   */
  private boolean isActionScriptDecompiledConstructor() {
    if (!isConstructor() || !DialectDetector.isActionScript(this)) return false;

    final JSAttributeList attributeList = getAttributeList();
    if (attributeList == null || !attributeList.hasModifier(JSAttributeList.ModifierType.NATIVE)) return false;
    final JSParameterList parameterList = getParameterList();
    if (parameterList == null || parameterList.getParameters_2().length != 0) return false;
    if (!"*".equals(getReturnTypeString())) return false;

    return true;
  }

  @Override
  public boolean isEquivalentTo(PsiElement another) {
    if (another instanceof JSVariable) {
      final String name = ((JSVariable)another).getName();
      // A field with the same name counts as this function when ActionScriptResolveUtil treats the
      // function as its implicit accessor; all other cases defer to the superclass.
      if (Comparing.equal(getName(), name) && ActionScriptResolveUtil.fieldIsImplicitAccessorMethod(this, (JSVariable)another)) return true;
    }
    return super.isEquivalentTo(another);
  }
}
