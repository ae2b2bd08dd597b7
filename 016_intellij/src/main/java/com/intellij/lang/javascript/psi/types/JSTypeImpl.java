/*
 * Represents a named JavaScript or TypeScript type held as the name text written in code, and
 * resolves that name lazily against the type's source element through the dialect's import
 * handler. resolveType runs the lookup once and fills the qualified name, alias declaration and
 * enum, local and abstract flags; getResolvedTypeText, isEnum, isLocal, isAbstract and getTypedef
 * start that lookup when needed. Assignability and equivalence compare resolved qualified names,
 * using ProcessingContext maps to cache names and expanded typedefs and to break recursive
 * comparisons. substitute replaces the name with the TypeScript declaration it refers to, cached
 * per source element.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.TypeScriptImportHandler;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.resolve.JSImportHandler;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashMap;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeImpl extends JSNamedType {
  /**
   * Name text as written; it never changes, is returned by getTypeText and is the input to every
   * resolution.
   */
  @NotNull private final String myType;
  /**
   * Qualified name from the import handler; stays null until resolveType runs with a valid source
   * element.
   */
  private String myResolvedType;
  /**
   * Parsed declaration of a resolved TypeScript type alias, or the typedef later expanded and kept
   * by getTypedef.
   */
  private JSType myTypedef;
  /**
   * Set only after a lookup really ran, so a type whose source element was null or invalid tries
   * again on the next call.
   */
  private boolean myIsResolved;
  /**
   * Fixed at construction; it adds the "^f" suffix to serialized text and is carried over by
   * copies.
   */
  private final boolean myInheritsFunction;
  private boolean myIsEnum;
  /**
   * True when any resolved class lacks an explicitly declared namespace; isEquivalentTo then also
   * requires the same source element.
   */
  private boolean myIsLocal;
  private boolean myIsAbstract;

  JSTypeImpl(@NotNull final String type, @NotNull final JSTypeSource source, @NotNull final JSTypeContext staticOrInstance,
             final boolean inheritsFunction) {
    super(source, staticOrInstance);
    myType = type;
    myInheritsFunction = inheritsFunction;
  }

  /**
   * Returns early without marking the type resolved when the source element is missing or invalid,
   * so the cached fields keep their old values.
   */
  public void resolveType() {
    if (myIsResolved) return;

    final PsiElement sourceElement = getSource().getSourceElement();

    if (isSourceElementNotValid(sourceElement)) return;

    JSTypeResolveResult resolveResult = JSDialectSpecificHandlersFactory.forElement(sourceElement).getImportHandler().resolveTypeName(myType, sourceElement);
    myResolvedType = resolveResult.getQualifiedName();
    // Flags are filled before myIsResolved is set, so no caller sees a resolved type without its
    // flags.
    setTypeScriptAdditionalParams(resolveResult);

    myIsResolved = true;
  }

  /**
   * Walks the resolved elements in order; the first type alias sets myTypedef and ends the loop,
   * so elements after it are not read. myIsLocal is only ever set to true, and each TypeScript
   * class found overwrites myIsAbstract, so the last one decides. The enum test is separate from
   * the class branch, so an element that is both sets both flags.
   */
  private void setTypeScriptAdditionalParams(JSTypeResolveResult resolveResult) {
    for (PsiElement el : resolveResult.getElements()) {
      if(el instanceof TypeScriptTypeAlias) {
        myTypedef = ((TypeScriptTypeAlias)el).getParsedTypeDeclaration();
        break;
      } else if (el instanceof JSClass) {
        if(!((JSClass)el).isNamespaceExplicitlyDeclared()) {
          myIsLocal = true;
        }
        if(el instanceof TypeScriptClass) {
          myIsAbstract = TypeScriptPsiUtil.isAbstractElement((TypeScriptClass)el);
        }
      }
      if(el instanceof TypeScriptEnum) {
        myIsEnum = true;
      }
    }
  }

  @Override
  @Nullable
  public JSClass resolveClass() {
    // Non-ECMA sources yield null. The first element resolved from the source element is used;
    // when there is none, or there is no source element, the type is looked up by the qualified
    // name, or by the raw name when there is no source.
    if (!isEcma()) return null;
    ProgressManager.checkCanceled();

    String qname = myType;
    final JSTypeSource source = getSource();
    PsiElement element = source.getSourceElement();
    PsiElement resultElement = null;

    if (element != null) {
      final JSImportHandler checker = JSDialectSpecificHandlersFactory.forElement(getScope()).getImportHandler();
      JSTypeResolveResult typeResolveResult = checker.resolveTypeName(myType, element);
      qname = typeResolveResult.getQualifiedName();
      Iterator<? extends PsiElement> iterator = typeResolveResult.getElements().iterator();
      if (iterator.hasNext()) {
        resultElement = iterator.next();
      }
    }
    if (resultElement == null) {
      resultElement = JSResolveUtil.findType(qname, getScope(), true);
    }

    if (resultElement instanceof JSClass) {
      return (JSClass)resultElement;
    }
    return null;
  }

  /**
   * Only TypeScript types trigger resolution here; for others the flag keeps whatever value a
   * resolution or copy left.
   */
  public boolean isEnum() {
    if(isTypeScript()) {
      resolveType();
    }
    return myIsEnum;
  }

  @Override
  @NotNull
  public String getResolvedTypeText() {
    final PsiElement sourceElement = getSource().getSourceElement();

    // Without a valid source element the raw name is returned and nothing is resolved or cached.
    if (isSourceElementNotValid(sourceElement)) return myType;

    if (!myIsResolved) resolveType();
    return myResolvedType;
  }

  private static boolean isSourceElementNotValid(PsiElement sourceElement) {
    return sourceElement == null || !sourceElement.isValid();
  }

  @Nullable
  public static JSType fromElement(PsiElement element, PsiElement context) {
    JSType type = null;
    if (element instanceof JSVariable) {
      type = ((JSVariable)element).getType();
    } else if (element instanceof JSFunction) {
      type = JSFunctionImpl.getReturnTypeInContext(((JSFunction)element), JSTypeUtils.getScopeInOriginalTree(context));
    }
    return type;
  }

  @Override
  @NotNull
  public String getTypeText() {
    return myType;
  }

  @Override
  @NotNull
  public String getTypeText(JSType.TypeTextFormat format) {
    // RESOLVED and CODE return the qualified name. SERIALIZED returns the raw name, rewritten for
    // TypeScript through parent modules and the unified module name, with quotes escaped and
    // markers added: a static type "Foo" that inherits function becomes "Foo^s^f". Any other
    // format returns the raw name.
    if (format == JSType.TypeTextFormat.RESOLVED || format == TypeTextFormat.CODE) {
      return getResolvedTypeText();
    } else if (format == JSType.TypeTextFormat.SERIALIZED) {
      String typeName = myType;
      if (isTypeScript()) {
        PsiElement sourceElement = getSource().getSourceElement();
        if(sourceElement != null) {
          typeName = TypeScriptImportHandler.resolveClassNameInParentModules(myType, sourceElement);
        }
        typeName = TypeScriptUtil.unifyModuleName(typeName);
      }
      typeName = typeName.replace("\"", JSNamedType.QUOTE_ESCAPE);

      if (isStaticOrInstance() == JSContext.STATIC) typeName += "^s";
      if (inheritsFunction()) typeName += "^f";
      return typeName;
    }

    return getTypeText();
  }

  /**
   * Stored in a per-type map inside a ProcessingContext, so each context resolves a type's
   * qualified name only once.
   */
  private static final Key<String> ourQualifiedTypeNameKey = Key.create("qualified.type.name");
  /**
   * Maps qualified names to expanded typedefs inside a ProcessingContext; null results are stored
   * too, so a failed expansion is not retried in that context.
   */
  static Key<Map<String,JSType>> ourTypedefsExpandedKey = Key.create("typedefs.expanded");

  @Override
  public boolean isDirectlyAssignableType(@Nullable JSType type, @Nullable ProcessingContext contextBeforeSubstitution) {
    // Explicitly declared non-ECMA types with a typedef delegate to it. If
    // startRecursiveTypesComparison reports that this name pair is already being compared it
    // returns false, and the check answers true so cycles end; the end call removes the pair
    // afterwards. Otherwise a strict common result is final. Between static types, a non-abstract
    // one rejects an abstract one, and all other cases go to the type helper.
    if (this == type) return true;
    final String qname = addToContextQualifierName(contextBeforeSubstitution);

    if (isExplicitlyDeclared() && !isEcma()) {
      if (contextBeforeSubstitution == null) contextBeforeSubstitution = new ProcessingContext();

      JSType typedef = getTypedef(qname, contextBeforeSubstitution);
      if (typedef != null && type != null) {
        String typeResolved = type.getResolvedTypeText();

        final boolean compare = JSTypeCastUtil.startRecursiveTypesComparison(qname, typeResolved, contextBeforeSubstitution);
        if (!compare) return true;
        boolean directlyAssignableType = typedef.isDirectlyAssignableType(type, contextBeforeSubstitution);
        JSTypeCastUtil.endRecursiveTypesComparison(qname, typeResolved, contextBeforeSubstitution);
        return directlyAssignableType;
      }
    }
    final JSTypeCastUtil.AssignableResult assignableResult = JSTypeCastUtil.isDirectlyAssignableTypeCommon(this, type, contextBeforeSubstitution);

    if (assignableResult.isStrict()) return assignableResult.isAssignable();

    assert type != null;
    if (getTypeContext() == JSTypeContext.STATIC && type instanceof JSTypeImpl) {
      JSTypeImpl jsType = (JSTypeImpl)type;
      if(jsType.getTypeContext() == JSTypeContext.STATIC && !isAbstract() && jsType.isAbstract()) {
        return false;
      }
    }

    return getTypeHelper().isAssignableToNamedType(this, type, contextBeforeSubstitution);
  }

  @NotNull
  private String addToContextQualifierName(@Nullable ProcessingContext contextBeforeSubstitution) {
    // The per-type cache map is keyed by this instance inside the context and created on first
    // use; with a null context there is no map, so the name is resolved again on each call.
    Map<Key,Object> cachesMap = contextBeforeSubstitution != null ? (Map<Key,Object>)contextBeforeSubstitution.get(JSTypeImpl.this) : null;
    if (cachesMap == null && contextBeforeSubstitution != null) contextBeforeSubstitution.put(JSTypeImpl.this, cachesMap = new THashMap<Key,Object>());
    String qname = ourQualifiedTypeNameKey.get(cachesMap);
    if (qname == null) {
      resolveType();
      qname = getResolvedTypeText();
      ourQualifiedTypeNameKey.set(cachesMap, qname);
    }
    return qname;
  }

  @Override
  public boolean isEquivalentTo(JSType type, ProcessingContext context) {
    // After the common check, only JSTypeImpl instances with equal resolved names can match. If
    // either side is local, both must share the same source element, so two local classes named
    // "Foo" from different files are not equivalent.
    if (JSTypeCastUtil.isEquivalentCommon(this, type, context)) return true;

    if (!(type instanceof JSTypeImpl)) return false;
    final JSTypeImpl jsType = (JSTypeImpl)type;

    boolean areEquals = getResolvedTypeText().equals(type.getResolvedTypeText());

    if (!areEquals) {
      return false;
    }

    if(!myIsLocal && !jsType.myIsLocal) {
      return true;
    }

    return getSource().getSourceElement() == jsType.getSource().getSourceElement();
  }

  @Nullable
  public JSType getTypedef(@Nullable String qname, @Nullable ProcessingContext context) {
    if (qname == null) qname = this.getResolvedTypeText();
    final Map<String, JSType> cached = context == null ? null : context.get(ourTypedefsExpandedKey);
    Map<String, JSType> cache = cached;
    if (context != null && cache == null) context.put(ourTypedefsExpandedKey, cache = new THashMap<String, JSType>());

    JSType expandedTypedef;
    if (context != null && cache.containsKey(qname)) {
      expandedTypedef = cache.get(qname);
    } else {
      resolveType();
      if (myTypedef == null) myTypedef = JSTypeEvaluateManager.expandTypedefs(getScope(), qname);
      expandedTypedef = myTypedef;
    }
    if (context != null) cache.put(qname, expandedTypedef);
    return expandedTypedef;
  }

  @Override
  public void accept(JSRecursiveTypeVisitor typeProcessor) {
    typeProcessor.visitJSTypeImpl(this);
  }

  public boolean inheritsFunction() {
    return myInheritsFunction;
  }

  @Override
  @NotNull
  public JSType copyWithNewSource(@NotNull final JSTypeSource source) {
    return copyWithNewSource(source, false);
  }

  /**
   * An unresolved type with needResolveType false is copied lazily and resolves later against
   * newSource. Otherwise resolution runs against the old source and all resolved state is copied,
   * so the copy never resolves again against newSource.
   */
  public JSTypeImpl copyWithNewSource(final JSTypeSource newSource,final boolean needResolveType) {
    if (!myIsResolved && !needResolveType) {
      return new JSTypeImpl(getTypeText(), newSource, getTypeContext(), myInheritsFunction);
    }
    else {
      resolveType();
      final JSTypeImpl copy = new JSTypeImpl(getTypeText(), newSource, getTypeContext(), myInheritsFunction);
      copy.myIsResolved = true;
      copy.myResolvedType = myResolvedType;
      copy.myIsEnum = myIsEnum;
      copy.myTypedef = myTypedef;
      copy.myIsLocal = myIsLocal;
      copy.myIsAbstract = myIsAbstract;
      return copy;
    }
  }

  @Override
  @NotNull
  public JSType substitute() {
    return JSTypeImpl.resolveQualifiedType(this);
  }

  /**
   * ECMA sources are returned unchanged. With a source element the result is cached in the type's
   * holder and dropped on type invalidation; with none it is computed on every call.
   */
  public static JSType resolveQualifiedType(final JSTypeBaseImpl type) {
    if (type.getSource().isEcma()) return type;

    final PsiElement sourceElement = type.getSource().getSourceElement();
    if (sourceElement != null) {
      return CachedValuesManager.getManager(sourceElement.getProject()).getCachedValue(type.myHolder, new CachedValueProvider<JSType>() {
        @Nullable
        @Override
        public Result<JSType> compute() {
          return Result.create(JSTypeImpl.resolveQualifiedTypeNoCache(type), JSTypeUtils.getTypeInvalidationDependency());
        }
      });
    }

    return resolveQualifiedTypeNoCache(type);
  }

  @NotNull
  public static JSType resolveQualifiedTypeNoCache(JSTypeBaseImpl type) {
    // TypeScript sources resolve through the type parser. JavaScript sources look for TypeScript
    // declarations with the same qualified name and return the type unchanged when there are none.
    final Collection<? extends PsiElement> resolveResult;

    if(type.getSource().isTypeScript()) {
      resolveResult = TypeScriptTypeParser.resolveElementsByType(type);
    } else {
      resolveResult = getTypeScriptTypesInJavaScriptContext(type);
      if(resolveResult.isEmpty()) return type;
    }

    PsiElement resolvedOne = ContainerUtil.getFirstItem(resolveResult);
    // A single alias is replaced by its parsed declaration; for a generic use such as Box<string>,
    // the alias's type parameter T is mapped to string before the arguments are applied. Other
    // results are built from all resolved elements.
    if(resolvedOne != null && resolvedOne instanceof TypeScriptTypeAlias && resolveResult.size() == 1) {
      JSType jsType = ((TypeScriptTypeAlias)resolvedOne).getParsedTypeDeclaration();

      if(jsType != null) {
        if(type instanceof  JSGenericTypeImpl) {
          Map<String, JSType> genericTypeAliasMap =
            JSTypeCastUtil.collectGenericsFroApplying((JSGenericTypeImpl)type, ((TypeScriptTypeAlias)resolvedOne));
          jsType =  JSTypeUtils.applyGenericArguments(jsType, genericTypeAliasMap);
        }
        return jsType;
      }
    }

    return TypeScriptTypeParser.buildResolvedType(resolveResult, type);
  }

  @NotNull
  private static Collection<JSQualifiedNamedElement> getTypeScriptTypesInJavaScriptContext(@NotNull JSTypeBaseImpl type) {
    PsiElement sourceElement = type.getSource().getSourceElement();
    String name = JSTypeUtils.getQualifiedNameMatchingType(type, false);
    boolean canBeTypeScriptType = sourceElement != null && name != null;

    if(!canBeTypeScriptType) {
      return ContainerUtil.emptyList();
    }
    JSDialectSpecificHandlersFactory langHandler = JSDialectSpecificHandlersFactory.forElement(sourceElement);
    Collection<JSQualifiedNamedElement> types =
      langHandler.getClassResolver().findElementsByQName(name, JSResolveUtil.getResolveScope(sourceElement));

    for (JSQualifiedNamedElement namedElement : types) {
      if (!DialectDetector.isTypeScript(namedElement)) {
        return ContainerUtil.emptyList();
      }
    }
    return types;
  }

  /**
   * As with isEnum, only TypeScript types trigger resolution before the flag is read.
   */
  public boolean isLocal() {
    if(isTypeScript()) {
      resolveType();
    }
    return myIsLocal;
  }

  public boolean isAbstract() {
    if(isTypeScript()) {
      resolveType();
    }
    return myIsAbstract;
  }
}
