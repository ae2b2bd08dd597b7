/*
 * Resolves the text of a module reference (an import or export source, a TypeScript external
 * module reference, a string literal, or a CommonJS require alias) to the module elements it
 * points at. The reference's quoted text is unquoted and offered to every applicable
 * JSModuleReferenceContributor. Only results from the highest weight that yields a usable module
 * are kept; directories become their index file and other results pass through the framework
 * indexing handlers. Results are cached on the reference element, with narrower dependencies for
 * library code, or per file and reference text. The replaceable INSTANCE lets a subclass change
 * how main modules and import references are computed. String helpers for module paths and package
 * names round it out.
 */
package com.intellij.lang.ecmascript6.resolve;

import com.intellij.javascript.JSFileReference;
import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSModuleReferenceContributor;
import com.intellij.lang.javascript.psi.types.JSRequireCallExpressionType;
import com.intellij.lang.typescript.psi.TypeScriptExternalModuleReference;
import com.intellij.lang.typescript.resolve.TypeScriptAugmentationUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.impl.PsiCachedValueImpl;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import java.util.function.Supplier;
import org.jetbrains.annotations.Nullable;

public class JSFileReferencesUtil {
  /**
   * Volatile, so that a replacement made by setInstance is seen by every thread; the static entry
   * points reach calculateMainModules and calcImportExportFromClauseReferencesImpl only through
   * this field.
   */
  private static volatile JSFileReferencesUtil INSTANCE = new JSFileReferencesUtil();

  /**
   * Swaps the instance used by the static entry points; values already held in the caches are not
   * recomputed by this call.
   */
  public static void setInstance(@NotNull JSFileReferencesUtil util) {
    INSTANCE = util;
  }

  @NotNull
  public static JSFileReferencesUtil getInstance() {
    return INSTANCE;
  }

  /** The modules the unquoted path resolves to, without merging in module augmentations. */
  @NotNull
  public static Collection<PsiElement> getMostPriorityModulesNoMerge(@NotNull PsiElement context, @NotNull String path) {
    // Resolves as an ES6 path, passing false for the CommonJS flag.
    return getMostPriorityModules(context, path, false);
  }

  /** What a cached resolve of the path depends on: any change of the PSI, as for the other caches here. */
  @NotNull
  public Collection<Object> getAllDependencies(@NotNull PsiElement context, @NotNull String path) {
    return Collections.singletonList(PsiModificationTracker.MODIFICATION_COUNT);
  }

  /** Holds the value softly, so that the memory can take it back. */
  @NotNull
  public <T> Supplier<T> createSoftRef(@NotNull T value) {
    return new com.intellij.reference.SoftReference<>(value);
  }

  /**
   * Uses the file system of the element's virtual file, and falls back to the platform's case
   * sensitivity when the element has no virtual file.
   */
  public static boolean isCaseSensitive(@NotNull PsiElement context) {
    final VirtualFile f = PsiUtilCore.getVirtualFile(context);
    return f == null ? SystemInfo.isFileSystemCaseSensitive : f.getFileSystem().isCaseSensitive();
  }

  //first import, export ... from 'ref/xyz'
  private static final Key<ParameterizedCachedValue<Collection<PsiElement>, PsiElement>> CACHE_KEY = Key.create("TypeScript.External.Module.Resolve");
  /**
   * Computes the modules with their augmentations merged in, and drops the cached value on any PSI
   * modification.
   */
  private final static ParameterizedCachedValueProvider<Collection<PsiElement>, PsiElement> CACHED_VALUE_PROVIDER =
    (element -> CachedValueProvider.Result.create(getModulesWithAugmentations(element), PsiModificationTracker.MODIFICATION_COUNT));

  /**
   * The value is cached on the reference element itself, which is also the parameter handed to the
   * provider. An element whose kind yields no module text resolves to an empty list.
   */
  @NotNull
  public static Collection<PsiElement> resolveModuleReferences(@NotNull PsiElement moduleReference) {
    return CachedValuesManager.getManager(moduleReference.getProject())
      .getParameterizedCachedValue(moduleReference, CACHE_KEY, CACHED_VALUE_PROVIDER, false, moduleReference);
  }

