/*
 * Resolves JavaScript and TypeScript module specifiers, such as import/export from clauses,
 * external module references and JSON strings, to files, directories or modules, and builds the
 * references for them. Plain resolution goes to a cache obtained per project. The ranking helpers
 * keep only results from the highest-weight source, turn directories into their index files, let
 * framework handlers substitute modules, and drop TypeScript modules that the config service calls
 * inaccessible. Path helpers find shortest relative paths, pull out package names and check
 * node_modules names. The replaceable INSTANCE lets calcImportExportFromClauseReferences reach an
 * overridable implementation.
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
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSModuleReferenceContributor;
import com.intellij.lang.typescript.psi.TypeScriptExternalModuleReference;
import com.intellij.lang.typescript.resolve.TypeScriptAugmentationUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ProcessingContext;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utils for checking external/internal modules
 */
public class JSFileReferencesUtil {

  /**
   * Volatile so a replacement installed through setInstance is seen by every thread that later
   * calls calcImportExportFromClauseReferences, which dispatches through this field.
   */
  static volatile JSFileReferencesUtil INSTANCE = new JSFileReferencesUtil();

  /**
   * Replaces the shared instance for all callers, so a subclass overriding
   * calcImportExportFromClauseReferencesImpl or calculateMainModules takes effect globally.
   */
  public static void setInstance(@NotNull JSFileReferencesUtil util) {
    INSTANCE = util;
  }

  @NotNull
  public static Collection<PsiElement> resolveModuleReferences(@NotNull PsiElement referenceOwner) {
    final Collection<PsiElement> baseDirs =
      JSFileReferenceCache.getInstance(referenceOwner.getProject()).resolveModuleReferences(referenceOwner);
    return baseDirs;
  }

  @NotNull
  public static Collection<PsiElement> resolveModuleReference(@Nullable final PsiElement scope, @NotNull String refText) {
    // A null scope short-circuits to an empty list instead of reaching the per-project cache.
    if (scope == null) {
      return Collections.emptyList();
    }
    return JSFileReferenceCache.getInstance(scope.getProject()).resolveModuleReference(scope, refText);
  }

  @Nullable
  public static String getReferenceModuleText(@NotNull PsiElement element) {
    // Literal expressions return their raw source text, quotes included, while the other supported
    // kinds return the reference text their own element reports; any other element gives null.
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
    else {
      return null;
    }
  }

  public static PsiReference[] createImportExportFromClauseReferences(@NotNull PsiElement host,
                                                                      int offset,
                                                                      @NotNull String quoted,
                                                                      @Nullable PsiReferenceProvider provider) {
    // The value is unquoted before handing it to the contributor, and offset must point at where
    // that unquoted text starts inside host.
    return JSModuleReferenceContributor.getReferences(JSStringUtil.unquoteStringLiteralValue(quoted), host, offset, provider, false);
  }

  public static boolean isLibraryElement(@NotNull PsiElement context) {
    // In dumb mode the project file index cannot be queried, so every element counts as
    // non-library until indexing finishes.
    if (DumbService.isDumb(context.getProject())) {
      //avoid index access in dumb mode
      return false;
    }
    final ProjectFileIndex projectFileIndex = ProjectRootManager.getInstance(context.getProject()).getFileIndex();
    final VirtualFile vFile = PsiUtilCore.getVirtualFile(context);
    // Elements with no backing virtual file, for example in-memory ones, are never treated as
    // library code.
    return vFile != null && projectFileIndex.isInLibrary(vFile);
  }

  /**
   * @param context current context for resolve
   * @return the most priority modules for the unquoted path (not CommonJS)
   */
  @NotNull
  protected Collection<PsiElement> calculateMainModules(@NotNull PsiElement context, @NotNull String unquotedString) {
    // Always resolves in non-CommonJS mode; subclasses installed through setInstance can override
    // this.
    return getMostPriorityModules(context, unquotedString, false);
  }

