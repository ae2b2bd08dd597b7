/*
 * Base for processors that resolve or complete JavaScript symbols: it builds a JSTypeInfo
 * describing which namespaces and context levels a name may come from, then grades candidate
 * elements against it. The constructor picks a global/non-global hint from the shape of the
 * context reference, records the dialect and lets framework handlers add context types.
 * JSTypeProcessorBase receives evaluated qualifier types and feeds them into myTypeInfo through
 * processCandidate, addTypeHierarchy and addSupers. isAcceptableQualifiedItem and
 * iterateContextLevels then turn an element's namespace into a MatchType, and isAcceptable yields
 * a message key for file-level access problems. acceptsFile must run before
 * isFromRelevantFileOrDirectory, because it records the file being scanned.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.codeInsight.completion.CompletionUtilCoreImpl;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeOwner;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.JSWithStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSMixinTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.TypeScriptIndexedAccessJSTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptMappedJSTypeImpl;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.PersistentFSConstants;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.QualifiedName;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseJSSymbolProcessor {
  /**
   * Names of the global object itself; a single-component namespace with one of these names (or a
   * GLOBAL_TYPE_NAMES entry) counts as global in isGlobalNS.
   */
  public final static Set<String> GLOBAL_OBJECT_NAMES = ContainerUtil.immutableSet("window", "global", "GLOBAL");
  public final static Set<String> GLOBAL_TYPE_NAMES = ContainerUtil.immutableSet("Window");
  public final static String HTML_ELEMENT_TYPE_NAME = "HTMLElement";
  /**
   * Both dialect flags come from DialectDetector in the constructor and stay false when no dialect
   * holder is found.
   */
  protected final boolean ecmal4;
  protected final boolean typescript;
  @NotNull
  protected final JSTypeInfo myTypeInfo;
  @NotNull
  protected final PsiElement myContext;
  @NotNull
  protected final PsiFile myTargetFile;
  @Nullable
  protected final VirtualFile myTargetVirtualFile;
  @NotNull
  private final NotNullLazyValue<String[]> myContextScopesCache;
  /**
   * Set only by initCheckFileLevelAccess and read by isAcceptable through toCheckFileLevelAccess;
   * false until a subclass calls that method.
   */
  protected boolean myCheckFileLevelAccess;
  @Nullable
  protected VirtualFile myCurrentFile;
  /**
   * Qualified names that isAcceptableQualifiedItem rejects with NOMATCH outside TypeScript.
   */
  public final static String[] TS_EXCLUDED = new String[]{"HTMLElementTagNameMap",
    "DocumentEventMap", "HTMLElementEventMap", "WindowEventMap",
    "SVGMatrix", "WebKitCSSMatrix"};

  /**
   * Ordered from strongest to none; isCompleteOrWithContextMatchType treats the first two as
   * complete matches.
   */
  public enum MatchType {
    COMPLETE_WITH_CONTEXT,
    COMPLETE,
    PARTIAL,
    NOMATCH
  }

  /**
   * && binds tighter than ||, so "Window" counts only outside a static context while "window",
   * "global" and "GLOBAL" count in any context; ("Window", STATIC) gives false and ("window",
   * STATIC) gives true.
   */
  public static boolean isNamedGlobalType(@NotNull String typeString, @NotNull JSContext context) {
    return GLOBAL_TYPE_NAMES.contains(typeString) && context != JSContext.STATIC || GLOBAL_OBJECT_NAMES.contains(typeString);
  }

  protected BaseJSSymbolProcessor(@NotNull PsiFile targetFile, @NotNull PsiElement context) {
    myTargetFile = targetFile;
    myTargetVirtualFile = targetFile.getVirtualFile();
    myContext = context;

    // createTypeInfo and initGlobalStatusHint are overridable and run before ecmal4 and typescript
    // are assigned, so overrides see both flags as false.
    myTypeInfo = createTypeInfo(initGlobalStatusHint(context));
    // The lambda reads getContext(), which is myContext, so the value is fixed for the processor's
    // lifetime.
    myContextScopesCache = NotNullLazyValue.createValue(() -> JSVisibilityUtil.calculateContextNames(getContext()));
    final DialectOptionHolder holder = DialectDetector.dialectOfElement(context);
    ecmal4 = holder != null && holder.isECMA4;
    typescript = holder != null && holder.isTypeScript;
    // Runs after myTypeInfo exists so that each registered handler can add its own context types
    // for this context element.
    FrameworkIndexingHandler[] handlers = FrameworkIndexingHandler.EP_NAME.getExtensions();
    for (FrameworkIndexingHandler handler : handlers) {
      handler.addContextType(myTypeInfo, context);
    }
  }

  protected JSTypeInfo createTypeInfo(@NotNull JSTypeInfo.GlobalStatusHint globalStatusHint) {
    return new JSTypeInfo(globalStatusHint);
  }

  @NotNull
  protected JSTypeInfo.GlobalStatusHint initGlobalStatusHint(@Nullable PsiElement context) {
    // Only a reference expression supplies a qualifier; any other context, including null, leaves
    // it null and falls through to UNKNOWN.
    final JSExpression contextRefQualifier = context instanceof JSReferenceExpression
                                             ? ((JSReferenceExpression)context).getQualifier()
                                             : null;

    // A syntactic qualifier of any of these kinds makes the name a member lookup, so it is marked
    // NONGLOBAL without further checks.
    if (contextRefQualifier instanceof JSCallExpression ||
        contextRefQualifier instanceof JSIndexedPropertyAccessExpression ||
        contextRefQualifier instanceof JSReferenceExpression || contextRefQualifier instanceof JSThisExpression ||
        contextRefQualifier instanceof JSSuperExpression) {
      return JSTypeInfo.GlobalStatusHint.NONGLOBAL;
    }

    // A with statement can supply members to unqualified names, so such names cannot be assumed
    // global.
    final boolean withinWithStatement = PsiTreeUtil.getParentOfType(context, JSWithStatement.class) != null;

    // GLOBAL needs an unqualified reference outside any with statement and no real qualifier from
    // getRealRefExprQualifier: top-level `foo` gives GLOBAL, `a.foo` gives NONGLOBAL, and `foo`
    // inside with(obj) gives UNKNOWN.
    if (context instanceof JSReferenceExpression && contextRefQualifier == null && !withinWithStatement &&
        JSResolveUtil.getRealRefExprQualifier((JSReferenceExpression)context) == null
        ) {
      return JSTypeInfo.GlobalStatusHint.GLOBAL;
    }
    return JSTypeInfo.GlobalStatusHint.UNKNOWN;
  }

  /**
   * A strict namespace for `this` restricts results to complete matches; this is a non-forced set,
   * so it is ignored if the flag was already set. Otherwise the context is forced to unknown.
   */
  protected void updateTypeInfoFromThis(@Nullable JSNamespace ns) {
    if (ns != null && JSTypeUtils.isStrictType(ns)) {
      setAddOnlyCompleteMatches(true);
    }
    else {
      myTypeInfo.setForcedUnknownContext();
    }
  }

  /**
   * Adds the namespace as the top of the hierarchy, then each of its supertypes as a non-top
   * entry.
   */
  public void addTypeHierarchy(@NotNull final JSNamespace namespace,
                               @Nullable PsiElement localScope) {
    myTypeInfo.addNamespace(namespace, true, localScope);
    addSupers(namespace);
  }

  /**
   * Collects parent namespaces through JSTypeEvaluateManager's hierarchy walk and only adds them
   * once the walk is finished; a namespace without a qualified name contributes nothing.
   */
  public void addSupers(@NotNull final JSNamespace namespace) {
    final JSQualifiedName name = namespace.getQualifiedName();
    if (name == null) return;
    final JSContext staticOrInstance = namespace.getJSContext();
    final boolean isExplicitlyDeclared = namespace.isExplicitlyDeclared();
    final List<JSNamespace> parentClasses = new SmartList<>();

    JSHierarchyProcessor processor = new JSHierarchyProcessor() {
      @Override
      public boolean processNamespace(final String serializedType, final VirtualFile file) {
        // Unparsable serialized types and plain Object types are skipped; returning true keeps the
        // walk going.
        JSType type = JSTypeUtils.createType(serializedType, JSTypeSource.EMPTY);
        if ((type instanceof JSObjectType) || (type == null)) return true;
        final JSNamespace namespace = JSTypeUtils.getNamespaceMatchingType(type, isExplicitlyDeclared);
        if (namespace != null) {
          parentClasses.add(namespace);
        }
        return true;
      }

      @Override
      public boolean processClass(JSClass clazz) {
        final String name = clazz.getQualifiedName();
        // The Object class is skipped, as JSObjectType is in processNamespace, so its members are
        // not added as a parent of every class.
        if ("Object".equals(name)) return true;
        if (name != null) {
          // The parent namespace keeps the static or instance context of the namespace being
          // expanded.
          final JSNamespace namespace = JSNamedTypeFactory.createNamespace(
            JSQualifiedNameImpl.fromQualifiedName(name),
            staticOrInstance,
            null,
            true
          );

          parentClasses.add(namespace);
        }
        return true;
      }

      @Override
      public boolean processObjectLiteral(JSObjectLiteralExpression objectLiteral) {
        // Delegates to the overridable hook; the base hook returns true, so the walk continues.
        return BaseJSSymbolProcessor.this.processObjectLiteral(objectLiteral);
      }
    };

    String typeString = name.getQualifiedName();
    // A static namespace gets the static suffix so that the walk covers the static side of the
    // type rather than its instances.
    if (staticOrInstance == JSContext.STATIC) {
      typeString = JSNamedType.appendStaticSuffix(typeString);
    }
    JSTypeEvaluateManager.iterateTypeHierarchy(typeString, processor, myContext);
    // Subclasses may rewrite the parent list, for example to add generic arguments; the base
    // returns it unchanged. Parents are added as non-top entries.
    for (final JSNamespace parentClass : addGenericArgumentsForParentClasses(namespace, parentClasses)) {
      myTypeInfo.addNamespace(parentClass, false);
    }
  }

  protected boolean processObjectLiteral(@NotNull JSObjectLiteralExpression objectLiteral) {
    // Returning true lets hierarchy iteration continue past object literals.
    return true; // override me if possible
  }

  @NotNull
  protected List<JSNamespace> addGenericArgumentsForParentClasses(@NotNull JSNamespace namespace, @NotNull List<JSNamespace> parentClasses) {
    return parentClasses;
  }


  public abstract String getRequiredName();

  public boolean addOnlyCompleteMatches() {
    return myAddOnlyCompleteMatches;
  }

  public void setAddOnlyCompleteMatches(boolean addOnlyCompleteMatches) {
    setAddOnlyCompleteMatches(addOnlyCompleteMatches, false);
  }

  protected void forceSetAddOnlyCompleteMatches() {
    setAddOnlyCompleteMatches(true, true);
  }

  /**
   * The first call wins: once either field has been set, later non-forced calls are ignored.
   * set(true) followed by set(false) leaves true, while forceSetAddOnlyCompleteMatches always
   * overwrites.
   */
  public void setAddOnlyCompleteMatches(boolean addOnlyCompleteMatches, boolean forced) {
    if (!forced && myAddOnlyCompleteMatchesSet) return;
    myAddOnlyCompleteMatchesSet = true;
    myAddOnlyCompleteMatches = addOnlyCompleteMatches;
  }

  /**
   * Meaningful only after myAddOnlyCompleteMatchesSet is true; until then it is false by default.
   */
  protected boolean myAddOnlyCompleteMatches;
  protected boolean myAddOnlyCompleteMatchesSet;

  protected final boolean isGlobalNS(@Nullable JSQualifiedName namespace, boolean includeGlobalObjects) {
    return isGlobalNS(namespace, typescript, includeGlobalObjects);
  }

  /**
   * Null means global. In TypeScript no named namespace counts here. Otherwise a single-component
   * name from the global sets counts only when includeGlobalObjects is true: "window" gives true,
   * while "window.foo" gives false because its last component is "foo".
   */
  public static boolean isGlobalNS(final @Nullable JSQualifiedName namespace,
                                   boolean isTypeScript,
                                   boolean includeGlobalObjects) {
    if (namespace == null) return true;

    if (isTypeScript) return false;

    String name = namespace.getName();
    return includeGlobalObjects &&
           (GLOBAL_OBJECT_NAMES.contains(name) || GLOBAL_TYPE_NAMES.contains(name)) &&
           namespace.getParent() == null;
  }

  /**
   * Unlike the three-argument overload, this one ignores the dialect, always counts global-object
   * names and also treats an empty name as global.
   */
  @Contract("null -> true")
  public static boolean isGlobalNS(final @Nullable JSQualifiedName namespace) {
    if (namespace == null) return true;
    String name = namespace.getName();
    if (name.isEmpty()) {
      return true;
    }
    return namespace.getParent() == null && (GLOBAL_OBJECT_NAMES.contains(name) || GLOBAL_TYPE_NAMES.contains(name));
  }

  /**
   * Accepts a file only when its ECMAScript L4 status matches the context dialect; a plain JS
   * context accepts non-L4 files.
   */
  public boolean acceptsFile(PsiFile file) {
    myCurrentFile = file.getViewProvider().getVirtualFile();

    final boolean currentFileEcma = file.getLanguage() == JavaScriptSupportLoader.ECMA_SCRIPT_L4;

    return ecmal4 == currentFileEcma;
  }

  /**
   * True when the element being checked comes from the target file, as recorded by the last
   * acceptsFile call.
   */
  protected boolean isFromRelevantFileOrDirectory() {
    return Comparing.equal(myTargetVirtualFile, myCurrentFile);
  }

  public boolean toCheckFileLevelAccess() {
    return myCheckFileLevelAccess;
  }

  /**
   * Does nothing for a NONGLOBAL hint. For a JS target it enables the check, then disables it when
   * the context's qualifier is a reference that does not resolve, resolves to a parameter, or
   * resolves into another file; `p.foo` with parameter p leaves the check off.
   */
  protected final void initCheckFileLevelAccess() {
    if (myTypeInfo.isNonGlobalStatusHint()) return;

    if (myTargetFile instanceof JSFile) {
      myCheckFileLevelAccess = true;
      if (myContext instanceof JSReferenceExpression) {
        final JSExpression qualifier = ((JSReferenceExpression)myContext).getQualifier();
        if (qualifier instanceof JSReferenceExpression) {
          final PsiElement resolve = ((JSReferenceExpression)qualifier).resolve();
          if (resolve == null ||
              resolve instanceof JSParameter ||
              !resolve.getContainingFile().getOriginalFile().isEquivalentTo(myTargetFile)) {
            myCheckFileLevelAccess = false;
          }
        }
      }
    }
  }

  /**
   * Returns a message key describing an access problem, or null when there is none. An illegally
   * placed private member yields a key only for a `this.` qualified reference.
   */
  @Nullable
  public String isAcceptable(@NotNull final JSPsiElementBase element) {
    if (JSResolveUtil.isIllegalPlaceForPrivate(element, myContext)) {
      if (myContext instanceof JSReferenceExpression &&
          ((JSReferenceExpression)myContext).getQualifier() instanceof JSThisExpression
        ) {
        return "javascript.private.member.is.not.accessible.without.sharp.message";
      }

      return null;
    }

    // The remaining export and import checks apply only when the file-level access check was
    // enabled.
    if (!toCheckFileLevelAccess()) return null;
    final JSNamespace jsNamespace = element.getJSNamespace();
    final JSQualifiedName namespace = jsNamespace.getQualifiedName();

    final boolean isCommonJSExported = CommonJSUtil.isExportNamespace(jsNamespace);
    // Elements in a named namespace need no export check unless that namespace is the CommonJS
    // export namespace.
    if (namespace != null && !isCommonJSExported) {
      return null;
    }

    PsiFile file = element.getContainingFile();
    // Elements declared inside a JSDoc comment of the context's own file are accepted as they are.
    if (element.getContext() instanceof JSDocComment && file.equals(myContext.getContainingFile())) {
      return null;
    }

    // Applies only to module files, excluding NONE and MAYBE_COMMONJS, whose element has an
    // explicit namespace or a default export.
    if (file instanceof JSFile &&
        ((JSFile)file).getModuleStatus() != JSFile.ModuleStatus.NONE &&
        ((JSFile)file).getModuleStatus() != JSFile.ModuleStatus.MAYBE_COMMONJS &&
        (element.isNamespaceExplicitlyDeclared() || element.isExportedWithDefault())) {

      // An ES6-exported or CommonJS-exported element used through an unqualified reference must be
      // imported; used through a qualifier it is accepted. Any other element in this branch needs
      // an export.
      if (myContext instanceof JSReferenceExpression &&
          (
            (DialectDetector.isES6(element) && (element.isExported() || element.isExportedWithDefault())) ||
            isCommonJSExported
          )
        ) {
        if (((JSReferenceExpression)myContext).getQualifier() == null) {
          return "javascript.element.need.to.be.imported";
        }
        return null;
      }

      return "javascript.element.need.to.be.exported";
    }
    return null;
  }

  /**
   * Adds the Function instance namespace for function-like types and for the static side of a
   * TypeScript class, since a class reference acts as a constructor. The type source's strictness
   * carries over.
   */
  protected void tryAddFunctionType(@NotNull JSType type, @Nullable PsiElement source) {
    if (JSTypeUtils.hasFunctionType(type) ||
        source instanceof TypeScriptClass && type instanceof JSNamedType && (((JSNamedType)type).isStaticOrInstance() == JSContext.STATIC)
      ) {
      myTypeInfo.addNamespace("Function", false, JSContext.INSTANCE, type.getSource().isStrict());
    }
  }

  /**
   * Every condition must hold: the source is the explicit-type marker, and the type is not a loose
   * kind. Indexed-access types and memberless record types count as loose only outside TypeScript,
   * and generics defer to isStrictGenericType.
   */
  protected boolean isStrictTypingPossible(@Nullable PsiElement source, @NotNull JSType type) {
    return (source == JSTypeEvaluator.EXPLICIT_TYPE_MARKER_ELEMENT) &&
           !(type instanceof JSObjectType) &&
           !(type instanceof JSAnyType) &&
           !(type instanceof TypeScriptIndexedAccessJSTypeImpl && !typescript) &&
           !(type instanceof JSRecordType && !((JSRecordType)type).hasMembers() && !typescript) &&
           !(type instanceof TypeScriptNeverJSTypeImpl) &&
           !(type instanceof JSGenericParameterImpl) &&
           !(type instanceof TypeScriptMappedJSTypeImpl && !((TypeScriptMappedJSTypeImpl)type).canBeSubstituted()) &&
           (!(type instanceof JSGenericTypeImpl) || isStrictGenericType((JSGenericTypeImpl)type));
  }

  /**
   * In TypeScript every generic counts as strict. Elsewhere an Object base or any unresolved
   * generic-parameter argument makes it loose: Array<T> gives false and Array<string> gives true.
   */
  private boolean isStrictGenericType(@NotNull final JSGenericTypeImpl type) {
    if (typescript) return true;

    if (type.getType() instanceof JSObjectType) return false;

    for (JSType jsType : type.getArguments()) {
      if (jsType instanceof JSGenericParameterImpl) {
        return false;
      }
    }

    return true;
  }

  /**
   * Null and empty strings are invalid.
   */
  static boolean isValidType(final String parameterType) {
    return parameterType != null && !parameterType.isEmpty();
  }

  /**
   * Prefers the package statement qualifier, then the class's qualified name without its last
   * segment ("a.b.C" gives "a.b"), then the MXML package. A class whose qualified name equals its
   * simple name adds nothing.
   */
  protected void addPackageScope(@Nullable JSClass jsClass, @Nullable PsiElement expression) {
    final String packageQualifier = JSResolveUtil.findPackageStatementQualifier(expression);
    if (packageQualifier != null) {
      myTypeInfo.buildIndexListFromQNameAndCorrectQName(packageQualifier);
    }
    else {
      String qName;
      if (jsClass != null) {
        qName = jsClass.getQualifiedName();
        if (qName == null || qName.equals(jsClass.getName())) return;
        final int index = qName.lastIndexOf('.');

        // index > 0 also rejects a name that starts with a dot, so an empty package is never
        // added.
        if (index > 0) {
          myTypeInfo.buildIndexListFromQNameAndCorrectQName(qName.substring(0, index));
        }
      }
      else {
        qName = ActionScriptResolveUtil.findPackageForMxml(expression);
        if (isValidType(qName)) {
          myTypeInfo.buildIndexListFromQNameAndCorrectQName(qName);
        }
      }
    }
  }

  protected void addNamespace(@NotNull JSNamespace namespace, boolean isTopClassInHierarchy) {
    myTypeInfo.addNamespace(namespace, isTopClassInHierarchy);
  }

  /**
   * Quoted strings stay as one component; other strings are split on dots, so "a.b.c" appends a, b
   * and c. The input is returned unchanged.
   */
  public static String addIndexListFromQName(@NotNull final String type, final List<String> list) {
    final QualifiedName qName = StringUtil.isQuotedString(type)
                                ? QualifiedName.fromComponents(type)
                                : QualifiedName.fromDottedString(type);

    //noinspection SSBasedInspection
    list.addAll(qName.getComponents());
    return type;
  }

  /**
   * Inner class so that type callbacks can update the enclosing processor's myTypeInfo and match
   * flags directly.
   */
  public abstract class JSTypeProcessorBase implements JSTypeProcessor {
    @Override
    public void processResolvedElement(@NotNull PsiElement element, @NotNull JSEvaluationResultContext evaluateContext) {
      if (element instanceof PsiFile) {
        if (!(element instanceof JSFile) || !((JSFile)element).referencesImportInDefaultExport()) {
          setAddOnlyCompleteMatches(true);
        }
      }
    }

    /**
     * True only for a context shaped like `a.b`, where `a` itself is unqualified and the type's
     * source element belongs to the JavaScript core library.
     */
    private boolean isTopLevelJSCoreLibraryElement(@Nullable final PsiElement sourceElement) {
      if (!(myContext instanceof JSReferenceExpression)) {
        return false;
      }
      final JSExpression qualifier = ((JSReferenceExpression)myContext).getQualifier();
      return qualifier instanceof JSReferenceExpression &&
             ((JSReferenceExpression)qualifier).getQualifier() == null &&
             isJavaScriptCoreLibraryElement(sourceElement);
    }

    @Override
    public void setUnknownElement(@NotNull PsiElement element) {
    }

    /**
     * Adds the qualifier expression's own namespace for strict TypeScript types seen from
     * JavaScript when the result is not strictly typed or comes from the core library.
     */
    protected void addFullQualifierAsNamespace(@Nullable PsiElement qualifier,
                                               @NotNull JSType type,
                                               boolean isStrictlyTyped) {
      if (qualifier instanceof JSExpression) {
        final PsiElement element = type.getSource().getSourceElement();
        if (isStrictTypeScriptInJSContext(type) && (!isStrictlyTyped || isTopLevelJSCoreLibraryElement(element))) {
          final JSNamespace namespace = JSSymbolUtil.evaluateReferencedNamespace((JSExpression)qualifier, true);
          if (namespace != null) {
            myTypeInfo.addNamespace(namespace, true);
          }
        }
      }
    }

    protected boolean isStrictTypeScriptInJSContext(@NotNull JSType type) {
      return !typescript && type.isTypeScript() && type.isSourceStrict();
    }

    /**
     * ensureProcessed returning true means this type was already handled in this evaluation, which
     * stops repeats and cycles. Record and mixin types get extra namespaces first; then any-types
     * and generic parameters stop, and any other type adds its hierarchy and a possible Function
     * namespace.
     */
    protected final void processCandidate(@NotNull JSType type, @NotNull JSEvaluateContext context, @Nullable PsiElement source) {
      if (context.ensureProcessed(type, context)) {
        return;
      }

      updateResolveStrictness(type, source);

      if (type instanceof JSRecordType) {
        final JSTypeSource typeSource = type.getSource();
        PsiElement sourceElement = typeSource.getSourceElement();
        if (sourceElement instanceof JSDocComment) {
          // A JSDoc source is mapped to the element it documents so that the declared symbol's
          // qualified name is used.
          sourceElement = JSStubBasedPsiTreeUtil.findAssociatedElement((JSDocComment)sourceElement);
        }
        if (sourceElement instanceof JSQualifiedNamedElement) {
          final JSQualifiedNameImpl qName =
            JSQualifiedNameImpl.fromQualifiedNamedElement(((JSQualifiedNamedElement)sourceElement));
          myTypeInfo.addType(JSNamedTypeFactory.createNamespace(qName, JSContext.STATIC, sourceElement, false), true);
        }
        // Record types also expose base Object members, and the type info is marked as having
        // processed a type.
        myTypeInfo.addBaseObjectType();
        myTypeInfo.setTypeWasProcessed();

        if (myContext instanceof JSReferenceExpression) {
          JSExpression qualifier = ((JSReferenceExpression)myContext).getQualifier();
          // For `a.b` backed by a core-library type, `a` is added as a static namespace so its own
          // members are found too.
          if (qualifier instanceof JSReferenceExpression && isTopLevelJSCoreLibraryElement(typeSource.getSourceElement())) {
            addReferenceNamespace((JSReferenceExpression)qualifier, true);
          }
        }
      }
      else if (type instanceof JSMixinTypeImpl) {
        // The mixin's base type goes back through process on this same processor; the mixed-in
        // type is added as a non-top namespace with its supertypes.
        process(((JSMixinTypeImpl)type).getBaseType(), context, source);
        JSNamespace mixedType = JSTypeUtils.getNamespaceMatchingType(((JSMixinTypeImpl)type).getMixedType(), false);
        if (mixedType != null) {
          myTypeInfo.addNamespace(mixedType, false, null);
          addSupers(mixedType);
        }
      }

      applyTypeToState(type, source);

      // Any-types and unresolved generic parameters have no namespace to add.
      if (type instanceof JSAnyType || (type instanceof JSGenericParameterImpl)) {
        return;
      }

      // The strictness of the matched namespace comes from isMakeAddedNamespaceStrict, which is
      // false in the base.
      final JSNamespace namespace = JSTypeUtils.getNamespaceMatchingType(type, isMakeAddedNamespaceStrict());

      if (namespace == null) {
        return;
      }

      addTypeHierarchy(namespace, context.getLocalScope());
      tryAddFunctionType(type, source);
    }

    protected boolean isMakeAddedNamespaceStrict() {
      return false;
    }

    /**
     * An any-type marks the context as unknown; the base setUnknownElement is empty, so the effect
     * depends on the subclass.
     */
    protected void applyTypeToState(JSType type, PsiElement source) {
      if (type instanceof JSAnyType) {
        setUnknownElement(myContext);
      }
    }

    /**
     * Complete matches only are requested when a strict TypeScript source is met in TypeScript, or
     * when strict typing is possible and the source is not a top-level core-library element in
     * JavaScript. Otherwise TypeScript-sourced types call allowPartialResults.
     */
    private void updateResolveStrictness(@NotNull JSType type, @Nullable PsiElement source) {
      final JSTypeSource typeSource = type.getSource();

      if ((!typescript || !typeSource.isStrict()) &&
          (!isStrictTypingPossible(source, type) ||
           (!typescript && isTopLevelJSCoreLibraryElement(typeSource.getSourceElement())))
        ) {
        if (typeSource.isTypeScript()) {
          allowPartialResults();
        }
      }
      else {
        setAddOnlyCompleteMatches(true);
      }
    }

    /**
     * Hook for subclasses; the base does nothing.
     */
    protected void allowPartialResults() {
    }
  }

  /**
   * Never true in TypeScript or for the explicit-type marker element.
   */
  protected boolean isJavaScriptCoreLibraryElement(@Nullable final PsiElement sourceElement) {
    return !typescript && sourceElement != JSTypeEvaluator.EXPLICIT_TYPE_MARKER_ELEMENT && JSCorePredefinedLibrariesProvider.isLibraryElement(sourceElement);
  }

  @NotNull
  public PsiElement getContext() {
    return myContext;
  }

  protected String[] getContextScopeNames() {
    return myContextScopesCache.getValue();
  }

  @NotNull
  public JSTypeInfo getTypeInfo() {
    return myTypeInfo;
  }

  /**
   * Checks run in order: private placement, global visibility of privates, non-global and global
   * hint rejections, context levels, then fallbacks. typeHierarchyLevel is set only when a context
   * level matches.
   */
  @NotNull
  protected MatchType isAcceptableQualifiedItem(@NotNull final JSPsiElementBase element, @NotNull Ref<Integer> typeHierarchyLevel) {
    if (JSResolveUtil.isIllegalPlaceForPrivate(element, myContext)) return MatchType.NOMATCH;

    final JSQualifiedName namespace = getElementNamespace(element);
    final boolean isElementLocal = element.getJSNamespace().isLocal();
    final boolean isNamespaceExplicitlyDeclared = element.isNamespaceExplicitlyDeclared();
    // isGlobalNS with includeGlobalObjects false is true only for a null namespace. The second
    // flag also covers a single-component global-object name outside TypeScript, such as "window".
    final boolean isGlobal = isGlobalNS(namespace, false);
    final boolean isGlobalIncludeGlobalObjects = isGlobal || isGlobalNS(namespace, true);

    // Both branches have the same outcome: a private element in a global namespace matches only
    // when it comes from the target file.
    if (isGlobal && isPrivate(element)) {
      if (!isFromRelevantFileOrDirectory()) return MatchType.NOMATCH;
    }
    else if (isGlobalIncludeGlobalObjects && isPrivate(element)) {
      if (!isFromRelevantFileOrDirectory()) {
        return MatchType.NOMATCH;
      }
    }

    // For a qualified lookup, explicitly declared globals are rejected. WalkUpResolveProcessor
    // keeps global-object namespaces, but variables and non-expression functions there are still
    // rejected.
    if (myTypeInfo.isNonGlobalStatusHint()) {
      if (isNamespaceExplicitlyDeclared && (
        isGlobal ||
        (isGlobalIncludeGlobalObjects && !(this instanceof WalkUpResolveProcessor)) ||
        (element instanceof JSVariable || element instanceof JSFunction && !(element instanceof JSFunctionExpression)) && isGlobalNS(namespace, true)
      )) {
        return MatchType.NOMATCH;
      }
    }

    // For an unqualified lookup, explicitly namespaced elements that are local or not global
    // (judged by dialect) are rejected.
    if (myTypeInfo.isGlobalStatusHint()) {
      if (isNamespaceExplicitlyDeclared && (isElementLocal || !isGlobalNS(namespace, typescript, true))) {
        return MatchType.NOMATCH;
      }
    }

    // A non-null result from the context levels is final, whether a match or a mismatch.
    final MatchType iterBasedMatch = iterateContextLevels(element, typeHierarchyLevel, namespace);
    if (iterBasedMatch != null) return iterBasedMatch;

    if (isNamespaceExplicitlyDeclared && isElementLocal && namespace == null) return MatchType.NOMATCH;

    // Class members and properties cannot be reached by an unqualified global name.
    if (myTypeInfo.isGlobalStatusHint() && (JSPsiImplUtils.isClassMember(element) || element instanceof JSProperty)) return MatchType.NOMATCH;

    if (isNamespaceExplicitlyDeclared && isGlobalIncludeGlobalObjects && myTypeInfo.isGlobalStatusHint()) {
      return MatchType.COMPLETE;
    }
    if (namespace != null && !typescript && isTSExcludedMap(namespace)) return MatchType.NOMATCH;

    return MatchType.PARTIAL;
  }

  /**
   * Exact, case-sensitive comparison against each entry of TS_EXCLUDED.
   */
  private static boolean isTSExcludedMap(JSQualifiedName namespace) {
    String qualifiedName = namespace.getQualifiedName();
    for (String map : TS_EXCLUDED) {
      if (qualifiedName.equals(map)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns COMPLETE or COMPLETE_WITH_CONTEXT for the first in-scope level whose namespace equals
   * the element's namespace. It returns NOMATCH when only static/instance mismatches were found,
   * and null when no level decided.
   */
  @Nullable
  private MatchType iterateContextLevels(@NotNull JSPsiElementBase element, @NotNull Ref<Integer> typeHierarchyLevel, JSQualifiedName namespace) {
    final JSContext elementStaticOrInstance = element.getJSContext();
    boolean jsContextMismatched = false;

    for (JSContextLevel contextLevel : myTypeInfo.myContextLevels) {
      if (!contextLevel.isElementInScope(element, myTargetFile)) continue;

      JSQualifiedName currentContextNamespace = contextLevel.myNamespace.getQualifiedName();

      JSQualifiedName currentNs = namespace;

      // A level with no name but an explicit declaration does not own properties whose namespace
      // is undeclared.
      if (currentContextNamespace == null &&
          contextLevel.myNamespace.isExplicitlyDeclared() && element instanceof JSProperty &&
          namespace == null && !element.getJSNamespace().isExplicitlyDeclared()) {
        continue;
      }

      // walk both names up while their components match
      for (;
           currentContextNamespace != null && currentNs != null && currentContextNamespace.getName().equals(currentNs.getName());
           currentNs = currentNs.getParent(), currentContextNamespace = currentContextNamespace.getParent()) {
      }

      // Both names are exhausted together only when they are equal: "a.b" against "a.b" matches,
      // but "b" against "a.b" leaves "a" and fails.
      if (currentContextNamespace == null && currentNs == null) {
        if (!contextLevel.myNamespace.getJSContext().isCompatibleWith(elementStaticOrInstance)) {
          jsContextMismatched = true;
          continue;
        }
        // After a static/instance mismatch, levels with an unknown context may not match instead.
        if (jsContextMismatched && contextLevel.myNamespace.getJSContext() == JSContext.UNKNOWN) {
          continue;
        }

        final int relativeLevel = contextLevel.myRelativeLevel;
        typeHierarchyLevel.set(relativeLevel);
        // COMPLETE_WITH_CONTEXT needs relative level 0 and a known static/instance context on both
        // the element and the level.
        return (relativeLevel == 0 && elementStaticOrInstance != JSContext.UNKNOWN &&
                contextLevel.myNamespace.getJSContext() != JSContext.UNKNOWN)
               ? MatchType.COMPLETE_WITH_CONTEXT
               : MatchType.COMPLETE;
      }
    }

    if (jsContextMismatched) {
      return MatchType.NOMATCH;
    }
    return null;
  }

  /**
   * In ECMAScript L4 a class member uses the namespace provided by its class instead of its own
   * namespace.
   */
  private JSQualifiedName getElementNamespace(@NotNull final JSPsiElementBase element) {
    final PsiElement parent = element.getContext();
    return (ecmal4 && (parent instanceof JSClass)) ? JSQualifiedNameImpl.buildProvidedNamespace((JSClass)parent) :
           element.getJSNamespace().getQualifiedName();
  }

  private static boolean isPrivate(@NotNull final JSPsiElementBase element) {
    return element.getAccessType() == JSAttributeList.AccessType.PRIVATE;
  }

  /**
   * Maps a completion-time copy back to the original element, falling back to the given qualifier.
   */
  @Contract("null -> null")
  public static JSExpression getOriginalQualifier(@Nullable final JSExpression rawqualifier) {
    if (rawqualifier == null) return null;
    final JSExpression element = (JSExpression)CompletionUtilCoreImpl.getOriginalElement(rawqualifier);
    return element != null ? element : rawqualifier;
  }

  protected static boolean isCompleteOrWithContextMatchType(@Nullable MatchType matchType) {
    return matchType == MatchType.COMPLETE_WITH_CONTEXT || matchType == MatchType.COMPLETE;
  }

  /**
   * A core-library element gets HAS_JSDOC only when it has no namespace, and no other tags.
   */
  protected void addResolveResultTags(@NotNull final EnumSet<JSTaggedResolveResult.ResolveResultTag> tags, @Nullable final PsiElement element) {
    if (element instanceof JSElementBase && isJavaScriptCoreLibraryElement(element)) {
      if (((JSElementBase)element).getNamespace() == null) {
        tags.add(JSTaggedResolveResult.ResolveResultTag.HAS_JSDOC);
      }
      return;
    }

    if (element instanceof JSElementBase && ((JSElementBase)element).hasJSDoc()) {
      tags.add(JSTaggedResolveResult.ResolveResultTag.HAS_JSDOC);
    }

    if (element instanceof JSTypeOwner) {
      final JSType type = ((JSTypeOwner)element).getType();
      if (type != null && type.getSource().isExplicitlyDeclared() && DialectDetector.isJavaScript(element)) {
        tags.add(JSTaggedResolveResult.ResolveResultTag.HAS_JSDOC);
      }
    }

    if (element instanceof JSImplicitElement && ((JSImplicitElement)element).getTypeString() != null) {
      tags.add(JSTaggedResolveResult.ResolveResultTag.HAS_JSDOC);
    }

    // Minor importance covers implicit elements marked minor, files over the intellisense size
    // limit and minified files.
    if (element instanceof JSImplicitElement && ((JSImplicitElement)element).hasMinorImportance() ||
        (element != null && isTooBigForHighlighting(element.getContainingFile().getViewProvider().getVirtualFile())) ||
        isFromMinifiedFile(element)
        ) {
      tags.add(JSTaggedResolveResult.ResolveResultTag.MINOR_IMPORTANCE);
    }
    // A definition expression that is not a declaration is an assignment.
    if (element instanceof JSDefinitionExpression && !((JSDefinitionExpression)element).isDeclaration()) {
      tags.add(JSTaggedResolveResult.ResolveResultTag.IS_ASSIGNMENT);
    }
  }

  /**
   * In-memory LightVirtualFiles are never treated as too big.
   */
  public static boolean isTooBigForHighlighting(@NotNull final VirtualFile file) {
    return !(file instanceof LightVirtualFile) &&
           file.getLength() > PersistentFSConstants.getMaxIntellisenseFileSize();
  }

  private static boolean isFromMinifiedFile(@Nullable PsiElement element) {
    if (element == null) {
      return false;
    }
    final PsiFile file = element.getContainingFile();
    return file instanceof JSFile && ((JSFile)file).isMinified();
  }

  /**
   * Adds the reference's namespace in static context, since the reference names the object itself;
   * it is skipped when none can be built.
   */
  protected void addReferenceNamespace(@NotNull JSReferenceExpression qualifier, boolean isTopClassInHierarchy) {
    final JSNamespace ns = JSSymbolUtil.createNamespaceFromReferenceExpression(qualifier, JSContext.STATIC, true);
    if (ns != null) {
      myTypeInfo.addNamespace(ns, isTopClassInHierarchy);
    }
  }
}
