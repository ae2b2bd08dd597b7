/*
 * Base for PSI scope processors that resolve or complete JavaScript symbols. The constructor works
 * out which namespace the lookup context, usually a reference expression, points into. It records
 * whether the lookup is global, non-global or inside a TypeScript module, then seeds a TypeInfo
 * with context types from the framework indexing handlers. Subclasses pass each candidate through
 * acceptsFile, which records the current file, and then through isAcceptable and
 * isAcceptableQualifiedItem, which grade the element's namespace against the ordered context
 * levels in TypeInfo. Hierarchy helpers append namespaces with growing relative levels, so a lower
 * level means a closer type; the nested processors turn type evaluation callbacks into types.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.ecmascript6.resolve.ES6ImportHandler;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSNamespaceImpl;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSymbolNamespace;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSWithStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.QualifiedName;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Processor;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ComparatorUtil;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses supply the looked-up name and the namespace of a context element. The constructor
 * calls calculateContextNames, so an override runs before the subclass's own field initialisers
 * have been applied.
 */
public abstract class BaseJSSymbolProcessor  implements PsiScopeProcessor {
  /**
   * The file the lookup happens in; its virtual file is compared with myCurrentFile for
   * private-access and relevance checks.
   */
  protected final PsiFile myTargetFile;
  protected final VirtualFile myTargetVirtualFile;
  @NotNull
  protected final TypeInfo myTypeInfo;
  /**
   * Set by acceptsFile to the file the next candidates come from; null until acceptsFile has been
   * called once.
   */
  @Nullable
  protected VirtualFile myCurrentFile;
  protected final PsiElement myContext;
  /**
   * Filled lazily by getContextScopeNames on first use.
   */
  protected String[] myContextScopesCache;
  /**
   * Components of the context namespace, e.g. {"a", "b"} for a.b; EMPTY_CONTEXT when none could be
   * found.
   */
  protected String[] myContextNames;
  /**
   * ecmal4 holds only when the target language is exactly ECMA_SCRIPT_L4, while typescript also
   * covers dialects that are a kind of TypeScript.
   */
  protected boolean ecmal4;
  protected boolean typescript;
  /**
   * Set only by initCheckFileLevelAccess; while true, isAcceptable applies CommonJS export and
   * import rules to elements without a namespace.
   */
  protected boolean myCheckFileLevelAccess;
  /**
   * Read by isAcceptableQualifiedItem, where an explicit global complete match then counts as
   * coming from the best class.
   */
  protected boolean myOnlyExportedItems;

  /**
   * Reset by every isAcceptableQualifiedItem call that gets past the first private check, and set
   * when the match lands on relative level 0 or when myOnlyExportedItems applies.
   */
  protected boolean myElementFromBestClass;
  protected boolean myProcessOnlyTypes = true;

  /**
   * Decided once in the constructor; stays null when none of its cases apply, and a null hint
   * matches none of the GLOBAL, NONGLOBAL or UNKNOWN tests.
   */
  protected GlobalStatusHint myGlobalStatusHint;
  protected boolean myAddOnlyCompleteMatches;
  /**
   * Makes only the first setter call count, so the value chosen first cannot be overwritten later.
   */
  protected boolean myAddOnlyCompleteMatchesSet;

  enum GlobalStatusHint {GLOBAL, NONGLOBAL, INSIDE_MODULE, UNKNOWN}

  @NonNls public static final String HTML_ELEMENT_TYPE_NAME = "HTMLElement";
  protected String myIteratedTypeName;
  /**
   * With Strict, explicitly declared global elements are rejected while the hint is NONGLOBAL,
   * unless the processor is a WalkUpResolveProcessor.
   */
  protected final MatchMode myMatchMode;

  public abstract String getRequiredName();

  /**
   * Called from the constructor only when no explicit contexts were given; a null result leaves
   * the context empty.
   */
  @Nullable
  protected abstract JSSymbolNamespace calculateContextNames(final JSElement element);

  /**
   * Every scope event is ignored here.
   */
  @Override
  public void handleEvent(@NotNull Event event, Object associated) {
  }

  public boolean addOnlyCompleteMatches() {
    return myAddOnlyCompleteMatches;
  }

  public void setAddOnlyCompleteMatches() {
    setAddOnlyCompleteMatches(true);
  }

  /**
   * With the guard, setAddOnlyCompleteMatches(true) followed by setAddOnlyCompleteMatches(false)
   * still leaves complete-only mode on.
   */
  public void setAddOnlyCompleteMatches(final boolean addOnlyCompleteMatches) {
    if (myAddOnlyCompleteMatchesSet) return;
    myAddOnlyCompleteMatchesSet = true;
    myAddOnlyCompleteMatches = addOnlyCompleteMatches;
  }

  /**
   * A null namespace is global. Otherwise the namespace is global only with includeWindowType,
   * outside TypeScript, and when it is a top-level Window, global or GLOBAL; with
   * includeWindowType false, any non-null namespace is non-global.
   */
  protected final boolean isGlobalNS(final @Nullable JSQualifiedName namespace, final boolean includeWindowType) {
    if (namespace == null) {
      return true;
    }

    String name = namespace.getName();
    return includeWindowType &&
           !typescript &&
           ("Window".equals(name) || "global".equals(name) || "GLOBAL".equals(name)) &&
           namespace.getParent() == null;
  }