  @NotNull
  public static Collection<PsiElement> getMostPriorityModules(@NotNull PsiElement context, @NotNull PsiReference[] references) {
    final Set<PsiElement> results = new THashSet<>();
    int maxWeight = Integer.MIN_VALUE;
    for (PsiReference ref : references) {
      int weight = getReferenceWeight(ref);
      // A lower-weight reference is skipped only once something has been collected. maxWeight
      // changes only when a valid module is added, so a heavier reference that yields no valid
      // module does not discard earlier results. Example: weights 1 then 3, where the first gives
      // A and the second gives B, end with {B}; if the second gives only invalid modules, {A}
      // remains.
      if (maxWeight > weight && results.size() > 0) {
        continue;
      }
      final Collection<PsiElement> currentResults = JSModuleReferenceContributor.resolveModuleReference(ref);
      if (currentResults.size() == 0) continue;
      String[] extensions = getExtensions(context);
      for (PsiElement result : currentResults) {
        PsiElement current = getModuleForPsiElement(extensions, result);
        if (current == null || !isValidModule(context, current)) {
          continue;
        }
        if (weight > maxWeight) {
          results.clear();
          maxWeight = weight;
        }
        results.add(current);
      }
    }
    return results;
  }

  @NotNull
  public static Collection<PsiElement> getMostPriorityModules(@NotNull PsiElement context, @NotNull String path, boolean isCommonJS) {
    Set<PsiElement> results = new THashSet<>();

    String[] extensions = getExtensions(context);
    Set<PsiElement> invalidResults = new THashSet<>();

    int maxWeight = Integer.MIN_VALUE;
    for (JSModuleReferenceContributor contributor : JSModuleReferenceContributor.getSortedExtensions()) {
      if (!contributor.isApplicable(context)) continue;
      final int weight = contributor.getDefaultWeight();
      // Only strictly lower weights are skipped, so contributors tied with the current best still
      // add their modules.
      if (weight < maxWeight) continue;

      final Collection<PsiElement> resultElements = contributor.resolveReferences(context, path, isCommonJS);
      if (resultElements.isEmpty()) continue;

      for (PsiElement result : resultElements) {
        PsiElement module = getModuleForPsiElement(extensions, result);
        if (module == null) continue;

        boolean validModule = isValidModule(context, module);
        if (validModule) {
          if (weight > maxWeight) {
            results.clear();
            maxWeight = weight;
          }
          results.add(module);
        }
        else {
          invalidResults.add(module);
        }
      }
    }
    return results.isEmpty() ? invalidResults : results;
  }

