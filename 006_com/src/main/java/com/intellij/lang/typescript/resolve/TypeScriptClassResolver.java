/*
 * Resolves TypeScript qualified names to their declarations through stub indexes, limiting each
 * search to the place's TypeScript configuration scope or, for non-TypeScript places, to the
 * resolve scope combined with the predefined JavaScript library files. Two per-file caches keyed
 * by qualified name share one map provider: one holds configuration-filtered lookups and the other
 * holds global lookups. Global lookups read the global qualified element index with an id filter
 * taken from the scope. Qualified lookups go through the inherited search, which this class
 * narrows to TypeScript file types.
 */
package com.intellij.lang.typescript.resolve;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.library.JSPredefinedLibraryProvider;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSGlobalQualifiedElementIndex;
import com.intellij.lang.javascript.psi.stubs.JSNamespaceMembersIndex;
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
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.IdFilter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptClassResolver extends JSClassResolver {
  /**
   * Builds a fresh concurrent map whose values are held softly, so entries may be dropped under
   * memory pressure and recomputed later; the whole map is discarded when the type invalidation
   * dependency changes.
   */
  private static final CachedValueProvider<Map<String, Collection<JSQualifiedNamedElement>>> MAP_PROVIDER =
    () -> CachedValueProvider.Result.create(
      ContainerUtil.createConcurrentSoftValueMap(),
      JSTypeUtils.getTypeInvalidationDependency());

  /**
   * The two keys keep qualified and global lookups apart on the same file, so one name can hold a
   * different cached result in each map.
   */
  private static final Key<CachedValue<Map<String, Collection<JSQualifiedNamedElement>>>> CACHE_QUALIFIED_KEY =
    Key.create("ts.class.resolve");
  private static final Key<CachedValue<Map<String, Collection<JSQualifiedNamedElement>>>> CACHE_GLOBAL_KEY =
    Key.create("ts.global.resolve");

  /**
   * Created lazily by getInstance; every later call returns this same object.
   */
  private static TypeScriptClassResolver INSTANCE = null;

  protected TypeScriptClassResolver() {
  }

  public static TypeScriptClassResolver getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new TypeScriptClassResolver();
    }
    return INSTANCE;
  }

  @Override
  public PsiElement findClassByQName(@NotNull final String link, @NotNull final PsiElement context) {
    return null;
  }

  /** The declarations of that qualified name seen from the place: those of its TypeScript configuration's scope. */
  @NotNull
  public Collection<JSQualifiedNamedElement> findElementsByQNameAndPlace(@NotNull String qName, @NotNull PsiElement place) {
    return findElementsByQNameFilteredByConfig(qName, place);
  }

  /**
   * Results are cached on the place's containing file, so later lookups of the same name from any
   * place in that file reuse them until invalidation. putIfAbsent keeps the first collection
   * stored, while this call still returns the one it computed itself. A place with no containing
   * file is searched afresh on every call.
   */
  @NotNull
  public Collection<JSQualifiedNamedElement> findElementsByQNameFilteredByConfig(@NotNull final String qName, @NotNull PsiElement place) {
    final PsiFile parentFile = place.getContainingFile();
    if (parentFile != null) {
      final Map<String, Collection<JSQualifiedNamedElement>> cachedValues = getMapForKey(CACHE_QUALIFIED_KEY, parentFile);

      Collection<JSQualifiedNamedElement> elements = cachedValues.get(qName);
      if (elements == null) {
        elements = findElementsByQName(qName, TypeScriptConfigService.Provider.getConfigResolveScope(place), place.getProject());
        cachedValues.putIfAbsent(qName, elements);
      }
      return elements;
    }
    else {
      return findElementsByQName(qName, TypeScriptConfigService.Provider.getConfigResolveScope(place), place.getProject());
    }
  }

  @NotNull
  private static Map<String, Collection<JSQualifiedNamedElement>> getMapForKey(@NotNull Key<CachedValue<Map<String, Collection<JSQualifiedNamedElement>>>> key,
                                                                               @NotNull PsiFile parentFile) {
    // The cached value is stored on the file itself, so each file gets its own map for each key.
    return CachedValuesManager.getManager(parentFile.getProject()).getCachedValue(parentFile,key,MAP_PROVIDER,false);
  }

  @Override
  public boolean processElementByQName(@NotNull String qName,
                                       @NotNull GlobalSearchScope scope,
                                       @NotNull Project project,
                                       @NotNull Processor<? super JSQualifiedNamedElement> processor) {
    // restrict to TypeScript files unless the scope is already a library id-filtered scope
    if (!(scope instanceof GlobalSearchScopeWithIdFilter)) {
      // After this step, declarations in plain JavaScript files are no longer visited by the
      // inherited search.
      scope = GlobalSearchScope.getScopeRestrictedByFileTypes(scope, TypeScriptUtil.TYPESCRIPT_FILE_TYPES_ARRAY);
    }
    return super.processElementByQName(qName, scope, project, processor);
  }

  /**
   * Finds namespace members of qName in the place's resolve scope, skipping every JS file that
   * reports itself as a CommonJS module. Files that are not JSFile, or that have no PSI, pass the
   * extra check as long as the base scope contains them.
   */
  public Collection<JSPsiElementBase> findChildren(@NotNull String qName, @NotNull PsiElement place) {
    GlobalSearchScope baseScope = JSResolveUtil.getResolveScope(place);
    Project project = place.getProject();
    GlobalSearchScope scope = new DelegatingGlobalSearchScope(baseScope) {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        // Checks the base scope first, so PSI is looked up only for files that are already in
        // scope.
        if (!super.contains(file)) return false;
        PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
        return !(psiFile instanceof JSFile) || !((JSFile)psiFile).isCommonJSModule();
      }
    };
    return super.findNamespaceMembers(qName, scope);
  }

  @Override
  protected PsiElement doFindClassByQName(@NotNull String link, GlobalSearchScope searchScope, boolean allowFileLocalSymbols) {
    return null;
  }

  @Nullable
  public JSClass findAnyClassByQName(@NotNull String qName, @NotNull GlobalSearchScope scope) {
    final Collection<JSClass> classes = findClassesByQName(qName, scope);
    // Gives the first class in the collection's iteration order, or null when there is none.
    return classes.isEmpty() ? null : classes.iterator().next();
  }

  @NotNull
  public List<JSClass> findObjectClasses(JSClass scopeElement) {
    // Searches for classes named "Object" in the resolve scope of the given class.
    List<JSClass> globalClasses = findClassesByQName("Object", JSResolveUtil.getResolveScope(scopeElement));
    return globalClasses;
  }

  @NotNull
  public Collection<JSQualifiedNamedElement> findGlobalElementsByQName(@NotNull String qName, @NotNull final PsiElement context) {
    final PsiFile containingFile = context.getContainingFile();
    // Without a containing file there is nowhere to cache, so the result is an empty set.
    if (containingFile == null) return Collections.emptySet();

    final Map<String, Collection<JSQualifiedNamedElement>> cachedValues = getMapForKey(CACHE_GLOBAL_KEY, containingFile);

    Collection<JSQualifiedNamedElement> elements = cachedValues.get(qName);
    if (elements != null) return elements;

    // For example, an empty result in a TypeScript file triggers a second search in the wider
    // resolve scope. A result that is still empty is cached as well, so later calls skip both
    // searches until the map is invalidated.
    final GlobalSearchScope scope = getGlobalTypeScriptScopeForJsOrTs(context);
    Collection<JSQualifiedNamedElement> result = findGlobalElementsByQName(qName, scope);
    if (result.isEmpty() && DialectDetector.isTypeScript(context)) {
      result = findGlobalElementsByQName(qName, JSResolveUtil.getResolveScope(context));
    }
    cachedValues.putIfAbsent(qName, result);
    return result;
  }

  @NotNull
  public Collection<JSQualifiedNamedElement> findGlobalElementsByQName(@NotNull String qName, @NotNull GlobalSearchScope scope) {
    // CollectProcessor keeps every element the index passes to it and never stops the walk early.
    CommonProcessors.CollectProcessor<JSQualifiedNamedElement> processor = new CommonProcessors.CollectProcessor<>();
    processGlobalElementsByQName(qName, scope, processor);
    return processor.getResults();
  }

  @NotNull
  public Collection<JSElement> findAllGlobalElements(@NotNull Project project, @NotNull PsiElement place) {
    final GlobalSearchScope scope = getGlobalTypeScriptScopeForJsOrTs(place);
    // The id filter derived from the scope is passed to the index query together with the scope.
    final IdFilter filter = getFilterFromScope(scope);
    // Queries the namespace members index under the empty-string key.
    return StubIndex.getElements(JSNamespaceMembersIndex.KEY, "", project, scope, filter, JSElement.class);
  }

  public void processGlobalElementsByQName(@NotNull String qName,
                                           @NotNull GlobalSearchScope scope,
                                           @NotNull Processor<? super JSQualifiedNamedElement> processor) {
    final Project project = scope.getProject();
    // The scope must be tied to a project, because the index query below needs one.
    assert project != null;
    IdFilter filter = getFilterFromScope(scope);

    // The index key is the hash code of the name, not the name string.
    StubIndex.getInstance().processElements(JSGlobalQualifiedElementIndex.KEY, qName.hashCode(),
                                            project, scope, filter, JSQualifiedNamedElement.class, processor);
  }

  @NotNull
  public static GlobalSearchScope getGlobalTypeScriptScopeForJsOrTs(@NotNull final PsiElement place) {
    // A place outside TypeScript, such as a plain JavaScript file, sees globals only through the
    // predefined library files.
    if (!DialectDetector.isTypeScript(place)) {
      return intersectWithJSLibraryScope(JSResolveUtil.getResolveScope(place));
    }
    // TypeScript places use the scope of their TypeScript configuration.
    return TypeScriptConfigService.Provider.getConfigResolveScope(place);
  }

  @NotNull
  public static GlobalSearchScope intersectWithJSLibraryScope(@NotNull GlobalSearchScope scope) {
    // Gathers the core predefined JavaScript library files and the globals files from every
    // registered provider into one set. The set drops any file listed more than once before it is
    // wrapped together with the scope.
    Set<VirtualFile> files = new HashSet<>(JSCorePredefinedLibrariesProvider.getJavaScriptPredefinedLibraryFiles());
    for (JSPredefinedLibraryProvider libraryProvider : JSPredefinedLibraryProvider.EP_NAME.getExtensions()) {
      files.addAll(libraryProvider.getFilesForGlobalsProcessing());
    }
    return new GlobalSearchScopeWithIdFilter(scope, files);
  }
}