  /** Whether an index symbol of this kind is a function. */
  public static boolean isFunctionSymbol(@Nullable com.intellij.lang.javascript.index.JSNamedElementIndexItemBase.NamedItemType type) {
    // A null type matches none of the five constants and yields false.
    return type == com.intellij.lang.javascript.index.JSNamedElementIndexItemBase.NamedItemType.Function ||
           type == com.intellij.lang.javascript.index.JSNamedElementIndexItemBase.NamedItemType.MemberFunction ||
           type == com.intellij.lang.javascript.index.JSNamedElementIndexItemBase.NamedItemType.FunctionExpression ||
           type == com.intellij.lang.javascript.index.JSNamedElementIndexItemBase.NamedItemType.FunctionProperty ||
           type == com.intellij.lang.javascript.index.JSNamedElementIndexItemBase.NamedItemType.ImplicitFunction;
  }

  /**
   * Unlike the instance variant, this one has no TypeScript exception, so a top-level Window,
   * global or GLOBAL name always counts as global.
   */
  public static boolean isGlobalNS(final @Nullable JSQualifiedName namespace) {
    if (namespace == null) return true;

    String name = namespace.getName();
    return namespace.getParent() == null &&
           ("Window".equals(name) || "global".equals(name) || "GLOBAL".equals(name));
  }
  
  /**
   * Explicit _contexts take priority; only when they are null does the context element's own
   * namespace get calculated.
   */
  protected BaseJSSymbolProcessor(PsiFile targetFile, PsiElement context, final String[] _contexts, MatchMode _matchMode) {
    myTargetFile = targetFile;
    myTargetVirtualFile = targetFile.getVirtualFile();
    myContext = context;
    myMatchMode = _matchMode;
    ecmal4 = myTargetFile.getLanguage() == JavaScriptSupportLoader.ECMA_SCRIPT_L4;
    typescript = myTargetFile.getLanguage().isKindOf(JavaScriptSupportLoader.TYPESCRIPT);
    
    // Only a reference expression has a qualifier here; for other contexts the qualifier-based
    // checks below see null.
    final JSElement qualifier = context instanceof JSReferenceExpression ?
                                ((JSReferenceExpression) myContext).getQualifier() : null;
    final boolean qualifierFound = qualifier != null;
    
    // Stays true when contexts were passed in or when no namespace could be calculated, so only a
    // calculated namespace can clear it.
    boolean _isNamespaceExplicitlyDeclared = true;
    String[] contexts = _contexts;
    if (contexts == null && context instanceof JSElement) {
      final JSSymbolNamespace jsNamespace = calculateContextNames((JSElement)context);
      if (jsNamespace != null) {
        _isNamespaceExplicitlyDeclared = jsNamespace.isExplicitlyDeclared();
        final JSQualifiedName qName = jsNamespace.getQualifiedName();
        if (qName != null) {
          // A qualified name a.b.C becomes the components {"a", "b", "C"}.
          contexts = ((JSQualifiedNameImpl)qName).toComponents().toArray(new String[0]);
        }
      }
    }
    if (contexts == null) {
      // From here on contexts is non-null, so the length checks below cannot fail on null.
      contexts = EMPTY_CONTEXT;
    }

    myContextNames = contexts;

    // Inside a with statement an unqualified name may be a property of the with-object, so it is
    // not taken as global.
    final boolean isNestedWithWithStatement = PsiTreeUtil.getParentOfType(myContext, JSWithStatement.class) != null;
    
    // An unqualified reference such as foo, with no context, no real qualifier and no enclosing
    // with, is marked GLOBAL.
    if (contexts == null || contexts.length == 0) {
      if (myContext instanceof JSReferenceExpression && !qualifierFound &&
          !isNestedWithWithStatement &&
          JSResolveUtil.getRealRefExprQualifier((JSReferenceExpression)myContext) == null) {
        myGlobalStatusHint = GlobalStatusHint.GLOBAL;
      }
    }
    else if (contexts != null && contexts.length == 1 && contexts[0].equals("Window") && !isNestedWithWithStatement &&
             !typescript && _isNamespaceExplicitlyDeclared) {
      myGlobalStatusHint = GlobalStatusHint.GLOBAL;
    }

    // This check runs last and overrides the two above. For example, {"a", "b"}, {"Foo"},
    // {"Window"} in TypeScript, or a call or indexed qualifier all give NONGLOBAL. An unqualified
    // TypeScript reference inside a TypeScript module gives INSIDE_MODULE instead.
    if (contexts.length > 1 ||
        contexts.length == 1 && !contexts[0].isEmpty() && (typescript || !contexts[0].equals("Window")) ||
        qualifier instanceof JSCallExpression ||
        qualifier instanceof JSIndexedPropertyAccessExpression
      ) {
      myGlobalStatusHint = typescript && qualifier == null && PsiTreeUtil.getParentOfType(context, TypeScriptModule.class) != null
                           ? GlobalStatusHint.INSIDE_MODULE
                           : GlobalStatusHint.NONGLOBAL;
    }
    
    // Created after the hint is set, because the check below relies on what the handlers add to
    // it.
    myTypeInfo = new TypeInfo();
    
    for(FrameworkIndexingHandler handler:FrameworkIndexingHandler.getIndexingHandlers()) {
      handler.addContextType(myTypeInfo, context);
    }

    // Context types contributed by a framework handler mean the name is looked up on those types,
    // so the lookup is no longer global.
    if (myGlobalStatusHint == GlobalStatusHint.GLOBAL && !myTypeInfo.isEmpty()) {
      myGlobalStatusHint = GlobalStatusHint.NONGLOBAL;
    }
  }

  /**
   * Records the current file even when it returns false. It accepts a file only when both it and
   * the target are ECMAScript L4, or neither is.
   */
  public boolean acceptsFile(final PsiFile file) {
    myCurrentFile = file.getViewProvider().getVirtualFile();
    
    final boolean currentFileEcma = file.getLanguage() == JavaScriptSupportLoader.ECMA_SCRIPT_L4;
    return ecmal4 == currentFileEcma;
  }
  