  //same but SINGLE, WITHOUT ANY EXTENSIONS!
  private static final Key<ParameterizedCachedValue<Collection<PsiElement>, PsiElement>> CACHE_LIBRARY_MODULES_KEY = Key.create("Library.External.Module.Resolve");
  /**
   * Caches library resolves with narrower dependencies, so that edits elsewhere in the project do
   * not invalidate them.
   */
  private static final ParameterizedCachedValueProvider<Collection<PsiElement>, PsiElement> CACHED_LIBRARY_MODULES_VALUE_PROVIDER = new ParameterizedCachedValueProvider<Collection<PsiElement>, PsiElement>() {
    @Override
    public CachedValueProvider.Result<Collection<PsiElement>> compute(PsiElement param) {
      final Collection<PsiElement> elements = getMainModules(param);

      ProjectFileIndex index = ProjectRootManager.getInstance(param.getProject()).getFileIndex();
      final VirtualFile file = PsiUtilCore.getVirtualFile(param);
      // Two slots for the fixed dependencies plus one for each resolved element.
      ArrayList<Object> deps = ContainerUtil.newArrayListWithCapacity(elements.size() + 2);
      deps.add(file);
      deps.add(VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS);
      boolean allResolveResultsFromLibrary = true;

      // Stops at the first element that is not a JSFile inside a library or excluded root; the
      // result then depends on type invalidation instead.
      for (PsiElement element : elements) {
        if (element instanceof JSFile) {
          VirtualFile curr = PsiUtilCore.getVirtualFile(element);
          if (curr != null && (index.isInLibrary(curr) || index.isExcluded(curr))) {
            deps.add(curr);
            continue;
          }
        }
        allResolveResultsFromLibrary = false;
        break;
      }
        // Reached when every result lies in a library or excluded root, and also when the result
        // is empty because the loop never ran. The value then depends only on the reference's
        // file, VFS structure changes and the result files themselves.
        if (allResolveResultsFromLibrary) {
          return CachedValueProvider.Result.create(elements, deps.toArray());
        }
      return CachedValueProvider.Result.create(elements, JSTypeUtils.getTypeInvalidationDependency());
    }
  };

  /**
   * For each file, holds a concurrent map from reference text to a lazily computed resolve. The
   * map depends on the file, so it is discarded with all of its entries when the file's dependency
   * changes.
   */
  private static final Key<ParameterizedCachedValue<Map<String, CachedValue<Collection<PsiElement>>>, PsiFile>> FILE_MAP_KEY = Key.create("js.file.references.map");
  private static final ParameterizedCachedValueProvider<Map<String, CachedValue<Collection<PsiElement>>>, PsiFile> FILE_MAP_PROVIDER = new ParameterizedCachedValueProvider<Map<String, CachedValue<Collection<PsiElement>>>, PsiFile>() {
    @NotNull
    @Override
    public CachedValueProvider.Result<Map<String, CachedValue<Collection<PsiElement>>>> compute(PsiFile param) {
      return CachedValueProvider.Result.create(ContainerUtil.<String, CachedValue<Collection<PsiElement>>>newConcurrentMap(), param);
    }
  };

  /**
   * Looks up the text in the scope file's map and creates a cached value on a miss. The lookup and
   * the put are separate steps, so two threads that miss at the same time may each create an
   * entry; the map keeps whichever put came last.
   */
  @NotNull
  public static Collection<PsiElement> resolveModuleReference(@NotNull final PsiFile scope, @NotNull final String refText) {
    Map<String, CachedValue<Collection<PsiElement>>> cache = CachedValuesManager.getManager(scope.getProject()).getParameterizedCachedValue(scope,
                                                                                                                                   FILE_MAP_KEY,
                                                                                                                                   FILE_MAP_PROVIDER,
                                                                                                                                   false,
                                                                                                                                   scope);

    CachedValue<Collection<PsiElement>> cached = cache.get(refText);
    if (cached == null) {
      // The text is passed as it stands, so calculateMainModules unquotes it; each entry is
      // recomputed after any PSI modification.
      cached = new PsiCachedValueImpl<Collection<PsiElement>>(scope.getManager(), () -> {
        Collection<PsiElement> elements = INSTANCE.calculateMainModules(scope, refText);
        return CachedValueProvider.Result.create(elements, PsiModificationTracker.MODIFICATION_COUNT);
      });
      cache.put(refText, cached);
    }

    return cached.getValue();
  }

