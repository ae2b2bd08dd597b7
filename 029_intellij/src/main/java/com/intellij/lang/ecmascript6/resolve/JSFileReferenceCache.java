/*
 * Resolves the text of a JavaScript or TypeScript module reference to PSI elements, and can drop
 * results that lie in JS files outside the indexed project scope. Results are cached per
 * module-context element in a soft-referenced concurrent map stored as user data, with one map per
 * provider key so merged and unmerged results never mix. The flow is resolveModules, then
 * getModuleContext, then getCachedModules, which builds a key from the reference text and
 * TypeScript config and lazily creates a CachedValue for it. A separate factory builds soft,
 * folder-aware file references for JSON string literals.
 */
package com.intellij.lang.ecmascript6.resolve;

import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.javascript.JSFileReference;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.evaluation.JSTypeEvaluationLocationProvider;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.typescript.resolve.TypeScriptAugmentationUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileWithId;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.reference.SoftReference;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.AdditionalIndexableFileSet;
import com.intellij.util.indexing.AdditionalIndexedRootsScope;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Service(Service.Level.PROJECT)
public final class JSFileReferenceCache {

  /**
   * User-data key for the per-element map of merged main-module resolutions.
   */
  public static final Key<Supplier<Map<String, CachedValue<Collection<PsiElement>>>>> ALL_MODULES_KEY =
    Key.create("module.ref.map.key");
  /**
   * User-data key for the per-element map of unmerged, highest-priority resolutions, kept apart
   * from the merged map.
   */
  public static final Key<Supplier<Map<String, CachedValue<Collection<PsiElement>>>>> NO_MERGE_MODULES_KEY =
    Key.create("no.merged.module.ref.map.key");

  /**
   * Shared provider instances: each pairs its user-data key with the function that performs the
   * uncached resolution.
   */
  private static final ModulesProvider allModulesProvider = new ModulesProvider(ALL_MODULES_KEY,
                                                                                (context, ref) -> JSFileReferencesUtil.getInstance()
                                                                                  .calculateMainModules(context, ref));
  private static final ModulesProvider noMergeModulesProvider = new ModulesProvider(NO_MERGE_MODULES_KEY,
                                                                                    (context, ref) -> JSFileReferencesUtil.getMostPriorityModulesNoMerge(
                                                                                      context, ref));

  public static JSFileReferenceCache getInstance(@NotNull Project project) {
    return project.getService(JSFileReferenceCache.class);
  }

  /**
   * Built on first use by isUnindexedJSFile; covers everything in the project's all-scope plus the
   * additionally indexed roots.
   */
  @NotNull
  private final NotNullLazyValue<GlobalSearchScope> myIndexedFilesInProjectScope;

  public JSFileReferenceCache(@NotNull Project project) {
    myIndexedFilesInProjectScope = NotNullLazyValue.lazy(
      () -> new AdditionalIndexedRootsScope(GlobalSearchScope.allScope(project),
                                            new AdditionalIndexableFileSet(project)));
  }

  /**
   * Lets one caching path serve both resolution modes: the key chooses which map is used and the
   * function computes a missing entry.
   */
  private static class ModulesProvider {
    @NotNull
    private final Key<Supplier<Map<String, CachedValue<Collection<PsiElement>>>>> myKey;
    @NotNull
    private final BiFunction<PsiElement, String, Collection<PsiElement>> mySupplier;

    private ModulesProvider(@NotNull Key<Supplier<Map<String, CachedValue<Collection<PsiElement>>>>> key,
                            @NotNull BiFunction<PsiElement, String, Collection<PsiElement>> supplier) {
      myKey = key;
      mySupplier = supplier;
    }

    @NotNull
    private Key<Supplier<Map<String, CachedValue<Collection<PsiElement>>>>> getKey() {
      return myKey;
    }

    @NotNull
    private BiFunction<PsiElement, String, Collection<PsiElement>> getSupplier() {
      return mySupplier;
    }
  }

  /**
   * Reads the module text from the owner element; an empty or null text yields an empty list
   * without resolving.
   */
  @NotNull
  Collection<PsiElement> resolveModuleReferences(@NotNull final PsiElement referenceOwner, final boolean includeUnindexedFiles) {
    String referenceText = JSFileReferencesUtil.getReferenceModuleText(referenceOwner);
    if (StringUtil.isEmpty(referenceText)) return Collections.emptyList();

    return resolveModuleReference(referenceOwner, referenceText, includeUnindexedFiles);
  }

  @NotNull
  public Collection<PsiElement> resolveModuleReference(@Nullable final PsiElement context,
                                                       @NotNull String referenceText,
                                                       boolean includeUnindexedFiles) {
    return resolveModules(allModulesProvider, context, referenceText, includeUnindexedFiles);
  }