  /**
   * Comparing.equal treats two nulls as equal, so this is also true when neither file has a
   * virtual file.
   */
  protected boolean isFromRelevantFileOrDirectory() {
    VirtualFile file = myCurrentFile;
    return Comparing.equal(myTargetVirtualFile, file);
  }

  public boolean toCheckFileLevelAccess() {
    return myCheckFileLevelAccess;
  }

  /**
   * Has to be called by subclasses after construction. It turns the check on only for GLOBAL or
   * UNKNOWN hints in a CommonJS module target.
   */
  protected void initCheckFileLevelAccess() {
    if ((myGlobalStatusHint == GlobalStatusHint.GLOBAL || myGlobalStatusHint == GlobalStatusHint.UNKNOWN) &&
        myTargetFile instanceof JSFile) {
      myCheckFileLevelAccess = ((JSFile)myTargetFile).isCommonJSModule();
      if (myCheckFileLevelAccess && myContext instanceof JSReferenceExpression) {
        final JSExpression qualifier = ((JSReferenceExpression)myContext).getQualifier();
        if (qualifier instanceof JSReferenceExpression) {
          final PsiElement resolve = ((JSReferenceExpression)qualifier).resolve();
          // A qualifier that resolves to nothing, to a parameter, or to an element in another file
          // turns the check off.
          if (resolve == null || resolve instanceof JSParameter || // even if we will not find further anything we should stop search
              !resolve.getContainingFile().getOriginalFile().isEquivalentTo(myTargetFile)) {
            myCheckFileLevelAccess = false;
          }
        }
      }
    }
  }

  /**
   * Returns a message key describing why the element cannot be used, or null when it is
   * acceptable. Only elements without a namespace are checked, and only while file-level access
   * checking is on.
   */
  @Nullable
  public String isAcceptable(@NotNull final JSPsiElementBase element) {
    if (toCheckFileLevelAccess() && element.getNamespace() == null) {
      PsiFile file = element.getContainingFile();
      VirtualFile virtualFile = file.getViewProvider().getVirtualFile();
      // A file counts as a library when the project's library manager says so or when it is one of
      // the predefined core JavaScript library files.
      final boolean isLibraryFile = JSLibraryManager.getInstance(file.getProject()).isLibraryFile(virtualFile) ||
                                    JSCorePredefinedLibrariesProvider.getJavaScriptPredefinedLibraryFiles().contains(virtualFile);
      // An explicitly declared element of a non-library CommonJS module must be exported. An
      // exported ES6 element reached by an unqualified name still needs an import, while a
      // qualified reference to it is accepted.
      if (file instanceof JSFile && ((JSFile) file).isCommonJSModule() && !isLibraryFile && element.isNamespaceExplicitlyDeclared()) {
        if (myContext instanceof JSReferenceExpression && DialectDetector.isES6(element) && ES6ImportHandler.isExported(element)) {
          if (((JSReferenceExpression)myContext).getQualifier() == null) return "javascript.element.need.to.be.imported";
          return null;
        }
        return "javascript.element.need.to.be.exported";
      }
      // Library elements reached through a qualifier get this placeholder key instead of null.
      if (isLibraryFile && myContext instanceof JSReferenceExpression && ((JSReferenceExpression)myContext).getQualifier() != null) {
        return "*Undefined resolve problem!*";
      }
    }
    return null;
  }

  /**
   * Maps a qualifier taken from a non-physical copy of a file back to the reference expression
   * with the same text range in the original file. Indexed and call qualifiers are mapped through
   * their inner expression. The result can be null when no matching reference exists in the
   * original.
   */
  public static JSExpression getOriginalQualifier(JSExpression rawqualifier) {
    if (rawqualifier instanceof JSReferenceExpression) {
      JSReferenceExpression qualifier = (JSReferenceExpression)rawqualifier;
      TextRange textRange = qualifier.getTextRange();
      PsiFile targetFile = rawqualifier.getContainingFile();
      // For an injected fragment, the file of the injection context is used as the target file.
      final PsiElement context = targetFile.getContext();
      if (context != null) targetFile = context.getContainingFile();
      PsiFile originalFile = targetFile.getOriginalFile();

      if (!targetFile.isPhysical() && originalFile != targetFile) {
        final PsiElement host;

        // When injected, the host at the context offset in the original file is found, and the
        // first injected JSFile of that host becomes the file searched.
        if (context != null &&
            (host = PsiTreeUtil.getNonStrictParentOfType(originalFile.findElementAt(context.getTextOffset()),
                                                         PsiLanguageInjectionHost.class)) != null) {
          final List<Pair<PsiElement, TextRange>> list =
            InjectedLanguageManager.getInstance(host.getProject()).getInjectedPsiFiles(host);

          if (list != null) {
            for (Pair<PsiElement, TextRange> pair : list) {
              if (pair.getFirst() instanceof JSFile) {
                originalFile = (PsiFile)pair.getFirst();
                break;
              }
            }
          }
        }

        // Walks up the reference expressions enclosing the element at the qualifier's offset until
        // one has the same text range. This relies on the copy and the original having equal
        // offsets, and it ends with null if no ancestor matches.
        PsiElement startElement = originalFile.findElementAt(qualifier.getTextOffset());
        do {
          qualifier = PsiTreeUtil.getParentOfType(startElement, JSReferenceExpression.class);
          if (qualifier == null) break;
          startElement = qualifier;
        } while (!textRange.equals(qualifier.getTextRange()));
      }
      rawqualifier = qualifier;
    }
    else if (rawqualifier instanceof JSIndexedPropertyAccessExpression) {
      final JSExpression qualifier = ((JSIndexedPropertyAccessExpression)rawqualifier).getQualifier();
      if (qualifier != null) {
        // Only when the mapped inner qualifier still sits in an indexed access is that parent
        // returned; otherwise the raw expression falls through unchanged.
        final JSExpression jsExpression = getOriginalQualifier(qualifier);
        if (jsExpression != null && jsExpression.getParent() instanceof JSIndexedPropertyAccessExpression) {
          return (JSExpression)jsExpression.getParent();
        }
      }
    }
    else if (rawqualifier instanceof JSCallExpression) {
      final JSExpression qualifier = ((JSCallExpression)rawqualifier).getMethodExpression();

      if (qualifier != null) {
        final JSExpression jsExpression = getOriginalQualifier(qualifier);
        if (jsExpression != null && jsExpression.getParent() instanceof JSCallExpression) {
          return (JSExpression)jsExpression.getParent();
        }
      }
    }
    return rawqualifier;
  }