  /**
   * For a literal, returns its full text with the quotes, and callers unquote it. A JSFile yields
   * text only when its exports alias is a require() call type; any other element gives null.
   */
  @Nullable
  public static String getReferenceModuleText(@NotNull PsiElement element) {
    if (element instanceof JSLiteralExpression) {
      return element.getText();
    }
    else if (element instanceof ES6FromClause) {
      return ((ES6FromClause)element).getReferenceText();
    }
    else if (element instanceof TypeScriptExternalModuleReference) {
      return ((TypeScriptExternalModuleReference)element).getReferenceText();
    }
    else if (element instanceof TypeScriptModule) {
      return ((TypeScriptModule)element).getExternalModuleText();
    }
    else if (element instanceof JSFile) {
      JSType exportsInnerAlias = ((JSFile)element).getExportsInnerAlias();
      if (exportsInnerAlias instanceof JSRequireCallExpressionType) {
        return ((JSRequireCallExpressionType)exportsInnerAlias).getReferencedModule();
      }
    }
    return null;
  }

  /**
   * The unquoted text is used for the references, so the offset must point at its first character
   * inside the host.
   */
  public static PsiReference[] createImportExportFromClauseReferences(@NotNull PsiElement host, int offset, @NotNull String text, @Nullable PsiReferenceProvider simpleReferencesPathProvider) {
    return JSModuleReferenceContributor.getReferences(JSStringUtil.unquoteStringLiteralValue(text, false), host, offset, simpleReferencesPathProvider, false);
  }

  /**
   * Library elements take the cache with narrower dependencies, while other elements resolve
   * directly. The outer cache under CACHE_KEY still holds the merged result.
   */
  private static Collection<PsiElement> getModulesWithAugmentations(@NotNull PsiElement moduleRef) {
    String moduleName = getReferenceModuleText(moduleRef);
    if (moduleName == null) {
      return Collections.emptyList();
    }
    Collection<PsiElement> res = isLibraryElement(moduleRef) ? getMainModulesFromCache(moduleRef) : getMainModules(moduleRef);
    // An augmentation module is not merged with other augmentations, and an empty result has
    // nothing to augment.
    if ((moduleRef instanceof TypeScriptModule && ((TypeScriptModule)moduleRef).isAugmentation()) || res.isEmpty()) {
      return res;
    }
    return mergeWithAugmentations(moduleRef, res);
  }

  /**
   * Returns false in dumb mode, where the file index may not be ready, so resolution then skips
   * the library cache.
   */
  private static boolean isLibraryElement(@NotNull PsiElement context) {
    if (DumbService.isDumb(context.getProject())) return false;

    ProjectFileIndex index = ProjectRootManager.getInstance(context.getProject()).getFileIndex();
    final VirtualFile file = PsiUtilCore.getVirtualFile(context);
    return file != null && index.isInLibrary(file);
  }

  private static Collection<PsiElement> getMainModulesFromCache(@NotNull PsiElement moduleRef) {
    return CachedValuesManager.getManager(moduleRef.getProject()).getParameterizedCachedValue(moduleRef,
                                                                                              CACHE_LIBRARY_MODULES_KEY,
                                                                                              CACHED_LIBRARY_MODULES_VALUE_PROVIDER,
                                                                                              false,
                                                                                              moduleRef);
  }

  /**
   * Empty or null reference text gives an empty list without calling INSTANCE.
   */
  private static Collection<PsiElement> getMainModules(@NotNull PsiElement context) {
    String text = getReferenceModuleText(context);
    if (StringUtil.isEmpty(text)) {
      return ContainerUtil.emptyList();
    }

    return INSTANCE.calculateMainModules(context, text);
  }

