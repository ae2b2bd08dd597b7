/*
 * Finds candidate imports for an unresolved JavaScript or TypeScript reference and turns them into
 * module fix descriptors. find() runs the searches in a fixed order: hardcoded library names, the
 * resolved parent of a qualified reference, Node core modules, resolve results and index
 * candidates, files named like the reference, files the current file already imports, and finally
 * a package directory with the reference's name. Several of the later steps run only while nothing
 * has been found. Every step feeds one shared ModuleFixCreator, and its emptiness decides whether
 * the next fallback runs. For each candidate, CommonJS exports are tried before ES6 exports, and
 * myOnlyCommonJs turns off the ES6-only steps.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.javascript.nodejs.ModuleType;
import com.intellij.javascript.nodejs.NodeModuleDirectorySearchProcessor;
import com.intellij.javascript.nodejs.ResolvedModuleInfo;
import com.intellij.javascript.nodejs.library.core.NodeCoreLibraryManager;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.ecmascript6.psi.impl.JSImportPathBuilder;
import com.intellij.lang.ecmascript6.psi.impl.JSImportPathConfiguration;
import com.intellij.lang.ecmascript6.psi.impl.JSImportPathConfigurationImpl;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNamedElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeOwner;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSSymbolIndex2;
import com.intellij.lang.javascript.psi.types.evaluable.JSReferenceType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.search.DelegatingGlobalSearchScope;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processors;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeJSModulesSearcher {

  /**
   * Extensions tried by processDefaultExportsByFileNames; a reference Foo looks up Foo.js,
   * Foo.jsx, Foo.ts, Foo.coffee and Foo.csx in the resolve scope.
   */
  private static final String[] FILES_WITH_EXPORTS = {"js", "jsx", "ts", "coffee", "csx"};
  /**
   * Identifiers whose package name differs from the identifier; used only by
   * processHardcodedVariants, and only when that package directory exists under the module root.
   */
  private static final Map<String, String> HARDCODED_NAME_TO_MODULE = ContainerUtil.immutableMapBuilder()
    .put("React", "react")
    .put("PropTypes", "prop-types").build();
  /**
   * Directory from which packages are looked up by name, both for hardcoded variants and for the
   * final package-name fallback.
   */
  private final @NotNull VirtualFile myModuleRoot;
  private final @NotNull ModuleFixCreator myModuleFixCreator;
  private final @NotNull ModuleReferenceInfo myModuleReferenceInfo;
  private final @NotNull PsiElement myNode;
  /**
   * Resolve results for the reference; one predefined global among them suppresses all fixes, and
   * the valid or need-to-be-imported ones are the first candidates in processMatchingExports.
   */
  private final ResolveResult @NotNull [] myResolveResults;
  /**
   * When true, the ES6 candidate, file-name and imported-file searches are skipped and
   * node_modules association is checked in CommonJS mode.
   */
  private final boolean myOnlyCommonJs;

  public NodeJSModulesSearcher(@NotNull VirtualFile moduleRoot,
                               @NotNull ModuleReferenceInfo info,
                               @NotNull PsiElement node,
                               final ResolveResult @NotNull [] results,
                               @NotNull Set<VirtualFile> predefinedFiles, boolean onlyCommonJs) {
    myModuleReferenceInfo = info;
    myNode = node;
    myResolveResults = results;
    myModuleRoot = moduleRoot;
    myOnlyCommonJs = onlyCommonJs;
    // The creator is the single accumulator for every step, and its isEmpty result gates the
    // fallbacks, so it must exist before any search runs.
    myModuleFixCreator = new ModuleFixCreator(node.getProject(), predefinedFiles, myModuleReferenceInfo);
  }

  /**
   * Returns an empty list when the name already resolves to a predefined global, or when the
   * context name is null or empty. If the name-based search adds nothing, a package directory
   * named exactly like the reference is tried last, e.g. reference foo matches a child module foo.
   */
  public @NotNull List<JSModuleFixDescriptor> find() {
    if (hasGlobalResolvedElement()) {
      return Collections.emptyList();
    }
    final String referenceName = myModuleReferenceInfo.getContextName();
    if (StringUtil.isEmpty(referenceName)) {
      return Collections.emptyList();
    }
    processForName(referenceName);
    if (myModuleFixCreator.isEmpty()) {
      processAsNodeModuleName(referenceName);
    }
    return myModuleFixCreator.getFixDescriptors();
  }

  /**
   * Hardcoded variants are added first and are never removed by later steps. For a qualified
   * reference, a non-empty result ends the search after short module names are added. A
   * core-module hit also ends it, but without short names, because the early return skips that
   * call.
   */
  private void processForName(@NotNull final String referenceName) {
    processHardcodedVariants();
    if (myModuleReferenceInfo.getParentName() != null) {
      processVariantsForQualifiedReference(myModuleReferenceInfo);
      if (!myModuleFixCreator.isEmpty()) {
        myModuleFixCreator.addShortModulesFor(myModuleFixCreator.getFixDescriptors());
        return;
      }
    }
    if (!processCoreModule(referenceName)) return;
    processMatchingExports(referenceName);
    myModuleFixCreator.addShortModulesFor(myModuleFixCreator.getFixDescriptors());
  }

  /**
   * A directory is accepted only when its name without extension equals the reference. The
   * resulting nodejs fix uses the reference as both module name and import name.
   */
  private void processAsNodeModuleName(@NotNull String referenceName) {
    VirtualFile moduleByName = NodeModuleUtil.getProjectChildModuleByName(myNode.getProject(), myModuleRoot, referenceName);
    if (moduleByName != null && moduleByName.getNameWithoutExtension().equals(referenceName)) {
      myModuleFixCreator.addFix(new JSModuleFixDescriptor(ModuleFixCreator.ModuleType.nodejs, referenceName, moduleByName, referenceName, null));
    }
  }

  // Returns false when a core module fix has been added and no further search is needed
  private boolean processCoreModule(@NotNull String referenceName) {
    // Looks the name up in the project's Node core library, e.g. reference fs gives a nodejs fix
    // whose module name is the core file's name without extension.
    final VirtualFile virtualFile = NodeCoreLibraryManager.getInstance(myNode.getProject()).findCoreModuleFileByName(referenceName);
    if (virtualFile == null) {
      return true;
    }
    myModuleFixCreator.addFix(new JSModuleFixDescriptor(ModuleFixCreator.ModuleType.nodejs, virtualFile.getNameWithoutExtension(), virtualFile, referenceName, null));
    return false;
  }

  /**
   * Checks each resolve result; a single predefined global element is enough to make find report
   * no fixes.
   */
  public boolean hasGlobalResolvedElement() {
    for (ResolveResult result : myResolveResults) {
      final PsiElement e = result.getElement();
      if (e != null && myModuleFixCreator.isGlobalPredefinedElement(e)) {
        return true;
      }
    }
    return false;
  }

  private void processHardcodedVariants() {
    final String referenceName = myModuleReferenceInfo.getContextName();
    if (referenceName == null) {
      return;
    }
    final String moduleName = HARDCODED_NAME_TO_MODULE.get(referenceName);
    if (moduleName != null) {
      addExplicitModuleIfExists(referenceName, moduleName);
    }
  }

  /**
   * Only a directory counts, and its main file comes from the package directory processor. The fix
   * is marked as a default export, so React becomes a default import of module react. Nothing is
   * added when loadDirectory returns null.
   */
  private void addExplicitModuleIfExists(@NotNull String referenceName, @NotNull String moduleName) {
    VirtualFile moduleByName = NodeModuleUtil.getProjectChildModuleByName(myNode.getProject(), myModuleRoot, moduleName);
    if (moduleByName != null && moduleByName.isDirectory()) {
      ResolvedModuleInfo info = NodeModuleDirectorySearchProcessor.PROCESSOR.loadDirectory(myModuleRoot, moduleByName, ModuleType.NODE_MODULES_DIR, true);
      if (info != null) {
        final VirtualFile moduleFile = info.getModuleMainFile();
        final JSModuleFixDescriptor descriptor =
          new JSModuleFixDescriptor(ModuleFixCreator.ModuleType.nodejs, moduleName, moduleFile, referenceName, null);
        descriptor.setDefaultExport(true);
        myModuleFixCreator.addFix(descriptor);
      }
    }
  }

  /**
   * Last fallback for ES6 contexts: resolves the name inside each module the current file already
   * imports. It keeps only symbols without a namespace whose name equals the reference, and
   * processes them as unqualified.
   */
  private void processCandidatesFromImportedFiles(@NotNull final String referenceName) {
    final PsiFile file = myNode.getContainingFile();
    if (!(file instanceof JSFile)) {
      return;
    }
    final Collection<ES6ImportDeclaration> imports = findImportsInFile(file);
    final Set<JSFile> filesFromImport = collectFilesFromImports(imports);
    for (JSFile jsFile : filesFromImport) {
      final ResolveResult[] symbols = ES6PsiUtil.resolveSymbolInModule(referenceName, myNode, jsFile);
      final Collection<PsiElement> elements = JSResolveResult.toElements(symbols);
      for (PsiElement element : elements) {
        if (element instanceof JSElementBase && ((JSElementBase)element).getNamespace() == null) {
          if (referenceName.equals(((JSNamedElementBase)element).getName())) {
            processCandidate(element, true);
          }
        }
      }
    }
  }

  /**
   * Imports whose from clause resolves to zero or several valid elements are skipped, so only
   * unambiguous targets contribute; the set drops files reached by more than one import.
   */
  private static @NotNull Set<JSFile> collectFilesFromImports(@NotNull Collection<ES6ImportDeclaration> imports) {
    Set<JSFile> filesFromImport = new HashSet<>();
    for (ES6ImportDeclaration anImport : imports) {
      final ES6FromClause fromClause = anImport.getFromClause();
      if (fromClause != null) {
        Collection<PsiElement> elements = fromClause.resolveReferencedElements();
        elements = ContainerUtil.filter(elements, element -> element != null && element.isValid());
        if (elements.size() == 1) {
          final PsiFile psiFile = elements.iterator().next().getContainingFile();
          if (psiFile instanceof JSFile) {
            filesFromImport.add(((JSFile)psiFile));
          }
        }
      }
    }
    return filesFromImport;
  }

  private static Collection<ES6ImportDeclaration> findImportsInFile(@NotNull PsiFile file) {
    return ES6ImportPsiUtil.getImportDeclarations(file);
  }

  /**
   * Resolve results count when they are valid or failed only because the symbol must be imported,
   * and all are processed as unqualified. ES6 index candidates that were already handled this way
   * are removed first, so processES6Candidates does not add them twice.
   */
  private void processMatchingExports(@NotNull final String referenceName) {
    Set<PsiElement> resolveResultElements = StreamEx.of(myResolveResults)
      .map(el -> ObjectUtils.tryCast(el, JSResolveResult.class))
      .nonNull()
      .filter(el -> el.isValidResult() || "javascript.element.need.to.be.imported".equals(el.getResolveProblemKey()))
      .map(JSResolveResult::getElement)
      .nonNull()
      .toSet();
    for (PsiElement element : resolveResultElements) {
      processCandidate(element, true);
    }
    if (!myOnlyCommonJs) {
      final Set<JSElement> indexCandidates = new HashSet<>(getES6OnlyCandidates(referenceName));
      indexCandidates.removeAll(resolveResultElements);
      processES6Candidates(indexCandidates, referenceName);
      // The file-name search and then the imported-file search are fallbacks, each running only
      // while no fix exists.
      if (myModuleFixCreator.isEmpty()) {
        processDefaultExportsByFileNames(referenceName);
      }
      if (myModuleFixCreator.isEmpty()) {
        processCandidatesFromImportedFiles(referenceName);
      }
    }
  }

  /**
   * Files are matched by name alone. A file becomes an es6 default-export fix only when it has a
   * default export, and no element or export name is passed, so the module path comes from the
   * file itself.
   */
  private void processDefaultExportsByFileNames(@NotNull final String referenceName) {
    final List<PsiFile> filesList = new ArrayList<>();
    final GlobalSearchScope scope = JSResolveUtil.getResolveScope(myNode);
    for (String ex : FILES_WITH_EXPORTS) {
      ContainerUtil.addAll(filesList, FilenameIndex.getFilesByName(myNode.getProject(), referenceName + "." + ex, scope));
    }
    for (PsiFile psiFile : filesList) {
      if (!(psiFile instanceof JSFile)) {
        continue;
      }
      final JSElement export = ES6PsiUtil.findDefaultExport(psiFile);
      if (export != null) {
        final JSModuleFixDescriptor descriptor = addFixFromFile(null, psiFile, null, ModuleFixCreator.ModuleType.es6);
        if (descriptor != null) {
          descriptor.setDefaultExport(true);
        }
      }
    }
  }

  /**
   * Collects every matching symbol in CommonJS module files first, with a processor that checks
   * for cancellation, then treats each as a qualified candidate, so no export name is set.
   */
  private void searchWithSymbolNameIndex(@NotNull Project project, @NotNull String referenceName) {
    final List<JSElement> elementsToProcess = new ArrayList<>();
    final DelegatingGlobalSearchScope scope = getModulesOnlyScope();
    StubIndex.getInstance().processElements(JSSymbolIndex2.KEY, referenceName, project, scope, JSElement.class, Processors.cancelableCollectProcessor(elementsToProcess));
    for (JSElement element : elementsToProcess) {
      processCandidate(element, false);
    }
  }

  @NotNull
  private List<JSElement> getES6OnlyCandidates(final @NotNull String referenceName) {
    final List<JSElement> list = new ES6ImportAction(myNode, referenceName, getES6ImportFilter()).getCandidates();
    return list;
  }

  /**
   * Keeps only candidates the reference info accepts and treats any valid PSI element as a usable
   * context.
   */
  private @NotNull ES6ImportAction.ImportElementFilter getES6ImportFilter() {
    return new ES6ImportAction.ImportElementFilter() {
      @Override
      public @NotNull List<JSElement> filterByContext(final @NotNull PsiElement context, final @NotNull List<JSElement> result) {
        return StreamEx.of(result).filter(myModuleReferenceInfo::isAcceptable).toList();
      }

      @Override
      public boolean isValidContext(@NotNull PsiElement context) {
        return context.isValid();
      }
    };
  }

  /**
   * An export assignment is always treated as a default export; other element bases use their own
   * default flag, and any other candidate type is dropped. The reference name is passed as the
   * export name.
   */
  private void processES6Candidates(@NotNull Collection<JSElement> es6Candidates, @NotNull String name) {
    for (JSElement candidate : es6Candidates) {
      if (candidate instanceof JSExportAssignment) {
        addDescriptorForES6Element(candidate, name, true);
      }
      else if (candidate instanceof JSElementBase) {
        addDescriptorForES6Element(candidate, name, ((JSElementBase)candidate).isExportedWithDefault());
      }
    }
  }

  /**
   * Narrows the whole-project scope to files whose PSI is a JSFile marked as a CommonJS module;
   * the PSI lookup runs for each file that the base scope contains.
   */
  private @NotNull DelegatingGlobalSearchScope getModulesOnlyScope() {
    final PsiManager manager = myNode.getManager();
    return new DelegatingGlobalSearchScope(GlobalSearchScope.allScope(myNode.getProject())) {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        if (!super.contains(file)) return false;
        final PsiFile psiFile = manager.findFile(file);
        return psiFile instanceof JSFile && ((JSFile)psiFile).isCommonJSModule();
      }
    };
  }

  /**
   * Rejects invalid, non-JS, non-qualified-named or unacceptable elements. A CommonJS export fix
   * ends processing; otherwise, and only in ES6 or TypeScript files, the element is tried as an
   * ES6 export.
   */
  private void processCandidate(@NotNull PsiElement element, boolean isUnqualifiedReference) {
    final PsiFile file = element.getContainingFile();
    if (!(file instanceof JSFile) || !element.isValid() || !file.isValid()) {
      return;
    }
    if (!(element instanceof JSQualifiedNamedElement)) {
      return;
    }
    final JSQualifiedName elementNamespace = ((JSQualifiedNamedElement)element).getJSNamespace().getQualifiedName();
    if (!myModuleReferenceInfo.isAcceptable(element)) {
      return;
    }
    final JSFile jsFile = (JSFile)file;
    if (!processModuleExports(element, isUnqualifiedReference, elementNamespace, jsFile)) {
      return;
    }
    if (!isES6Context(file)) {
      return;
    }
    processES6Exports((JSQualifiedNamedElement)element, isUnqualifiedReference);
  }

  /**
   * Returns false only when a nodejs fix was produced, which needs the namespace to be exports,
   * module.exports, or a name exported through an alias. For an unqualified reference the element
   * name is the export name and the descriptor is marked as missing a module element; otherwise no
   * export name is used.
   */
  private boolean processModuleExports(@NotNull PsiElement element,
                                       boolean isUnqualifiedReference,
                                       @Nullable JSQualifiedName elementNamespace,
                                       @NotNull JSFile jsFile) {
    final String namespaceName = elementNamespace == null ? null : elementNamespace.getName();
    if (elementNamespace != null &&
        (isExports(namespaceName) || isExportedWithAlias(namespaceName, jsFile))) {
      String exportName = isUnqualifiedReference ? ((JSQualifiedNamedElement)element).getName() : null;
      final JSModuleFixDescriptor descriptor = addFixFromFile(element, jsFile, exportName, ModuleFixCreator.ModuleType.nodejs);
      if (descriptor != null) {
        if (isUnqualifiedReference) {
          descriptor.moduleElementIsMissing();
        }
        descriptor.setIsFlowType(ES6ImportPsiUtil.isFlowTypeDefinition(element));
        return false;
      }
    }
    return true;
  }

  /**
   * An alias matches when an exported element's type is a reference type whose name equals the
   * namespace, e.g. namespace api matches an exported value typed as reference api.
   */
  private static boolean isExportedWithAlias(final @NotNull String elementNamespace, @NotNull JSFile jsFile) {
    final Collection<? extends PsiElement> exportedElements = JSResolveUtil.getExportedElements(jsFile);
    for (PsiElement e : exportedElements) {
      final JSType alias = e instanceof JSTypeOwner ? ((JSTypeOwner)e).getJSType() : null;
      String aliasText = alias instanceof JSReferenceType ? ((JSReferenceType)alias).getReferenceName() : null;
      if (elementNamespace.equals(aliasText)) {
        return true;
      }
    }
    return false;
  }

  private static boolean isES6Context(@NotNull PsiFile file) {
    return DialectDetector.isES6(file) || DialectDetector.isTypeScript(file);
  }

  /**
   * When the element is itself exported, short-circuiting leaves contextStatement null, so the
   * element's own name is kept and the export is not default. Otherwise ContextInfo walks up the
   * contexts and, if it finds an export, supplies the exported name and the default flag.
   */
  private void processES6Exports(@NotNull JSQualifiedNamedElement element, boolean isUnqualifiedReference) {
    String nameInExports = isUnqualifiedReference ? element.getName() : null;
    ContextInfo contextStatement = null;
    if ((element.isExported() || (contextStatement = new ContextInfo(element)).isExported())) {
      if (!element.isExported() && contextStatement != null && contextStatement.getExportedName() != null) {
        nameInExports = contextStatement.getExportedName();
      }
      final boolean isDefault = contextStatement == null ? false : contextStatement.myIsDefaultExported;
      addDescriptorForES6Element(element, nameInExports, isDefault);
    }
  }

  /**
   * Adds an es6 fix for the element's file; the default and flow-type flags are set only when
   * addFixFromFile returns a descriptor.
   */
  private void addDescriptorForES6Element(@NotNull PsiElement importedElement, @Nullable String nameInExports, boolean isDefault) {
    final JSModuleFixDescriptor descriptor =
      addFixFromFile(importedElement, importedElement.getContainingFile(), nameInExports, ModuleFixCreator.ModuleType.es6);
    if (descriptor != null) {
      descriptor.setDefaultExport(isDefault);
      descriptor.setIsFlowType(ES6ImportPsiUtil.isFlowTypeDefinition(importedElement));
    }
  }

  /**
   * Matches only the exact texts exports and module.exports; null never matches.
   */
  private static boolean isExports(final String text) {
    return "exports".equals(text) || "module.exports".equals(text);
  }

  /**
   * Handles a.b by treating each resolved parent a as a qualified candidate. When a resolves to
   * nothing, CommonJS files are searched for symbols named a instead.
   */
  private void processVariantsForQualifiedReference(final @NotNull ModuleReferenceInfo moduleReferenceInfo) {
    final Collection<PsiElement> results = myModuleReferenceInfo.getResolvedParent();
    for (PsiElement resolveResult : results) {
      processCandidate(resolveResult, false);
    }
    if (moduleReferenceInfo.getParentName() != null && results.isEmpty()) {
      searchWithSymbolNameIndex(myNode.getProject(), myModuleReferenceInfo.getParentName());
    }
  }

  /**
   * Returns null for the reference's own file and for targets that are neither tied to
   * node_modules nor part of the core library. Elements inside a non-augmenting TypeScript
   * external module take their module name from that declaration; all others get a path from the
   * import path builder. The descriptor is still added when the creator says no fixes should be
   * suggested, but null is returned, so callers skip setting flags.
   */
  private JSModuleFixDescriptor addFixFromFile(@Nullable PsiElement importedElement,
                                               @NotNull PsiFile targetPsiFile,
                                               @Nullable String nameInExports,
                                               @NotNull ModuleFixCreator.ModuleType moduleType) {
    final VirtualFile file = myNode.getContainingFile().getVirtualFile();
    final VirtualFile targetFile = targetPsiFile.getVirtualFile();
    if (file.equals(targetFile)) return null;
    if (NodeModuleUtil.checkNodeModulesAssociation(targetPsiFile, myOnlyCommonJs)
        || isCoreModuleFile(myNode, targetFile)) {
      if (importedElement != null) {
        PsiElement module = ES6PsiUtil.findExternalModule(importedElement);
        if (module instanceof TypeScriptModule && !((TypeScriptModule)module).isAugmentation()) {
          return addForTypeScriptExternalModule((TypeScriptModule)module, nameInExports, moduleType);
        }
      }
      final JSModuleNameInfo info = getModuleInfo(myNode, importedElement, targetPsiFile);
      final JSModuleFixDescriptor descriptor =
        createFixDescriptionFromFile(info, moduleType, myModuleReferenceInfo.getContextName(), nameInExports);
      if (descriptor != null) {
        myModuleFixCreator.addFix(descriptor);
      }
      return myModuleFixCreator.isNoFixesShouldBeSuggested() ? null : descriptor;
    }
    return null;
  }

  /**
   * Unquotes the external module text, e.g. "foo" becomes foo, and uses it as the module name.
   * Returns null when the text, the reference name or the module's file is missing.
   */
  private @Nullable JSModuleFixDescriptor addForTypeScriptExternalModule(@NotNull TypeScriptModule module, @Nullable String nameInExports, @NotNull ModuleFixCreator.ModuleType moduleType) {
    final String text = module.getExternalModuleText();
    final String refName = myModuleReferenceInfo.getContextName();
    final VirtualFile moduleFile = PsiUtilCore.getVirtualFile(module);
    if (text == null || refName == null || moduleFile == null) {
      return null;
    }
    final JSModuleFixDescriptor descriptor =
      new JSModuleFixDescriptor(moduleType, StringUtil.unquoteString(text), moduleFile, refName, nameInExports);
    myModuleFixCreator.addFix(descriptor);
    return descriptor;
  }

  /**
   * Returns null when there is no module info or no reference name; otherwise the module name and
   * resolved file come from the info.
   */
  public static JSModuleFixDescriptor createFixDescriptionFromFile(@Nullable JSModuleNameInfo info, @NotNull ModuleFixCreator.ModuleType moduleType, @Nullable String refName, @Nullable String nameInExports) {
    if (info == null) {
      return null;
    }
    VirtualFile module = info.getResolvedFile();
    if (refName == null) {
      return null;
    }
    return new JSModuleFixDescriptor(moduleType, info.getModuleName(), module, refName, nameInExports);
  }

  /**
   * Returns null for any element inside a TypeScript module, augmentations included, so an element
   * in a module augmentation gets no descriptor from addFixFromFile. Otherwise the module name is
   * built from an import path configuration for the place and the target file.
   */
  public static @Nullable JSModuleNameInfo getModuleInfo(@NotNull PsiElement place, @Nullable PsiElement importedElement,
                                                   @NotNull PsiFile targetPsiFile) {
    if (importedElement != null) {
      PsiElement module = ES6PsiUtil.findExternalModule(importedElement);
      if (module instanceof TypeScriptModule) return null;
    }
    final VirtualFile targetFile = targetPsiFile.getVirtualFile();
    final JSImportPathConfiguration configuration = new JSImportPathConfigurationImpl(place, importedElement, targetFile, false);
    return ES6CreateImportUtil.getExternalFileModuleName(JSImportPathBuilder.createBuilder(configuration));
  }

  /**
   * True only for files the project's Node core library manager reports as its own; this lets
   * addFixFromFile accept targets outside node_modules.
   */
  public static boolean isCoreModuleFile(@NotNull PsiElement place, @NotNull VirtualFile targetFile) {
    final NodeCoreLibraryManager nodeCoreLibraryManager = NodeCoreLibraryManager.getInstance(place.getProject());
    return nodeCoreLibraryManager.isCoreModuleLibraryFile(targetFile);
  }

  /**
   * Export information found by walking an element's contexts up to the nearest statement or file.
   */
  private static class ContextInfo {
    private boolean myIsExported;
    private boolean myIsDefaultExported;
    private final PsiElement myContextElement;

    private String myExportedName;

    /**
     * Records the first named element base on the path that is exported or default exported. The
     * default flag is overwritten at each checked element until then, so it ends false when none
     * is exported. If the walk stops at an export default assignment, the exported name becomes
     * its initializer reference and both flags become true.
     */
    ContextInfo(@NotNull JSQualifiedNamedElement element) {
      PsiElement p = element;
      while (true) {
        if (!(p instanceof JSStatement)  && !(p instanceof JSFile) && p != null) {
          if (!myIsExported && p instanceof JSElementBase && p instanceof JSNamedElement) {
            final boolean directlyExported = ((JSElementBase)p).isExported();
            myIsDefaultExported = ((JSElementBase)p).isExportedWithDefault();
            if (directlyExported || myIsDefaultExported) {
              myExportedName = ((JSNamedElement)p).getName();
              myIsExported = true;
            }
          }
          p = p.getContext();
        }
        else {
          break;
        }
      }
      myContextElement = p;
      if (myContextElement instanceof ES6ExportDefaultAssignment) {
        myExportedName = ((ES6ExportDefaultAssignment)myContextElement).getInitializerReference();
        myIsExported = myIsDefaultExported = true;
      }
    }

    public boolean isExported() {
      return myIsExported;
    }

    public String getExportedName() {
      return myExportedName;
    }
  }
}