  /**
   * This base returns null for every key; any hint has to come from an override.
   */
  public <T> T getHint(@NotNull final Key<T> hintKey) {
    return null;
  }

  public static final String[] EMPTY_CONTEXT = ArrayUtil.EMPTY_STRING_ARRAY;
  
  public enum MatchMode {Any, Strict}
  
  public static class TypeInfo {
    /**
     * Object gets level 30 and Function 29, so both rank after any ordinary supertype in a
     * hierarchy shorter than that.
     */
    private static int MAX_POSSIBLE_RELATIVE_LEVEL = 30; // different between Object and Function
    /**
     * Pairs a namespace with its distance from the top class of the hierarchy it was added for;
     * level 0 marks the closest type.
     */
    public static class ContextLevel {
      @NotNull
      public final JSNamespace myNamespace;
      public final int myRelativeLevel;

      public ContextLevel(@NotNull final JSNamespace namespace, final int relativeLevel) {
        myNamespace = namespace;
        myRelativeLevel = relativeLevel;
      }
      public String toString() {
        return myNamespace.toString() + " ," + String.valueOf(myRelativeLevel);
      }
    }
    @NotNull public final List<ContextLevel> myContextLevels = new ArrayList<>();
    /**
     * Both collections are created lazily, so null means nothing has been added.
     */
    @Nullable public Set<JSObjectLiteralExpression> myBaseObjectLiterals = null;
    @Nullable public Collection<JSRecordType> myRecordTypes;
    private boolean hasInstanceAccess;
    private boolean hasStaticAccess;
    private boolean myTypeWasProcessed;

    protected void addType(String[] qualifiedTypeNameComponents) {
      // Adds a non-top, explicitly declared namespace with unknown static or instance context.
      addType(qualifiedTypeNameComponents, false, JSContext.UNKNOWN, true);
    }

    protected void addType(final String[] qualifiedTypeNameComponents,
                           final boolean isTopClassInHierarchy,
                           final JSContext staticOrInstance,
                           final boolean isExplicitlyDeclared) {
      // An empty component list adds nothing.
      if (qualifiedTypeNameComponents.length == 0) return;
      JSQualifiedNameImpl qualifiedName = JSQualifiedNameImpl.fromComponents(Arrays.asList(qualifiedTypeNameComponents));
      addType( new JSNamespaceImpl(qualifiedName, staticOrInstance, isExplicitlyDeclared), isTopClassInHierarchy);
    }

    /**
     * A namespace without a qualified name is dropped before the access flags are touched.
     */
    public void addType(@NotNull JSNamespace namespace, final boolean isTopClassInHierarchy) {
      JSQualifiedName qualifiedName = namespace.getQualifiedName();
      if (qualifiedName == null) return;
      if (namespace.getJSContext() == JSContext.STATIC) hasStaticAccess = true;
      else if (namespace.getJSContext() == JSContext.INSTANCE) hasInstanceAccess = true;
      
      int relativeLevel;
      
      if (qualifiedName.getParent() == null && "Object".equals(qualifiedName.getName())) {
        relativeLevel = MAX_POSSIBLE_RELATIVE_LEVEL;
      } else if (qualifiedName.getParent() == null && "Function".equals(qualifiedName.getName())) {
        relativeLevel = MAX_POSSIBLE_RELATIVE_LEVEL - 1;
      } else {
        // A top class restarts at 0; any other type takes the last level plus one. Adding A as
        // top, then B and C, gives 0, 1, 2; adding D as top afterwards gives 0 again.
        relativeLevel = !isTopClassInHierarchy && !myContextLevels.isEmpty() ? myContextLevels.get(myContextLevels.size() - 1).myRelativeLevel + 1 : 0;
      }
      myContextLevels.add(new ContextLevel(namespace, relativeLevel));
    }

    /**
     * A single shared level with a null qualified name, explicitly declared, at level 0;
     * addGlobalType appends this same instance.
     */
    private static ContextLevel GLOBAL_CONTEXT_LEVEL = new ContextLevel(new JSNamespaceImpl(null, JSContext.UNKNOWN, true), 0);
    protected void addGlobalType() {
      myContextLevels.add(GLOBAL_CONTEXT_LEVEL);
    }

    /**
     * Appends Object as an instance, not explicitly declared namespace at level 30, without going
     * through addType, so the access flags stay unchanged.
     */
    public void addBaseObjectType() {
      JSQualifiedNameImpl name = JSQualifiedNameImpl.create("Object", null);
      JSNamespaceImpl namespace = new JSNamespaceImpl(name, JSContext.INSTANCE, false);

      myContextLevels.add(new ContextLevel(namespace, MAX_POSSIBLE_RELATIVE_LEVEL));
    }

    /**
     * True when some added namespace had INSTANCE context and none had STATIC.
     */
    public boolean onlyInstanceAccess() {
      return hasInstanceAccess && !hasStaticAccess;
    }