  @NotNull
  protected Collection<PsiElement> calculateMainModules(@NotNull PsiElement context, @NotNull String quotedString) {
    return getMostPriorityModules(context, JSStringUtil.unquoteStringLiteralValue(quotedString, false), false);
  }

  @NotNull
  public static Collection<PsiElement> getMostPriorityModules(@NotNull PsiElement context, @NotNull final PsiReference[] references) {
    final Set<PsiElement> results = new THashSet<PsiElement>();
    int maxWeight = Integer.MIN_VALUE;
    for (PsiReference reference : references) {
      final int weight = getReferenceWeight(reference);
      // A reference of equal weight is still processed, so modules from equally weighted
      // references accumulate.
      if (maxWeight > weight && results.size() > 0) {
        continue;
      }

      final Collection<PsiElement> currentResults = JSModuleReferenceContributor.resolveModuleReference(reference);
      if (currentResults.size() == 0) {
        continue;
      }
      String[] extensions = getExtensions(context);

      for (PsiElement result : currentResults) {
        PsiElement current = getModuleForPsiElement(extensions, result);
        if (current != null && isValidModule(context, current)) {
          if (weight > maxWeight) {
            results.clear();
            maxWeight = weight;
          }
          results.add(current);
        }
      }
    }

    return results;
  }

  @NotNull
  public static Collection<PsiElement> getMostPriorityModules(@NotNull final PsiElement context,
                                                              @NotNull final String path,
                                                              final boolean isCommonJS) {
    final Set<PsiElement> results = new THashSet<PsiElement>();
    final String[] extensions = getExtensions(context);
    final Set<PsiElement> invalidResults = new THashSet<PsiElement>();
    int maxWeight = Integer.MIN_VALUE;

    for (final JSModuleReferenceContributor contributor: JSModuleReferenceContributor.EP_NAME.getExtensions()) {
      if (!contributor.isApplicable(context)) {
        continue;
      }

      final Collection<PsiElement> elements = contributor.resolveReferences(context, path, isCommonJS);
      final int weight = contributor.getDefaultWeight();
      if (elements.isEmpty() || weight < maxWeight) {
        continue;
      }

      for (final PsiElement result: elements) {
        PsiElement current = getModuleForPsiElement(extensions, result);
        if (current != null) {
          final boolean isValid = isValidModule(context, current);
          if (isValid) {
            if (weight > maxWeight) {
              results.clear();
              maxWeight = weight;
            }
            results.add(current);
          } else {
            invalidResults.add(current);
          }
        }
      }
    }

    // Falls back to the inaccessible modules, so a caller still gets a target when the only
    // matches are not accessible.
    return results.isEmpty() ? invalidResults : results;
  }

  @NotNull
  private static String[] getExtensions(@NotNull PsiElement context) {
    // The order of this array decides which index file findIndexFile prefers.
    return DialectDetector.isTypeScript(context) ? TypeScriptUtil.TYPESCRIPT_EXTENSIONS : JSFileReference.IMPLICIT_EXTENSIONS;
  }

  @Nullable
  public static PsiElement getModuleForPsiElement(@NotNull String[] extensions, @NotNull PsiElement result) {
    PsiElement current = null;
    if (result instanceof PsiFileSystemItem && ((PsiFileSystemItem)result).isDirectory()) {
      PsiFile file = findIndexFile(extensions, (PsiFileSystemItem)result);
      if (file != null) {
        current = file;
      }
    }
    else {
      current = findModule(result);
    }

    return current;
  }

  /**
   * Only a TypeScript module seen from a TypeScript context is checked, against the TypeScript
   * config service's accessibility. Every other pair counts as valid.
   */
  private static boolean isValidModule(@NotNull PsiElement context, @NotNull PsiElement module) {
    if (DialectDetector.isTypeScript(context) && module instanceof TypeScriptModule) {
      return TypeScriptConfigService.Provider.isAccessible(context, module);
    }

    return true;
  }

  /**
   * References of other kinds weigh 0.
   */
  private static int getReferenceWeight(@NotNull PsiReference reference) {
    if (reference instanceof JSModuleBaseReference) {
      return ((JSModuleBaseReference)reference).getWeight();
    }

    return 0;
  }