  @NotNull
  public Collection<PsiElement> resolveModuleReferenceWithoutMerge(@Nullable final PsiElement context,
                                                                   @NotNull String referenceText,
                                                                   boolean includeUnindexedFiles) {
    return resolveModules(noMergeModulesProvider, context, referenceText, includeUnindexedFiles);
  }

  @NotNull
  private Collection<PsiElement> resolveModules(@NotNull ModulesProvider provider,
                                                @Nullable final PsiElement context,
                                                @NotNull String referenceText,
                                                boolean includeUnindexedFiles) {
    // A null context or empty text short-circuits to an empty result.
    if (context == null || StringUtil.isEmpty(referenceText)) return Collections.emptyList();

    PsiElement moduleContext = getModuleContext(context);
    if (moduleContext == null) return Collections.emptySet();

    // Quotes are stripped once here, so both the resolving function and the cache key see the
    // unquoted text.
    String unquotedRef = JSStringUtil.unquoteStringLiteralValue(referenceText);

    // Elements without a virtual file bypass the cache and call the provider's function directly
    // on every request.
    VirtualFile vFile = PsiUtilCore.getVirtualFile(moduleContext);
    Collection<PsiElement> result = vFile == null
                                    ? provider.getSupplier().apply(moduleContext, unquotedRef)
                                    : getCachedModules(provider, moduleContext, unquotedRef);

    // Only results whose containing file is a JS-indexed type outside the indexed scope are
    // dropped; other results, including those with no containing file, are kept.
    if (!includeUnindexedFiles) {
      result = ContainerUtil.filter(result, it -> !isUnindexedJSFile(it.getContainingFile()));
    }
    return result;
  }

  /**
   * Picks the element that owns the cache map: the original element for an external module
   * augmentation, else the original file when it is a JSFile, else the enclosing external module
   * (mapped to its original file if it is a file), else the non-JS original file; null only when
   * the reference has no containing file.
   */
  @Nullable
  public static PsiElement getModuleContext(@NotNull PsiElement moduleReference) {
    if (TypeScriptAugmentationUtil.isExternalModuleAugmentation(moduleReference)) {
      return CompletionUtil.getOriginalOrSelf(moduleReference);
    }

    PsiFile containingFile = moduleReference.getContainingFile();
    if (containingFile == null) return null;
    PsiFile originalFile = containingFile.getOriginalFile();
    if (originalFile instanceof JSFile) {
      return originalFile;
    }
    PsiElement module = ES6PsiUtil.findExternalModule(moduleReference);
    if (module != null) {
      return module instanceof PsiFile ? ((PsiFile)module).getOriginalFile() : module;
    }
    return originalFile;
  }

  @NotNull
  private static Collection<PsiElement> getCachedModules(@NotNull ModulesProvider provider,
                                                         @NotNull PsiElement element,
                                                         @NotNull String unquotedRef) {
    // The map lives on the context element under the provider's key, so each context and mode has
    // its own entries.
    Map<String, CachedValue<Collection<PsiElement>>> map = getModulesFileMap(provider.getKey(), element);
    String cacheKey = createCacheKey(element, unquotedRef);

    // The CachedValue is created once per key and reused; the reference text is recovered from the
    // key itself, and the value recomputes whenever its dependencies change.
    CachedValue<Collection<PsiElement>> value =
      map.computeIfAbsent(cacheKey, key -> createModulesCachedValueForText(element, getReferenceText(key), provider));

    return value.getValue();
  }

  /**
   * Key format: reference length, '\0', reference text, then an identifier of the TypeScript config (if any).
   */
  @NotNull
  private static String createCacheKey(@NotNull PsiElement context, @NotNull String unquotedRef) {
    // A config is looked up only for TypeScript contexts, so plain JavaScript keys never carry a
    // config suffix.
    TypeScriptConfig config = DialectDetector.isTypeScript(context) ? JSTypeEvaluationLocationProvider.getTypeEvaluationConfig() : null;
    VirtualFile configFile = config != null ? config.getConfigFile() : null;
    // Files with a numeric id are identified by it, others by path; no config gives an empty
    // suffix.
    String configKey = configFile instanceof VirtualFileWithId
                       ? "id:" + ((VirtualFileWithId)configFile).getId()
                       : configFile != null ? "path:" + configFile.getPath() : "";

    return unquotedRef.length() + "\0" + unquotedRef + configKey;
  }