    public boolean isEmpty() {
      return myContextLevels.isEmpty();
    }

    public void setTypeWasProcessed() {
      myTypeWasProcessed = true;
    }

    /**
     * True once any level exists, even if setTypeWasProcessed was never called.
     */
    public boolean typeWasProcessed() {
      return !myContextLevels.isEmpty() || myTypeWasProcessed;
    }

    /**
     * Only level-0 entries count, meaning top classes and the global level, which is itself
     * explicitly declared.
     */
    public boolean hasExplicitNamespace() {
      for (ContextLevel contextLevel : myContextLevels) {
        if (contextLevel.myRelativeLevel == 0 && contextLevel.myNamespace.isExplicitlyDeclared()) return true;
      }
      return false;
    }

    public boolean hasMatchedNamespace(@Nullable JSQualifiedName namespace, @NotNull final JSContext jsContext ) {
      // A null namespace matches only an empty hierarchy.
      if (namespace == null) return myContextLevels.size() == 0;

      for (ContextLevel contextLevel : myContextLevels) {
        if (ComparatorUtil.equalsNullable(namespace, contextLevel.myNamespace.getQualifiedName()) && jsContext.isCompatibleWith(contextLevel.myNamespace.getJSContext())) {
          return true;
        }
      }
      return false;
    }

    /** Whether a level of the hierarchy has the dotted name of the index namespace, in any context. */
    public boolean hasMatchedNamespace(@NotNull com.intellij.lang.javascript.index.JSNamespace namespace) {
      // Compares dotted strings and ignores the static or instance context; levels without a name,
      // such as the global level, are skipped.
      for (ContextLevel contextLevel : myContextLevels) {
        JSQualifiedName name = contextLevel.myNamespace.getQualifiedName();
        if (name != null && namespace.getQualifiedName().equals(name.getQualifiedName())) return true;
      }
      return false;
    }

    /**
     * Only the first level is checked: a top-level Function or Object, in any letter case, allows
     * any property.
     */
    public boolean typeAllowAnyProperties() {
      if (isEmpty()) return false;
      final JSQualifiedName name = myContextLevels.get(0).myNamespace.getQualifiedName();
      if (name != null && name.getParent() == null) {
        return "Function".equalsIgnoreCase(name.getName()) || "Object".equalsIgnoreCase(name.getName());
      }
      return false;
    }

    public void addBaseObjectLiteral(JSObjectLiteralExpression element) {
      if (myBaseObjectLiterals == null) myBaseObjectLiterals = new THashSet<>();
      myBaseObjectLiterals.add(element);
    }

    public void addRecordType(@NotNull final JSRecordType recordType) {
      if (myRecordTypes == null) {
        myRecordTypes = new SmartList<>();
      }
      myRecordTypes.add(recordType);
    }
  }

  /**
   * The context's visible scope names are computed once and reused for the life of the processor.
   */
  protected String[] getContextScopeNames() {
    if (myContextScopesCache == null) myContextScopesCache = JSVisibilityUtil.calculateContextNames(myContext);
    return myContextScopesCache;
  }

  /**
   * isAcceptableQualifiedItem returns COMPLETE_WITH_CONTEXT, COMPLETE, PARTIAL or NOMATCH.
   */
  public enum MatchType {
    COMPLETE_WITH_CONTEXT,
    COMPLETE,
    COMPLETE_NS,
    PARTIAL,
    NOMATCH
  }

  /**
   * Joins the ids with dots, e.g. {"a", "b"} gives "a.b"; an empty array gives "".
   */
  String buildQualifiedNameFromContextIds(String[] contextIds) {
    StringBuilder builder = new StringBuilder();
    for (String cname : contextIds) {
      if (builder.length() > 0) {
        builder.append('.');

      }
      builder.append(cname);
    }
    return builder.toString();
  }

  /**
   * Callbacks for doIterateHierarchy; returning false from processClass stops the class walk.
   */
  interface HierarchyProcessor {
    boolean processNamespace(final String serializedType, VirtualFile context);

    boolean processClass(JSClass resultClass);

    boolean processObjectLiteral(JSObjectLiteralExpression arrayLiteral);
  }

  /**
   * When classes with this qualified name exist, their supertypes are walked breadth-first. Each
   * super is offered to processClass once, and the walk continues past it only while processClass
   * returns true. The starting classes themselves are never passed to processClass. Otherwise the
   * type evaluator's namespace hierarchy is iterated instead.
   */
  protected void doIterateHierarchy(@NotNull final String typeName,
                                    final HierarchyProcessor processor) {
    final JSClassResolver jsClassResolver = JSDialectSpecificHandlersFactory.forElement(myContext).getClassResolver();
    Collection<JSClass> jsClasses = jsClassResolver.findClassesByQName(typeName, JSResolveUtil.getResolveScope(myContext));

    if (!jsClasses.isEmpty()) {
      LinkedList<JSClass> toProcess = new LinkedList<>(jsClasses);
      HashSet<JSClass> processed = new HashSet<>();

      while(!toProcess.isEmpty()) {
        JSClass processClass = toProcess.remove();

        for(JSClass superClass:processClass.getSupers()) {
          // The processed set keeps a super shared by several classes, or a cyclic hierarchy, from
          // being visited twice.
          if (processed.add(superClass)) {
            if (!processor.processClass(superClass)) {
              return;
            } else {
              toProcess.add(superClass);
            }
          }
        }
      }
      return;
    }

    // Each namespace name reaches processNamespace at most once, and its result is ignored so the
    // iteration always continues.
    final Set<String> visited = new HashSet<>();

    JSTypeEvaluateManager.iterateTypeHierarchy(
      myContext, Collections.singletonList(typeName), false, true,
      new JSTypeEvaluateManager.NamespaceProcessor() {
        public boolean process(final String ns, final VirtualFile context) {
          if (!visited.contains(ns)) {
            visited.add(ns);
            processor.processNamespace(ns, context);
          }
          return true;
        }
      },
      new Processor<JSObjectLiteralExpression>() {
        public boolean process(final JSObjectLiteralExpression arrayLiteral) {
          return processor.processObjectLiteral(arrayLiteral);
        }
      }
    );
  }