  /**
   * The first handler that returns non-null wins, in the order getIndexingHandlers gives. When no
   * handler returns a module, the element itself is returned.
   */
  private static PsiElement findModule(PsiElement result) {
    FrameworkIndexingHandler[] handlers = FrameworkIndexingHandler.getIndexingHandlers().toArray(new FrameworkIndexingHandler[0]);
    for (FrameworkIndexingHandler handler : handlers) {
      PsiElement processed = handler.findModule(result);
      if (processed != null) {
        return processed;
      }
    }
    return result;
  }

  /**
   * Looks only at direct children named "index" plus each extension, in array order, and returns
   * the first that exists. For example, if the extensions are ".ts" and then ".js" and both index
   * files exist, index.ts is returned. Gives null when the item has no virtual file or no child
   * matches.
   */
  public static PsiFile findIndexFile(@NotNull String[] extensions, @NotNull PsiFileSystemItem result) {
    final VirtualFile virtualFile = result.getVirtualFile();
    PsiFile file;
    if (virtualFile != null) {
      for (String ext : extensions) {
        final VirtualFile indexFile = virtualFile.findChild("index" + ext);

        if (indexFile != null) {
          file = result.getManager().findFile(indexFile);
          return file;
        }
      }
    }

    return null;
  }

  @NotNull
  public static Collection<PsiElement> mergeWithAugmentations(PsiElement context, Collection<PsiElement> modules) {
    Collection<PsiElement> augmentations = TypeScriptAugmentationUtil.getAugmentations(context, modules);
    if (augmentations.isEmpty()) {
      return modules;
    }

    ArrayList<PsiElement> result = ContainerUtil.newArrayList(modules);
    result.addAll(augmentations);
    return result;
  }

  /**
   * Goes through INSTANCE, so a replaced instance can change how these references are built.
   */
  public static PsiReference[] calcImportExportFromClauseReferences(@NotNull PsiElement element, @Nullable PsiReferenceProvider simpleReferencesPathProvider) {
    return INSTANCE.calcImportExportFromClauseReferencesImpl(element, simpleReferencesPathProvider);
  }

  @NotNull
  protected PsiReference[] calcImportExportFromClauseReferencesImpl(@NotNull PsiElement element, @Nullable PsiReferenceProvider simpleReferencesPathProvider) {
    final Pair<String, PsiElement> pair = JSPsiImplUtils.getChildStringLiteralWithText(element);
    if (pair == null) {
      return PsiReference.EMPTY_ARRAY;
    }

    final PsiElement literalExpression = pair.second;
    final String quotedText = pair.first;
    // The added 1 skips the opening quote, so the references cover the unquoted text starting at
    // the literal's offset inside its parent.
    return createImportExportFromClauseReferences(element, literalExpression.getStartOffsetInParent() + 1, quotedText, simpleReferencesPathProvider);
  }

  @Nullable
  public static String getShortestPathInContexts(@Nullable final VirtualFile dstVFile, @NotNull final Collection<VirtualFile> contexts, final boolean skipParent) {
    if (dstVFile == null || contexts.size() == 0) return null;
    String path = null;
    String parentDirPath = null;

    for (final VirtualFile contextFile : contexts) {
      if (VfsUtilCore.isAncestor(contextFile, dstVFile, true)) {
        String candidate = VfsUtilCore.getRelativePath(dstVFile, contextFile, '/');
        if (StringUtil.isEmpty(candidate)) continue;

        if (skipParent && contextFile.equals(dstVFile.getParent())) {
          parentDirPath = candidate;
        }
        else {
          path = path == null || path.length() > candidate.length() ? candidate : path;
        }
      }
    }
    return path == null ? parentDirPath : path;
  }

  /** The first of the extensions the name ends with (ignoring case), or null. */
  @Nullable
  public static String findExtension(@Nullable CharSequence name, String @NotNull [] extensions) {
    return JSFileReference.findExtension(name, extensions);
  }

  /** Whether the module path is relative to the importing file: {@code .}, {@code ..} or a path starting with {@code ./} or {@code ../}. */
  public static boolean isRelative(@NotNull String path) {
    return path.equals(".") || path.equals("..") || startWithLocalPrefix(path);
  }

