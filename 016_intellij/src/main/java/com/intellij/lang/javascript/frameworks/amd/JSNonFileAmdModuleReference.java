/*
 * Resolves an AMD module name in a string literal without treating it as a file path. It reads
 * path-alias maps stored per file in a custom index and keeps hits only from the alias files the
 * comparison ranks closest to the referencing file. Each alias maps to a .js file found relative
 * to the HTML pages that include the alias file, or to their data-main script's folder. Implicit
 * elements that declare AMD module names are then added. Results are cached through ResolveCache
 * using the shared static resolver, and completion offers no variants.
 */
package com.intellij.lang.javascript.frameworks.amd;

import com.intellij.ide.highlighter.HtmlFileType;
import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.lang.javascript.index.JSCustomSingleEntriesIndex;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiPolyVariantReferenceBase;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.include.FileIncludeManager;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.ArrayUtil;
import com.intellij.util.SmartList;
import com.intellij.util.indexing.FileBasedIndex;

import gnu.trove.THashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class JSNonFileAmdModuleReference extends PsiPolyVariantReferenceBase<JSLiteralExpression> implements JSModuleBaseReference {
  /**
   * The resolver holds no state, so one instance serves every reference; on a cache miss it just
   * calls resolveInner.
   */
  private static final ResolveCache.PolyVariantResolver<JSNonFileAmdModuleReference> MY_RESOLVER =
    new ResolveCache.PolyVariantResolver<JSNonFileAmdModuleReference>() {
      @NotNull
      public ResolveResult[] resolve(@NotNull final JSNonFileAmdModuleReference ref, final boolean incompleteCode) {
        return ref.resolveInner();
      }
    };

  public JSNonFileAmdModuleReference(@NotNull final JSLiteralExpression element) {
    // Passing true marks the reference as soft.
    super(element, true);
  }

  @Override
  @NotNull
  public final ResolveResult[] multiResolve(boolean incompleteCode) {
    // Caching keeps the index scans and file lookups in resolveInner from running on every resolve
    // request.
    return ResolveCache.getInstance(getElement().getProject()).resolveWithCaching(this, MY_RESOLVER, true, false);
  }

  private ResolveResult[] resolveInner() {
    final String name = JSAmdPsiUtil.unifyModuleName((JSLiteralExpression)myElement);
    final PsiElement element = getElement();
    final PsiManager manager = element.getManager();
    final GlobalSearchScope resolveScope = JSResolveUtil.getResolveScope(element);
    final VirtualFile contextVirtualFile = element.getContainingFile().getVirtualFile();

    // Gathers every alias-map value in scope, keyed by the file that declared it. The processor
    // returns true so the scan covers all files; if one file has several values, only the last one
    // stays.
    final Map<VirtualFile, String> pathAliases = new THashMap<VirtualFile, String>();
    FileBasedIndex.getInstance().processValues(JSCustomSingleEntriesIndex.INDEX_ID, "js.require.path.aliases", null,
                                               new FileBasedIndex.ValueProcessor<String>() {
                                                 @Override
                                                 public boolean process(final VirtualFile file, final String value) {
                                                   pathAliases.put(file, value);
                                                   return true;
                                                 }
                                               }, resolveScope);

    final String moduleAlias = StringUtil.unquoteString(name);

    VirtualFile closest = null;
    final List<PsiElement> candidateResults = new SmartList<PsiElement>();
    // find the file that contains requested alias
    for (Map.Entry<VirtualFile, String> entry : pathAliases.entrySet()) {
      final String serializedAliasesMap = entry.getValue();
      // The substring test is a cheap filter before deserializing. A map that holds the text only
      // inside another key still gets deserialized and then misses in aliases.get.
      if (!serializedAliasesMap.contains(moduleAlias)) {
        continue;
      }

      final VirtualFile file = entry.getKey();

      // A negative comparison sets overwriteIfFound so this file's hits can replace earlier ones.
      // A positive one skips this file. Zero, or no closest file yet, lets hits add to the list.
      // closest changes only when a file actually yields a hit.
      boolean overwriteIfFound = false;
      if (closest != null) {
        final int compare = JSAmdUtil.compareClosenessesToContext(file, closest, contextVirtualFile);
        if (compare < 0) {
          overwriteIfFound = true;
        }
        else if (compare > 0) {
          continue;
        }
      }

      final Map<String, String> aliases = JSAmdIndexingHandler.deserializeMap(serializedAliasesMap);
      final String alias = aliases.get(moduleAlias);
      if (alias != null) {
        // For example, alias "lib/jquery" becomes the relative path "lib/jquery.js".
        final String path = alias + ".js"; // todo handle extensions. create a common place with extensions processing
        // lets try to check the given path against all including files of the file (html)
        final VirtualFile[] includingFilesArray =
          FileIncludeManager.getManager(element.getProject()).getIncludingFiles(file, false);

        // The alias file itself goes first so it can serve as the base page when it is HTML.
        final List<VirtualFile> includingFiles = new ArrayList<VirtualFile>(includingFilesArray.length + 1);
        includingFiles.add(file);
        includingFiles.addAll(Arrays.asList(includingFilesArray));

        for (VirtualFile includingFile : includingFiles) {
          // Only HTML pages act as bases for the relative path; other files are skipped.
          if (includingFile.getFileType() != HtmlFileType.INSTANCE) {
            continue;
          }

          // try to get "data-main" here
          final Ref<String> dataMainValue = Ref.create(null);
          FileBasedIndex.getInstance().processValues(JSCustomSingleEntriesIndex.INDEX_ID, "js.require.data.main",
                                                     includingFile, new FileBasedIndex.ValueProcessor<String>() {
              @Override
              public boolean process(final VirtualFile file, final String value) {
                dataMainValue.set(value);
                // Returning false stops the scan after the first data-main value for this page.
                return false;
              }
            }, resolveScope);

          // The base defaults to the page's folder. If data-main (with .js appended) names an
          // existing file, that file's folder is the base instead: data-main "js/app" on
          // /site/index.html gives /site/js.
          VirtualFile baseFileDir = includingFile.getParent();
          if (!dataMainValue.isNull()) {
            // calculate the dir of data-main as intial one for the final path
            final String dataMainPath = dataMainValue.get() + ".js"; // todo handle extensions
            final VirtualFile mainFilePath = includingFile.getParent().findFileByRelativePath(dataMainPath);
            if (mainFilePath != null) {
              baseFileDir = mainFilePath.getParent();
            }
          }

          // A page with no parent folder cannot anchor a relative path, so it is skipped.
          if (baseFileDir == null) continue;
          final VirtualFile referencedFile = baseFileDir.findFileByRelativePath(path);
          final PsiFile psiFile;
          if (referencedFile != null && (psiFile = manager.findFile(referencedFile)) != null) {
            // The closest value becomes the alias file that yielded the hit, and later alias files
            // are compared against it.
            closest = file;
            if (overwriteIfFound) {
              candidateResults.clear();
            }
            candidateResults.add(psiFile);
          }
        }
      }
    }

    // let's search for explicit AMD module definitions
    final Collection<JSPsiElementBase> candidates = JSClassResolver.findElementsByNameIncludingImplicit(name, resolveScope, false);
    // Implicit elements with this name that pass isAmdModuleName are added after the alias hits,
    // without any closeness filtering.
    for (JSPsiElementBase candidate : candidates) {
      if (candidate instanceof JSImplicitElement && JSAmdPsiUtil.isAmdModuleName((JSImplicitElement)candidate)) {
        candidateResults.add(candidate);
      }
    }

    // The results keep the order of candidateResults: alias-based files first, then module
    // definitions.
    if (!candidateResults.isEmpty()) {
      final ResolveResult[] results = new ResolveResult[candidateResults.size()];
      for (int i = 0; i < candidateResults.size(); i++) {
        results[i] = new PsiElementResolveResult(candidateResults.get(i));
      }
      return results;
    }

    return ResolveResult.EMPTY_ARRAY;
  }

  @Override
  @NotNull
  public Object[] getVariants() {
    // This reference supplies no completion variants.
    return ArrayUtil.EMPTY_OBJECT_ARRAY;
  }
}
