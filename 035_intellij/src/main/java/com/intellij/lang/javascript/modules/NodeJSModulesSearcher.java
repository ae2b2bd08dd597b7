/*
 * Collects import fixes for a JavaScript or TypeScript reference that needs a module import, and
 * returns them as JSModuleFixDescriptor objects. find() stops at once if a resolve result is a
 * global predefined element. Otherwise it tries these stages in order: hardcoded package names,
 * the resolved parent of a qualified reference, Node core modules, matching exports from resolve
 * results and the ES6 index, default exports found by file name, and symbols from files the
 * current file already imports. The last stage is a project child module with the reference's own
 * name. All stages add to one shared JSModuleFixCreator, and its isEmpty() decides whether the
 * later, broader stages run. processCandidate is the common funnel: it filters a candidate, tries
 * CommonJS export forms first, and goes on to ES6 export handling only for ES6 or TypeScript
 * files.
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
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSNamedElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeOwner;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSSymbolIndex2;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.evaluable.JSReferenceType;
import com.intellij.lang.javascript.psi.util.JSUtils;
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
   * Extensions tried by processDefaultExportsByFileNames; for the reference "Button" it queries
   * files named Button.js, Button.jsx, Button.ts, Button.coffee and Button.csx.
   */
  private static final String[] FILES_WITH_EXPORTS = new String[]{"js", "jsx", "ts", "coffee", "csx"};

  /**
   * Reference names checked before any index search; for the context name "React", a "react"
   * directory under the module root is looked up and offered as a default import.
   */
  private static final Map<String, String> HARDCODED_NAME_TO_MODULE = ContainerUtil.<String, String>immutableMapBuilder()
    .put("React", "react")
    .put("PropTypes", "prop-types")
    .build();

  /**
   * Directory from which project child modules are looked up by name, and the requesting root
   * passed when a package directory is loaded.
   */
  @NotNull
  private final VirtualFile myModuleRoot;
  /**
   * Single accumulator for every stage; because later stages are gated on isEmpty(), the order in
   * which stages add fixes decides which stages run at all.
   */
  @NotNull
  private final JSModuleFixCreator myModuleFixCreator;
  @NotNull
  private final ModuleReferenceInfo myModuleReferenceInfo;
  @NotNull
  private final PsiElement myNode;
  /**
   * Resolve results for myNode; they serve both to abort the search when a global predefined
   * element is present and as the first export candidates in processMatchingExports.
   */
  private final ResolveResult @NotNull [] myResolveResults;

  public NodeJSModulesSearcher(@NotNull VirtualFile moduleRoot,
                               @NotNull ModuleReferenceInfo info,
                               @NotNull final PsiElement node,
                               final ResolveResult @NotNull [] results,
                               @NotNull Set<VirtualFile> predefinedFiles) {
    myModuleReferenceInfo = info;
    myNode = node;
    myResolveResults = results;
    myModuleRoot = moduleRoot;
    // Built once per searcher with the predefined files and the reference info, so every stage
    // below adds into the same descriptor collection.
    myModuleFixCreator = new JSModuleFixCreator(node.getProject(), predefinedFiles, myModuleReferenceInfo);
  }

  /**
   * Returns an empty list when the reference already resolves to a global predefined element or
   * has a null or empty context name; otherwise returns whatever the stages accumulated.
   */
  public @NotNull List<JSModuleFixDescriptor> find() {
    if (hasGlobalResolvedElement()) return Collections.emptyList();
    String referenceName = myModuleReferenceInfo.getContextName();
    if (StringUtil.isEmpty(referenceName)) return Collections.emptyList();
    processForName(referenceName);
    // The lookup of a child module named exactly like the reference runs only when every
    // name-based stage produced nothing.
    if (myModuleFixCreator.isEmpty()) {
      processAsNodeModuleName(referenceName);
    }
    return myModuleFixCreator.getFixDescriptors();
  }

  /**
   * Hardcoded variants are always tried first; a qualified reference that yields fixes through its
   * parent returns early and skips the core module and export stages.
   */
  private void processForName(@NotNull String referenceName) {
    processHardcodedVariants();
    if (myModuleReferenceInfo.getParentName() != null) {
      processVariantsForQualifiedReference(myModuleReferenceInfo);
      if (!myModuleFixCreator.isEmpty()) {
        // Passes the descriptors collected so far to addShortModulesFor before returning, so the
        // core module and export stages never run for this reference.
        myModuleFixCreator.addShortModulesFor(myModuleFixCreator.getFixDescriptors());
        return;
      }
    }
    // A name matching a Node core module adds that one fix and stops here, skipping export search
    // and the final addShortModulesFor call.
    if (!processCoreModule(referenceName)) return;
    processMatchingExports(referenceName);
    myModuleFixCreator.addShortModulesFor(myModuleFixCreator.getFixDescriptors());
  }

  /**
   * Adds a CommonJS whole-module import only when a child module is found and its file name
   * without extension equals the reference exactly.
   */
  private void processAsNodeModuleName(@NotNull String referenceName) {
    VirtualFile file = NodeModuleUtil.getProjectChildModuleByName(myNode.getProject(), myModuleRoot, referenceName);
    if (file != null && file.getNameWithoutExtension().equals(referenceName)) {
      myModuleFixCreator.addFix(new JSModuleFixDescriptor(JSModuleFixDescriptor.ModuleType.COMMONJS, referenceName, file, referenceName,
                                                          null, false, ES6ImportPsiUtil.ImportExportType.IMPORT_BINDING_ALL));
    }
  }

  /**
   * Returns false when the name matches a Node.js core module and a fix for it was added.
   */
  private boolean processCoreModule(@NotNull String referenceName) {
    final VirtualFile file = NodeCoreLibraryManager.getInstance(myNode.getProject()).findCoreModuleFileByName(referenceName);
    // No core module by this name, so true lets processForName go on to export search.
    if (file == null) return true;
    myModuleFixCreator.addFix(
      new JSModuleFixDescriptor(JSModuleFixDescriptor.ModuleType.COMMONJS, file.getNameWithoutExtension(), file, referenceName, null,
                                false, ES6ImportPsiUtil.ImportExportType.IMPORT_BINDING_ALL));
    return false;
  }

  /**
   * Returns true as soon as one resolve result's element is a global predefined element for the
   * fix creator; results with null elements are skipped, and find() then returns no fixes.
   */
  public boolean hasGlobalResolvedElement() {
    for (ResolveResult resolvedResult : myResolveResults) {
      final PsiElement candidate = resolvedResult.getElement();
      if (candidate == null) continue;
      if (myModuleFixCreator.isGlobalPredefinedElement(candidate)) {
        return true;
      }
    }
    return false;
  }

  private void processHardcodedVariants() {
    String referenceName = myModuleReferenceInfo.getContextName();
    // Context name may be null here; only names present as keys in HARDCODED_NAME_TO_MODULE lead
    // to a lookup.
    if (referenceName == null) return;
    String moduleName = HARDCODED_NAME_TO_MODULE.get(referenceName);
    if (moduleName != null) {
      addExplicitModuleIfExists(referenceName, moduleName);
    }
  }

  /**
   * Only a directory counts as the package; loadDirectory supplies its main file, and a null
   * result from it adds nothing. The package name becomes the module name, with a DEFAULT import
   * bound to the reference name.
   */
  private void addExplicitModuleIfExists(@NotNull String referenceName, @NotNull String moduleName) {
    VirtualFile byName = NodeModuleUtil.getProjectChildModuleByName(myNode.getProject(), myModuleRoot, moduleName);
    if (byName != null && byName.isDirectory()) {
      ResolvedModuleInfo info =
        NodeModuleDirectorySearchProcessor.PROCESSOR.loadDirectory(myModuleRoot, byName, ModuleType.NODE_MODULES_DIR, true);
      if (info != null) {
        VirtualFile moduleFile = info.getModuleMainFile();
        JSModuleFixDescriptor descriptor =
          new JSModuleFixDescriptor(JSModuleFixDescriptor.ModuleType.COMMONJS, moduleName, moduleFile, referenceName, null, false,
                                    ES6ImportPsiUtil.ImportExportType.DEFAULT);
        myModuleFixCreator.addFix(descriptor);
      }
    }
  }

  /**
   * Last-resort stage: looks in files the current file already imports for a top-level symbol with
   * the reference's exact name, and treats each match as an unqualified candidate.
   */
  private void processCandidatesFromImportedFiles(@NotNull String referenceName) {
    PsiFile file = myNode.getContainingFile();
    if (!(file instanceof JSFile)) return;
    Collection<ES6ImportDeclaration> imports = findImportsInFile(file);
    Set<JSFile> filesFromImport = collectFilesFromImports(imports);
    for (JSFile jsFile : filesFromImport) {
      ResolveResult[] symbols = ES6PsiUtil.resolveSymbolInModule(referenceName, myNode, jsFile);
      Collection<PsiElement> elements = JSResolveResult.toElements(symbols);
      for (PsiElement element : elements) {
        if (!(element instanceof JSElementBase)) continue;
        // Elements with a namespace are members of something else, not top-level symbols of the
        // imported file, so they are skipped.
        if (((JSElementBase)element).getNamespace() != null) continue;
        // The resolved symbol's name must equal referenceName exactly, in addition to the
        // module-level resolve.
        if (!referenceName.equals(((JSNamedElementBase)element).getName())) continue;
        processCandidate(element, true);
      }
    }
  }

  /**
   * An import contributes a file only when its from-clause resolves to exactly one valid element;
   * unresolved or ambiguous clauses are skipped, and the set merges several imports of the same
   * file.
   */
  @NotNull
  private static Set<JSFile> collectFilesFromImports(@NotNull Collection<ES6ImportDeclaration> imports) {
    Set<JSFile> filesFromImport = new HashSet<>();
    for (ES6ImportDeclaration anImport : imports) {
      ES6FromClause fromClause = anImport.getFromClause();
      if (fromClause == null) continue;
      Collection<PsiElement> elements = fromClause.resolveReferencedElements();
      // Drops null and invalidated elements before the size check, so one valid target among stale
      // ones still counts as a unique resolve.
      elements = ContainerUtil.filter(elements, element -> element != null && element.isValid());
      if (elements.size() != 1) continue;
      PsiFile psiFile = elements.iterator().next().getContainingFile();
      if (psiFile instanceof JSFile) {
        filesFromImport.add((JSFile)psiFile);
      }
    }
    return filesFromImport;
  }

  private static Collection<ES6ImportDeclaration> findImportsInFile(@NotNull PsiFile file) {
    return ES6ImportPsiUtil.getImportDeclarations(file);
  }

  /**
   * Resolve results count as candidates when they are valid or carry the "need to be imported"
   * problem key. ES6 index candidates follow, then two fallbacks, each running only while nothing
   * has been added and the creator does not forbid fixes.
   */
  private void processMatchingExports(@NotNull String referenceName) {
    Set<PsiElement> resolveResultElements =
      StreamEx.of(myResolveResults).map(el -> ObjectUtils.tryCast(el, JSResolveResult.class)).nonNull()
        .filter(el -> el.isValidResult() ||
                      ("javascript.element.need.to.be.imported".equals(el.getResolveProblemKey())))
        .map(JSResolveResult::getElement).nonNull().toSet();
    for (PsiElement element : resolveResultElements) {
      processCandidate(element, true);
    }
    Set<JSElement> indexCandidates = new HashSet<>(getES6OnlyCandidates(referenceName));
    // Removing the resolve-result elements keeps an element from being turned into fixes twice,
    // once through processCandidate and once through processES6Candidates.
    indexCandidates.removeAll(resolveResultElements);
    processES6Candidates(indexCandidates, referenceName);
    if (myModuleFixCreator.isEmpty() && !myModuleFixCreator.isNoFixesShouldBeSuggested()) {
      processDefaultExportsByFileNames(referenceName);
    }
    // Checked again after the file-name stage, so the imported-files scan runs only if default
    // exports by file name added nothing.
    if (myModuleFixCreator.isEmpty() && !myModuleFixCreator.isNoFixesShouldBeSuggested()) {
      processCandidatesFromImportedFiles(referenceName);
    }
  }

  /**
   * Searches within myNode's resolve scope; only files with a default export yield a fix, an ES6
   * DEFAULT import of the whole file with no imported element and no export name.
   */
  private void processDefaultExportsByFileNames(@NotNull String referenceName) {
    List<PsiFile> filesList = new ArrayList<>();
    GlobalSearchScope scope = JSResolveUtil.getResolveScope(myNode);
    for (String extension : FILES_WITH_EXPORTS) {
      ContainerUtil.addAll(filesList, FilenameIndex.getFilesByName(myNode.getProject(), referenceName + "." + extension, scope));
    }
    for (PsiFile psiFile : filesList) {
      if (!(psiFile instanceof JSFile)) continue;
      JSElement export = ES6PsiUtil.findDefaultExport(psiFile);
      if (export != null) {
        addFixFromFile(null, psiFile, null, JSModuleFixDescriptor.ModuleType.ES6, ES6ImportPsiUtil.ImportExportType.DEFAULT);
      }
    }
  }


  /**
   * Collects stub-index symbols named like the qualifier, restricted to CommonJS module files.
   * They are processed as qualified candidates, so processCandidate also examines their parent
   * elements.
   */
  private void searchWithSymbolNameIndex(@NotNull Project project, @NotNull String referenceName) {
    List<JSElement> elementsToProcess = new ArrayList<>();
    DelegatingGlobalSearchScope scope = getModulesOnlyScope();
    StubIndex.getInstance().processElements(JSSymbolIndex2.KEY, referenceName, project, scope, JSElement.class,
                                            Processors.cancelableCollectProcessor(elementsToProcess));
    for (JSElement element : elementsToProcess) {
      processCandidate(element, false);
    }
  }

  @NotNull
  private List<JSElement> getES6OnlyCandidates(@NotNull String referenceName) {
    // ES6ImportAction supplies the candidates, narrowed by the filter below to elements the
    // reference info accepts.
    return new ES6ImportAction(myNode, referenceName, getES6ImportFilter()).getCandidates();
  }

  @NotNull
  private ES6ImportAction.ImportElementFilter getES6ImportFilter() {
    // Keeps only elements accepted by myModuleReferenceInfo; a context counts as usable as long as
    // it is still valid.
    return new ES6ImportAction.ImportElementFilter() {

      @NotNull
      @Override
      public List<JSElement> filterByContext(@NotNull PsiElement context, @NotNull List<JSElement> result) {
        return StreamEx.of(result).filter(myModuleReferenceInfo::isAcceptable).toList();
      }

      @Override
      public boolean isValidContext(@NotNull PsiElement context) {
        return context.isValid();
      }
    };
  }

  /**
   * Export assignments always become DEFAULT imports; other JSElementBase candidates become
   * DEFAULT or SPECIFIER by isExportedWithDefault, and any other element type is ignored.
   */
  private void processES6Candidates(@NotNull Collection<JSElement> es6Candidates, @NotNull String name) {
    for (JSElement candidate : es6Candidates) {
      if (candidate instanceof JSExportAssignment) {
        addDescriptorForES6Element(candidate, name, ES6ImportPsiUtil.ImportExportType.DEFAULT);
      }
      else if (candidate instanceof JSElementBase) {
        addDescriptorForES6Element(candidate, name, ((JSElementBase)candidate).isExportedWithDefault() ?
                                                    ES6ImportPsiUtil.ImportExportType.DEFAULT :
                                                    ES6ImportPsiUtil.ImportExportType.SPECIFIER);
      }
    }
  }

  @NotNull
  private DelegatingGlobalSearchScope getModulesOnlyScope() {
    PsiManager manager = myNode.getManager();
    return new DelegatingGlobalSearchScope(GlobalSearchScope.allScope(myNode.getProject())) {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        if (!super.contains(file)) return false;
        PsiFile psiFile = manager.findFile(file);
        return psiFile instanceof JSFile && ((JSFile)psiFile).isCommonJSModule();
      }
    };
  }

  /**
   * A candidate must be a JSQualifiedNamedElement in a valid JSFile and be accepted by the
   * reference info. Qualified candidates first recurse into their parent element as unqualified
   * ones; that recursive call passes true, so it never recurses again. A handled CommonJS export
   * ends processing before any ES6 fix.
   */
  private void processCandidate(@NotNull PsiElement element, boolean isUnqualifiedReference) {
    PsiFile file = element.getContainingFile();
    if (!(file instanceof JSFile && element.isValid() && file.isValid())) return;

    if (!(element instanceof JSQualifiedNamedElement)) return;
    if (!myModuleReferenceInfo.isAcceptable(element)) return;

    JSFile jsFile = (JSFile)file;
    if (!isUnqualifiedReference) {
      JSElement detectParentElement = detectParentElement(element, myModuleReferenceInfo);
      if (detectParentElement != null) {
        processCandidate(detectParentElement, true);
      }
    }
    if (!processModuleExports(jsFile, (JSQualifiedNamedElement)element, isUnqualifiedReference)) return;
    // The dialect is checked on the candidate's own file, so ES6 fixes are offered only for
    // elements defined in ES6 or TypeScript files.
    if (!isES6Context(file)) return;
    if (isUnqualifiedReference) {
      processUnqualifiedES6Exports(element);
    }
    else {
      processQualifiedES6Exports((JSQualifiedNamedElement)element);
    }
  }

  /**
   * Exported elements become a named SPECIFIER import under their own name, or a DEFAULT import
   * when exported as default; unexported elements add nothing.
   */
  private void processUnqualifiedES6Exports(@NotNull PsiElement element) {
    if (!(element instanceof JSQualifiedNamedElement)) return;
    boolean isDefault = ((JSQualifiedNamedElement)element).isExportedWithDefault();
    boolean isExported = ((JSQualifiedNamedElement)element).isExported();
    if (isExported || isDefault) {
      addDescriptorForES6Element(element, ((JSQualifiedNamedElement)element).getName(),
                                 isDefault
                                 ? ES6ImportPsiUtil.ImportExportType.DEFAULT
                                 : ES6ImportPsiUtil.ImportExportType.SPECIFIER);
    }
  }

  /**
   * Returns false when the element was handled as a CommonJS export, so the caller skips ES6
   * handling, and true when it is not one. An element assigned to module.exports becomes a DEFAULT
   * import only for unqualified references; members of exports, module.exports or an exported
   * alias become named or whole-module imports.
   */
  private boolean processModuleExports(@NotNull JSFile jsFile,
                                       @NotNull JSQualifiedNamedElement element,
                                       boolean isUnqualifiedReference) {

    if (isUnqualifiedReference && CommonJSUtil.isExportedWithModuleExports(element)) {
      addFixFromFile(element, jsFile, null, JSModuleFixDescriptor.ModuleType.COMMONJS, ES6ImportPsiUtil.ImportExportType.DEFAULT);
      return false;
    }
    JSQualifiedName elementNamespace = element.getJSNamespace().getQualifiedName();
    // Elements without a qualified namespace cannot be CommonJS export members, so they go on to
    // ES6 handling.
    if (elementNamespace == null) return true;
    String namespaceName = elementNamespace.getName();
    if (!isExports(namespaceName) && !isExportsViaAlias(namespaceName, jsFile)) return true;
    if (isUnqualifiedReference) {
      addModuleExportsWithNameFixForUnqualifiedReference(jsFile, element);
    }
    else {
      addModuleExportsWithNameFixForQualifiedReference(jsFile, element);
    }
    // Returns false even when the helper added nothing, such as when no module info could be
    // built, so ES6 handling is still skipped.
    return false;
  }


  /**
   * The element's own name is the export name, so an unqualified reference gets a named import of
   * that member.
   */
  private void addModuleExportsWithNameFixForUnqualifiedReference(@NotNull JSFile jsFile, @NotNull JSQualifiedNamedElement element) {
    addFixFromFile(element, jsFile, element.getName(), JSModuleFixDescriptor.ModuleType.COMMONJS,
                   ES6ImportPsiUtil.ImportExportType.SPECIFIER);
  }

  /**
   * Imports the whole module bound to the context name; getModuleInfo returns null for TypeScript
   * external module elements, and then nothing is added.
   */
  private void addModuleExportsWithNameFixForQualifiedReference(@NotNull JSFile jsFile, @NotNull JSQualifiedNamedElement element) {
    JSModuleNameInfo info = getModuleInfo(myNode, element, jsFile);
    if (info == null) return;
    JSModuleFixDescriptor descriptor =
      createFixDescriptionFromFile(info, JSModuleFixDescriptor.ModuleType.COMMONJS, ES6ImportPsiUtil.ImportExportType.IMPORT_BINDING_ALL,
                                   myModuleReferenceInfo.getContextName(), null, false);
    if (descriptor != null) {
      myModuleFixCreator.addFix(descriptor);
    }
  }

  /**
   * True when an exported element of the file has a JS reference type whose name equals the
   * element's namespace name, so members of that exported object count as exports.
   */
  private static boolean isExportsViaAlias(@NotNull String elementNamespace, @NotNull JSFile jsFile) {
    Collection<? extends PsiElement> exportedElements = JSResolveUtil.getExportedElements(jsFile);
    for (PsiElement exportedElement : exportedElements) {
      JSType alias = exportedElement instanceof JSTypeOwner ? ((JSTypeOwner)exportedElement).getJSType() : null;
      String aliasText = alias instanceof JSReferenceType ? ((JSReferenceType)alias).getReferenceName() : null;
      if (elementNamespace.equals(aliasText)) return true;
    }
    return false;
  }

  private static boolean isES6Context(@NotNull PsiFile file) {
    return DialectDetector.isES6(file) || DialectDetector.isTypeScript(file);
  }

  /**
   * Default-exported elements are skipped; other exported elements get a whole-module import with
   * no export name.
   */
  private void processQualifiedES6Exports(@NotNull JSQualifiedNamedElement element) {
    if (element.isExportedWithDefault()) return;
    if (element.isExported()) {
      addDescriptorForES6Element(element, null, ES6ImportPsiUtil.ImportExportType.IMPORT_BINDING_ALL);
    }
  }

  /**
   * The target file is always the element's own containing file.
   */
  private void addDescriptorForES6Element(@NotNull PsiElement importedElement,
                                          @Nullable String nameInExports,
                                          @NotNull ES6ImportPsiUtil.ImportExportType importType) {
    addFixFromFile(importedElement, importedElement.getContainingFile(), nameInExports, JSModuleFixDescriptor.ModuleType.ES6,
                   importType);
  }

  /**
   * Finds the named element that holds this element. A class member whose JS context differs from
   * the reference's context gets null. An unnamed expression under an export default assignment is
   * returned itself. An expression that is the initializer of an initializer owner is replaced by
   * that owner, and the result is kept only if it is a JSQualifiedNamedElement.
   */
  private static @Nullable JSElement detectParentElement(@NotNull PsiElement element, @NotNull ModuleReferenceInfo moduleReferenceInfo) {
    JSClass parentClass = JSUtils.getMemberContainingClass(element);
    if (parentClass != null && element instanceof JSQualifiedNamedElement) {
      JSContext context = ((JSQualifiedNamedElement)element).getJSContext();
      if (context != moduleReferenceInfo.getContext()) return null;
    }
    PsiElement context = element.getContext();
    if (context == null) return null;
    if (context instanceof JSExpression && !(context instanceof JSQualifiedNamedElement)) {
      PsiElement superParent = context.getContext();
      if (superParent instanceof ES6ExportDefaultAssignment) {
        return (JSElement)context;
      }
      if (superParent instanceof JSInitializerOwner) {
        JSExpression initializer = ((JSInitializerOwner)superParent).getInitializerOrStub();
        if (initializer == context) {
          context = superParent;
        }
      }
    }
    return context instanceof JSQualifiedNamedElement ? (JSElement)context : null;
  }

  /**
   * Matches only the exact texts "exports" and "module.exports".
   */
  private static boolean isExports(String text) {
    return "exports".equals(text) || "module.exports".equals(text);
  }

  /**
   * Parents resolved by the reference info are processed as qualified candidates; the symbol-name
   * index search runs only when no parent resolved at all.
   */
  private void processVariantsForQualifiedReference(@NotNull ModuleReferenceInfo moduleReferenceInfo) {

    Collection<PsiElement> results = myModuleReferenceInfo.getResolvedParent();
    for (PsiElement resolveResult : results) {
      processCandidate(resolveResult, false);
    }
    String name = moduleReferenceInfo.getParentName();
    if (name != null && results.isEmpty()) {
      searchWithSymbolNameIndex(myNode.getProject(), name);
    }
  }

  /**
   * Never offers an import of the file that contains myNode itself. Elements inside a
   * non-augmentation TypeScript external module use the declared module name; all others get a
   * module name computed from the import path. Nothing is added when that name or the context name
   * is unavailable.
   */
  private void addFixFromFile(@Nullable PsiElement importedElement,
                              @NotNull PsiFile targetPsiFile,
                              @Nullable String nameInExports,
                              @NotNull JSModuleFixDescriptor.ModuleType moduleType,
                              @NotNull ES6ImportPsiUtil.ImportExportType type) {
    VirtualFile file = myNode.getContainingFile().getVirtualFile();
    VirtualFile targetFile = targetPsiFile.getVirtualFile();
    if (file.equals(targetFile)) return;

    boolean isFlow = ES6ImportPsiUtil.isFlowTypeDefinition(importedElement);
    if (importedElement != null) {
      PsiElement module = ES6PsiUtil.findExternalModule(importedElement);
      if (module instanceof TypeScriptModule && !((TypeScriptModule)module).isAugmentation()) {
        addForTypeScriptExternalModule((TypeScriptModule)module, nameInExports, moduleType, type, isFlow);
        return;
      }
    }

    JSModuleNameInfo info = getModuleInfo(myNode, importedElement, targetPsiFile);
    JSModuleFixDescriptor descriptor = createFixDescriptionFromFile(info, moduleType, type, myModuleReferenceInfo.getContextName(),
                                                                    nameInExports, isFlow);
    if (descriptor != null) {
      myModuleFixCreator.addFix(descriptor);
    }
  }

  /**
   * The module name is the declared external module text with quotes removed, so a text of "fs" in
   * quotes becomes fs. A missing text, reference name or virtual file adds nothing.
   */
  private void addForTypeScriptExternalModule(@NotNull TypeScriptModule module,
                                              @Nullable String nameInExports,
                                              @NotNull JSModuleFixDescriptor.ModuleType moduleType,
                                              @NotNull ES6ImportPsiUtil.ImportExportType type,
                                              boolean isFlowType) {
    String text = module.getExternalModuleText();
    String refName = myModuleReferenceInfo.getContextName();
    VirtualFile moduleFile = PsiUtilCore.getVirtualFile(module);
    if (text == null || refName == null || moduleFile == null) {
      return;
    }

    JSModuleFixDescriptor descriptor =
      new JSModuleFixDescriptor(moduleType, StringUtil.unquoteString(text), moduleFile, refName, nameInExports, isFlowType, type);
    myModuleFixCreator.addFix(descriptor);
  }

  /**
   * Returns null when the module info or the reference name is missing; otherwise the module name
   * and resolved file come from the info.
   */
  public static @Nullable JSModuleFixDescriptor createFixDescriptionFromFile(@Nullable JSModuleNameInfo info,
                                                                             @NotNull JSModuleFixDescriptor.ModuleType moduleType,
                                                                             @NotNull ES6ImportPsiUtil.ImportExportType type,
                                                                             @Nullable String refName,
                                                                             @Nullable String nameInExports,
                                                                             boolean isFlowType) {
    if (info == null) return null;
    VirtualFile module = info.getResolvedFile();
    if (refName == null) return null;
    return new JSModuleFixDescriptor(moduleType, info.getModuleName(), module, refName, nameInExports, isFlowType, type);
  }

  /**
   * Returns null for elements inside a TypeScript external module, which addFixFromFile handles
   * through the declared module name instead. Otherwise it builds an import path configuration
   * from the place to the target file and derives the external module name from it.
   */
  public static @Nullable JSModuleNameInfo getModuleInfo(@NotNull PsiElement place, @Nullable PsiElement importedElement,
                                                         @NotNull PsiFile targetPsiFile) {
    if (importedElement != null) {
      PsiElement module = ES6PsiUtil.findExternalModule(importedElement);
      if (module instanceof TypeScriptModule) return null;
    }
    VirtualFile targetFile = targetPsiFile.getVirtualFile();
    JSImportPathConfiguration configuration = new JSImportPathConfigurationImpl(place, importedElement, targetFile, false);
    return ES6CreateImportUtil.getExternalFileModuleName(JSImportPathBuilder.createBuilder(configuration));
  }

  /**
   * Asks the project's Node core library manager whether the target file belongs to the core
   * module library.
   */
  public static boolean isCoreModuleFile(@NotNull PsiElement place, @NotNull VirtualFile targetFile) {
    return NodeCoreLibraryManager.getInstance(place.getProject()).isCoreModuleLibraryFile(targetFile);
  }
}