  /**
   * The file URL prefix a module path starts with ("file://" or a bare "file:"), to be cut off before the path is
   * resolved as a local path, or null when the path has none.
   */
  public static @Nullable String findFileUrlPrefix(@NotNull String path) {
    if (path.startsWith("file://")) return "file://";
    return path.startsWith("file:") ? "file:" : null;
  }

  /**
   * Only the slash forms match, so a bare "." or ".." returns false here; isRelative adds those
   * two cases.
   */
  public static boolean startWithLocalPrefix(@NotNull String text) {
    return text.startsWith("./") || text.startsWith("../");
  }

  @NotNull
  public static String getNodeModuleName(@NotNull String text) {
    String path = JSStringUtil.unquoteStringLiteralValue(text.trim(), false);

    if (startWithLocalPrefix(path)) {
      return path;
    }

    final String[] strings = path.split("/");
    // A lone segment such as "@scope" is returned as it is. A path made only of slashes splits
    // into no segments at all and gives "".
    if (strings.length > 1) {
      if (strings[0].startsWith("@")) {
        return strings[0] + "/" + strings[1];  // node_modules package with scope
      }
      else {
        return strings[0];
      }
    }

    return strings.length == 0 ? "" : strings[0];
  }

  @NotNull
  public static PsiReferenceProvider getSimpleReferencesPathProvider(@NotNull String[] extensions) {
    PsiReferenceProvider provider = new PsiReferenceProvider() {
      @NotNull
      @Override
      public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        if (element instanceof JsonStringLiteral) {
          VirtualFile file = PsiUtilCore.getVirtualFile(element);
          final boolean isCaseSensitive = file == null ? SystemInfo.isFileSystemCaseSensitive : file.getFileSystem()
            .isCaseSensitive();

          FileReferenceSet referenceSet = new FileReferenceSet(((JsonStringLiteral)element).getValue(), element, 1, null, isCaseSensitive) {

            @Override
            protected boolean isSoft() {
              // Soft, so an unresolved path is not reported as an error.
              return true;
            }

            public FileReference createFileReference(TextRange range, int index, String text) {
              return new JSFileReference(text, index, range, this, extensions) {
                @Override
                protected boolean isAllowFolders() {
                  return true;
                }

                @Override
                public String[] getImplicitExtensions() {
                  return extensions;
                }
              };
            }
          };

          return referenceSet.getAllReferences();
        }

        return PsiReference.EMPTY_ARRAY;
      }
    };
    return provider;
  }

  public static boolean isAcceptableNodeModulesPackageName(@NotNull String moduleName) {
    if (startWithLocalPrefix(moduleName)) {
      return false;
    }
    if (StringUtil.isEmptyOrSpaces(moduleName)) {
      return false;
    }
    boolean haveNamePartInWord = false;
    for (int i = 0; i < moduleName.length(); i++) {
      final char ch = moduleName.charAt(i);
      if (ch == '@' && i > 0) {
        return false;
      }
      boolean namePart = Character.isLetterOrDigit(ch) || ch == '_' || ch == '-' || ch == '@';
      haveNamePartInWord |= namePart;
      if (namePart || ch == '.' || ch == '/') {
        continue;
      }
      else {
        return false;
      }
    }
    return haveNamePartInWord;
  }

  /** The implicit extension (with its dot) the file name or path ends with, or null when it ends with none. */
  /** The path without the extension at its end; the path itself when it does not end with it. */
  public static @NotNull String trimExistingExtension(@NotNull String path, @NotNull String extension) {
    // Compares case-sensitively, so ("a.d.ts", ".ts") gives "a.d" but ("a.TS", ".ts") returns the
    // path unchanged.
    return path.endsWith(extension) ? path.substring(0, path.length() - extension.length()) : path;
  }

  /**
   * Delegates to JSFileReference, whose implicit extension list is also the non-TypeScript choice
   * in getExtensions.
   */
  public static @Nullable String findImplicitExtension(@Nullable String name) {
    return JSFileReference.findImplicitExtension(name);
  }
}
