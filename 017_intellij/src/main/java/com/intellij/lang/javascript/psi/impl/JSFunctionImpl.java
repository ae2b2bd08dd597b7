/*
 * Implements a JavaScript-family function declaration as a tree element that can also be backed by
 * a stub. The static return-type helpers run in a fixed order. First a type is taken from the
 * function or from the nearest overridden method that declares one. Then it is narrowed for
 * ActionScript Vector methods, or widened and reduced for other dialects. The function's namespace
 * is computed once per file change and cached, and getNamespace, getJSContext,
 * isNamespaceExplicitlyDeclared and the base icon all read that cached value. Constructor and
 * override checks, icons, navigation and variable equivalence are read from the green stub when
 * one exists, otherwise from the tree.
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
import com.intellij.lang.javascript.psi.JSRecordType;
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
import com.intellij.lang.javascript.psi.types.JSTypeComparingContextService;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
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
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.Predicate;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.swing.Icon;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSFunctionImpl<StubT extends JSFunctionStub<?>> extends JSFunctionBaseImpl<StubT>
  implements JSSuppressionHolder, JSFunctionDeclaration {
  public static final Icon CONSTRUCTOR_ICON = AllIcons.Nodes.Method;
  /**
   * Cache key for the namespace stored on each function element.
   */
  private static final Key<ParameterizedCachedValue<JSNamespace, JSFunctionImpl<?>>> NAMESPACE_PROVIDER_KEY =
    Key.create("js.function.symbol.namespace");
  /**
   * Reads the namespace from the green stub when present, so the tree need not be loaded, and
   * otherwise computes it from source; the cached result depends on the containing file and is
   * recomputed after that file changes.
   */
  private static final ParameterizedCachedValueProvider<JSNamespace, JSFunctionImpl<?>> NAMESPACE_PROVIDER = functionImpl -> {
    //noinspection unchecked
    JSFunctionStub functionStub = (JSFunctionStub)functionImpl.getGreenStub();
    JSNamespace data = functionStub != null ? functionStub.getJSNamespace() : functionImpl.calculateSymbolNamespace();
    return CachedValueProvider.Result.create(data, functionImpl.getContainingFile());
  };

  public JSFunctionImpl(final ASTNode node) {
    super(node);
  }

  public JSFunctionImpl(final StubT stub, final IStubElementType elementType) {
    super(stub, elementType);
  }

  public JSFunctionImpl(final StubT stub, final com.intellij.psi.tree.IElementType elementType) {
    super(stub, elementType);
  }

  @Nullable
  public static JSType getReturnTypeInContext(@NotNull JSFunctionItem function, @Nullable PsiElement place) {
    return getReturnTypeInContext(function, place, JSExpectedTypeKind.CONTEXTUAL);
  }

  /**
   * Resolves the declared or inherited return type first, then hands ActionScript to the Vector
   * special cases and every other dialect to the widening rules.
   */
  @Nullable
  public static JSType getReturnTypeInContext(@NotNull JSFunctionItem function,
                                              @Nullable PsiElement place,
                                              JSExpectedTypeKind kind) {
    JSType returnType = evaluateReturnTypeFromHierarchy(function);
    if (DialectDetector.isActionScript(function)) {
      return getActionScriptReturnTypeFromVector(function, place, returnType);
    } else {
      return getWidenReturnType(function, kind, returnType);
    }
  }

  @Nullable
  private static JSType getWidenReturnType(@NotNull JSFunctionItem function,
                                            @NotNull final JSExpectedTypeKind kind,
                                            @Nullable JSType returnType) {
    // Outside TypeScript there is no literal-preserving logic: aliases are expanded, the result is
    // optimized and then mapped to its apparent type.
    if (!DialectDetector.isTypeScript(function)) {
      return JSTypeUtils.getApparentType(TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(returnType));
    } else {
      // The source element tells which shape of return produced the type: a single return
      // statement's expression, or the function itself when several returns were merged into one
      // union.
      final PsiElement sourceElement = returnType == null ? null : returnType.getSource().getSourceElement();

      if (sourceElement != null && sourceElement.getContext() instanceof JSReturnStatement) {
        return widenOneStatementReturnType(function, kind, returnType);
      } else if (returnType instanceof JSUnionType && sourceElement == function) {
        return widenMultiStatementReturnType(function, (JSUnionType)returnType);
      }
    }
    return returnType;
  }

  @Nullable
  private static JSType widenMultiStatementReturnType(@NotNull JSFunctionItem function,
                                                      @NotNull JSUnionType returnType) {
    // Literals are kept only when every union member contains literal types, so a union of two
    // string literals stays literal while a literal mixed with a plain object is widened.
    JSType type = TypeScriptTypeRelations.expandAliasesRecursive(returnType);
    boolean prohibitWidening = false;

    if (type instanceof JSUnionType) {
      if (((JSUnionType)type).getTypes().stream().allMatch(JSTypeUtils::containsLiteralTypes)) {
        prohibitWidening = true;
      }
    }

    if (!prohibitWidening) {
      return subtypeReduction(function, JSTypeUtils.getApparentType(JSCompositeTypeImpl.optimizeTypeIfComposite(type)));
    }

    return subtypeReduction(function, JSCompositeTypeImpl.optimizeTypeIfComposite(type));
  }

  /**
   * Acts only on unions that have both record members and non-record members. findAny picks one
   * non-record member X, and every other member that is a subtype of X is dropped. For example, in
   * a union of X and a record R that is a subtype of X, only X remains.
   */
  @Contract("_,!null->!null")
  private static JSType subtypeReduction(@NotNull JSFunctionItem function, @Nullable JSType type) {
    if (!(type instanceof JSUnionType)) return type;
    List<JSType> types = ((JSUnionType) type).getTypes();
    // The subtyping context is tied to the function, so comparisons made here share its settings.
    ProcessingContext subtypingProcessingContext = JSTypeComparingContextService.getSubtypingProcessingContext(function);

    if (types.stream().noneMatch(el -> el instanceof JSRecordType)) return type;

    Optional<JSType> notRecordType = types.stream().filter(el -> !(el instanceof JSRecordType)).findAny();
    if (!notRecordType.isPresent()) return type;

    JSType jsType = notRecordType.get();

    return notRecordType.map(el -> {
      // X itself always survives, so members are never removed merely for being identical to it.
      Predicate<JSType> subtypeCondition = candidate -> candidate == jsType || !TypeScriptTypeRelations.isTypeSubtypeOf(candidate, jsType, subtypingProcessingContext);
      JSType result = TypeScriptTypeRelations.filterType(type, subtypeCondition, function);
      // If filtering leaves the never type, nothing usable remains, so the unreduced union is
      // returned instead.
      return result instanceof TypeScriptNeverJSTypeImpl ? type : result;
    }).orElse(type);
  }

  @Nullable
  private static JSType widenOneStatementReturnType(@NotNull JSFunctionItem function,
                                                    @NotNull JSExpectedTypeKind kind,
                                                    @NotNull JSType returnType) {
    boolean prohibitWidening = false;

    // For function expressions, widening happens only under the CONTEXTUAL kind; any other kind
    // returns the inferred type untouched.
    if (function instanceof JSFunctionExpression) {
      if (kind != JSExpectedTypeKind.CONTEXTUAL) return returnType;

      // If the function-typed slot the expression is assigned to expects literal types in its
      // return, widening would lose information, so the literals are kept.
      JSType expectedType = JSDialectSpecificHandlersFactory.findExpectedType((JSFunctionExpression)function,
                                                                              JSExpectedTypeKind.WIDENING);

      if (expectedType instanceof JSFunctionTypeImpl) {
        if (JSTypeUtils.containsLiteralTypes(((JSFunctionTypeImpl)expectedType).getReturnType())) {
          prohibitWidening = true;
        }
      }
    }

    if (!prohibitWidening) {
      // A single return whose expanded type is a union containing literals also keeps its
      // literals; a lone non-union type is widened.
      JSType type = TypeScriptTypeRelations.expandAliasesRecursive(returnType);
      if (type instanceof JSUnionType) {
        if (JSTypeUtils.containsLiteralTypes(type)) {
          prohibitWidening = true;
        }
      }
    }

    if (!prohibitWidening) {
      returnType = JSTypeUtils.getApparentType(returnType);
    }
    return returnType;
  }

  /**
   * Handles two ActionScript cases. pop and shift returning * inside a Vector class get the
   * element type from the receiver's generic signature. A method whose return type is a generic
   * Vector gets the receiver's concrete Vector type.
   */
  @Nullable
  private static JSType getActionScriptReturnTypeFromVector(@NotNull final JSFunctionItem function, @Nullable PsiElement place, @Nullable JSType returnType) {
    final String name;

    // The name is assigned inside the condition, so it is only read when the return type is the
    // any type.
    if (returnType instanceof JSAnyType && ("pop".equals(name = function.getName()) || "shift".equals(name))) {
      final PsiElement element = JSResolveUtil.findParent(function);
      // requireNonNull throws if the enclosing class has no qualified name.
      final JSType classType = !(element instanceof JSClass) ? null :
                               JSNamedTypeFactory.createType(
                                 Objects.requireNonNull(((JSClass)element).getQualifiedName()), JSTypeSource.EMPTY, JSContext.INSTANCE);

      if (classType != null && JSTypeUtils.isActionScriptVectorType(classType)) {
        if (place instanceof JSReferenceExpression) {
          final JSExpression instance = ((JSReferenceExpression)place).getQualifier();

          if (instance != null) {
            // Only a qualified call such as v.pop can supply a receiver type; an unqualified place
            // falls through to the declared type.
            String qualifiedExpressionType = JSResolveUtil.getQualifiedExpressionType(instance, place.getContainingFile());

            if (qualifiedExpressionType != null) {
              final JSResolveUtil.GenericSignature signature = JSResolveUtil.extractGenericSignature(qualifiedExpressionType);
              if (signature != null) {
                // Builds a type from the signature's genericType, with the reference as its
                // source.
                return JSTypeUtils.createType(signature.genericType, JSTypeSourceFactory.createTypeSource(place));
              }
            }
          }
        }
      }
    } else if (JSGenericTypeImpl.isGenericActionScriptVectorType(returnType) && place instanceof JSExpression) {
      final JSExpression expression = (JSExpression)place;
      JSExpression processedExpression = expression;

      // For a reference the qualifier is inspected; for any other expression processedExpression
      // stays equal to the place, and the check below skips it.
      if (place instanceof JSReferenceExpression) {
        processedExpression = ((JSReferenceExpression)place).getQualifier();
      }

      if (processedExpression != null && processedExpression != expression) {
        JSExpression expressionToCheckType = processedExpression;
        final PsiElement parent = processedExpression.getContext();
        // When the qualifier sits directly inside a call, the whole call's type is checked instead
        // of the qualifier alone.
        if (parent instanceof JSCallExpression) {
          expressionToCheckType = (JSExpression)parent;
        }

        final String expressionType = JSResolveUtil.getQualifiedExpressionType(expressionToCheckType, expression.getContainingFile());
        // Accepts either the bare name Vector or any parameterized form starting with Vector.<.
        if (expressionType != null &&
            (expressionType.equals("Vector") ||
             expressionType.startsWith("Vector.<"))) {
          return JSTypeUtils.createType(expressionType, JSTypeSourceFactory.createTypeSource(place));
        }
      }
    }
    return returnType;
  }

  /**
   * A strict, explicitly declared type on the function wins outright. Otherwise only overriding
   * functions consult their parents.
   */
  @Nullable
  public static JSType evaluateReturnTypeFromHierarchy(@NotNull JSFunctionItem function) {
    JSType type = function.getReturnType();

    if (type != null && type.getSource().isStrict()) return type;

    if (function.isOverride()) {
      Ref<JSFunction> overridden = Ref.create(null);

      // The callback returns true, which keeps the walk going, while the visited method has no
      // return type. Overridden therefore ends at the first method that declares one or, failing
      // that, at the last one visited. In that second case its null type replaces the inferred
      // type.
      JSInheritanceUtil.processNearestOverriddenMethods(
        function, f -> {
          overridden.set(f);
          return f == null || f.getReturnType() == null;
        }
      );
      if (!overridden.isNull()) type = overridden.get().getReturnType();
    }
    return type;
  }

  @Override
  public boolean isConstructor() {
    // The stub answer avoids loading the tree.
    JSFunctionStubBase stub = (JSFunctionStubBase)getGreenStub();
    if (stub != null) return stub.isConstructor();
    PsiElement parent = JSResolveUtil.findParent(this);
    if (parent instanceof JSClass) {
      final DialectOptionHolder dialect = DialectDetector.dialectOfElement(this);
      // ECMAScript 6 classes mark constructors by the literal name constructor, compared
      // case-sensitively.
      if (dialect != null && dialect.isECMA6) {
        return Comparing.equal("constructor", getName(), true);
      }
      // In other dialects a constructor is a method named like its class, after
      // replaceInternalName adjusts the method name.
      return Comparing.equal(((JSClass)parent).getName(), ActionScriptResolveUtil.replaceInternalName(getName()), true);
    }
    return super.isConstructor();
  }

  @Override
  public boolean isOverride() {
    // Same stub-first order as isConstructor.
    JSFunctionStubBase stub = (JSFunctionStubBase)getGreenStub();
    if (stub != null) return stub.isOverride();
    return super.isOverride();
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSFunctionDeclaration(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  @Override
  @Nullable
  public Icon getIcon(int flags) {
    return getFunctionIcon(this, flags);
  }

  /**
   * Members of a class or package that have an attribute list get an icon chosen by function kind
   * and static modifier. Modifier overlays and the access-type visibility icon are then added.
   * Every other function falls back to the base function or method icon.
   */
  public static Icon getFunctionIcon(final JSFunctionItem function, int flags) {
    PsiElement parent = JSResolveUtil.findParent(function);
    if (parent instanceof JSClass || parent instanceof JSPackageStatement) {
      final JSAttributeList attributeList = function instanceof JSAttributeListOwner? ((JSAttributeListOwner)function).getAttributeList():null;
      if (attributeList != null && function instanceof JSFunction) {
        final JSFunction.FunctionKind kind = ((JSFunction)function).getKind();
        final boolean isStatic = attributeList.hasModifier(JSAttributeList.ModifierType.STATIC);
        Icon baseIcon;

        switch (kind) {
          case GETTER:
            baseIcon = isStatic ? AllIcons.Nodes.PropertyReadStatic : AllIcons.Nodes.PropertyRead;
            break;
          case SETTER:
            baseIcon = isStatic ? AllIcons.Nodes.PropertyWriteStatic : AllIcons.Nodes.PropertyWrite;
            break;
          case CONSTRUCTOR:
            baseIcon = CONSTRUCTOR_ICON;
            break;
          case SIMPLE:
            baseIcon = PlatformIcons.METHOD_ICON;
            break;
          default:
            // With assertions disabled, an unexpected kind still gets the method icon.
            assert false : "unexpected kind: " + kind;
            baseIcon = PlatformIcons.METHOD_ICON;
        }

        baseIcon = blendModifierFlags(baseIcon, attributeList, kind == JSFunction.FunctionKind.SIMPLE);
        return iconWithVisibilityIfNeeded(flags, baseIcon, attributeList.getAccessType().getIcon());
      }
    }

    return getIcon(function, getFunctionBaseIcon(function), flags);
  }

  @NotNull
  public static Icon getFunctionBaseIcon(@NotNull final JSFunctionItem function) {
    // The plain function icon is used only when there is no namespace qualifier and the namespace
    // is strictly declared, which is the case for top-level functions; everything else shows as a
    // method.
    boolean isFunction = function.getNamespace() == null && function.isNamespaceExplicitlyDeclared();
    return isFunction ? PlatformIcons.FUNCTION_ICON : PlatformIcons.METHOD_ICON;
  }

  @Override
  @Nullable
  public JSQualifiedName getNamespace() {
    return getJSNamespace().getQualifiedName();
  }

  @Override
  @NotNull
  public final JSContext getJSContext() {
    return getJSNamespace().getJSContext();
  }

  @Override
  public final boolean isNamespaceExplicitlyDeclared() {
    return getJSNamespace().isSourceStrict();
  }

  @Override
  @NotNull
  public final JSNamespace getJSNamespace() {
    // The function passes itself as the provider parameter, so NAMESPACE_PROVIDER can read its
    // stub and file.
    return CachedValuesManager.getManager(getProject()).getParameterizedCachedValue(this, NAMESPACE_PROVIDER_KEY, NAMESPACE_PROVIDER, false, this);
  }

  @NotNull
  protected JSNamespace calculateSymbolNamespace() {
    // When JSDoc types are used, a JSDoc-declared namespace counts only if its source is strict; a
    // non-strict one is replaced by the namespace derived from the tree.
    final boolean useJSDocTypes = useTypesFromJSDoc();
    final JSNamespace fromJSDoc = useJSDocTypes ? JSDocumentationUtils.getNamespaceFromJSDoc(this) : null;
    JSQualifiedName namespace = fromJSDoc != null
                                ? fromJSDoc.getQualifiedName()
                                : null;
    if (fromJSDoc == null || !fromJSDoc.isSourceStrict()) {
      namespace = JSPsiImplUtils.getNamespace(this);
    }

    // The nearest enclosing execution scope or class decides locality: a function nested directly
    // in another function is local, while one inside a class or at file level is not.
    PsiElement declarationScope = PsiTreeUtil.getContextOfType(this, JSExecutionScope.class, JSClass.class);
    boolean isLocal = declarationScope instanceof JSFunction;
    if (isLocal) {
      // a nested function documented as a class or with an explicit name is not treated as local
      PsiComment comment = JSDocumentationUtils.findDocComment(this);

      if (comment instanceof JSDocComment) {
        isLocal = !((JSDocComment)comment).isClassExplicitly() && ((JSDocComment)comment).getExplicitName() == null;
      }
    }

    return JSNamedTypeFactory.createNamespace(namespace, JSSymbolUtil.getContext(this, useJSDocTypes), this, true, true, isLocal);
  }

  @NotNull
  @Override
  public SearchScope getUseScope() {
    // Constructors keep the inherited use scope; other functions get the scope computed by
    // JSResolveUtil.
    if (isConstructor()) {
      return super.getUseScope();
    }
    else {
      return JSResolveUtil.findUseScope(this);
    }
  }

  @Override
  @NotNull
  public PsiElement getNavigationElement() {
    final PsiElement parent = getParent();
    if (parent instanceof JSClass) {
      final PsiElement parentOriginalElement = parent.getNavigationElement();
      // When the parent class navigates to a different element, the matching function is looked up
      // there by name and kind. If none matches, the parameterless native constructor case below
      // jumps to the class itself, and any other function stays on itself.
      if (parentOriginalElement != parent) {
        final JSFunction functionByNameAndKind = ((JSClass)parentOriginalElement).findFunctionByNameAndKind(getName(), getKind());
        return functionByNameAndKind != null ? functionByNameAndKind :
               isActionScriptDecompiledConstructor() ? parentOriginalElement : this;
      }
    }
    return JSPsiImplUtils.findTopLevelNavigatableElement(this);
  }

  /**
   * True only for an ActionScript constructor with the native modifier, an empty parameter list
   * and the return type string *; a missing attribute or parameter list yields false.
   */
  private boolean isActionScriptDecompiledConstructor() {
    if (isConstructor() && DialectDetector.isActionScript(this)) {
      final JSAttributeList attributeList = getAttributeList();
      if (attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.NATIVE)) {
        final JSParameterList parameterList = getParameterList();
        if (parameterList != null && parameterList.getParameters().length == 0) {
          if ("*".equals(getReturnTypeString())) {
            return true;
          }
        }
      }
    }
    return false;
  }

  @Override
  public boolean isEquivalentTo(final PsiElement another) {
    // A variable with the same name counts as the same symbol when ActionScriptResolveUtil reports
    // this function as its implicit accessor; otherwise the inherited comparison decides.
    if (another instanceof JSVariable) {
      final String name = ((JSVariable)another).getName();
      if (Comparing.equal(getName(), name)) {
        if (ActionScriptResolveUtil.fieldIsImplicitAccessorMethod(this, (JSVariable)another)){
          return true;
        }
      }
    }
    return super.isEquivalentTo(another);
  }
}
