/*
 * Supplies import candidates by reusing imports already written elsewhere in the project, found
 * through the stub index of import declaration parts under a project-imports scope.
 * processCandidates looks up parts by reference name and keeps only those matching the place's
 * import context. It also keeps only those whose from-clause is a non-relative module that
 * resolves into node_modules, a remote modules library or a global TypeScript types directory.
 * Each surviving part becomes an ES6FixedImportCandidate with a fixed priority of 3. getNames
 * lists the index keys in the same scope, filtered by the caller's predicate.
 */
package com.intellij.lang.javascript.modules.imports.providers;

import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.frameworks.modules.JSUrlImportsUtil;
import com.intellij.lang.javascript.modules.JSImportPlaceInfo;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.javascript.modules.imports.ES6FixedImportCandidate;
import com.intellij.lang.javascript.modules.imports.JSImportCandidate;
import com.intellij.lang.javascript.modules.imports.JSImportCandidatesBase;
import com.intellij.lang.javascript.modules.imports.JSImportExportType;
import com.intellij.lang.javascript.psi.stubs.ES6ImportDeclarationPartIndex;
import com.intellij.lang.typescript.library.download.TypeScriptDefinitionFilesDirectory;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.CommonProcessors;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides import candidates from existing ES6 imports found in the import declaration part stub index.
 */
public class ES6ExistingImportsCandidatesProvider extends JSImportCandidatesBase {

  /**
   * Holds whichever of the two global type-definition directories exist; isGlobalTypes checks
   * files against them.
   */
  private final @NotNull List<VirtualFile> myGlobalTypesDirectories = new ArrayList<>();
  /**
   * Used by both the name listing and the candidate lookup, so names offered by getNames are the
   * ones getProjectImports can find.
   */
  private final @NotNull GlobalSearchScope myProjectImportsScope;

  public ES6ExistingImportsCandidatesProvider(@NotNull JSImportPlaceInfo placeInfo) {
    super(placeInfo);
    ContainerUtil.addIfNotNull(myGlobalTypesDirectories, TypeScriptDefinitionFilesDirectory.getGlobalTypesDirectory());
    ContainerUtil.addIfNotNull(myGlobalTypesDirectories, TypeScriptDefinitionFilesDirectory.getGlobalAutoDownloadTypesDirectory());
    myProjectImportsScope = createProjectImportsScope(placeInfo, getStructureModuleRoot(placeInfo));
  }


  @Override
  public void processCandidates(@NotNull String ref, @NotNull JSCandidatesProcessor processor) {
    List<JSImportCandidate> existingImports = getProjectImports(ref);
    existingImports.forEach(processor::processCandidate);
  }

  @Override
  public @NotNull Set<String> getNames(@NotNull Predicate<? super String> keyFilter) {
    final HashSet<String> keys = new HashSet<>();
    // processAll keeps iterating over every key; the filter only decides which keys are collected.
    StubIndex.getInstance().processAllKeys(ES6ImportDeclarationPartIndex.KEY, CommonProcessors.processAll(key -> {
      if (keyFilter.test(key)) {
        keys.add(key);
      }
    }), myProjectImportsScope);
    return keys;
  }

  @SuppressWarnings("SpellCheckingInspection")
  private @NotNull List<JSImportCandidate> getProjectImports(@NotNull String referenceName) {
    PsiElement node = myPlaceInfo.getPlace();
    Collection<ES6ImportExportDeclarationPart> declarationParts =
      StubIndex.getElements(ES6ImportDeclarationPartIndex.KEY,
                            referenceName, node.getProject(), myProjectImportsScope, ES6ImportExportDeclarationPart.class);
    // Returns early so an index miss allocates no dedup set or list.
    if (declarationParts.size() == 0) return Collections.emptyList();
    SmartList<JSImportCandidate> candidates = new SmartList<>();
    // Records each (import kind, unquoted module) pair so only the first declaration seen for it
    // is considered; later ones are skipped.
    Set<Pair<JSImportExportType, String>> processedPairs = new HashSet<>();
    // A SPECIFIER context excludes default bindings and a BINDING context excludes specifiers; any
    // other context keeps both kinds.
    boolean noBindings = myPlaceInfo.importContext() == JSImportPlaceInfo.ImportContext.SPECIFIER;
    boolean noSpecifiers = myPlaceInfo.importContext() == JSImportPlaceInfo.ImportContext.BINDING;
    for (ES6ImportExportDeclarationPart part : declarationParts) {
      final ES6ImportExportDeclaration declaration = part.getDeclaration();
      boolean isBinding = part instanceof ES6ImportedBinding;
      // For example, in a SPECIFIER context an ES6ImportedBinding part is skipped, while a
      // specifier part goes on.
      if (isBinding ? noBindings : noSpecifiers) continue;
      final JSImportExportType importType =
        isBinding ? ES6ImportPsiUtil.ImportExportType.DEFAULT : ES6ImportPsiUtil.ImportExportType.SPECIFIER;
      final String moduleName = getModuleNameFromDeclaration(declaration, importType, processedPairs);
      if (moduleName == null) continue;

      ContainerUtil.addIfNotNull(candidates, createImportCandidateForPart(referenceName, part, importType, moduleName));
    }
    return candidates;
  }