  @NotNull
  private static String[] getExtensions(@NotNull PsiElement context) {
    // The extension list decides which index file names a directory is probed for.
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

  private static boolean isValidModule(@NotNull PsiElement context, @NotNull PsiElement module) {
    // Non-TypeScript contexts accept every module. In a TypeScript context only TypeScriptModule
    // instances are checked against the config service; plain files always pass.
    return !DialectDetector.isTypeScript(context) || !(module instanceof TypeScriptModule) ||
           TypeScriptConfigService.Provider.isAccessible(context, module);
  }

  private static int getReferenceWeight(@NotNull PsiReference reference) {
    // References that are not JSModuleBaseReference all weigh 0.
    return reference instanceof JSModuleBaseReference ? ((JSModuleBaseReference)reference).getWeight() : 0;
  }

  private static PsiElement findModule(PsiElement result) {
    // The first handler that returns a module wins; if none does, the element itself stands as the
    // module.
    for (FrameworkIndexingHandler handler : FrameworkIndexingHandler.getIndexingHandlers()) {
      final PsiElement module = handler.findModule(result);
      if (module != null) return module;
    }
    return result;
  }

  /**
   * Find index file ("index" + extension) in directory.
   *
   * @param extensions extensions to try, in order
   * @param result     current directory
   * @return index file or null
   */
  @Nullable
  public static PsiFile findIndexFile(@NotNull String[] extensions, @NotNull PsiFileSystemItem result) {
    // A directory with no virtual file yields null, because findIndexVirtualFile accepts null.
    VirtualFile vFile = result.getVirtualFile();
    final VirtualFile vFileInner = findIndexVirtualFile(extensions, vFile);
    return vFileInner == null ? null : result.getManager().findFile(vFileInner);
  }

  /**
   * Get index file for virtual directory
   */
  @Nullable
  public static VirtualFile findIndexVirtualFile(@NotNull String[] extensions, @Nullable VirtualFile vFile) {
    if (vFile != null) {
      for (String extension : extensions) {
        // Extensions are tried in array order and the first existing child wins. For example, with
        // {".ts", ".js"} a directory holding both index.ts and index.js resolves to index.ts.
        VirtualFile vFileInner = vFile.findChild("index" + extension);
        if (vFileInner != null) {
          return vFileInner;
        }
      }
    }
    return null;
  }

  @NotNull
  public static Collection<PsiElement> mergeWithAugmentations(PsiElement context, Collection<PsiElement> modules) {
    Collection<PsiElement> augmentations = TypeScriptAugmentationUtil.getAugmentations(context, modules);
    // When nothing augments the modules, the same collection instance is returned. Otherwise a new
    // list holds the modules followed by their augmentations.
    if (augmentations.isEmpty()) return modules;

    ArrayList<PsiElement> result = new ArrayList<>(modules);
    result.addAll(augmentations);
    return result;
  }

  /**
   * Calculate file references for element.
   * @param element element whose child string literal is used for calculation
   * @return array of references for index files and for file
   */
  public static PsiReference[] calcImportExportFromClauseReferences(@NotNull PsiElement element, @Nullable PsiReferenceProvider provider) {
    return INSTANCE.calcImportExportFromClauseReferencesImpl(element, provider);
  }

  /**
   * Calculate file references for element.
   * @param element element whose child string literal is used for calculation
   * @return array of references for index files and for file
   */
  @NotNull
  protected PsiReference[] calcImportExportFromClauseReferencesImpl(@NotNull PsiElement element,
                                                                    @Nullable PsiReferenceProvider provider) {
    final Pair<String, PsiElement> result = JSPsiImplUtils.getChildStringLiteralWithText(element);
    // Elements with no child string literal get no references.
    if (result == null) return PsiReference.EMPTY_ARRAY;

    PsiElement literalExpression = result.second;
    String quotedText = result.first;

    // The literal's offset in its parent plus one skips the opening quote, so reference ranges
    // line up with the unquoted text passed on.
    return JSFileReferencesUtil.createImportExportFromClauseReferences(element,
                                                                       literalExpression.getStartOffsetInParent() + 1,
                                                                       quotedText, provider);
  }

  /**
   * @param dstVFile path for calculate
   * @param contexts it`s source for relative path
   * @param skipParent use the path relative to the direct parent of dstVFile only as a fallback
   * @return shortest relative path to dstVFile from the contexts that are its strict ancestors
   */
  @Nullable
  public static String getShortestPathInContexts(@Nullable VirtualFile dstVFile, @NotNull Collection<? extends VirtualFile> contexts, boolean skipParent) {
    // A null target or an empty context collection gives null immediately.
    if (dstVFile == null || contexts.size() == 0) return null;

    String path = null;
    String parentGrandPath = null;
    for (VirtualFile context : contexts) {
      VirtualFile contextFile = context;
      // The strict check excludes a context equal to dstVFile itself.
      boolean ancestor = VfsUtilCore.isAncestor(contextFile, dstVFile, true);
      if (ancestor) {
        String relativePath = VfsUtilCore.getRelativePath(dstVFile, contextFile, '/');
        // Empty relative paths are skipped so they can never be chosen as shortest.
        if (StringUtil.isEmpty(relativePath)) {
          continue;
        }
        // With skipParent, the path from the direct parent is held aside and used only if no other
        // ancestor gives one. Example: for /p/src/a/b.js with contexts /p/src/a and /p/src,
        // skipParent true gives "a/b.js", and false gives "b.js".
        if (skipParent && contextFile.equals(dstVFile.getParent())) {
          parentGrandPath = relativePath;
        }
        else {
          // Keeps the shorter path; on equal length the earlier context's path stays.
          path = (path == null || path.length() > relativePath.length()) ? relativePath : path;
        }
      }
    }
    return path == null ? parentGrandPath : path;
  }

  public static boolean startWithLocalPrefix(@NotNull String text) {
    // Only "./" and "../" prefixes count as local, so "." or ".." alone and absolute paths do not.
    return text.startsWith("./") || text.startsWith("../");
  }

  @NotNull
  public static String getNodeModuleName(@NotNull final String text) {
    // Text is trimmed and unquoted first; local paths come back whole rather than reduced to a
    // package name.
    String path = JSStringUtil.unquoteStringLiteralValue(text.trim());
    if (startWithLocalPrefix(path)) {
      return path;
    }

    // Example: "@angular/core/testing" gives "@angular/core", "lodash/fp" gives "lodash", and
    // "@scope" alone gives "@scope". A path made only of slashes splits to an empty array and
    // yields "".
    String[] strings = path.split("/");
    if (strings.length > 1) {
      //org name like @angular
      if (strings[0].startsWith("@")) {
        return strings[0] + "/" + strings[1];
      }
      return strings[0];
    }
    return strings.length == 0 ? "" : strings[0];
  }

  @NotNull
  public static PsiReferenceProvider getSimpleReferencesPathProvider(@NotNull final String[] extensions) {
    return new PsiReferenceProvider() {

      @NotNull
      @Override
      public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        // Only JSON string literals get references; every other element gets an empty array.
        if (element instanceof JsonStringLiteral) {
          final boolean isCaseSensitive = isCaseSensitive(element);
          String moduleName = ((JsonStringLiteral)element).getValue();

          // Start offset 1 skips the JSON opening quote. Soft references are not reported as
          // errors when they fail to resolve.
          FileReferenceSet set = new FileReferenceSet(moduleName, element, 1, null, isCaseSensitive) {
            @Override
            protected boolean isSoft() {
              return true;
            }

            // Each path segment becomes a JSFileReference that may resolve to folders and tries
            // the provider's extensions as implicit ones.
            public FileReference createFileReference(final TextRange range, final int index, final String text) {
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
          return set.getAllReferences();
        }

        return PsiReference.EMPTY_ARRAY;
      }
    };
  }

  public static boolean isAcceptableNodeModulesPackageName(@NotNull String moduleName) {
    if (startWithLocalPrefix(moduleName)) return false;
    // Blank names are rejected after the local-prefix check, so "./x" and "  " both fail.
    if (StringUtil.isEmptyOrSpaces(moduleName)) return false;

    boolean haveNamePartInWord = false;
    for (int i = 0; i < moduleName.length(); i++) {
      char ch = moduleName.charAt(i);
      // '@' is allowed only as the first character, so "@types/node" passes but "a@b" fails.
      if (ch == '@' && i > 0) return false;

      boolean namePart = Character.isLetterOrDigit(ch) || ch == '_' || ch == '-' || ch == '@';
      haveNamePartInWord |= namePart;

      // Apart from name characters, only '.' and '/' are tolerated; a space or any other symbol
      // rejects the name.
      if (namePart || ch == '.' || ch == '/') continue;
      return false;
    }

    // At least one name character is required, so names made only of dots and slashes, such as
    // "..." or "/", are rejected.
    return haveNamePartInWord;
  }

  public static boolean isCaseSensitive(@NotNull PsiElement context) {
    final VirtualFile f = PsiUtilCore.getVirtualFile(context);
    // Without a virtual file, the operating system's file-system case sensitivity decides;
    // otherwise the file's own file system does.
    return f == null ? SystemInfo.isFileSystemCaseSensitive : f.getFileSystem().isCaseSensitive();
  }
}