  /**
   * A quoted type is added as a single component; anything else is split on dots, so "a.b" adds
   * "a" and "b". The type string is returned unchanged.
   */
  public static String addIndexListFromQName(@NotNull final String type,
                                             List<String> result) {
    
    final QualifiedName ownerName = (StringUtil.isQuotedString(type)) ?
                                    QualifiedName.fromComponents(type) : QualifiedName.fromDottedString(type);
    result.addAll(ownerName.getComponents());
    return type;
  }

  /**
   * A quoted type becomes a single-name namespace; any other string is parsed as a name path.
   */
  protected final String addNamespace(@NotNull final String type, final boolean isTopClassInHierarchy, final JSContext staticOrInstance, final boolean isExplicitlyDeclared) {
    final JSQualifiedNameImpl jsQualifiedName = (StringUtil.isQuotedString(type)) ?
                                                  JSQualifiedNameImpl.create(type, null) : JSQualifiedNameImpl.fromNamepath(type);
    final JSNamespaceImpl namespace = new JSNamespaceImpl(jsQualifiedName, staticOrInstance, isExplicitlyDeclared);
    return addNamespace(namespace, isTopClassInHierarchy);
  }

  /** Adds the namespace as the top of the type hierarchy the symbols are looked up in. */
  public void addTypeHierarchy(@NotNull JSNamespace namespace) {
    addNamespace(namespace, true);
  }

  /**
   * Returns the dotted name of the added namespace, or null when it has none, in which case
   * TypeInfo also ignored it.
   */
  protected String addNamespace(@NotNull final JSNamespace namespace, final boolean isTopClassInHierarchy) {
    myTypeInfo.addType(namespace, isTopClassInHierarchy);
    final JSQualifiedName qualifiedName = namespace.getQualifiedName();
    return qualifiedName != null ? qualifiedName.getQualifiedName() : null;
  }

  /**
   * Namespaces added through this path are always marked explicitly declared.
   */
  protected String buildIndexListFromQNameAndCorrectQName(@NotNull final String type, final boolean isTopClassInHierarchy, final JSContext staticOrInstance) {
    return addNamespace(type, isTopClassInHierarchy, staticOrInstance, true);
  }

  protected String buildIndexListFromQNameAndCorrectQName(@NotNull final String type) {
    return buildIndexListFromQNameAndCorrectQName(type, false, JSContext.UNKNOWN);
  }

  /**
   * A package statement wins. Otherwise the class's package is cut from its qualified name, e.g.
   * "a.b.C" gives "a.b", and a class whose qualified name equals its simple name adds nothing.
   * Without a class, JSResolveUtil.findPackageForMxml supplies the package.
   */
  protected void addPackageScope(final JSClass jsClass, final PsiElement expression) {
    String packageQualifier = JSResolveUtil.findPackageStatementQualifier(expression);
    
    if (packageQualifier != null) {
      buildIndexListFromQNameAndCorrectQName(packageQualifier);
    } else {
      String qName;

      if (jsClass != null && (qName = jsClass.getQualifiedName()) != null && !qName.equals(jsClass.getName())) {
        final int idx = qName.lastIndexOf('.');

        // idx > 0 skips names whose only dot is the first character, which would leave an empty
        // package.
        if (idx > 0) {
          buildIndexListFromQNameAndCorrectQName(qName.substring(0, idx));
        }
      }
      else if (jsClass == null) {
        String mxmlPackage = JSResolveUtil.findPackageForMxml(expression);

        if (isValidType(mxmlPackage)) {
          buildIndexListFromQNameAndCorrectQName(mxmlPackage);
        }
      }
    }
  }

  /**
   * Strict typing needs an explicitly declared type that is not Object, any, a generic parameter
   * or a generic over Object.
   */
  protected boolean isStrictTypingPossible(PsiElement source, JSType type) {
    return source == JSTypeEvaluator.EXPLICIT_TYPE_MARKER_ELEMENT &&
           !(type instanceof JSObjectType) &&
           !(type instanceof JSAnyType) &&
           !(type instanceof JSGenericParameterImpl) &&
           (!(type instanceof JSGenericTypeImpl) || !(((JSGenericTypeImpl)type).getType() instanceof JSObjectType));
  }

  static boolean isValidType(final String parameterType) {
    return parameterType != null && !parameterType.isEmpty();
  }

  /**
   * Adds every prefix from longest to shortest, then the global level. For "a.b.c" the cut points
   * are the length, 3 and 1, giving "a.b.c", "a.b" and "a", each one level above the previous. An
   * empty name adds only the global level.
   */
  protected void addAllParentScopes(String qName) {
    for (int idx = qName.length(); idx > 0; idx = qName.lastIndexOf(".")) {
      qName = qName.substring(0, idx);
      buildIndexListFromQNameAndCorrectQName(qName);
    }
    myTypeInfo.addGlobalType();
  }

  @NotNull
  public TypeInfo getTypeInfo() {
    return myTypeInfo;
  }

  public boolean isGlobalContext() {
    return myGlobalStatusHint == GlobalStatusHint.GLOBAL;
  }

