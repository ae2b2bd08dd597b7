/*
 * Looks up JavaScript-family elements (classes, qualified elements, namespace members and implicit
 * elements) by querying stub indices and filtering the candidates by exact name or qualified name.
 * Most lookups follow one path: take the project from the scope, get an IdFilter through
 * getFilterFromScope, run StubIndex with an index key, and wrap the caller's Processor in a
 * filtering processor. Each find method collects results into a list by calling its process
 * counterpart, and a process method returns false once the caller's processor asks to stop.
 * findClassFromNamespace first checks the dialect, then looks for a file-local element, then falls
 * back to a dialect-specific resolver. The only shared state is the lazily created singleton and
 * the logger.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.flex.JSResolveHelper;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSImplicitElementProvider;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.JSNamespaceIncludingLocalMembersIndex;
import com.intellij.lang.javascript.psi.stubs.JSNamespaceMembersIndex;
import com.intellij.lang.javascript.psi.stubs.JSQualifiedElementIndex;
import com.intellij.lang.javascript.psi.stubs.JSSymbolIndex2;
import com.intellij.lang.javascript.psi.stubs.JSSymbolQualifiedNamesIndex;
import com.intellij.lang.typescript.resolve.GlobalSearchScopeWithIdFilter;
import com.intellij.lang.typescript.resolve.TypeScriptClassResolver;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.stubs.StubIndexKey;
import com.intellij.util.CommonProcessors;
import com.intellij.util.Processor;
import com.intellij.util.Processors;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ComparatorUtil;
import com.intellij.util.indexing.IdFilter;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSClassResolver {

  /**
   * Single shared resolver, created on the first getInstance call; the protected constructor also
   * lets subclasses be instantiated.
   */
  private static JSClassResolver INSTANCE = null;

  protected JSClassResolver() {
  }

  public static JSClassResolver getInstance() {
    // Created lazily, so every later call returns the same object.
    if (INSTANCE == null) {
      INSTANCE = new JSClassResolver();
    }
    return INSTANCE;
  }

  /**
   *
   * @param qname of class
   * @param context place of element usage
   * @return a file-local element or the class found by qualified name, or null
   */
  public static PsiElement findClassFromNamespace(@NotNull String qname, @NotNull PsiElement context) {
    // Uses the resolve scope of the usage place, so only elements visible from there can be found.
    return findClassFromNamespace(qname, context, JSResolveUtil.getResolveScope(context));
  }

  public static PsiElement findClassFromNamespace(@NotNull String qname, @NotNull PsiElement context, @NotNull final GlobalSearchScope scope) {
    // A null dialect is not rejected here and goes on to the normal lookup.
    final DialectOptionHolder dialect = DialectDetector.dialectOfElement(context);
    if (dialect != null && (dialect.isJavaScript() || dialect.isTypeScript)) {
      // JavaScript and TypeScript dialects are not resolved here
      return null;
    }

    // "Object" is never looked up among file-local elements
    final VirtualFile vFile = context.getContainingFile().getVirtualFile();
    // The file-local search runs only when the containing file has no virtual file or the scope
    // contains it, so a file outside the scope contributes no local elements.
    if (!"Object".equals(qname) && (vFile == null || scope.contains(vFile))) {
      final JSNamedElement localElement = JSResolveUtil.findFileLocalElement(qname, context);

      if (localElement != null) {
        return localElement;
      }
    }

    // Delegates to whatever class resolver the dialect-specific factory gives for the context; in
    // this class that overload forwards to TypeScriptClassResolver.
    return JSDialectSpecificHandlersFactory.forElement(context).getClassResolver().findClassByQName(qname, scope);
  }

  //go through all helpers; the first one returning a timestamp other than -1 wins
  public static long getResolveResultTimestamp(final PsiElement candidate) {
    // Helpers are asked in extension-list order, so that order decides whose answer counts; -1
    // means no helper knew, which is also the result when no helpers are registered.
    for (JSResolveHelper helper : JSResolveHelper.EP_NAME.getExtensionList()) {
      final long result = helper.getResolveResultTimestamp(candidate);
      if (result != -1) {
        return result;
      }
    }
    return -1;
  }


  /**
   * Goes straight to the index lookup in the context's scope, without the dialect check or
   * file-local search done by findClassFromNamespace.
   */
  public PsiElement findClassByQName(@NotNull String link, @NotNull PsiElement context) {
    final GlobalSearchScope searchScope = JSResolveUtil.getResolveScope(context);

    return doFindClassByQName(link, searchScope, false);
  }

  @Nullable
  public PsiElement findClassByQName(@NotNull String link, @NotNull GlobalSearchScope scope) {
    // Forwards the whole lookup to TypeScriptClassResolver; subclasses may override this.
    return TypeScriptClassResolver.getInstance().findAnyClassByQName(link, scope);
  }

  /**
   * The first candidate in index order with an exactly equal qualified name and a non-ECMAScript-4
   * file is returned.
   */
  protected PsiElement doFindClassByQName(@NotNull final String link, final GlobalSearchScope searchScope, boolean allowFileLocalSymbols) {
    final Project project = searchScope.getProject();
    if (LOG.isTraceEnabled()) LOG.trace("doFindClassByQName: " + link);

    // Null for ordinary scopes, meaning the index applies no id filtering.
    final IdFilter filter = getFilterFromScope(searchScope);

    // The index is keyed by the qualified name's hash, so it can return elements whose names only
    // share that hash; the equals check below removes them.
    final Collection<JSQualifiedNamedElement> candidates =
      StubIndex.getElements(JSQualifiedElementIndex.KEY, link.hashCode(), project, searchScope, filter, JSQualifiedNamedElement.class);

    for (Object _clazz : candidates) {
      // Skips any index entry that is not a JSQualifiedNamedElement before casting.
      if (!(_clazz instanceof JSQualifiedNamedElement)) {
        continue;
      }
      final JSQualifiedNamedElement clazz = (JSQualifiedNamedElement)_clazz;
      if (link.equals(clazz.getQualifiedName())) {
        final PsiFile psiFile = clazz.getContainingFile();
        // A match from such a file does not end the search, so a later candidate with the same
        // name can still be returned.
        if (psiFile.getLanguage().isKindOf(JavaScriptSupportLoader.ECMA_SCRIPT_L4)) {
          // skip elements from ECMAScript 4 files
          continue;
        }
        return clazz;
      }
    }
    // Reached when no candidate has the exact name or every match lies in an ECMAScript 4 file.
    return null;
  }

  @NotNull
  public List<JSClass> findClassesByQName(@NotNull final String qName, @NotNull final GlobalSearchScope scope) {
    final Project project = scope.getProject();
    // The scope must belong to a project; with assertions off, a null project is passed on to
    // StubIndex.
    assert project != null;
    if (LOG.isTraceEnabled()) LOG.trace("findClassesByQName: " + qName);

    final IdFilter filter = getFilterFromScope(scope);

    final Collection<JSQualifiedNamedElement> candidates =
      StubIndex.getElements(JSQualifiedElementIndex.KEY, qName.hashCode(), project, scope, filter, JSQualifiedNamedElement.class);

    // SmartList stores zero or one element cheaply, which suits the usual number of matches.
    List<JSClass> classes = new SmartList<JSClass>();
    for (Object _clazz : candidates) {
      // Unlike doFindClassByQName, only JSClass instances are kept, ECMAScript 4 files are not
      // excluded, and all exact matches are returned rather than the first.
      if (!(_clazz instanceof JSClass)) {
        continue;
      }

      final JSClass clazz = (JSClass)_clazz;

      // Removes hash collisions: "Aa" and "BB" both hash to 2112, so a lookup for "Aa" can also
      // see a class named "BB", which this check drops.
      if (qName.equals(clazz.getQualifiedName())) {
        classes.add((JSClass)_clazz);
      }
    }

    return classes;
  }

  @Deprecated
  public Collection<JSQualifiedNamedElement> findElementsByQName(@NotNull String qName, @NotNull GlobalSearchScope scope) {
    final Project project = scope.getProject();
    // A scope without a project gives an empty list instead of an index query.
    return project != null ? findElementsByQName(qName, scope, project) : Collections.<JSQualifiedNamedElement>emptyList();
  }

  public boolean processElementByQName(@NotNull String qName, @NotNull GlobalSearchScope scope, @NotNull Project project,
                                       @NotNull Processor<? super JSQualifiedNamedElement> processor) {
    if (LOG.isTraceEnabled()) LOG.trace("processElementByQName: " + qName);

    final IdFilter filter = getFilterFromScope(scope);
    // Returns false if the processor stopped the walk. No name check is made here, so the
    // processor sees every element under the hash key, including ones whose qualified name only
    // shares the hash.
    return StubIndex.getInstance().processElements(
      JSQualifiedElementIndex.KEY, qName.hashCode(), project, scope, filter, JSQualifiedNamedElement.class, processor
    );
  }

  @NotNull
  public Collection<JSQualifiedNamedElement> findElementsByQName(@NotNull String qName,
                                                                 @NotNull GlobalSearchScope scope,
                                                                 @NotNull Project project) {
    List<JSQualifiedNamedElement> result = new SmartList<JSQualifiedNamedElement>();

    // Collects every element reported while checking for cancellation; the results are the
    // unfiltered hash-key matches from processElementByQName.
    Processor<JSQualifiedNamedElement> processor = Processors.cancelableCollectProcessor(result);
    processElementByQName(qName, scope, project, processor);

    return result;
  }

  @NotNull
  public Collection<JSPsiElementBase> findNamespaceMembers(@NotNull String namespace, @NotNull GlobalSearchScope scope) {
    // Excludes local members by default.
    return findNamespaceMembers(namespace, scope, false);
  }

  public boolean processNamespaceMembers(@NotNull String namespace, @NotNull GlobalSearchScope scope, @NotNull Processor<JSPsiElementBase> processor) {
    return processNamespaceMembers(namespace, scope, false, processor);
  }

  @NotNull
  public Collection<JSPsiElementBase> findNamespaceMembers(@NotNull String namespace,
                                                           @NotNull GlobalSearchScope scope,
                                                           boolean includeLocal) {
    List<JSPsiElementBase> result = new SmartList<JSPsiElementBase>();

    Processor<JSPsiElementBase> processor = Processors.cancelableCollectProcessor(result);
    processNamespaceMembers(namespace, scope, includeLocal, processor);

    return result;
  }

  public boolean processNamespaceMembers(@NotNull String namespace,
                                         @NotNull PsiFile scope,
                                         boolean includeLocal,
                                         @NotNull Processor<JSPsiElementBase> processor) {
    // Wrapping the file in GlobalSearchScopeWithIdFilter lets its filter reach the index through
    // getFilterFromScope.
    return processNamespaceMembers(namespace, new GlobalSearchScopeWithIdFilter(scope), includeLocal, processor);
  }

  public boolean processNamespaceMembers(@NotNull String namespace,
                                         @Nullable GlobalSearchScope scope,
                                         boolean includeLocal,
                                         @NotNull Processor<JSPsiElementBase> processor) {
    // includeLocal chooses the index that also holds local members.
    final StubIndexKey<String, JSElement> indexKey = includeLocal ? JSNamespaceIncludingLocalMembersIndex.KEY : JSNamespaceMembersIndex.KEY;
    // An empty namespace means the top level and becomes a null qualified name, which
    // equalsNullable matches only against elements whose namespace is also null.
    final JSQualifiedNameImpl namespaceQName = "".equals(namespace) ? null : JSQualifiedNameImpl.fromQualifiedName(namespace);

    // Although the parameter is marked nullable, a null scope is rejected here.
    assert scope != null;
    final Project project = scope.getProject();
    // With no project, nothing is processed and true is returned, the same as a walk that was not
    // stopped.
    if (project == null) {
      return true;
    }

    if (LOG.isTraceEnabled()) LOG.trace("processNamespaceMembers: " + namespace);
    Processor<JSElement> namespaceMembersProcessor = getNamespaceMembersProcessor(processor, namespaceQName);
    final IdFilter filter = getFilterFromScope(scope);
    // Unlike the qualified-name lookups, this index is keyed by the namespace string itself, not
    // its hash.
    return StubIndex.getInstance().processElements(indexKey, namespace, project, scope, filter, JSElement.class, namespaceMembersProcessor);
  }

  @NotNull
  private static Processor<JSElement> getNamespaceMembersProcessor(@NotNull final Processor<JSPsiElementBase> processor,
                                                                   final JSQualifiedNameImpl namespaceQName) {
    // For namespace "a.b", implicit elements with namespace a.b are passed and those with a.c are
    // skipped. The element itself is passed if it has no implicit-element collection at all, or if
    // its own namespace matches.
    Processor<JSElement> namespaceMembersProcessor = element -> {
      boolean emptyImplicitElements = true;

      if (element instanceof JSImplicitElementProvider) {
        final JSImplicitElementProvider elementProvider = (JSImplicitElementProvider)element;
        final JSElementIndexingData data = elementProvider.getIndexingData();

        if (data != null) {
          final Collection<JSImplicitElement> implicitElements = data.getImplicitElements();
          if (implicitElements != null) {
            // Set even when the collection is empty, so an element with an empty implicit list is
            // passed only if its own namespace matches.
            emptyImplicitElements = false;
            for (JSImplicitElement implicitElement : implicitElements) {
              if (ComparatorUtil.equalsNullable(namespaceQName, implicitElement.getNamespace())) {
                // A false result from the caller's processor is returned at once, which stops the
                // whole index walk.
                if (!processor.process(implicitElement)) {
                  return false;
                }
              }
            }
          }
        }
      }

      if (element instanceof JSPsiElementBase &&
          (emptyImplicitElements || ComparatorUtil.equalsNullable(namespaceQName, ((JSPsiElementBase)element).getNamespace()))) {
        if (!processor.process((JSPsiElementBase)element)) {
          return false;
        }
      }
      return true;
    };
    return namespaceMembersProcessor;
  }

  @NotNull
  public Collection<JSPsiElementBase> findElementsByQNameIncludingImplicit(@NotNull String qName, @NotNull GlobalSearchScope scope) {
    // CollectProcessor keeps every element and never stops the walk.
    CommonProcessors.CollectProcessor<JSPsiElementBase> processor = new CommonProcessors.CollectProcessor<JSPsiElementBase>();

    processElementsByQNameIncludingImplicit(qName, scope, processor);

    return processor.getResults();
  }


  @NotNull
  public Collection<JSPsiElementBase> findElementsByQNameIncludingImplicit(@NotNull String qName, @NotNull PsiFile scope) {
    CommonProcessors.CollectProcessor<JSPsiElementBase> processor = new CommonProcessors.CollectProcessor<JSPsiElementBase>();

    // The file is given both as the scope and as fileToIncludeLocal, so its own elements are
    // matched by namespace plus name; the processing overloads that take a file pass null instead.
    processElementsByQNameIncludingImplicit(qName, new GlobalSearchScopeWithIdFilter(scope), scope, processor);

    return processor.getResults();
  }

  public void processElementsByQNameIncludingImplicit(@NotNull String qName, @NotNull PsiFile scope, @NotNull Processor<JSPsiElementBase> processor) {
    processElementsByQNameIncludingImplicit(qName, new GlobalSearchScopeWithIdFilter(scope), null, processor);
  }

  public void processElementsByQNameIncludingImplicit(@NotNull String qName, @NotNull GlobalSearchScope scope, @NotNull Processor<JSPsiElementBase> processor) {
    processElementsByQNameIncludingImplicit(qName, scope, null, processor);
  }

  public void processElementsByQNameIncludingImplicit(@NotNull String qName,
                                                                     @NotNull GlobalSearchScope scope,
                                                                     @Nullable final PsiFile fileToIncludeLocal,
                                                                     @NotNull Processor<JSPsiElementBase> processor) {
    final Project project = scope.getProject();
    assert project != null;
    if (LOG.isTraceEnabled()) LOG.trace("processElementsByQNameIncludingImplicit: " + qName);

    final IdFilter filter = getFilterFromScope(scope);
    Processor<JSElement> processorForQNameIncludingImplicit = getProcessorForQNameIncludingImplicit(qName, fileToIncludeLocal, processor);
    // Keyed by qName; the processor built above does the exact comparison.
    StubIndex
      .getInstance().processElements(JSSymbolQualifiedNamesIndex.KEY, qName, project, scope, filter, JSElement.class, processorForQNameIncludingImplicit);
  }

  @NotNull
  private static Processor<JSElement> getProcessorForQNameIncludingImplicit(@NotNull final String qName,
                                                                            @Nullable final PsiFile fileToIncludeLocal,
                                                                            @NotNull final Processor<JSPsiElementBase> processor) {
    // An element can be reported twice: once for its own qualified name and again through its
    // implicit elements.
    return element -> {
      if (element instanceof JSPsiElementBase) {
        final String processedElementQName;

        // For elements of fileToIncludeLocal, the name is rebuilt from the JS namespace and the
        // name: namespace "a.b" and name "C" give "a.b.C", and with a null namespace name just
        // "C". Other elements use getQualifiedName.
        if (fileToIncludeLocal != null && fileToIncludeLocal.equals(element.getContainingFile())) {
          final JSQualifiedName ns = ((JSPsiElementBase)element).getJSNamespace().getQualifiedName();
          processedElementQName = ns != null ? ns.getQualifiedName() +"." + ((JSPsiElementBase)element).getName() : ((JSPsiElementBase)element).getName();
        } else {
          processedElementQName = ((JSPsiElementBase)element).getQualifiedName();
        }

        if (qName.equals(processedElementQName)) {
          if (!processor.process((JSPsiElementBase)element)) {
            return false;
          }
        }
      }

      if (element instanceof JSImplicitElementProvider) {
        // Implicit elements are found by the provider's own qualified-name search and passed on
        // without a further check here.
        final List<JSImplicitElement> elements = ((JSImplicitElementProvider)element).findElementsByQualifiedName(qName);
        for (JSImplicitElement implicitElement : elements) {
          if (!processor.process(implicitElement)) {
            return false;
          }
        }
      }
      return true;
    };
  }

  @NotNull
  public Collection<JSPsiElementBase> findElementsByNameIncludingImplicit(@NotNull String name, @NotNull GlobalSearchScope scope) {
    // Searches all kinds of elements, not only classes.
    return findElementsByNameIncludingImplicit(name, scope, false);
  }

  @NotNull
  public static Collection<JSPsiElementBase> findElementsByNameIncludingImplicit(@NotNull final String name,
                                                                                 @NotNull GlobalSearchScope scope,
                                                                                 final boolean justClasses) {
    CommonProcessors.CollectProcessor<JSPsiElementBase> processor = new CommonProcessors.CollectProcessor<JSPsiElementBase>();

    processElementsByNameIncludingImplicit(name, scope, justClasses, processor);

    return processor.getResults();
  }

  public static boolean processElementsByNameIncludingImplicit(@NotNull String name,
                                                               @NotNull GlobalSearchScope scope,
                                                               boolean justClasses,
                                                               @NotNull Processor<? super JSPsiElementBase> processor) {
    // Uses JSSymbolIndex2, keyed by the plain name.
    return processElementsByNameIncludingImplicit(name, scope, justClasses, JSSymbolIndex2.KEY, processor);
  }

  public static boolean processElementsByNameIncludingImplicit(@NotNull final String name,
                                                               @NotNull GlobalSearchScope scope,
                                                               final boolean justClasses,
                                                               @NotNull final StubIndexKey<String, JSElement> indexKey,
                                                               @NotNull final Processor<? super JSPsiElementBase> processor) {
    final Project project = scope.getProject();
    assert project != null;

    if (LOG.isTraceEnabled()) LOG.trace("processElementsByNameIncludingImplicit: " + name);

    final IdFilter filter = getFilterFromScope(scope);
    return StubIndex.getInstance().processElements(indexKey, name, project, scope, filter,
                                                   JSElement.class, element -> {
        // Checked for every element so a long index walk can be cancelled.
        ProgressManager.checkCanceled();
        // Non-class elements are skipped before any other check, so their implicit elements are
        // skipped as well; returning true continues the walk.
        if (justClasses && !(element instanceof JSClass)) return true;

        // Because of the else-if, implicit elements are examined only when the element is not a
        // JSPsiElementBase with that exact name, so a matching element's own implicit elements are
        // not reported.
        if (element instanceof JSPsiElementBase && name.equals(((JSPsiElementBase)element).getName())) {
          if (!processor.process((JSPsiElementBase)element)) {
            return false;
          }
        }
        else if (element instanceof JSImplicitElementProvider &&
                 !processImplicitElements(name, processor, (JSImplicitElementProvider)element)) {
          return false;
        }
        return true;
      }
    );
  }

  public static boolean processImplicitElements(@NotNull String name,
                                                @NotNull Processor<? super JSImplicitElement> processor,
                                                @NotNull JSImplicitElementProvider element) {
    final JSElementIndexingData data = element.getIndexingData();
    // Null indexing data or a null collection makes the method return true without calling the
    // processor.
    final Collection<JSImplicitElement> implicitElements = data != null ? data.getImplicitElements() : null;

    if (implicitElements != null) {
      for (JSImplicitElement implicitElement : implicitElements) {
        // Only exact name matches are passed on; the first false from the processor is returned at
        // once.
        if (name.equals(implicitElement.getName())) {
          if (!processor.process(implicitElement)) {
            return false;
          }
        }
      }
    }
    return true;
  }

  @Nullable
  protected static IdFilter getFilterFromScope(@NotNull final GlobalSearchScope scope) {
    // Only GlobalSearchScopeWithIdFilter carries a filter; any other scope gives null.
    return scope instanceof GlobalSearchScopeWithIdFilter ? ((GlobalSearchScopeWithIdFilter)scope).getFilter() : null;
  }

  /**
   * Used only for trace messages; each call checks isTraceEnabled first, so the message text is
   * built only when tracing is on.
   */
  private static final Logger LOG = Logger.getInstance(JSClassResolver.class);
}
