/*
 * Builds the list of import or require fix suggestions for an unresolved JavaScript reference in a
 * Node.js project. find() sets up a fresh ModuleFixCreator and the main module root, which every
 * later helper reads. It then handles either a qualified member reference or a bare name: core
 * modules, matching exports, files this file already imports, and project child modules. Candidate
 * elements go through processPossibleMatch, which sorts them into CommonJS exports or ES6 exports.
 * addFixFromFile then turns the target file into a descriptor, using a core-module name, a
 * node_modules name, or a relative path. ignoreNodeLibraryAssociation must be called before find()
 * to take effect.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.javascript.nodejs.ForRequireModuleInfo;
import com.intellij.javascript.nodejs.ModuleType;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.library.NodeJsCoreLibraryManager;
import com.intellij.lang.ecmascript6.completion.ES6ImportExportSpecifierCompletionProvider;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNamedElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.QualifiedItemProcessor;
import com.intellij.lang.javascript.psi.stubs.JSSymbolIndex2;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.util.Processors;
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeJSModulesSearcher extends JSBaseModulesSearcher {
  /**
   * Created anew on each find() call and null before it, so every private helper that adds fixes
   * must only run from within find(); it gathers descriptors and reports whether fixes are
   * suppressed.
   */
  private ModuleFixCreator myModuleFixCreator;
  /**
   * Main module root taken from the session in find(); when it is null, find() returns no fixes,
   * otherwise it is passed to canBeRequired and to the child-module lookup.
   */
  private VirtualFile myModuleRoot;
  /**
   * Passed to NodeModuleUtil.canBeRequired for every candidate file; when false, find() also
   * searches the exports of files this file already imports.
   */
  private boolean myOnlyCommonJs = true;

  public NodeJSModulesSearcher(@NotNull LocalInspectionToolSession session,
                               @NotNull ModuleReferenceInfo info,
                               @NotNull PsiElement node,
                               @NotNull ResolveResult[] results,
                               @NotNull Set<VirtualFile> files) {
    super(session, info, node, results, files);
  }

  /**
   * Allows candidates that are not restricted to CommonJS modules, including exports
   * of files already imported by the current file.
   */
  public NodeJSModulesSearcher ignoreNodeLibraryAssociation(){
     // Returns this so the call can be chained before find().
     myOnlyCommonJs = false;
     return this;
  }

  @Override
  public List<ModuleFixCreator.FixDescriptor> find() {
    myModuleRoot = NodeModuleUtil.getMainModuleRoot(mySession);
    if(myModuleRoot == null) return Collections.emptyList();
    myModuleFixCreator = new ModuleFixCreator(myPredefinedFiles, myModuleReferenceInfo);
    // Every non-null resolved element goes to checkResolve first, which can switch the creator
    // into the no-fixes state checked just below.
    for (ResolveResult result : myResolveResults) {
      if (result.getElement() != null) {
        myModuleFixCreator.checkResolve(result.getElement());
      }
    }

    if(myModuleFixCreator.isNoFixesShouldBeSuggested()) return Collections.emptyList();

    // The hardcoded React suggestion is added before any search, so it comes ahead of the other
    // descriptors.
    suggestHardcodedVariants();

    // A qualified reference goes through the member search; after it collects candidates, control
    // goes on to addShortModules.
    if(myModuleReferenceInfo.getTopLevelInModuleRef() != null){
      if(!findVariantsForMethods(myModuleReferenceInfo)) return myModuleFixCreator.getFixDescriptors();
    } else {
      String referenceName = myModuleReferenceInfo.getReferenceName();
      if (referenceName != null) {
        // A name that matches a core module returns at once with that single fix. For example, a
        // reference "fs" that has a core module file gets a fix named after that file without its
        // extension, and no other search runs.
        VirtualFile coreModule = NodeJsCoreLibraryManager.getInstance(myNode.getProject()).findCoreModuleFileByName(referenceName);
        if(coreModule != null) {
          this.myModuleFixCreator.addFix(new ModuleFixCreator.FixDescriptor(ModuleFixCreator.ModuleType.nodejs, coreModule.getNameWithoutExtension(), coreModule, referenceName, null));
          return this.myModuleFixCreator.getFixDescriptors();
        }

        findMatchingExports(referenceName);
        // The imported-files search only runs when earlier searches found nothing and the searcher
        // is not limited to CommonJS.
        if(!myOnlyCommonJs && this.myModuleFixCreator.isEmpty()){
          findCandidatesFromImportedFiles(referenceName);
        }

        if(this.myModuleFixCreator.isEmpty()){
          // Last fallback when nothing has been collected: the child module must also match the
          // reference exactly by base name, so a reference "lodash" only accepts a child named
          // "lodash" or "lodash.<ext>".
          VirtualFile byName = NodeModuleUtil.getProjectChildModuleByName(myNode.getProject(), myModuleRoot, referenceName);
          if (byName != null && byName.getNameWithoutExtension().equals(referenceName)) {
            this.myModuleFixCreator.addFix(new ModuleFixCreator.FixDescriptor(ModuleFixCreator.ModuleType.nodejs, referenceName, byName, referenceName, null));
            return this.myModuleFixCreator.getFixDescriptors();
          }
        }
      }
    }

    // Reached on every path that did not return early, so short-module processing applies to all
    // collected fixes.
    myModuleFixCreator.addShortModules();
    return myModuleFixCreator.getFixDescriptors();
  }

  /**
   * Only the exact name "React" triggers this; it needs a "react" child module that is a directory
   * containing react.js, and it imports that file under the module name "react".
   */
  private void suggestHardcodedVariants() {
    String referenceName = myModuleReferenceInfo.getReferenceName();
    if("React".equals(referenceName)){
      VirtualFile byName = NodeModuleUtil.getProjectChildModuleByName(myNode.getProject(), myModuleRoot, "react");
      if(byName != null && byName.isDirectory()){
        VirtualFile moduleFile = byName.findChild("react.js");
        if(moduleFile != null){
           myModuleFixCreator.addFix(new ModuleFixCreator.FixDescriptor(ModuleFixCreator.ModuleType.nodejs, "react", moduleFile, "React", null));
        }
      }
    }
  }

  /**
   * Collects the files targeted by this file's ES6 imports, then offers the top-level exports of
   * those files whose name equals the reference.
   */
  private void findCandidatesFromImportedFiles(String referenceName) {
    PsiFile file = myNode.getContainingFile();
    if(!(file instanceof JSFile)) {
      return;
    }
    Collection<ES6ImportDeclaration> imports = findImportsInFile(file);
    // A set, so a file imported by several declarations is scanned once.
    Set<JSFile> filesFromImport = new HashSet<>();

    for (ES6ImportDeclaration anImport : imports) {
      ES6FromClause fromClause = anImport.getFromClause();
      if(fromClause != null) {
        Collection<PsiElement> elements = fromClause.resolveReferencedElements();
        elements = ContainerUtil.filter(elements, element -> element != null && element.isValid());
        // Imports that resolve to no valid element, or to several, are skipped, because the target
        // file would be ambiguous.
        if(elements.size() != 1) continue;
        PsiFile psiFile = elements.iterator().next().getContainingFile();
        if(psiFile instanceof JSFile) filesFromImport.add((JSFile)psiFile);
      }
    }

    for (JSFile jsFile : filesFromImport) {
      // The completion processor gathers the file's exported declarations, fed to it by
      // processExportDeclarationInScope, and getResults may be null when nothing was collected.
      QualifiedItemProcessor<?> es6processor = ES6ImportExportSpecifierCompletionProvider.createCompletionProcessor(jsFile);
      ES6PsiUtil.processExportDeclarationInScope(jsFile, es6processor, ResolveState.initial(), null, jsFile);
      List<PsiElement> es6processorResults = es6processor.getResults();
      if(es6processorResults != null) {
        for (PsiElement result : es6processorResults) {
          // Only elements with no namespace whose name equals the reference pass, so members of
          // exported namespaces are ignored.
          if(result.isValid() && (result instanceof JSElementBase) &&
             ((JSElementBase) result).getNamespace() == null &&
             referenceName.equals(((JSNamedElementBase)result).getName())) {
            processPossibleMatch(result, true);
          }
        }
      }
    }
  }

  private static Collection<ES6ImportDeclaration> findImportsInFile(PsiFile file) {
    return ES6ImportPsiUtil.getImportDeclarations(file);
  }

  /**
   * Gathers candidates from three sources in order: the reference's own resolve results, the
   * symbol stub index, and, in ES6 files, files whose name equals the reference.
   */
  private void findMatchingExports(String referenceName) {
    for (ResolveResult result : myResolveResults) {
      // Besides valid results, results flagged only as needing an import are also kept, since they
      // point at the wanted declaration.
      if(result.isValidResult() ||
         "javascript.element.need.to.be.imported".equals(((JSResolveResult)result).getResolveProblemKey())) {
        PsiElement element = result.getElement();
        if(element != null) processPossibleMatch(element, true);
      }
    }

    if (myModuleReferenceInfo.processFromIndeces()) {
      searchWithStubIndex(myModuleReferenceInfo.getReferenceName(), myNode.getProject(), true);
    }

    PsiFile file = myNode.getContainingFile();
    // For example, a reference "Button" looks up Button.js, Button.jsx and Button.ts in the whole
    // project; only JS files with a default export become es6 fixes, marked as default imports.
    if((file instanceof JSFile) && DialectDetector.isES6(file)){
      List<PsiFile> filesList = new ArrayList<>();
      GlobalSearchScope scope = GlobalSearchScope.allScope(myNode.getProject());
      filesList.addAll(Arrays.asList(FilenameIndex.getFilesByName(myNode.getProject(), referenceName + ".js", scope)));
      filesList.addAll(Arrays.asList(FilenameIndex.getFilesByName(myNode.getProject(), referenceName + ".jsx", scope)));
      filesList.addAll(Arrays.asList(FilenameIndex.getFilesByName(myNode.getProject(), referenceName + ".ts", scope)));
      for (PsiFile psiFile : filesList) {
        if(!(psiFile instanceof JSFile)) continue;
        JSElement export = ES6PsiUtil.findDefaultExport((JSFile)psiFile);
        if(export != null){
          ModuleFixCreator.FixDescriptor descriptor = addFixFromFile(psiFile, null, ModuleFixCreator.ModuleType.es6);
          if(descriptor != null) descriptor.setDefaultExport(true);
        }
      }
    }
  }

  /**
   * Elements are collected into a list first, so processPossibleMatch runs after the index
   * traversal and not inside it.
   */
  private void searchWithStubIndex(String referenceName, Project project, boolean withoutModuleWord) {
    List<JSElement> elementsToProcess = new ArrayList<>();
    StubIndex.getInstance().processElements(JSSymbolIndex2.KEY, referenceName, project, GlobalSearchScope.allScope(project), JSElement.class, Processors.cancelableCollectProcessor(elementsToProcess));
    for (JSElement element : elementsToProcess) {
      processPossibleMatch(element, withoutModuleWord);
    }
  }

  /**
   * Central filter for a candidate. CommonJS exports are tried first; if that adds no fix, ES6
   * exports are tried, but only in ES6 files.
   */
  private void processPossibleMatch(@NotNull PsiElement element, boolean withoutModuleWord) {
    PsiFile file = element.getContainingFile();
    if(!element.isValid() || !file.isValid() || !(file instanceof JSFile)) return;
    if(!(element instanceof JSQualifiedNamedElement)) return;
    JSQualifiedName elementNamespace = ((JSQualifiedNamedElement) element).getNamespace();

    if(!myModuleReferenceInfo.isAcceptable(element)) return;

    JSFile jsFile = (JSFile)file;
    // Type text of the file's inner exports alias, or null when the file has none; a namespace
    // equal to it counts like "exports".
    String aliasText = jsFile.getExportsInnerAlias() == null ? null : jsFile.getExportsInnerAlias().getTypeText();

    if(elementNamespace != null){
      boolean isAlias = elementNamespace.getName().equals(aliasText);
      if(isExports(elementNamespace.getName()) || isAlias){
        // For a bare reference, the element's own name becomes the exported member to import. For
        // a member search, null is passed, so the whole module is imported.
        ModuleFixCreator.FixDescriptor descriptor = addFixFromFile(jsFile, withoutModuleWord ? ((JSQualifiedNamedElement) element).getName() : null, ModuleFixCreator.ModuleType.nodejs);
        // A null descriptor means either no fix was built or fixes are suppressed; in both cases
        // the ES6 check below still runs.
        if(descriptor != null) {
          if(withoutModuleWord) descriptor.moduleElementIsMissing();
          return;
        }
      }
    }

    if(!DialectDetector.isES6(file)) return;

    resolveFromContextExports((JSQualifiedNamedElement)element, withoutModuleWord, jsFile);

  }

  /**
   * Accepts an element that is exported itself or sits inside an exported context. ContextInfo is
   * only built when the element is not exported itself, so a null contextStatement means a direct,
   * non-default export.
   */
  private void resolveFromContextExports(@NotNull JSQualifiedNamedElement element, boolean withoutModuleWord, JSFile jsFile) {
    String nameInExports = withoutModuleWord ? element.getName() : null;
    ContextInfo contextStatement = null;

    if (element.isExported() || (contextStatement = new ContextInfo(element)).isExported()) {
      // The exported name from the context wins. For example, `export default foo` yields the
      // initializer reference "foo" as the name to import.
      if (!element.isExported() && contextStatement!= null && contextStatement.getExportedName() != null) {
        nameInExports = contextStatement.getExportedName();
      }
      ModuleFixCreator.FixDescriptor descriptor = addFixFromFile(jsFile, nameInExports, ModuleFixCreator.ModuleType.es6);

      if (descriptor != null) {
        descriptor.setDefaultExport(contextStatement != null && contextStatement.myIsDefaultExported);
      }
    }
  }

  /**
   * Matches only these two exact namespace texts.
   */
  private static boolean isExports(String text) {
    return "exports".equals(text) || "module.exports".equals(text);
  }

  /**
   * Processes the resolved top-level part with withoutModuleWord false, so fixes import the whole
   * module. When a top-level member name is known, it also searches the stub index for it.
   */
  private boolean findVariantsForMethods(@NotNull ModuleReferenceInfo moduleReferenceInfo) {
    ResolveResult[] results = myModuleReferenceInfo.resolveTopLevelInModuleRef();

    for (ResolveResult resolveResult : results) {
      if(resolveResult.isValidResult() && resolveResult.getElement() != null) {
        processPossibleMatch(resolveResult.getElement(), false);
      }
    }

    if(moduleReferenceInfo.getTopLevelMember() != null){
      searchWithStubIndex(myModuleReferenceInfo.getTopLevelMember(),
                          myNode.getProject(), false);
    }

    return true;
  }

  private ModuleFixCreator.FixDescriptor addFixFromFile(PsiFile targetPsiFile, @Nullable String nameInExports, ModuleFixCreator.ModuleType moduleType) {
    VirtualFile file = myNode.getContainingFile().getVirtualFile();
    VirtualFile targetFile = targetPsiFile.getVirtualFile();
    // A candidate in the file being edited never yields a fix.
    if(file.equals(targetFile)) return null;

    ModuleFixCreator.FixDescriptor descriptor = createFixDescriptionFromFile(myNode, myModuleReferenceInfo, myOnlyCommonJs, myModuleRoot,
                                                                             targetPsiFile, nameInExports, moduleType);
    if(descriptor != null){
      myModuleFixCreator.addFix(descriptor);
    }
    // Returns null when the creator suppresses fixes, so callers do not mark a descriptor that
    // will not be offered.
    return this.myModuleFixCreator.isNoFixesShouldBeSuggested() ? null : descriptor;
  }

  /**
   * Picks the import form in order: core library file, then a file that can be required, then, for
   * es6 only, a relative path; it returns null when none applies.
   */
  @Nullable
  public static ModuleFixCreator.FixDescriptor createFixDescriptionFromFile(PsiElement context,
                                                                            @NotNull ModuleReferenceInfo moduleReferenceInfo,
                                                                            boolean onlyCommonJs,
                                                                            @NotNull VirtualFile moduleRoot, @NotNull PsiFile targetPsiFile,
                                                                            @Nullable String nameInExports, @NotNull ModuleFixCreator.ModuleType moduleType) {
    VirtualFile file = context.getContainingFile().getVirtualFile();
    VirtualFile targetFile = targetPsiFile.getVirtualFile();

    boolean isCoreLibraryFile = NodeJsCoreLibraryManager.getInstance(context.getProject()).isCoreModuleLibraryFile(targetFile);
    ModuleFixCreator.FixDescriptor descriptor = null;
    if(isCoreLibraryFile) {
      // A core module is named by its file name without extension.
      descriptor = new ModuleFixCreator.FixDescriptor(moduleType, targetFile.getNameWithoutExtension(), targetFile, moduleReferenceInfo.getModuleName(), nameInExports);
    } else {
      // Decides whether the target can be reached by require and whether it lies in node_modules
      // or at an exact path; onlyCommonJs is forwarded unchanged.
      ForRequireModuleInfo required = NodeModuleUtil.canBeRequired(context.getProject(), moduleRoot, targetPsiFile, onlyCommonJs);

      if(required != null) {
        descriptor = addFixForModule(context, moduleReferenceInfo, file, required, nameInExports, moduleType);
      } else if(ModuleFixCreator.ModuleType.es6.equals(moduleType)){
        String path = getImportPath(context, file, targetFile);
        if(path != null){
          // The extension is dropped from the path, for example "./components/Button.jsx" becomes
          // "./components/Button".
          path = FileUtil.getNameWithoutExtension(path);
          descriptor = new ModuleFixCreator.FixDescriptor(moduleType, path,  targetFile, moduleReferenceInfo.getModuleName(), nameInExports);
        }
      }
    }
    return descriptor;
  }

  private static ModuleFixCreator.FixDescriptor addFixForModule(@NotNull PsiElement context,
                                                                @NotNull ModuleReferenceInfo moduleReferenceInfo,
                                                                @NotNull VirtualFile file,
                                                                @NotNull ForRequireModuleInfo module,
                                                                @Nullable String nameInExports,
                                                                @NotNull ModuleFixCreator.ModuleType moduleType) {
    ModuleType type = module.getType();
    ModuleFixCreator.FixDescriptor descriptor = null;
    if(ModuleType.NODE_MODULES_DIR.equals(type)){
      if(module.getModuleSourceRoot() != null){
        // A directory root gives its own name, for example node_modules/lodash gives "lodash"; a
        // file root gives its base name, for example foo.js gives "foo".
        String moduleName = module.getModuleSourceRoot().isDirectory() ? module.getModuleSourceRoot().getName() : module.getModuleSourceRoot().getNameWithoutExtension();
        // The package main file is imported by the bare module name.
        if(module.isMainFile()){
          descriptor = new ModuleFixCreator.FixDescriptor(moduleType, moduleName, module.getModuleSourceRoot(), moduleReferenceInfo.getModuleName(), nameInExports);
        } else {
          String redirectPath = computeRedirectPath(context, module);
          String relPath = FileUtil.getRelativePath(module.getModuleSourceRoot().getPath(), module.getModuleFile().getPath(), '/');

          // If the file is the one the package main or jsnext:main points at, the bare name is
          // still used. For example, redirect "lib/index" and relPath "lib/index.js" with
          // extension "js" count as the same.
          if(relPathsSame(relPath, redirectPath, StringUtil.notNullize(module.getModuleFile().getExtension()))){
            descriptor = new ModuleFixCreator.FixDescriptor(moduleType, moduleName, module.getModuleFile(), moduleReferenceInfo.getModuleName(), nameInExports);
          } else if(relPath != null && !relPath.startsWith("../")) {
            relPath = relPath.startsWith("./") ? relPath.substring(1) : relPath;
            relPath = moduleName + (relPath.startsWith("/") ? relPath : "/" + relPath);
            descriptor = new ModuleFixCreator.FixDescriptor(moduleType, relPath, module.getModuleFile(), moduleReferenceInfo.getModuleName(), nameInExports);
          }
        }
      }
    } else if(ModuleType.EXACT_PATH.equals(type)){
      // A module found at an exact path is imported by its import path from the current file.
      String exactPath = getImportPath(context, file, module.getModuleFile());
      if(exactPath != null){
        descriptor = new ModuleFixCreator.FixDescriptor(moduleType, exactPath, module.getModuleFile(), moduleReferenceInfo.getModuleName(), nameInExports);
      }
    }
    return descriptor;
  }

  @Nullable
  private static String computeRedirectPath(@NotNull PsiElement node, ForRequireModuleInfo module) {
    if(module.getMainFile() != null){
      VirtualFile main = module.getMainFile().getJsNextMain();
      String redirectPath;
      if(main != null){
        redirectPath = getRedirectFileByRedirectPath(module, NodeModuleSearchUtil.getRedirectPathForModule(node.getProject(), main));
        if(redirectPath != null) return redirectPath;
      }
      main = module.getMainFile().getMain();
      if(main != null){
        return getRedirectFileByRedirectPath(module, NodeModuleSearchUtil.getRedirectPathForModule(node.getProject(), main));
      }
    }
    return null;
  }

  @Nullable
  private static String getRedirectFileByRedirectPath(ForRequireModuleInfo module, @Nullable String redirectPath) {
    if(redirectPath == null) return null;
    // Strips a leading "./" and one trailing "/". A directory then gets index.js, or index.node
    // when no index.js exists, for example "./lib/" becomes "lib/index.js".
    redirectPath = redirectPath.startsWith("./") ? redirectPath.substring(2) : redirectPath;
    redirectPath = redirectPath.endsWith("/") ? redirectPath.substring(0, redirectPath.length() - 1) : redirectPath;
    // Resolved against the module source root, so the path is relative to the package, not to the
    // current file.
    VirtualFile virtualFile = VfsUtil.findRelativeFile(module.getModuleSourceRoot(), redirectPath);
    if(virtualFile != null && virtualFile.isDirectory()) {
      if(virtualFile.findChild("index.js") != null){
        redirectPath += (redirectPath.endsWith("/") ? "" : "/") + "index.js";
      } else if(virtualFile.findChild("index.node") != null){
        redirectPath += (redirectPath.endsWith("/") ? "" : "/") + "index.node";
      }
    }
    return redirectPath;
  }

  /**
   * True when the two paths are equal after normalizing, or when path1 is path2 plus the
   * extension. For example, "./lib/index.js" and "lib/index" with extension "js" match.
   */
  private static boolean relPathsSame(@Nullable String path1, @Nullable String path2, @NotNull String ext2) {
    if(path1 == null || path2 == null) return false;
    path1 = normalizePath(path1);
    path2 = normalizePath(path2);
    return path1.equals(path2) ||
           path1.equals(path2 + "." + ext2);
  }

  private static String normalizePath(@NotNull String path) {
    // Removes one leading "." and then one leading "/", so "./lib/a" becomes "lib/a".
    return StringUtil.trimStart(StringUtil.trimStart(path, "."), "/");
  }

  private static String getImportPath(@NotNull PsiElement context, @NotNull VirtualFile placeFile, @NotNull VirtualFile moduleFile) {

    // When the code style asks for absolute paths, a path relative to the project's roots is tried
    // first; the relative form is the fallback.
    if(JSCodeStyleSettings.isUseAbsolutePath(context)){
      String path = ES6ImportPsiUtil.getPathRelativeToRoots(context, placeFile, moduleFile);
      if(path != null){
        return path;
      }
    }

    // Relative path from the current file to the module file, with '/' separators; null when no
    // such path exists.
    String path = VfsUtil.getPath(placeFile, moduleFile, '/');
    if(path == null) return null;

    // Absolute paths and paths already starting with "." are returned as they are. "/x" becomes
    // "./x", and "x" becomes "./x".
    if(new File(path).isAbsolute()){
      return path;
    }

    if(path.startsWith(".")) {
      return path;
    } else if(path.startsWith("/")){
      return "." + path;
    } else {
      return "./" + path;
    }
  }

  /**
   * Walks the context chain from an element up to the nearest statement or file and records
   * whether an enclosing named element, or an export-default statement, exports it.
   */
  private static class ContextInfo{
    private boolean myIsExported;
    private boolean myIsDefaultExported;
    private PsiElement myContextElement;
    private String myExportedName;

    public ContextInfo(@NotNull JSQualifiedNamedElement element) {
      PsiElement current = element;
      while (!(current instanceof JSStatement) && !(current instanceof JSFile) && current != null){
        // Only the first exported named element met on the way up is recorded. Its default flag is
        // updated on each checked named element until one is exported, so it ends up describing
        // that exported element.
        if(!myIsExported && current instanceof JSElementBase && current instanceof JSNamedElement){
          boolean directlyExported = ((JSElementBase)current).isExported();
          myIsDefaultExported = ((JSElementBase) current).isExportedWithDefault();
          if (directlyExported || myIsDefaultExported) {
            myExportedName = ((JSNamedElement)current).getName();
            myIsExported = true;
          }
        }
        current = current.getContext();
      }

      this.myContextElement = current;
      // When the walk stops at an export default assignment, that assignment takes over: its
      // initializer reference becomes the exported name and the export is marked as default.
      if(myContextElement instanceof ES6ExportDefaultAssignment) {
        myExportedName = ((ES6ExportDefaultAssignment)myContextElement).getInitializerReference();
        myIsExported = true;
        myIsDefaultExported = true;
      }
    }

    public boolean isExported() {
      return myIsExported;
    }

    public PsiElement getContextElement() {
      return myContextElement;
    }

    public String getExportedName() {
      return myExportedName;
    }
  }
}
