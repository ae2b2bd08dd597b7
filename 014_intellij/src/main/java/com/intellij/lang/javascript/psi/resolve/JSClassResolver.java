/*
 * Looks up JavaScript-family symbols in IntelliJ stub indexes by qualified name, by simple name or
 * by namespace. Qualified-name lookups query indexes keyed by the name's hashCode, so a bucket can
 * hold other names, and the class lookups compare each hit's qualified name before using it. Name
 * and namespace lookups wrap the caller's Processor in a filtering processor that also visits
 * implicit elements held in an element's indexing data. When the caller's processor returns false,
 * the index walk stops and false is passed back. The collecting variants fill a list through such
 * a processor and return it.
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
import com.intellij.lang.javascript.psi.stubs.JSLocalNamespaceMembersIndex;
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
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSClassResolver {

  /**
   * Created on the first getInstance call and reused afterwards; the protected constructor leaves
   * room for subclasses.
   */
  private static JSClassResolver INSTANCE = null;
  private static final Logger LOG = Logger.getInstance(JSClassResolver.class);

  protected JSClassResolver() { }

  public static JSClassResolver getInstance() {
    if (INSTANCE == null) INSTANCE = new JSClassResolver();
    return INSTANCE;
  }

  /**
   * Searches the resolve scope that JSResolveUtil derives from the context element.
   */
  public static PsiElement findClassFromNamespace(@NotNull String qname, @NotNull PsiElement context) {
    return findClassFromNamespace(qname, context, JSResolveUtil.getResolveScope(context));
  }

  /**
   * Returns null at once for plain JavaScript or TypeScript dialects. Otherwise a file-local
   * declaration is preferred, and the dialect-specific class resolver is used only when none is
   * found.
   */
  public static PsiElement findClassFromNamespace(@NotNull String qname, @NotNull PsiElement context, @NotNull GlobalSearchScope scope) {
    final DialectOptionHolder dialect = DialectDetector.dialectOfElement(context);
    if (dialect != null && (dialect.isJavaScript() || dialect.isTypeScript)) {
      return null;
    }

    final VirtualFile vFile = context.getContainingFile().getVirtualFile();
    // The file-local lookup is skipped for the name "Object", and also when the context file has a
    // virtual file that lies outside the scope.
    if (!"Object".equals(qname) && (vFile == null || scope.contains(vFile))) {
      JSNamedElement localElement = JSResolveUtil.findFileLocalElement(qname, context);
      if (localElement != null) {
        return localElement;
      }
    }
    return JSDialectSpecificHandlersFactory.forElement(context).getClassResolver().findClassByQName(qname, scope);
  }

  /**
   * Asks each registered JSResolveHelper extension in list order, and the first answer other than
   * -1 wins; -1 means that no helper had a timestamp.
   */
  public static long getResolveResultTimestamp(PsiElement element) {
    for (JSResolveHelper resolveHelper: JSResolveHelper.EP_NAME.getExtensionList()) {
      final long result = resolveHelper.getResolveResultTimestamp(element);
      if (result != -1) return result;
    }
    return -1;
  }

  /**
   * Unlike the scope overload, this one searches the qualified-name index directly through
   * doFindClassByQName.
   */
  public PsiElement findClassByQName(@NotNull final String qname, @NotNull final PsiElement context) {
    return doFindClassByQName(qname, JSResolveUtil.getResolveScope(context), false);
  }

  @Nullable
  public PsiElement findClassByQName(@NotNull final String qname, @NotNull final GlobalSearchScope scope) {
    // Delegates entirely to the TypeScriptClassResolver singleton's findAnyClassByQName.
    return TypeScriptClassResolver.getInstance().findAnyClassByQName(qname, scope);
  }

  /**
   * Returns the first hit, in index order, whose qualified name equals qName and whose file is not
   * an ECMAScript L4 kind of language; returns null when no hit qualifies.
   */
  protected PsiElement doFindClassByQName(@NotNull final String qName, final GlobalSearchScope searchScope, final boolean allowFileLocalSymbols) {
    final Project project = searchScope.getProject();
    if (LOG.isTraceEnabled()) LOG.trace("doFindClassByQName: " + qName);
    IdFilter filter = getFilterFromScope(searchScope);
    // The key is qName.hashCode(), so names with equal hashes share a bucket; the equals check
    // below drops those that do not match.
    Collection<JSQualifiedNamedElement> results = StubIndex.getElements(JSQualifiedElementIndex.KEY, qName.hashCode(), project, searchScope, filter, JSQualifiedNamedElement.class);
    for(Object o:results) {
      if (o instanceof JSQualifiedNamedElement) {
        final JSQualifiedNamedElement jsQualifiedNamedElement = (JSQualifiedNamedElement)o;

        if (qName.equals(jsQualifiedNamedElement.getQualifiedName())) {
          final PsiFile containingFile = jsQualifiedNamedElement.getContainingFile();

          // A match inside an ECMA_SCRIPT_L4-kind file is skipped rather than returned, so the
          // loop keeps looking for another match.
          if (containingFile.getLanguage().isKindOf(JavaScriptSupportLoader.ECMA_SCRIPT_L4)) {
            continue;
          }
          return jsQualifiedNamedElement;
        }
      }
    }

    return null;
  }

  /**
   * Collects every JSClass in the hash bucket whose qualified name equals qName; other element
   * kinds are dropped, and the list is empty when nothing matches. The scope must have a project.
   */
  @NotNull
  public List<JSClass> findClassesByQName(@NotNull String qName, @NotNull final GlobalSearchScope scope) {
    final Project project = scope.getProject();
    assert project != null;
    if (LOG.isTraceEnabled()) LOG.trace("findClassesByQName: " + qName);
    IdFilter filter = getFilterFromScope(scope);
    Collection<JSQualifiedNamedElement> results = StubIndex.getElements(JSQualifiedElementIndex.KEY, qName.hashCode(), project, scope, filter, JSQualifiedNamedElement.class);
    SmartList<JSClass> classes = new SmartList<>();
    for(Object o:results) {
      if (o instanceof JSClass) {
        JSClass jsQualifiedNamedElement = (JSClass)o;

        if (!qName.equals(jsQualifiedNamedElement.getQualifiedName())) continue;
        classes.add(jsQualifiedNamedElement);
      }
    }
    return classes;
  }

  @Deprecated
  public Collection<JSQualifiedNamedElement> findElementsByQName(@NotNull String qName, @NotNull final GlobalSearchScope scope) {
    final Project project = scope.getProject();
    // A scope without a project yields an empty list instead of an index query.
    return project != null ? findElementsByQName(qName, scope, project) : Collections.emptyList();
  }
    
  /**
   * Hands the raw hash-bucket hits to the processor without comparing names, so the processor must
   * check qualified names itself. Returns false when the processor stopped the walk.
   */
  public boolean processElementByQName(@NotNull final String qName, @NotNull final GlobalSearchScope scope, @NotNull final Project project, @NotNull final Processor<? super JSQualifiedNamedElement> processor) {
    if (LOG.isTraceEnabled()) LOG.trace("processElementByQName: " + qName);
    IdFilter filter = getFilterFromScope(scope);
    return StubIndex.getInstance().processElements(JSQualifiedElementIndex.KEY, qName.hashCode(), project, scope, filter,
                                                   JSQualifiedNamedElement.class, processor);
  }
  
  @NotNull
  public Collection<JSQualifiedNamedElement> findElementsByQName(@NotNull String qName, @NotNull final GlobalSearchScope scope, @NotNull Project project) {
    final List<JSQualifiedNamedElement> result = new SmartList<>();
    // The cancelable collector adds every element it is offered; the boolean from
    // processElementByQName is ignored, so the list holds whatever was collected.
    final Processor<JSQualifiedNamedElement> processor = Processors.cancelableCollectProcessor(result);

    processElementByQName(qName, scope, project, processor);

    return result;
  }

  /**
   * Passes no local scope, so only the global namespace-members index is read.
   */
  @NotNull
  public Collection<JSPsiElementBase> findNamespaceMembers(@NotNull String namespace, @NotNull GlobalSearchScope scope) {
    return findNamespaceMembers(namespace, scope, (GlobalSearchScope) null);
  }

  public boolean processNamespaceMembers(@NotNull final String namespace, @NotNull final GlobalSearchScope scope, @NotNull final Processor<JSPsiElementBase> processor) {
    return processNamespaceMembers(namespace, scope, (GlobalSearchScope) null, processor);
  }

  /**
   * Uses the same scope for both the local and the global namespace index.
   */
  @NotNull
  public Collection<JSPsiElementBase> findNamespaceMembersIncludingLocal(@NotNull String namespace, @NotNull GlobalSearchScope scope) {
    final List<JSPsiElementBase> result = new SmartList<>();
    final Processor<JSPsiElementBase> processor = Processors.cancelableCollectProcessor(result);

    processNamespaceMembers(namespace, scope, scope, processor);

    return result;
  }

  @NotNull
  public Collection<JSPsiElementBase> findNamespaceMembers(@NotNull String namespace, @NotNull GlobalSearchScope scope, @Nullable final GlobalSearchScope scopeToIncludeLocal) {
    final List<JSPsiElementBase> result = new SmartList<>();
    final Processor<JSPsiElementBase> processor = Processors.cancelableCollectProcessor(result);

    processNamespaceMembers(namespace, scope, scopeToIncludeLocal, processor);

    return result;
  }

  public boolean processNamespaceMembers(@NotNull String namespace, @NotNull PsiFile scope,
                                         @NotNull final Processor<JSPsiElementBase> processor) {
    // The file is wrapped as a search scope and used for both indexes, so local and global members
    // are limited to that one file.
    final GlobalSearchScopeWithIdFilter fileScope = new GlobalSearchScopeWithIdFilter(scope);
    return processNamespaceMembers(namespace, fileScope, fileScope, processor);
  }

  public boolean processNamespaceMembers(@NotNull String namespace, @NotNull GlobalSearchScope scope,
                                         @Nullable PsiFile fileToIncludeLocal,
                                         @NotNull final Processor<JSPsiElementBase> processor) {
    // The local namespace index is read only when a file is given, and only within that file.
    final GlobalSearchScopeWithIdFilter localNsScope = fileToIncludeLocal != null ? new GlobalSearchScopeWithIdFilter(fileToIncludeLocal) : null;
    return processNamespaceMembers(namespace, scope, localNsScope, processor);
  }

  /**
   * Reads the local index first and then the global one. If the processor stops during the local
   * pass, false is returned and the global pass never runs.
   */
  private boolean processNamespaceMembers(@NotNull String namespace,
                                          @NotNull GlobalSearchScope globalNsScope,
                                          @Nullable GlobalSearchScope localNsScope,
                                          @NotNull final Processor<JSPsiElementBase> processor) {
    // An empty namespace becomes a null name, which matches only members whose own namespace is
    // null. For example, "a.b" is parsed into a qualified name and "" becomes null.
    JSQualifiedNameImpl qName = "".equals(namespace) ? null : JSQualifiedNameImpl.fromQualifiedName(namespace);
    final Processor<JSElement> allNamespaceMemberProcessor = getNamespaceMembersProcessor(processor, qName);
    final Project project = globalNsScope.getProject();
    // With no project there is nothing to search, which is reported as a walk that completed.
    if (project == null) return true;
    if (LOG.isTraceEnabled()) LOG.trace("processNamespaceMembers: " + namespace);

    if (localNsScope != null &&
        !StubIndex.getInstance().processElements(JSLocalNamespaceMembersIndex.KEY, namespace, project, localNsScope, getFilterFromScope(localNsScope),
                                                 JSElement.class, allNamespaceMemberProcessor)) {
      return false;
    }

    return StubIndex.getInstance().processElements(JSNamespaceMembersIndex.KEY, namespace, project, globalNsScope, getFilterFromScope(globalNsScope),
                                                   JSElement.class, allNamespaceMemberProcessor);
  }

  /**
   * Builds the filter that both namespace passes share. Implicit elements are passed only when
   * their namespace equals qName, and the element itself is passed on the same condition if its
   * implicit list was read.
   */
  @NotNull
  private static Processor<JSElement> getNamespaceMembersProcessor(@NotNull final Processor<JSPsiElementBase> processor,
                                                                   final JSQualifiedNameImpl qName) {
    final Processor<JSElement> allNamespaceMemberProcessor = element -> {
      // Stays true unless a non-null implicit list is found. While it is true, the element skips
      // the namespace check below and is passed whenever it is a JSPsiElementBase.
      boolean tooManyImplicitElements = true;
      if (element instanceof JSImplicitElementProvider) {
        JSElementIndexingData indexingData = ((JSImplicitElementProvider)element).getIndexingData();
        if (indexingData != null) {
          final Collection<JSImplicitElement> implicitElements = indexingData.getImplicitElements();
          if (implicitElements != null) {
            tooManyImplicitElements = false;
            for (JSImplicitElement implicitElement : implicitElements) {
              // equalsNullable treats two nulls as equal, so top-level implicit elements match the
              // null name made from an empty namespace.
              if (ComparatorUtil.equalsNullable(qName, implicitElement.getNamespace())) {
                if (!processor.process(implicitElement)) return false;
              }
            }
          }
        }
      }

      // Only JSPsiElementBase instances can reach the caller's processor; other index entries
      // contribute only their implicit elements.
      if (element instanceof JSPsiElementBase &&
          (tooManyImplicitElements || ComparatorUtil.equalsNullable(qName, ((JSPsiElementBase)element).getNamespace())) &&
          !processor.process((JSPsiElementBase)element)) {
        return false;
      }

      return true;
    };
    return allNamespaceMemberProcessor;
  }

  @NotNull
  public Collection<JSPsiElementBase> findElementsByQNameIncludingImplicit(@NotNull String qName, @NotNull GlobalSearchScope scope) {
    // CollectProcessor gathers every element offered, so this returns all matches in the scope.
    CommonProcessors.CollectProcessor<JSPsiElementBase> processor = new CommonProcessors.CollectProcessor<>();
    processElementsByQNameIncludingImplicit(qName, scope, processor);
    return processor.getResults();
  }

  @NotNull
  public Collection<JSPsiElementBase> findElementsByQNameIncludingImplicit(@NotNull String qName, @NotNull PsiFile scope) {
    CommonProcessors.CollectProcessor<JSPsiElementBase> processor = new CommonProcessors.CollectProcessor<>();
    // The scope is narrowed to this file, and the predicate is true only for this file, so its
    // members are matched by a name built from their namespace.
    processElementsByQNameIncludingImplicit(qName, new GlobalSearchScopeWithIdFilter(scope), x -> x.equals(scope), processor);
    return processor.getResults();
  }

  public void processElementsByQNameIncludingImplicit(@NotNull String qName, @NotNull GlobalSearchScope scope, @NotNull Processor<JSPsiElementBase> processor) {
    // The predicate is always false, so each element is matched by the qualified name it reports
    // itself.
    processElementsByQNameIncludingImplicit(qName, scope, file -> false, processor);
  }

  /**
   * Reads JSSymbolQualifiedNamesIndex under qName.hashCode(). The result of processElements is
   * discarded, so a stop request from the processor is not reported. The scope must have a
   * project.
   */
  public void processElementsByQNameIncludingImplicit(@NotNull String qName, @NotNull GlobalSearchScope scope,
                                                      @NotNull Predicate<@NotNull PsiFile> includeLocalMembers,
                                                      @NotNull Processor<JSPsiElementBase> processor) {
    final Project project = scope.getProject();
    assert project != null;
    if (LOG.isTraceEnabled()) LOG.trace("processElementsByQNameIncludingImplicit: " + qName);
    IdFilter filter = getFilterFromScope(scope);

    Processor<JSElement> qNameProcessor = getProcessorForQNameIncludingImplicit(qName, includeLocalMembers, processor);
    StubIndex.getInstance().processElements(JSSymbolQualifiedNamesIndex.KEY, qName.hashCode(), project, scope, filter, JSElement.class, qNameProcessor);
  }

  /**
   * Matches a JSPsiElementBase by a qualified name that is either rebuilt or read from the
   * element, then passes the provider's implicit elements that findElementsByQualifiedName returns
   * for qName. A single element can therefore yield itself and its implicit elements.
   */
  @NotNull
  private static Processor<JSElement> getProcessorForQNameIncludingImplicit(@NotNull String qName,
                                                                            @NotNull Predicate<@NotNull PsiFile> includeLocalMembers,
                                                                            @NotNull Processor<JSPsiElementBase> processor) {
    return element -> {
      if (element instanceof JSPsiElementBase) {
        String processedElementQName;
        PsiFile file = element.getContainingFile();

        // For files accepted by the predicate, the name is rebuilt from the JS namespace. For
        // example, namespace "a.b" with element name "C" gives "a.b.C", and with no namespace name
        // it gives just "C".
        if (file != null && includeLocalMembers.test(file)) {
          JSQualifiedName ns = ((JSPsiElementBase) element).getJSNamespace().getQualifiedName();
          processedElementQName = ns != null ? ns.getQualifiedName() + "." + element.getName() :
                                  element.getName();
        } else {
          // A null containing file or a rejected file falls back to the element's stored qualified
          // name.
          processedElementQName = ((JSPsiElementBase) element).getQualifiedName();
        }

        if (qName.equals(processedElementQName)) {
          if (!processor.process((JSPsiElementBase)element)) return false;
        }
      }

      if (element instanceof JSImplicitElementProvider) {
        final List<JSImplicitElement> elements = ((JSImplicitElementProvider)element).findElementsByQualifiedName(qName);

        for (JSImplicitElement implicitElement : elements) {
          if (!processor.process(implicitElement)) return false;
        }
      }

      return true;
    };
  }

  @NotNull
  public Collection<JSPsiElementBase> findElementsByNameIncludingImplicit(@NotNull String name, @NotNull GlobalSearchScope scope) {
    // Does not restrict matches to classes.
    return findElementsByNameIncludingImplicit(name, scope, false);
  }

  @NotNull
  public static Collection<JSPsiElementBase> findElementsByNameIncludingImplicit(@NotNull String name, @NotNull GlobalSearchScope scope, boolean justClasses) {
    // Static collecting form that gathers every match offered by the name index.
    CommonProcessors.CollectProcessor<JSPsiElementBase> processor = new CommonProcessors.CollectProcessor<>();
    processElementsByNameIncludingImplicit(name, scope, justClasses, processor);
    return processor.getResults();
  }

  public static boolean processElementsByNameIncludingImplicit(@NotNull String name, @NotNull GlobalSearchScope scope, boolean justClasses, @NotNull Processor<? super JSPsiElementBase> processor) {
    // Uses JSSymbolIndex2, which is keyed by the plain name string and not by a hash.
    return processElementsByNameIncludingImplicit(name, scope, justClasses, JSSymbolIndex2.KEY, processor);
  }

  /**
   * Passes a JSPsiElementBase whose name equals name. Otherwise, if the element provides implicit
   * elements, it passes those with a matching name. A base element whose own name matches
   * therefore never has its implicit elements scanned here.
   */
  public static boolean processElementsByNameIncludingImplicit(@NotNull final String name, @NotNull GlobalSearchScope scope, boolean justClasses,
                                                               @NotNull StubIndexKey<String, JSElement> indexKey,
                                                               @NotNull final Processor<? super JSPsiElementBase> processor) {
    final Project project = scope.getProject();
    assert project != null;
    if (LOG.isTraceEnabled()) LOG.trace("processElementsByNameIncludingImplicit: " + name);
    IdFilter filter = getFilterFromScope(scope);

    return StubIndex.getInstance().processElements(indexKey, name, project, scope, filter, JSElement.class, element -> {
      // Lets a cancelled progress indicator abort the walk through ProcessCanceledException on
      // each element.
      ProgressManager.checkCanceled();
      // With justClasses, every non-JSClass entry is skipped, including any implicit elements it
      // carries.
      if (justClasses && !(element instanceof JSClass)) return true;
      if (element instanceof JSPsiElementBase && name.equals(element.getName())) {
        if (!processor.process((JSPsiElementBase)element)) return false;
      } else if (element instanceof JSImplicitElementProvider) {
        if (!processImplicitElements(name, processor, (JSImplicitElementProvider)element)) return false;
      }
      return true;
    });
  }

  /**
   * Passes each implicit element from the provider's indexing data whose simple name equals name.
   * Returns true when there is no indexing data or no list, and false only when the processor
   * stops.
   */
  public static boolean processImplicitElements(@NotNull String name,
                                                @NotNull Processor<? super JSImplicitElement> processor,
                                                @NotNull JSImplicitElementProvider element) {
    JSElementIndexingData indexingData = element.getIndexingData();
    final Collection<JSImplicitElement> implicitElements = indexingData != null ? indexingData.getImplicitElements():null;

    if (implicitElements != null) {
      for (JSImplicitElement implicitElement : implicitElements) {
        if (name.equals(implicitElement.getName())) {
          if (!processor.process(implicitElement)) return false;
        }
      }
    }
    return true;
  }

  /**
   * Only a GlobalSearchScopeWithIdFilter supplies a filter; any other scope gives null, so the
   * index query applies no id filter.
   */
  @Nullable
  protected static IdFilter getFilterFromScope(@NotNull GlobalSearchScope scope) {
    return scope instanceof GlobalSearchScopeWithIdFilter ? ((GlobalSearchScopeWithIdFilter)scope).getFilter():null;
  }
}