  /**
   * Reverses createCacheKey using the length prefix, so the config suffix is never mistaken for
   * part of the reference. Example: "3\0./aid:42" has its separator at index 1 and length 3,
   * giving substring(2, 5) = "./a".
   */
  @NotNull
  private static String getReferenceText(@NotNull String cacheKey) {
    int separator = cacheKey.indexOf('\0');
    int referenceLength = Integer.parseInt(cacheKey.substring(0, separator));
    return cacheKey.substring(separator + 1, separator + 1 + referenceLength);
  }

  /**
   * Each computation records every dependency the resolver reports plus the resolved elements
   * themselves, so a change to any of them invalidates the entry.
   */
  @NotNull
  private static CachedValue<Collection<PsiElement>> createModulesCachedValueForText(@NotNull PsiElement context,
                                                                                     @NotNull String unquotedRef,
                                                                                     @NotNull ModulesProvider provider) {
    Project project = context.getProject();
    return CachedValuesManager.getManager(project).createCachedValue(() -> {
      Collection<PsiElement> allResolveResults = provider.getSupplier().apply(context, unquotedRef);
      Collection<Object> deps = new HashSet<>(JSFileReferencesUtil.getInstance().getAllDependencies(context, unquotedRef));
      deps.addAll(allResolveResults);
      return CachedValueProvider.Result.create(allResolveResults, deps);
    }, false);
  }

  @NotNull
  private static Map<String, CachedValue<Collection<PsiElement>>> getModulesFileMap(
    @NotNull Key<Supplier<Map<String, CachedValue<Collection<PsiElement>>>>> key,
    @NotNull PsiElement context) {
    // The map is held only softly; if it was never stored or has been collected, a fresh empty map
    // is created and stored, and earlier entries are recomputed on demand.
    Supplier<Map<String, CachedValue<Collection<PsiElement>>>> data = context.getUserData(key);
    Map<String, CachedValue<Collection<PsiElement>>> result = SoftReference.deref(data);
    if (result != null) return result;

    result = new ConcurrentHashMap<>();
    context.putUserData(key, JSFileReferencesUtil.getInstance().createSoftRef(result));
    return result;
  }

  /**
   * Returns true only for files of a JS-indexed type that either have no virtual file, are not
   * acceptable to the JavaScript index, or fall outside the indexed scope; null input returns
   * false.
   */
  public boolean isUnindexedJSFile(@Nullable PsiFile file) {
    if (file == null) return false;

    // The answer is cached per file and recomputed after VFS structure changes, and for JS files
    // also after the file itself changes.
    Boolean value = CachedValuesManager.getCachedValue(file, () -> {
      final boolean isJSFile = JavaScriptIndex.getFileTypesToIndexJS().contains(file.getFileType());
      if (!isJSFile) {
        return CachedValueProvider.Result.create(false, VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS);
      }
      final VirtualFile virtualFile = file.getVirtualFile();
      boolean isIndexed = virtualFile != null &&
                          JavaScriptIndex.isAcceptableFile(virtualFile) &&
                          myIndexedFilesInProjectScope.getValue().contains(virtualFile);
      return CachedValueProvider.Result.create(!isIndexed, VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS, file);
    });
    // Comparing against TRUE treats a null cached value as false.
    return Boolean.TRUE.equals(value);
  }

  /**
   * Builds a provider that yields path references only for JSON string literals; for any other
   * element it returns no references.
   */
  @NotNull
  public static PsiReferenceProvider getSimpleReferencesPathProvider(String @NotNull [] extensions) {
    return new PsiReferenceProvider() {
      @Override
      public PsiReference @NotNull [] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        if (element instanceof JsonStringLiteral literal) {
          boolean caseSensitive = JSFileReferencesUtil.isCaseSensitive(element);
          String value = literal.getValue();
          // Start offset 1 places the references just after the opening quote of the literal.
          FileReferenceSet referenceSet = new FileReferenceSet(value, element, 1, null, caseSensitive) {

            @Override
            protected boolean isSoft() {
              // Soft references are not reported as errors when they fail to resolve.
              return true;
            }

            @Override
            public FileReference createFileReference(TextRange textRange, int index, String text) {
              return new JSFileReference(text, index, textRange, this) {
                @Override
                protected boolean isAllowFolders() {
                  return true;
                }

                @Override
                public String @NotNull [] getImplicitExtensions() {
                  return extensions;
                }
              };
            }

            @NotNull
            @Override
            public Collection<PsiFileSystemItem> computeDefaultContexts() {
              // Absolute paths keep the default contexts; relative paths resolve from the parent
              // directory of the containing file.
              if (isAbsolutePathReference()) {
                return super.computeDefaultContexts();
              }
              return getParentDirectoryContext();
            }
          };
          return referenceSet.getAllReferences();
        }
        return PsiReference.EMPTY_ARRAY;
      }
    };
  }
}
