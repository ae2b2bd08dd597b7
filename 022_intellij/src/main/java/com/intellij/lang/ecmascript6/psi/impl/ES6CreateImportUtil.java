/*
 * Supports ES6 and TypeScript auto-import and export. It decides whether a candidate symbol can be
 * imported at a place, resolves a symbol's exported name inside a module, and builds the file
 * search scope for import candidates. It computes module paths through JSImportPathBuilder or the
 * Node.js module searcher. It creates import and export statements and places them at an anchor in
 * the right scope under a write command, completes a partly typed import declaration, and runs an
 * import optimizer. A usual insertion goes getModuleNameInfo, then getScopeToAdd, then an anchor
 * search, then insertPsiElementToScope. The only shared state is a constant token set.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ImportOptimizer;
import com.intellij.lang.LanguageImportStatements;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6NamedImports;
import com.intellij.lang.ecmascript6.refactoring.ES6ReferenceExpressionsInfo;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.imports.ES6ImportOptimizer;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.modules.ES6ImportAction;
import com.intellij.lang.javascript.modules.JSImportPlaceInfo;
import com.intellij.lang.javascript.modules.JSModuleNameInfo;
import com.intellij.lang.javascript.modules.NodeJSModulesSearcher;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCompileTimeType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.TypeScriptProxyImplicitElement;
import com.intellij.lang.typescript.intentions.TypeScriptImportAction;
import com.intellij.lang.typescript.library.download.TypeScriptDefinitionFilesDirectory;
import com.intellij.lang.typescript.psi.TypeScriptAddImportExecutor;
import com.intellij.lang.typescript.psi.TypeScriptAutoImportUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptAugmentationUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Attachment;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.search.DelegatingGlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6CreateImportUtil {

  /**
   * Passed to findAnchorToInsert so that new export statements are anchored relative to existing
   * export declarations.
   */
  private static final TokenSet EXPORT_ELEMENT_TYPES = TokenSet.create(ES6ElementTypes.EXPORT_DECLARATION);

  /**
   * Returns true when fileToCheck is a JS file through which elementToImport resolves by its
   * exported name as seen from place. Non-JS files and dialects without import declarations give
   * false.
   */
  public static boolean checkSymbolInFile(@NotNull Project project,
                                          @NotNull final VirtualFile fileToCheck,
                                          @NotNull final PsiElement elementToImport,
                                          @NotNull final PsiElement place) {
    PsiFile possiblePsiFile = PsiManager.getInstance(project).findFile(fileToCheck);
    if (!(possiblePsiFile instanceof JSFile)) return false;
    JSFile file = (JSFile) possiblePsiFile;

    // A non-JS element, such as a whole file, counts as found only when it is the checked file
    // itself.
    if (!(elementToImport instanceof JSElement)) {
      return elementToImport instanceof PsiFile && possiblePsiFile.isEquivalentTo(elementToImport);
    }
    DialectOptionHolder dialect = DialectDetector.dialectOfFile(file);
    if (dialect == null || !dialect.hasFeature(JSLanguageFeature.IMPORT_DECLARATIONS)) {
      return false;
    }

    JSElement exportElement = (JSElement)elementToImport;
    return resolveSymbolInModule(exportElement, place, file) != null;
  }

  /**
   * Looks up the element's exported name in the module and returns one valid result whose element
   * is the candidate, or a TypeScript proxy whose explicit element is the candidate. Returns null
   * when the element has no exported name or nothing matches.
   */
  @Nullable
  public static ResolveResult resolveSymbolInModule(@NotNull JSElement elementToImport,
                                                     @NotNull PsiElement place,
                                                     @NotNull JSElement module) {
    final String name = ES6ImportPsiUtil.getExportedElementName(elementToImport);
    if (name == null) return null;

    ResolveResult[] results = ES6PsiUtil.resolveSymbolInModule(name, place, module);

    // An export specifier is compared through its alias or its resolved declaration rather than as
    // the specifier node.
    final JSElement toCheck = elementToImport instanceof ES6ExportSpecifier 
                              ? expandExportSpecifierForResolveSymbolInModule((ES6ExportSpecifier)elementToImport) : elementToImport;
    return Arrays.stream(results).filter(el -> el.isValidResult())
      .filter(el -> {
        PsiElement element = el.getElement();
        if (toCheck.isEquivalentTo(element)) return true;
        if (element instanceof TypeScriptProxyImplicitElement) {
          PsiElement explicit = ((TypeScriptProxyImplicitElement)element).getExplicitElement();
          return explicit != null && explicit.isEquivalentTo(toCheck);
        }
        return false;
      })
      .findAny().orElse(null);
  }

  /**
   * Picks what a specifier stands for: its alias if present. Otherwise it takes the first resolved
   * JS element that lies in an external module which is not a module augmentation, then any first
   * resolved element. If nothing resolves, it returns the specifier itself.
   */
  @NotNull
  private static JSElement expandExportSpecifierForResolveSymbolInModule(@NotNull ES6ExportSpecifier elementToImport) {
    ES6ExportSpecifierAlias alias = elementToImport.getAlias();
    if (alias != null) return alias;

    List<JSElement> elements =
      JSResolveResult.toElements(elementToImport.multiResolve(false), true).stream()
        .filter((el) -> el instanceof JSElement)
        .map((el) -> (JSElement)el).collect(Collectors.toList());
    if (!elements.isEmpty()) {
      for (JSElement element : elements) {
        PsiElement externalModule = ES6PsiUtil.findExternalModule(element);
        if (externalModule == null || TypeScriptAugmentationUtil.isExternalModuleAugmentation(externalModule)) continue;
        return element;
      }
      return ContainerUtil.getFirstItem(elements, elementToImport);
    }

    return elementToImport;
  }

  /**
   * Walks up from dstFile's parent until a directory whose name is in directories is found, and
   * returns the pair (module directory, that directory). For /p/node_modules/lib/src/a.js with
   * lib/package.json and directories {"node_modules"}, the walk visits src, then lib (recorded for
   * its package.json), then node_modules, and returns (lib, node_modules). Returns null if a stop
   * directory or the file-system root is reached first.
   */
  @Nullable
  public static Pair<VirtualFile, VirtualFile> findParentLibraryDirectory(@NotNull Project project,
                                                                          @NotNull VirtualFile dstFile,
                                                                          @NotNull String[] directories) {
    VirtualFile currentDirectory = dstFile.getParent();
    // When dstFile is itself a directory directly under the matching directory, it becomes the
    // module part of the result.
    VirtualFile prevDirectory = dstFile.isDirectory() ? dstFile : null;
    // Overwritten on each package.json found, so the one nearest the matching directory wins over
    // the one nearest the file.
    VirtualFile prevDirectoryWithPackageJson = null;

    VirtualFile[] stopCandidates = ProjectRootManager.getInstance(project).getContentRoots();
    VirtualFile dir = project.getBaseDir();
    // Stop directories are the base directory plus content roots outside it. Roots nested inside
    // the base directory are dropped, so the walk goes through them.
    List<VirtualFile> stopDirs =
      StreamEx.of(stopCandidates)
        .filter((el) -> el.equals(dir) || !VfsUtilCore.isAncestor(dir, el, true))
        .toList();


    while (currentDirectory != null) {
      // The name test runs before the stop test, so a stop directory with a listed name still
      // matches.
      if (ArrayUtil.contains(currentDirectory.getName(), directories)) {
        VirtualFile module = prevDirectoryWithPackageJson == null ? prevDirectory : prevDirectoryWithPackageJson;
        return Pair.create(module, currentDirectory);
      }

      if (stopDirs.contains(currentDirectory)) {
        break;
      }
      if (null != currentDirectory.findChild("package.json")) {
        prevDirectoryWithPackageJson = currentDirectory;
      }
      prevDirectory = currentDirectory;
      currentDirectory = currentDirectory.getParent();
    }
    return null;
  }

  /**
   * A context whose original file has no virtual file, such as one in memory only, gets an empty
   * scope. TypeScript contexts use their own scope builder.
   */
  @NotNull
  public static GlobalSearchScope createSymbolToImportSearchScope(@NotNull Project project, @NotNull PsiElement context) {
    VirtualFile contextFile = context.getContainingFile().getOriginalFile().getVirtualFile();
    if (contextFile == null) return GlobalSearchScope.EMPTY_SCOPE;
    if (DialectDetector.isTypeScript(context)) {
      return TypeScriptAutoImportUtil.createSymbolToImportSearchScope(project, context, contextFile);
    }
    else {
      return createES6SymbolToImportSearchScope(project, context, contextFile);
    }
  }

  /**
   * Narrows the context's resolve scope. Non-library files in that scope are all kept. Library
   * files are kept only if they sit under a node_modules directory whose parent contains the
   * context's directory, or under the global node_modules. They must also be .d.ts files or ES6
   * module files.
   */
  @NotNull
  private static GlobalSearchScope createES6SymbolToImportSearchScope(@NotNull Project project,
                                                                      @NotNull PsiElement context,
                                                                      @NotNull VirtualFile contextFile) {
    final GlobalSearchScope baseScope = JSResolveUtil.getResolveScope(context);
    final VirtualFile directoryOfContext = contextFile.getParent();
    if (directoryOfContext == null) return baseScope;
    final ProjectFileIndex index = ProjectFileIndex.getInstance(project);

    final Set<VirtualFile> predefinedLibraryFiles = JSCorePredefinedLibrariesProvider.getAllJSPredefinedLibraryFiles();

    final VirtualFile globalCandidate = TypeScriptDefinitionFilesDirectory.getGlobalTypesDirectory();
    // The parent of the global types directory is the node_modules compared against in contains.
    // It stays null when the types directory is missing or invalid.
    final VirtualFile globalNodeModules = globalCandidate != null && globalCandidate.isValid() ? globalCandidate.getParent() : null;

    // Computed once here because contains runs for every file in the search. When false, every
    // library file is rejected.
    boolean acceptNodeModulesES6LikeSymbols = DialectDetector.hasFeature(context, JSLanguageFeature.IMPORT_DECLARATIONS);

    PsiManager manager = context.getManager();
    return new DelegatingGlobalSearchScope(baseScope) {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        final boolean fromBaseScope = super.contains(file);
        if (!fromBaseScope) return false;

        // Example: with a context at /p/src/app.js, /p/node_modules/x/index.d.ts passes because /p
        // contains /p/src. /p/other/node_modules/y/a.js fails, because /p/other does not contain
        // /p/src, unless that node_modules is the global one.
        final VirtualFile nodeModules = NodeModuleSearchUtil.findAncestorNodeModulesDir(file);
        if (nodeModules != null || index.isInLibrary(file) || predefinedLibraryFiles.contains(file)) {
          // library files are accepted only from node_modules visible from the context or the global types location
          return (nodeModules != null) && 
                 ((acceptNodeModulesES6LikeSymbols && TypeScriptUtil.isDefinitionFile(file)) ||
                  (acceptNodeModulesES6LikeSymbols && isAcceptableES6File(file, manager)))
                 && (
                   nodeModules.getParent() != null &&
                   (VfsUtilCore.isAncestor(nodeModules.getParent(), directoryOfContext, false) ||
                    globalNodeModules != null && nodeModules.equals(globalNodeModules))
                 );
        }
        return true;
      }
     
      // Parses the file through PsiManager. It accepts only JS files detected as ES6 modules, so
      // CommonJS files fail. Because of the or-chain it runs only for files that are not .d.ts.
      private boolean isAcceptableES6File(@NotNull VirtualFile file, @NotNull PsiManager manager) {
        final PsiFile psiFile = manager.findFile(file);
        return psiFile instanceof JSFile && ((JSFile)psiFile).getModuleStatus() == JSFile.ModuleStatus.ES6;
      }
    };
  }

  /**
   * Uses the context's original element, so a place in a copied file is judged as its source.
   */
  public static boolean isAvailableForImport(@NotNull PsiElement candidate, @NotNull PsiElement context) {
    return isAvailableForImport(candidate, new JSImportPlaceInfo(context.getOriginalElement()));
  }

  /**
   * Picks the TypeScript import action when the context is TypeScript, or when a TypeScript
   * element to import lies in an external TypeScript module. Otherwise it picks the plain ES6
   * action. With toImport null, only the context's dialect decides.
   */
  public static ES6ImportAction createImportAction(@Nullable Editor editor,
                                                   @NotNull PsiElement context,
                                                   @Nullable String name,
                                                   @Nullable JSQualifiedNamedElement toImport,
                                                   @NotNull ES6ImportAction.ImportElementFilter filter) {
    if (DialectDetector.isTypeScript(context)) {
      return new TypeScriptImportAction(editor, context, name, filter);
    }
    else if (toImport != null && DialectDetector.isTypeScript(toImport)) {
      PsiElement module = ES6PsiUtil.findExternalModule(toImport);
      if (module instanceof TypeScriptModule && ((TypeScriptModule)module).isExternal()) {
        return new TypeScriptImportAction(editor, context, name, filter);
      }
    }
    return new ES6ImportAction(editor, context, name, filter);
  }

  /**
   * Adds an export declaration whose from part is the module path of elementToImport as seen from
   * place. It needs read access. It returns without change if no module path, scope or declaration
   * can be made.
   */
  public static void insertExport(@NotNull JSQualifiedNamedElement elementToImport,
                                  @NotNull ES6ImportPsiUtil.ImportExportType type,
                                  @NotNull String importedName,
                                  @Nullable String exportedName,
                                  @NotNull PsiElement place) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    JSModuleNameInfo moduleNameInfo = getModuleNameInfo(place.getProject(), elementToImport, place);
    if (moduleNameInfo == null) return;
    PsiElement scope = getScopeToAdd(place, true);
    if (scope == null) return;

    ES6ImportPsiUtil.CreateImportExportInfo createInfo =
      new ES6ImportPsiUtil.CreateImportExportInfo(exportedName, importedName, type, false, false);
    // The last constructor flag pair differs from the one in insertExportName; that choice sets
    // which raw text the info produces.
    ES6ImportExportDeclaration exportDeclaration = ES6ImportPsiUtil.createImportExport(place, createInfo, moduleNameInfo.getPath());
    if (exportDeclaration == null) return;
    Pair<Boolean, PsiElement> placeForAnchor = ES6ImportPsiUtil.findAnchorToInsert(scope, EXPORT_ELEMENT_TYPES, false);
    insertPsiElementToScope(exportDeclaration, scope, placeForAnchor, null);
  }

  /**
   * Builds the export statement as text, with no from part. For DEFAULT with raw text "{a}" and a
   * semicolon-ending style, this gives "export default {a};". The text is parsed in the context of
   * place, so it follows the place's dialect.
   */
  public static void insertExportName(@NotNull ES6ImportPsiUtil.ImportExportType type,
                                      @NotNull String importedName,
                                      @Nullable String exportedName,
                                      @NotNull PsiElement place) {
    final PsiElement scope = getScopeToAdd(place, true);
    if (scope == null) return;

    ES6ImportPsiUtil.CreateImportExportInfo info =
      new ES6ImportPsiUtil.CreateImportExportInfo(exportedName, importedName, type, true, false);

    StringBuilder builder = new StringBuilder("export ");
    if (type == ES6ImportPsiUtil.ImportExportType.DEFAULT) {
      builder.append("default ");
    }
    // Brace spacing and the trailing semicolon come from the code style of the place's file.
    builder.append(info.getRawText(JSCodeStyleSettings.getSettings(place).SPACES_WITHIN_IMPORTS));
    builder.append(JSCodeStyleSettings.getSemicolon(place.getContainingFile()));

    ASTNode importNode = JSChangeUtil.createStatementFromTextWithContext(builder.toString(), place);
    if (importNode == null) return;

    Pair<Boolean, PsiElement> placeForAnchor = ES6ImportPsiUtil.findAnchorToInsert(scope, EXPORT_ELEMENT_TYPES, false);
    insertPsiElementToScope(importNode.getPsi(), scope, placeForAnchor, null);
  }

  /**
   * TypeScript places get a path from the import path builder, which reuses existing imports. JS
   * places with no main module root get a path to the element's file from the same builder. Other
   * JS places ask the Node.js modules searcher.
   */
  public static JSModuleNameInfo getModuleNameInfo(@NotNull Project project,
                                                    @NotNull JSQualifiedNamedElement elementToImport,
                                                    @NotNull PsiElement place) {
    if (DialectDetector.isTypeScript(place)) {
      return getExternalFileModuleName(elementToImport, place, true);
    }

    PsiFile targetPsiFile = elementToImport.getContainingFile();
    VirtualFile targetFile = targetPsiFile.getVirtualFile();

   final VirtualFile root = NodeModuleUtil.getMainModuleRoot(place);
    if (root == null) {
      return getExternalFileModuleName(elementToImport, targetFile, place, true);
    }
    return NodeJSModulesSearcher.getModuleInfo(place, elementToImport, elementToImport.getContainingFile());
  }

  /**
   * Runs filters in order: the candidate must be exportable or an export specifier, and the place
   * needs a known dialect. TypeScript places must pass the context check, and the candidate must
   * have an export scope. Only then does the final exported-element test apply to any dialect.
   */
  public static boolean isAvailableForImport(@NotNull PsiElement candidate, @NotNull JSImportPlaceInfo info) {
    if (!ES6PsiUtil.isElementCanBeExported(candidate) && !(candidate instanceof ES6ExportSpecifier)) return false;

    DialectOptionHolder holder = DialectDetector.dialectOfElement(info.getPlace());
    if (holder == null) return false;

    if (holder.isTypeScript && !TypeScriptAutoImportUtil.isContextAcceptable(candidate, info)) {
      return false;
    }

    JSElement scope = ES6PsiUtil.getExportScope(candidate);
    if (scope == null) return false;

    // In the ECMA6 branch, only a TypeScript module scope that is exported with default or
    // internal, or a CommonJS file scope, gets through to the final check. Any other scope returns
    // false.
    if (holder.isECMA6) {
      // TypeScriptCompileTimeType candidates are rejected here unless the dialect is Flow.
      if (!holder.isFlow && candidate instanceof TypeScriptCompileTimeType) {
        return false;
      }

      if (TypeScriptPsiUtil.isAugmentationModule(scope)) return false;
      if (scope instanceof TypeScriptModule) {
        if (!((TypeScriptModule)scope).isExportedWithDefault() && !((TypeScriptModule)scope).isInternal()) return false;
      }
      else if (scope instanceof JSFile && ((JSFile)scope).isCommonJSModule()) {
        // no op
      }
      else {
        return false;
      }
    }

    return TypeScriptAutoImportUtil.isExportedElement(candidate, info);
  }

  /**
   * Imports toImport directly, with no editor, through a filter that accepts every context and
   * keeps every candidate. The dialect rules of createImportAction decide which action runs.
   */
  public static void insertImport(@NotNull PsiElement place, @NotNull JSQualifiedNamedElement toImport, @Nullable String importedName) {
    ES6ImportAction action = ES6CreateImportUtil.createImportAction(
      null,
      place,
      importedName,
      toImport,
      new ES6ImportAction.ImportElementFilter() {
        @Override
        public boolean isValidContext(@NotNull PsiElement context) {
          return true;
        }

        @NotNull
        @Override
        public List<JSElement> filterByContext(@NotNull PsiElement context, @NotNull List<JSElement> result) {
          return result;
        }
      }
    );
    action.executeWithoutPrepare(toImport);
  }

  /**
   * Same as getScopeToAdd with the external-module search on.
   */
  public static PsiElement getExternalModuleScope(@NotNull final PsiElement place) {
    return getScopeToAdd(place, true);
  }

  /**
   * In a non-JS file, such as markup with embedded script, the enclosing embedded-content block is
   * the scope. Otherwise the scope is the nearest external module or the containing file, or with
   * fromExternalModule false, the nearest file or TypeScript module.
   */
  @Nullable
  public static PsiElement getScopeToAdd(@NotNull final PsiElement place, boolean fromExternalModule) {
    if (!(place.getContainingFile() instanceof JSFile)) {
      JSEmbeddedContent content = PsiTreeUtil.getParentOfType(place, JSEmbeddedContent.class);
      if (content != null) {
        return content;
      }
    }
    if (fromExternalModule) {
      PsiElement module = ES6PsiUtil.findExternalModule(place);
      return module != null ? module : place.getContainingFile();
    }
    return PsiTreeUtil.getParentOfType(place, PsiFile.class, TypeScriptModule.class);
  }

  /**
   * Inserts createdPsi into scope by the anchor pair: first TRUE means after second, while FALSE
   * or null means before second. The document is committed first so PSI and text agree before the
   * tree changes. Callers need read access, and the write command takes write access itself.
   */
  public static void insertPsiElementToScope(@NotNull final PsiElement createdPsi,
                                             @NotNull final PsiElement scope,
                                             @NotNull final Pair<Boolean, PsiElement> placeFor,
                                             @Nullable Editor editor) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    final PsiFile file = scope.getContainingFile();
    final Project project = scope.getProject();
    WriteCommandAction.writeCommandAction(project, file).withName(JSBundle.message("ts.add.import.statement.family.name")).run(() -> {
      PsiDocumentManager manager = PsiDocumentManager.getInstance(project);
      Document document = editor != null ? editor.getDocument() : manager.getDocument(file);
      if (document != null) {
        manager.commitDocument(document);
      }
      Boolean addAfter = placeFor.first;
      if (Boolean.TRUE.equals(addAfter)) {
        scope.addAfter(createdPsi, placeFor.second);
      }
      else {
        PsiElement nodeInsertBefore = placeFor.second;
        // True when nothing but whitespace precedes the anchor, so the new element becomes the
        // scope's first real child.
        boolean isFirstElement = PsiTreeUtil.skipSiblingsBackward(nodeInsertBefore, PsiWhiteSpace.class) == null;
        final PsiElement added = JSChangeUtil.doAddBefore(scope, createdPsi, nodeInsertBefore);
        if (isFirstElement) {
          // Puts a newline between the inserted element and the old first child. In embedded
          // content where the element has no previous sibling at all, another newline is added
          // before it.
          JSChangeUtil.addWs(scope.getNode(), nodeInsertBefore.getNode(), "\n");
          if (added.getPrevSibling() == null && scope instanceof JSEmbeddedContent) {
            JSChangeUtil.addWs(scope.getNode(), added.getNode(), "\n");
          }
        }
      }
    });
  }

  /**
   * The anchor comes from findPlaceByModuleName for moduleName, not from the generic import
   * placement.
   */
  public static void findPlaceAndInsertES6Import(@NotNull PsiElement scope,
                                                 @NotNull PsiElement created,
                                                 @NotNull String moduleName,
                                                 @Nullable Editor editor) {
    Pair<Boolean, PsiElement> anchor = ES6ImportPsiUtil.findPlaceByModuleName(scope, moduleName);
    insertPsiElementToScope(created, scope, anchor, editor);
  }

  public static void findPlaceAndInsertAnyImport(@NotNull PsiElement scope,
                                                 @NotNull PsiElement created,
                                                 @Nullable Editor editor) {
    Pair<Boolean, PsiElement> anchor = ES6ImportPsiUtil.findPlaceForImport(scope);
    insertPsiElementToScope(created, scope, anchor, editor);
  }

  /**
   * Completes a declaration such as "import {foo" whose named imports end in a parse error. With
   * quotedRefText "'./a'" it becomes "import {foo} from './a';". The full text is reparsed in the
   * same dialect, and the brace and from-part nodes are moved into the original. Returns false if
   * the declaration does not end in an error, the dialect is unknown, or the reparse fails, which
   * is logged.
   */
  public static boolean insertFromClause(@NotNull ES6ImportDeclaration originalDeclaration, @NotNull String quotedRefText) {
    // The error element may be the declaration's last child or the last child of its named
    // imports.
    PsiElement errorCandidate = originalDeclaration.getLastChild();
    if (errorCandidate instanceof ES6NamedImports) {
      errorCandidate = errorCandidate.getLastChild();
    }
    if (!(errorCandidate instanceof PsiErrorElement)) {
      return false;
    }

    String currentText = originalDeclaration.getText();

    ASTNode originalNamedImports = originalDeclaration.getNode().findChildByType(ES6ElementTypes.NAMED_IMPORTS);
    assert originalNamedImports != null : currentText;
    PsiElement anchor = originalNamedImports.getPsi();

    // Checks the whole declaration text, so any "}" anywhere counts as the brace being present.
    boolean hasCloseBrace = currentText.contains("}");
    String newText = currentText + (hasCloseBrace ? "" : "}") + " from " + quotedRefText + JSCodeStyleSettings.getSemicolon(originalDeclaration.getContainingFile());
    Project project = originalDeclaration.getProject();
    PsiFileFactory psiFileFactory = PsiFileFactory.getInstance(project);
    JSLanguageDialect dialect = DialectDetector.languageDialectOfElement(originalDeclaration);
    if (dialect == null) return false;
    PsiFile dummy = psiFileFactory.createFileFromText("dummy", dialect, newText);
    // The reparse must give an import declaration as the first child and at most one child
    // overall; other shapes are logged as errors.
    if (dummy.getFirstChild() instanceof ES6ImportDeclaration && dummy.getChildren().length <= 1) {
      ES6ImportDeclaration declaration = (ES6ImportDeclaration)dummy.getFirstChild();
      ES6FromClause fromClause = declaration.getFromClause();
      assert fromClause != null : newText;
      ASTNode node = declaration.getNode();
      ASTNode importsNode = node.findChildByType(ES6ElementTypes.NAMED_IMPORTS);
      assert importsNode != null : newText;
      // Only needed when the original lacked a brace. The brace token is taken from the reparsed
      // named imports.
      ASTNode closeBrace = hasCloseBrace ? null : importsNode.findChildByType(JSTokenTypes.RBRACE);
      // The from part runs from the node right after the named imports to the declaration's last
      // child. That covers the whitespace, "from", the module string and the semicolon.
      PsiElement fromPartStartRange = importsNode.getTreeNext().getPsi();
      assert fromPartStartRange != null : newText;
      PsiElement fromPartEndRange = declaration.getLastChild();
      PsiElement errorElement = errorCandidate;
      // Every node is found before the write command, which only changes the tree. It first adds
      // the brace, then the from part, then deletes the old error element.
      WriteCommandAction.writeCommandAction(project, originalDeclaration.getContainingFile())
        .withName("Complete import statement")
        .run(() -> {
          if (!hasCloseBrace) {
            assert closeBrace != null;
            originalNamedImports.addChild(closeBrace);
          }
          originalDeclaration.addRangeAfter(fromPartStartRange, fromPartEndRange, anchor);
          errorElement.delete();
        });
      return true;
    }
    else {
      Logger.getInstance(ES6CreateImportUtil.class).error(
        "Incorrect new import text",
        new Attachment("newText.txt", newText)
      );
    }
    return false;
  }

  /**
   * Uses a builder with no element, no existing-import reuse and an explicit TypeScript config. It
   * searches only direct module names with no exclusions, and returns what the processor stored,
   * or null.
   */
  @Nullable
  public static JSModuleNameInfo getExactExternalFileModuleName(@NotNull PsiElement place,
                                                                @NotNull VirtualFile dstFile,
                                                                @Nullable TypeScriptConfig configFile) {
    JSImportPathBuilder builder = JSImportPathBuilder.createBuilder(place, null, dstFile, false, configFile);
    Ref<JSModuleNameInfo> ref = Ref.create();
    Processor<JSModuleNameInfo> processor = JSImportPathBuilder.createSearchProcessor(ref, ArrayUtil.EMPTY_STRING_ARRAY);
    builder.processDirectModuleNames(false, processor);
    return ref.get();
  }

  @Nullable
  public static JSModuleNameInfo getExternalFileModuleName(@NotNull final JSElement elementToImport,
                                                           @NotNull PsiElement place,
                                                           boolean useExistingImports) {
    // The original file is used so that a copied file still maps to the real virtual file.
    PsiFile originalFile = elementToImport.getContainingFile().getOriginalFile();
    return getExternalFileModuleName(elementToImport, originalFile.getVirtualFile(), place, useExistingImports);
  }

  @Nullable
  public static JSModuleNameInfo getExternalFileModuleName(@Nullable PsiElement elementToImport,
                                                           @NotNull VirtualFile dstFile,
                                                           @NotNull PsiElement place,
                                                           boolean useExistingImports) {
    JSImportPathBuilder builder = JSImportPathBuilder.createBuilder(place, elementToImport, dstFile, useExistingImports);
    return getExternalFileModuleName(builder);
  }

  /**
   * Module names listed in the code-style blacklist are passed to the search processor as
   * exclusions. The result is whatever the processor stored in the ref, or null.
   */
  public static JSModuleNameInfo getExternalFileModuleName(@NotNull JSImportPathBuilder builder) {
    Ref<JSModuleNameInfo> ref = Ref.create();
    String[] excludedNames = JSCodeStyleSettings.getSettings(builder.myPlace).getBlacklistImports();
    builder.processModuleNames(JSImportPathBuilder.createSearchProcessor(ref, excludedNames));
    return ref.get();
  }

  public static void addRequiredImports(@NotNull ES6ReferenceExpressionsInfo info, @NotNull PsiElement destinationModule) {
    // One info, with no element excluded from the local-reference stage.
    addRequiredImports(ContainerUtil.list(info), Conditions.alwaysFalse(), destinationModule);
  }

  /**
   * First collects every referenced import from all infos, dropping any whose target's external
   * module is the destination itself so a module never imports from itself. These are inserted
   * through the pair overload, which needs write access. Then each exported local element that is
   * not excluded gets imported under its own name, but only for JSQualifiedNamedElement instances.
   */
  public static void addRequiredImports(@NotNull Collection<? extends ES6ReferenceExpressionsInfo> infos,
                                        @NotNull Condition<? super PsiElement> excludedFilter,
                                        @NotNull PsiElement destinationModule) {
    List<Pair<ES6ImportPsiUtil.CreateImportExportInfo, PsiElement>> imports =
      infos.stream()
        .flatMap((i) -> i.getReferencedImports().entrySet().stream())
        .filter(pair -> {
          PsiElement toImport = pair.getValue();
          PsiElement targetModule = ES6PsiUtil.findExternalModule(toImport, false);
          return !destinationModule.isEquivalentTo(targetModule);
        })
        .map((entry) -> Pair.create(entry.getKey(), entry.getValue()))
        .collect(Collectors.toList());
    addRequiredImports(destinationModule, imports);

    List<PsiElement> elements =
      infos.stream()
        .flatMap(info -> info.getExportedLocalReferencedElements().stream())
        .filter((e) -> !excludedFilter.value(e)).collect(Collectors.toList());

    for (PsiElement element : elements) {
      if (element instanceof JSQualifiedNamedElement) {
        ES6CreateImportUtil.insertImport(destinationModule, (JSQualifiedNamedElement)element, ((JSQualifiedNamedElement)element).getName());
      }
    }
  }

  /**
   * Needs write access. Elements in a TypeScript module go through the TypeScript add-import
   * executor, and all others through insertJSImport.
   */
  public static void addRequiredImports(@NotNull PsiElement destinationModule,
                                        @NotNull Collection<? extends Pair<ES6ImportPsiUtil.CreateImportExportInfo, PsiElement>> imports) {
    ApplicationManager.getApplication().assertWriteAccessAllowed();

    for (Pair<ES6ImportPsiUtil.CreateImportExportInfo, PsiElement> entry : imports) {
      ES6ImportPsiUtil.CreateImportExportInfo createInfo = entry.getFirst();
      PsiElement element = entry.getSecond();
      PsiElement module = ES6PsiUtil.findExternalModule(element, false);
      if (module instanceof TypeScriptModule) {
        String exportedName = createInfo.getExportedName();
        String importedName = createInfo.getImportedName();
        // The two names stand in for each other: exported null and imported "foo" give "foo" for
        // both. The executor still gets the raw exportedName, which may be null.
        String actualExportedName = ObjectUtils.coalesce(exportedName, importedName);
        String actualImportedName = ObjectUtils.coalesce(importedName, exportedName);
        String externalModuleText = ((TypeScriptModule)module).getExternalModuleText();
        // Skipped when the module has no external module text or both names are null.
        if (externalModuleText != null && actualExportedName != null) {
          new TypeScriptAddImportExecutor(actualImportedName, null, destinationModule)
            .createImportOrUseExisting(exportedName, module, externalModuleText, createInfo.getImportType());
        }
      }
      else {
        ES6ImportPsiUtil.insertJSImport(destinationModule, createInfo, element, null);
      }
    }
  }

  /**
   * Runs the first registered optimizer that supports the file and stops there. If none does, the
   * ES6 optimizer runs. processFile only prepares the change; run applies it at once.
   */
  public static void optimizeImports(@NotNull PsiElement toOptimize) {
    PsiFile file = toOptimize.getContainingFile();
    Set<ImportOptimizer> optimizers = LanguageImportStatements.INSTANCE.forFile(file);
    for (ImportOptimizer optimizer : optimizers) {
      if (optimizer.supports(file)) {
        optimizer.processFile(file).run();
        return;
      }
    }
    new ES6ImportOptimizer().processFile(file).run();
  }

  /**
   * An export specifier is acceptable if it has a declaration and is aliased, or its declaration
   * is not directly in a file, or it is not a re-export. A re-export in a file is accepted only
   * outside index.* files and probable library files. For example, "export {a} from './a'" in
   * index.ts gives false, in util.ts gives true, and "export {a as b} from './a'" gives true
   * anywhere.
   */
  public static boolean isAcceptableExportSpecifier(@NotNull ES6ExportSpecifier specifier) {
    ES6ExportDeclaration declaration = specifier.getDeclaration();
    if (declaration == null) return false;
    if (specifier.getAlias() != null) return true;
    PsiElement context = declaration.getContext();
    if (!(context instanceof PsiFile)) return true;
    VirtualFile vFile = ((PsiFile)context).getVirtualFile();
    if (declaration.isReExport()) {
      if (!isIndexFile(context)) {
        if (!JSLibraryUtil.isProbableLibraryFile(vFile)) {
          return true;
        }
      }
      return false;
    }
    else {
      return true;
    }
  }

  /**
   * Matches any file name starting with "index.", so both index.js and index.d.ts count. Non-file
   * elements give false.
   */
  private static boolean isIndexFile(@Nullable PsiElement element) {
    if (!(element instanceof PsiFile)) {
      return false;
    }
    String name = ((PsiFile) element).getName();
    return name.startsWith("index.");
  }
}