  /**
   * For ECMAScript L4 class members the class's provided namespace replaces the element's own.
   * typeHierarchyLevel is set only on a complete match from the context levels.
   */
  protected MatchType isAcceptableQualifiedItem(JSPsiElementBase element, Ref<Integer> typeHierarchyLevel) {
    final PsiElement parent = element.getParent();
    final JSQualifiedName namespace = ecmal4 && parent instanceof JSClass ? 
                               JSQualifiedNameImpl.buildProvidedNamespace((JSClass)parent): element.getNamespace();
    boolean namespaceExplicitlyDeclared = element.isNamespaceExplicitlyDeclared();

    // With includeWindowType false only a null namespace is global, so a private element without a
    // namespace matches only inside the target file.
    if (element.getAccessType() == JSAttributeList.AccessType.PRIVATE && isGlobalNS(namespace, false)) {
      if (!Comparing.equal(myTargetVirtualFile, myCurrentFile)) return MatchType.NOMATCH;
    }
    myElementFromBestClass = false;

    boolean globalNs = isGlobalNS(namespace, true);

    if (globalNs && !Comparing.equal(myTargetVirtualFile, myCurrentFile) && element.getAccessType() == JSAttributeList.AccessType.PRIVATE) {
      return MatchType.NOMATCH;
    }

    // In Strict mode a non-global lookup rejects explicitly declared global elements; walk-up
    // resolution is exempt.
    if (namespaceExplicitlyDeclared && globalNs && myMatchMode == MatchMode.Strict &&
        myGlobalStatusHint == GlobalStatusHint.NONGLOBAL && !(this instanceof WalkUpResolveProcessor)) {
      return MatchType.NOMATCH;
    }

    final JSContext elementStaticOrInstance = element.getJSContext();
    boolean jsContextMismatched = false;
    // Levels are tried in order, closest first. Matching trailing components are stripped from
    // both names, and the level matches when what is left of both is global. Context a.b.C against
    // element a.b.C strips down to two nulls and matches. Context C against element Window.C
    // leaves Window, which is global outside TypeScript, so it matches too. Context C against
    // element a.b.C leaves a.b and does not match.
    for(TypeInfo.ContextLevel contextLevel:myTypeInfo.myContextLevels) {
      JSQualifiedName currentContextNamespace = contextLevel.myNamespace.getQualifiedName();
      JSQualifiedName currentNs = namespace;

      while (currentContextNamespace != null && currentNs != null &&
             currentContextNamespace.getName().equals(currentNs.getName())) {
        currentNs = currentNs.getParent();
        currentContextNamespace = currentContextNamespace.getParent();
      }

      if (isGlobalNS(currentContextNamespace) && isGlobalNS(currentNs, true)) {
        // A level whose static or instance context clashes with the element's is remembered and
        // skipped.
        if (!contextLevel.myNamespace.getJSContext().isCompatibleWith(elementStaticOrInstance)) {
          jsContextMismatched = true;
          continue;
        }

        // After a clash, levels with unknown context no longer count as a match.
        if (jsContextMismatched && contextLevel.myNamespace.getJSContext() == JSContext.UNKNOWN) {
          continue;
        }

        // In complete-only mode a match that still leaves a global prefix, such as Window, on the
        // element's side is skipped.
        if (myAddOnlyCompleteMatches && currentNs != null) continue;

        int relativeLevel = contextLevel.myRelativeLevel;
        typeHierarchyLevel
      .set(relativeLevel);
        if (relativeLevel == 0) {
          myElementFromBestClass = true;
        }

        // The best grade needs a top-level type and a known static or instance context on both
        // sides.
        return relativeLevel == 0 && elementStaticOrInstance != JSContext.UNKNOWN && contextLevel.myNamespace.getJSContext() != JSContext.UNKNOWN ? MatchType.COMPLETE_WITH_CONTEXT:
               MatchType.COMPLETE;
      }
    }

    // A context clash with no later full match rejects the element outright.
    if (jsContextMismatched) {
      return MatchType.NOMATCH;
    }
    
    // An explicitly declared global element is a complete match in Any mode with no context types,
    // or whenever the lookup is GLOBAL.
    if (namespaceExplicitlyDeclared && (globalNs && (myMatchMode == MatchMode.Any && myTypeInfo.isEmpty() ||
                                                     myGlobalStatusHint == GlobalStatusHint.GLOBAL))) {
      if (myOnlyExportedItems) {
        myElementFromBestClass = true;
      }
      return MatchType.COMPLETE;
    }

    // A non-global lookup rejects explicitly declared elements without a namespace.
    if (namespaceExplicitlyDeclared && myGlobalStatusHint == GlobalStatusHint.NONGLOBAL && isGlobalNS(namespace, false)) {
      return MatchType.NOMATCH;
    }

    // A global lookup rejects explicitly declared elements in a namespace other than Window or
    // global.
    if (namespaceExplicitlyDeclared && myGlobalStatusHint == GlobalStatusHint.GLOBAL && !isGlobalNS(namespace, true)) {
      return MatchType.NOMATCH;
    }

    // Everything else, including elements whose namespace is not explicitly declared, is only a
    // partial match.
    return MatchType.PARTIAL;
  }

  /**
   * Turns namespaces into named types, and resolved JSFile elements into the type of their exports
   * alias when one exists; other resolved elements are ignored.
   */
  public static abstract class TypeProcessorBase implements JSTypeProcessor {
    @Override
    public void processNamespace(@NotNull final JSSymbolNamespace namespace, JSEvaluateContext evaluateContext, PsiElement source) {
      processNamespaceAsType(this, namespace, evaluateContext, source);
    }