  @Contract("null,_,_->null")
  private @Nullable String getModuleNameFromDeclaration(@Nullable ES6ImportExportDeclaration declaration,
                                                        @NotNull JSImportExportType type,
                                                        @NotNull Set<Pair<JSImportExportType, String>> processedPairs) {
    // A null declaration or a declaration without a from-clause gives no module name.
    final ES6FromClause fromClause = declaration != null ? declaration.getFromClause() : null;
    if (fromClause == null) return null;
    final String moduleName = fromClause.getReferenceText();
    if (moduleName == null) return null;
    String unquoted = StringUtil.unquoteString(moduleName);
    // Dedup happens on the unquoted text, so 'lib' and "lib" count as one module, and it runs
    // before the relative and resolve checks.
    if (!processedPairs.add(Pair.create(type, unquoted))) return null;
    // Relative paths are dropped, since they point at project files rather than a package.
    if (JSFileReferencesUtil.isRelative(unquoted)) return null;

    final Collection<PsiElement> elements = fromClause.resolveReferencedElements();
    if (elements.size() == 0) {
      return null;
    }

    // only the first resolved element is needed to find the containing file
    final PsiElement element = ContainerUtil.getFirstItem(elements);
    final VirtualFile file = PsiUtilCore.getVirtualFile(element);
    if (file == null) return null;

    // Only modules resolving into node_modules, a remote modules library or a global types
    // directory qualify; the returned name may still be quoted and is unquoted when the candidate
    // is built.
    if (NodeModuleUtil.hasNodeModulesDirInPath(file, null) || JSUrlImportsUtil.isInRemoteModulesLibrary(file) || isGlobalTypes(file)) {
      return moduleName;
    }
    else {
      return null;
    }
  }

  private boolean isGlobalTypes(@NotNull VirtualFile file) {
    for (VirtualFile globalDirectory : myGlobalTypesDirectories) {
      // The strict flag means a global directory itself does not count as its own descendant.
      if (VfsUtilCore.isAncestor(globalDirectory, file, true)) {
        return true;
      }
    }
    return false;
  }

  private @Nullable JSImportCandidate createImportCandidateForPart(@NotNull String referenceName,
                                                                   @NotNull ES6ImportExportDeclarationPart element,
                                                                   @NotNull JSImportExportType type, @NotNull String moduleName) {

    PsiElement node = myPlaceInfo.getPlace();
    // expandElementAndFilter yields an optional element; when it is empty, the method returns null
    // and the caller adds nothing.
    return ES6ExportedCandidatesProvider
      .expandElementAndFilter(element, myPlaceInfo)
      .map(jsElement -> new ES6FixedImportCandidate(referenceName, jsElement, node, type,
                                                    StringUtil.unquoteString(moduleName)) {
        @Override
        public int getPriority() {
          // Every candidate from this provider reports the same priority, whatever its module or
          // kind.
          return 3;
        }
      })
      .orElse(null);
  }

  /**
   * Builds a new provider per place, which repeats the directory lookups and scope creation each
   * time.
   */
  public static class MyFactory implements JSImportCandidatesProvider.CandidatesFactory {
    @Override
    public @Nullable JSImportCandidatesProvider createProvider(@NotNull JSImportPlaceInfo placeInfo) {
      return new ES6ExistingImportsCandidatesProvider(placeInfo);
    }
  }

}
