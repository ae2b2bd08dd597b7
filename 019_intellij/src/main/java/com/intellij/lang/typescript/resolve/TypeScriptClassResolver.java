/*
 * Resolves TypeScript classes and other qualified-name elements through stub indexes keyed by the
 * hash of the qualified name. A single lazily created instance is shared by all callers.
 * Config-filtered lookups are memoised in a concurrent map cached on the caller's containing file,
 * and that map is replaced when the type invalidation dependency changes. Generic processing is
 * narrowed to TypeScript file types before it reaches the base resolver. Namespace member lookups
 * exclude CommonJS module files, and the overridden class lookup hook reports no class.
 */
package com.intellij.lang.typescript.resolve;

import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSGlobalQualifiedElementIndex;
import com.intellij.lang.javascript.psi.stubs.JSQualifiedElementIndex;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.DelegatingGlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.CommonProcessors;
import com.intellij.util.Processor;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptClassResolver extends JSClassResolver {
  /**
   * Each cache starts as an empty concurrent map keyed by qualified name, and the whole map is
   * discarded once the type invalidation dependency changes, so no entry outlives that change.
   */
  private static final CachedValueProvider<Map<String, Collection<JSQualifiedNamedElement>>> PROVIDER
    = () -> CachedValueProvider.Result
      .create(ContainerUtil.newConcurrentMap(), JSTypeUtils.getTypeInvalidationDependency());

  private static final Key<CachedValue<Map<String, Collection<JSQualifiedNamedElement>>>> CACHE_KEY =
    Key.create("ts.class.resolve");

  private static TypeScriptClassResolver INSTANCE = null;

  protected TypeScriptClassResolver() {
  }

  public static TypeScriptClassResolver getInstance() {
    if (INSTANCE == null)
      INSTANCE = new TypeScriptClassResolver();
    return INSTANCE;
  }

  @Override
  public PsiElement findClassByQName(@NotNull String link, @NotNull final PsiElement context) {
    // Delegates to the base lookup using the element's project index and resolve scope, with the
    // TypeScript dialect.
    return findClassByQName(link, JavaScriptIndex.getInstance(context.getProject()),
                            JSResolveUtil.getResolveScope(context), DialectOptionHolder.TS);
  }

  public static boolean isObjectInterface(@NotNull JSClass clazz) {
    // Only the exact qualified name Object counts, so a namespaced class such as A.Object does
    // not.
    return "Object".equals(clazz.getQualifiedName());
  }

  @Override
  @NotNull
  public List<JSClass> findClassesByQName(@NotNull String qName, @NotNull GlobalSearchScope scope) {
    Project project = scope.getProject();
    // getProject() can return null for scopes not bound to a project, and this method needs a
    // project-bound scope.
    assert project != null;
    // The index is keyed by qName.hashCode(), so hits may include colliding names and non-class
    // elements; the loop keeps only JSClass instances whose qualified name equals qName.
    Collection<JSQualifiedNamedElement> candidates = StubIndex.getElements(JSQualifiedElementIndex.KEY, qName.hashCode(), project, scope,
                                                                           JSQualifiedNamedElement.class);
    SmartList<JSClass> classes = new SmartList<>();
    for (Object candidate : candidates) {
      if (!(candidate instanceof JSClass)) continue;
      JSClass clazz = (JSClass)candidate;
      if (qName.equals(clazz.getQualifiedName())) {
        classes.add(clazz);
      }
    }
    return classes;
  }

  @NotNull
  public Collection<JSQualifiedNamedElement> findElementsByQNameFilteredByConfig(@NotNull String qName, @NotNull PsiElement place) {
    PsiFile parentFile = place.getContainingFile();
    if (parentFile != null) {
      // The map lives on the containing file, so each file keeps its own entries, which matches
      // the per-place config resolve scope used to fill them.
      Map<String, Collection<JSQualifiedNamedElement>> cachedValues =
        CachedValuesManager.getManager(place.getProject()).getCachedValue(parentFile,
                                                                          CACHE_KEY, PROVIDER,
                                                                          false);

      Collection<JSQualifiedNamedElement> elements = cachedValues.get(qName);
      // A miss computes the elements in the config resolve scope and stores them; two threads
      // missing together may both compute, and the later put wins.
      if (elements == null) {
        elements = findElementsByQName(qName, TypeScriptConfigService.Provider.getConfigResolveScope(place));
        cachedValues.put(qName, elements);
      }

      return elements;
    }

    // Without a containing file nothing is cached, and every call resolves afresh.
    return findElementsByQName(qName, TypeScriptConfigService.Provider.getConfigResolveScope(place));
  }

  @Override
  public boolean processElementByQName(@NotNull String qName,
                                       @NotNull GlobalSearchScope scope,
                                       @NotNull Processor<? super JSQualifiedNamedElement> processor) {
    // Narrows the caller's scope to TypeScript file types, so the base processing only visits
    // those files.
    scope = GlobalSearchScope.getScopeRestrictedByFileTypes(scope, TypeScriptUtil.TYPESCRIPT_FILE_TYPES_ARRAY);
    return super.processElementByQName(qName, scope, processor);
  }

  public Collection<JSPsiElementBase> findChildren(@NotNull String qName, @NotNull final PsiElement place) {
    final GlobalSearchScope baseScope = JSResolveUtil.getResolveScope(place);
    final Project project = place.getProject();

    // Resolve scope without CommonJS module files
    GlobalSearchScope scope = new DelegatingGlobalSearchScope(baseScope) {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        // A file outside the base scope is rejected first. A file that maps to no JSFile stays in
        // scope, and a JSFile is kept only when it is not a CommonJS module.
        if (!super.contains(file)) return false;
        PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
        return !(psiFile instanceof JSFile) || !((JSFile)psiFile).isCommonJSModule();
      }
    };

    return findNamespaceMembers(qName, scope);
  }

  @Nullable
  @Override
  protected PsiElement doFindClassByQName(@NotNull String link,
                                          JavaScriptIndex index,
                                          GlobalSearchScope searchScope,
                                          boolean allowFileLocalSymbols,
                                          @NotNull DialectOptionHolder dialect) {
    // Ignores all arguments and always reports no class.
    return null;
  }

  @Nullable
  public JSClass findAnyClassByQName(@NotNull String qName, @NotNull GlobalSearchScope scope) {
    Collection<JSClass> classes = findClassesByQName(qName, scope);
    // Returns the first match in the list order from findClassesByQName, or null when nothing
    // matches; which of several same-named classes comes first is not set here.
    return classes.isEmpty() ? null : classes.iterator().next();
  }

  @NotNull
  public List<JSClass> findObjectClasses(final JSClass scopeElement) {
    // Finds every class named exactly Object within the resolve scope of the given class.
    return findClassesByQName("Object", JSResolveUtil.getResolveScope(scopeElement));
  }

  @NotNull
  public Collection<JSQualifiedNamedElement> findGlobalElementsByQName(@NotNull String qName, @NotNull GlobalSearchScope scope) {
    // CollectProcessor keeps every element it receives and never stops the iteration, so the
    // result holds all hits.
    final CommonProcessors.CollectProcessor<JSQualifiedNamedElement> processor = new CommonProcessors.CollectProcessor<>();
    processGlobalElementsByQName(qName, scope, processor);
    return processor.getResults();
  }

  public boolean processGlobalElementsByQName(@NotNull String qName,
                                              @NotNull GlobalSearchScope scope,
                                              @NotNull Processor<? super JSQualifiedNamedElement> processor) {
    // Hits from the global index keyed by qName.hashCode() go to the processor unfiltered, and
    // false is returned when the processor stops the iteration.
    return StubIndex.getInstance().processElements(JSGlobalQualifiedElementIndex.KEY, qName.hashCode(), scope.getProject(), scope, JSQualifiedNamedElement.class, processor);
  }

}