    @Override
    public void processResolvedElement(@NotNull PsiElement element, @NotNull JSEvaluationResultContext evaluateContext) {
      if (element instanceof JSFile) {
        JSType type = ((JSFile)element).getExportsInnerAlias();
        if (type != null) {
          JSTypeEvaluator.applyContextAndProcess(
            type,
            JSEvaluateContext.fromEvaluationResultContext(evaluateContext),
            element,
            this
          );
        }
      }
    }

    /**
     * A namespace without a qualified name produces nothing. The explicit-type marker source makes
     * the type explicitly declared; any other source gets a type source built from the element and
     * the namespace's declaration flag.
     */
    public static void processNamespaceAsType(JSTypeProcessor processor,
                                              @NotNull final JSSymbolNamespace namespace,
                                              JSEvaluateContext evaluateContext,
                                              final PsiElement source) {
      JSQualifiedName qualifiedName = namespace.getQualifiedName();
      if (qualifiedName == null) return;

      JSTypeSource typeSource = source == JSTypeEvaluator.EXPLICIT_TYPE_MARKER_ELEMENT ?
                                JSTypeSource.EXPLICITLY_DECLARED :
                                JSTypeSourceFactory.createTypeSource(source, namespace.isExplicitlyDeclared());

      JSType type =  JSNamedType.createType(qualifiedName.getQualifiedName(), typeSource, namespace.getJSContext());
      processor.process( type, evaluateContext, source );
    }
  }

  /**
   * Collects every type, namespace and resolved element reported during evaluation into one
   * JSTypeEvaluationResult, which is created on first use.
   */
  public static class SimpleTypeProcessor extends ResolveProcessor implements JSTypeProcessor, GenericTypeParametersClient {
    @Nullable protected JSTypeEvaluationResult myResult;
    PsiElement result;
    private PsiElement source;
    private final PsiElement myTarget;

    public SimpleTypeProcessor() {
      this(null);
    }

    public SimpleTypeProcessor(PsiElement target) {
      super(null);
      myTarget = target;
    }

    @Override
    public void process(@NotNull JSType type, @NotNull JSEvaluateContext evaluateContext, PsiElement _source) {
      // When the target is a definition expression, types coming from any reference expression
      // other than the defined one are ignored.
      if (myTarget instanceof JSDefinitionExpression &&
          _source instanceof JSReferenceExpression &&
          ((JSDefinitionExpression)myTarget).getExpression() != _source) {
             return;
      }

      addPossibleOption(type, _source);
      // Only the source of the most recent type is kept.
      source = _source;
    }

    @Override
    public void processNamespace(@NotNull final JSSymbolNamespace namespace, JSEvaluateContext evaluateContext, PsiElement source) {
      processTypeEvaluationResultElement(null, namespace, source, null);
    }

    @Override
    public void processResolvedElement(@NotNull PsiElement element, @NotNull JSEvaluationResultContext evaluateContext) {
      processTypeEvaluationResultElement(null, null, element,
                                         JSEvaluationResultContext.JSEvaluationResultContextImpl.copyFrom(evaluateContext));
    }

    @Override
    public PsiElement getTarget() {
      return myTarget;
    }

    @Override
    public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
      // Keeps the last element seen and always returns true, so resolution never stops early.
      result = element;
      return true;
    }

    @Override
    public final void setUnknownElement(@NotNull PsiElement _element) {
      // An unknown element contributes an any type with that element as its source.
      addPossibleOption(JSAnyType.get(_element, false), null);
      source = _element;
    }

    /**
     * Per the contract, calling with type, namespace and element all null fails.
     */
    @Contract("null, null, null, _ -> fail")
    private void processTypeEvaluationResultElement(@Nullable JSType type,
                                                    @Nullable JSSymbolNamespace namespace,
                                                    @Nullable PsiElement element,
                                                    @Nullable JSEvaluationResultContext context) {
      if (myResult == null) {
        myResult = new JSTypeEvaluationResult();
      }
      myResult.addResultElement(type, namespace, element, context);
    }

    private void addPossibleOption(@NotNull JSType option, @Nullable PsiElement source) {
      if (myResult == null) {
        myResult = new JSTypeEvaluationResult();
      }
      myResult.addType(option, source);
    }
    
    @Nullable
    public final JSType getType() {
      return myResult != null ? myResult.getType() : null;
    }

    public PsiElement getSource() {
      return source;
    }

    @Nullable
    public JSTypeEvaluationResult getResult() {
      return myResult;
    }
  }

  /**
   * Derives a type name from the enclosing XML tag. A file accepted by
   * JSTypeEvaluator.isBindowsXml gives "Bi" plus the tag's local name. Otherwise the class that
   * JSResolveUtil.getClassFromTagNameInMxml finds gives its qualified name, and element holds that
   * class. Without a tag or a name, defaultName is used and element stays null.
   */
  public static class TagContextBuilder {
    public final PsiElement element;
    public final String typeName;

    public TagContextBuilder(final PsiElement psiElement, final String defaultName) {
      String _typeName = null;
      PsiElement attributeElement = null;
      // With false, the element itself counts when it is a tag.
      final XmlTag tag = (XmlTag)PsiTreeUtil.getParentOfType(psiElement, XmlTag.class, false);

      if (tag != null) {
        final PsiFile containingFile = tag.getContainingFile();

        if (JSTypeEvaluator.isBindowsXml(containingFile)) {
          _typeName = "Bi" + tag.getLocalName();
        }
        else {
          attributeElement = JSResolveUtil.getClassFromTagNameInMxml(tag);
          _typeName = attributeElement != null ? ((JSClass)attributeElement).getQualifiedName() : null;
        }
      }

      typeName = _typeName != null ? _typeName : defaultName;
      element = attributeElement;
    }
  }

  /**
   * Marker interface; it declares no methods.
   */
  public interface GenericTypeParametersClient {}
}
