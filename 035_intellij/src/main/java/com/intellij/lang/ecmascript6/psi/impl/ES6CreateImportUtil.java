/*
 * Finds and inserts ES6/TypeScript import and export statements. Lookup methods check whether an
 * element is exported from a module and whether a candidate may be auto-imported from a given
 * place. They also compute the module path to import from and pick the scope (file, embedded block
 * or external module) that receives new statements. Insertion methods build declarations from text
 * or through ES6ImportPsiUtil and pass them to insertPsiElementToScope, which commits the document
 * and edits the tree inside one write command. Callers must hold read access for insertion and
 * write access for addRequiredImports with explicit pairs.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ImportOptimizer;
import com.intellij.lang.LanguageImportStatements;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.ES6StubElementTypes;
import com.intellij.lang.ecmascript6.actions.ES6AddImportExecutor;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.ES6NamedImports;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil.CreateImportExportInfo;
import com.intellij.lang.ecmascript6.refactoring.ES6ReferenceExpressionsInfo;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.imports.ES6ImportOptimizer;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.modules.ES6ImportAction;
import com.intellij.lang.javascript.modules.JSImportPlaceInfo;
import com.intellij.lang.javascript.modules.JSModuleNameInfo;
import com.intellij.lang.javascript.modules.NodeJSModulesSearcher;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSTagEmbeddedContent;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCompileTimeType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.TypeScriptProxyImplicitElement;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.typescript.intentions.TypeScriptImportAction;
import com.intellij.lang.typescript.psi.TypeScriptAutoImportUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptAugmentationUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Attachment;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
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
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6CreateImportUtil {
  /**
   * Prefix matched by isIndexFile, so names such as "index.js" and "index.d.ts" count as index
   * files while "indexer.ts" does not.
   */
  public static final String INDEX_WITH_DOT = "index.";

  /**
   * Anchor types for findAnchorToInsert, so new exports are placed relative to the scope's
   * existing export declarations.
   */
  private static final TokenSet EXPORT_ELEMENT_TYPES = TokenSet.create(ES6StubElementTypes.EXPORT_DECLARATION);

  /**
   * Returns true when fileToCheck exports elementToImport and the export can be seen from place. A
   * non-JS element, such as a whole file, only matches when it is that same file. A JS element
   * requires a dialect with import declarations and a successful resolveSymbolInModule.
   */
  public static boolean checkSymbolInFile(@NotNull Project project,
                                          @NotNull VirtualFile fileToCheck,
                                          @NotNull PsiElement elementToImport,
                                          @NotNull PsiElement place) {
    PsiFile possiblePsiFile = PsiManager.getInstance(project).findFile(fileToCheck);
    // Files that are not parsed as JavaScript or TypeScript can never export the symbol.
    if (!(possiblePsiFile instanceof JSFile)) return false;
    final JSFile file = (JSFile)possiblePsiFile;

    if (!(elementToImport instanceof JSElement)) {
      return elementToImport instanceof PsiFile && possiblePsiFile.isEquivalentTo(elementToImport);
    }
    final DialectOptionHolder holder = DialectDetector.dialectOfElement(file);
    // A missing dialect, or one without import declarations such as plain ES5, makes an import
    // impossible, so the answer is false.
    if (holder == null || !holder.hasFeature(JSLanguageFeature.IMPORT_DECLARATIONS)) return false;
    return null != resolveSymbolInModule((JSElement)elementToImport, place, file);
  }

  /**
   * Resolves the name the element is exported under inside module and returns the first valid
   * result that points back to the element or one of its expansions. Returns null when the element
   * has no usable exported name or nothing matches. For example, a function exported only as
   * default is looked up as "default" and then matched through the default assignment's meaningful
   * elements.
   */
  @Nullable
  public static ResolveResult resolveSymbolInModule(@NotNull JSElement elementToImport,
                                                    @NotNull PsiElement place,
                                                    @NotNull JSElement module) {
    String name = getExportedNameForResolveInModule(elementToImport);
    if (name == null) return null;
    ResolveResult[] results = ES6PsiUtil.resolveSymbolInModule(name, place, module);
    // Expansion lets a match on an alias, a re-exported target or any overload signature count as
    // a match for the element itself.
    Collection<? extends JSElement> toCheck = expandElement(elementToImport);
    return StreamEx.of(results).filter(ResolveResult::isValidResult)
      .filter(el -> toCheck.stream().anyMatch(currentToCheck -> isDirectOrIndirectEquivalent(currentToCheck, el.getElement())))
      .findAny().orElse(null);
  }

  /**
   * Turns the element into the set of elements a resolve result may equal. An export specifier
   * becomes its alias or resolved target. A TypeScript overload implementation becomes all its
   * overloads plus the implementation, because resolving by name can return any of them.
   */
  @NotNull
  private static Collection<? extends JSElement> expandElement(@NotNull JSElement elementToImport) {
    JSElement original = elementToImport instanceof ES6ExportSpecifier
                         ? expandExportSpecifierForResolveSymbolInModule((ES6ExportSpecifier)elementToImport)
                         : elementToImport;
    if (original instanceof TypeScriptFunction && ((TypeScriptFunction)original).isOverloadImplementation()) {
      Collection allOverloadsWithImplementation = TypeScriptPsiUtil.getAllOverloadsWithImplementation((TypeScriptFunction)original);
      return allOverloadsWithImplementation;
    }
    return ContainerUtil.createMaybeSingletonList(original);
  }

  /**
   * Three routes count as a match: plain PSI equivalence, a TypeScript proxy whose explicit
   * element is the one to import, or an element exported with default that is among the meaningful
   * elements of the resolved "export default" assignment.
   */
  private static boolean isDirectOrIndirectEquivalent(@NotNull JSElement toImport, @Nullable PsiElement resolvedByName) {
    if (toImport.isEquivalentTo(resolvedByName)) {
      return true;
    }

    if (resolvedByName instanceof TypeScriptProxyImplicitElement) {
      PsiElement explicit = ((TypeScriptProxyImplicitElement)resolvedByName).getExplicitElement();
      if (explicit != null && explicit.isEquivalentTo(toImport)) {
        return true;
      }
    }
    if (toImport instanceof JSElementBase && ((JSElementBase)toImport).isExportedWithDefault()) {
      if (resolvedByName instanceof ES6ExportDefaultAssignment) {
        Collection<PsiElement> elements = JSStubBasedPsiTreeUtil.calculateMeaningfulElements(resolvedByName);
        return elements.contains(toImport);
      }
    }
    return false;
  }

  /**
   * Chooses the lookup name. Import/export specifiers use their declared name. Default
   * assignments, and elements exported only with default, use "default". Everything else uses its
   * own name, which may be null and then stops the resolve.
   */
  @Nullable
  private static String getExportedNameForResolveInModule(@NotNull JSElement element) {
    if (element instanceof ES6ImportExportSpecifier) {
      return ((ES6ImportExportSpecifier)element).getDeclaredName();
    }
    if (element instanceof ES6ExportDefaultAssignment) {
      return "default";
    }
    if (element instanceof JSElementBase) {
      JSElementBase elementBase = (JSElementBase)element;
      // An element that is exported both by name and with default is looked up by its own name,
      // not "default".
      if (elementBase.isExportedWithDefault() && !elementBase.isExported()) {
        return "default";
      }
    }
    return element.getName();
  }

  /**
   * Picks the element a plain export specifier stands for. The alias comes first. Next comes the
   * first resolved JS element that lives in an external module which is not an augmentation.
   * Failing that, the first resolved element is used, and the specifier itself when nothing
   * resolves.
   */
  @NotNull
  private static JSElement expandExportSpecifierForResolveSymbolInModule(@NotNull ES6ExportSpecifier elementToImport) {
    ES6ExportSpecifierAlias alias = elementToImport.getAlias();
    if (alias != null) return alias;

    ResolveResult[] resolveResults = elementToImport.multiResolve(false);
    List<JSElement> elements =
      ContainerUtil.mapNotNull(JSResolveResult.toElements(resolveResults, true), item -> item instanceof JSElement ? (JSElement)item : null);
    if (!elements.isEmpty()) {
      for (JSElement element : elements) {
        PsiElement externalModule = ES6PsiUtil.findExternalModule(element);
        // Elements outside an external module, or inside a module augmentation, are passed over so
        // the real declaring module wins when it is among the results.
        if (externalModule == null || TypeScriptAugmentationUtil.isExternalModuleAugmentation(externalModule)) continue;
        return element;
      }
      return ContainerUtil.getFirstItem(elements, elementToImport);
    }
    return elementToImport;
  }

  /**
   * Walks up from dstFile until it reaches a directory whose name is in directories, and returns
   * the pair (module directory, matched directory). The module directory is the highest directory
   * below the match that has a package.json, or else the directory just below the match. Example:
   * for /p/node_modules/foo/lib/a.js with ["node_modules"] and a package.json only in foo, the
   * walk visits lib, then foo (recorded), then matches node_modules and returns (foo,
   * node_modules).
   */
  @Nullable
  public static Pair<VirtualFile, VirtualFile> findParentLibraryDirectory(@NotNull Project project,
                                                                          @NotNull VirtualFile dstFile,
                                                                          String @NotNull [] directories) {
    VirtualFile currentDirectory = dstFile.getParent();

    // When dstFile is itself a directory directly below the matched one, it is the module; for a
    // plain file there is no module until one loop step has run.
    VirtualFile prevDirectory = dstFile.isDirectory() ? dstFile : null;
    VirtualFile prevDirectoryWithPackageJson = null;

    final VirtualFile[] stopCandidates = ProjectRootManager.getInstance(project).getContentRoots();
    final VirtualFile dir = project.getBaseDir();
    // content roots that are the base dir itself or lie outside of it
    List<VirtualFile> stopDirs = StreamEx.of(stopCandidates)
      .filter(el -> dir != null && (el.equals(dir) || !VfsUtilCore.isAncestor(dir, el, true)))
      .toList();

    // The name match is checked before the stop test, so a stop directory that is itself named
    // like a library directory still matches. The walk ends without a result at a stop directory
    // or at the file system root.
    while (currentDirectory != null) {
      if (ArrayUtil.contains(currentDirectory.getName(), directories)) {
        // prevDirectoryWithPackageJson is overwritten on each hit, so it holds the package.json
        // directory nearest to the matched directory rather than nearest to the file.
        VirtualFile module = prevDirectoryWithPackageJson == null ? prevDirectory : prevDirectoryWithPackageJson;
        return module == null ? null : Pair.create(module, currentDirectory);
      }
      if (stopDirs.contains(currentDirectory)) break;
      if (null != currentDirectory.findChild("package.json")) {
        prevDirectoryWithPackageJson = currentDirectory;
      }
      prevDirectory = currentDirectory;
      currentDirectory = currentDirectory.getParent();
    }

    return null;
  }

  /**
   * Builds the scope searched for symbols to import into context. The original file is used so
   * that completion copies resolve like the real file. A file without a virtual file gets an empty
   * scope, and a root-level file keeps the plain resolve scope.
   */
  @NotNull
  public static GlobalSearchScope createSymbolToImportSearchScope(@NotNull Project project, @NotNull PsiElement context) {
    VirtualFile contextFile = context.getContainingFile().getOriginalFile().getVirtualFile();
    if (contextFile == null) {
      return GlobalSearchScope.EMPTY_SCOPE;
    }

    VirtualFile parent = contextFile.getParent();
    GlobalSearchScope baseScope = JSResolveUtil.getResolveScope(context);
    if (parent == null) return baseScope;

    // TypeScript and JavaScript places wrap the base scope in different scope classes; JavaScript
    // is treated as an ES6 module.
    return DialectDetector.isTypeScript(context) ? new TypeScriptImportScope(project, contextFile, baseScope)
                                                 : new JSImportScope(project, contextFile, baseScope, JSFile.ModuleStatus.ES6);
  }

  public static boolean isAvailableForImport(@NotNull PsiElement candidate, @NotNull PsiElement context) {
    return isAvailableForImport(candidate, new JSImportPlaceInfo(context.getOriginalElement()));
  }

  /**
   * Chooses the import action class. A TypeScript context always gets the TypeScript action. A
   * JavaScript context gets it only when the target lives in an external TypeScript module, and
   * otherwise gets the plain ES6 action.
   */
  public static ES6ImportAction createImportAction(@Nullable Editor editor,
                                                   @NotNull PsiElement context,
                                                   @Nullable String name,
                                                   @Nullable JSQualifiedNamedElement toImport,
                                                   @NotNull ES6ImportAction.ImportElementFilter filter) {
    if (DialectDetector.isTypeScript(context)) {
      return new TypeScriptImportAction(editor, context, name, filter);
    }
    if (toImport != null && DialectDetector.isTypeScript(toImport)) {
      PsiElement module = ES6PsiUtil.findExternalModule(toImport);
      if (module instanceof TypeScriptModule && ((TypeScriptModule)module).isExternal()) {
        return new TypeScriptImportAction(editor, context, name, filter);
      }
    }
    return new ES6ImportAction(editor, context, name, filter);
  }

  /**
   * Adds an "export ... from" statement to the module scope of place, re-exporting elementToImport
   * under the given names. It does nothing when no module path can be computed, no scope is found,
   * or the declaration cannot be created. The caller must hold read access; the tree change itself
   * runs in insertPsiElementToScope's write command.
   */
  public static void insertExport(@NotNull JSQualifiedNamedElement elementToImport,
                                  @NotNull ES6ImportPsiUtil.ImportExportType type,
                                  @NotNull String importedName,
                                  @Nullable String exportedName,
                                  @NotNull PsiElement place) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    JSModuleNameInfo moduleNameInfo = getModuleNameInfo(elementToImport, place);
    if (moduleNameInfo == null) {
      return;
    }
    PsiElement scope = getScopeToAdd(place, true);
    if (scope == null) return;

    final CreateImportExportInfo createInfo = new CreateImportExportInfo(exportedName, importedName, type, false, false);
    ES6ImportExportDeclaration exportDeclaration = ES6ImportPsiUtil.createImportOrExport(place, createInfo, moduleNameInfo.getPath());
    if (exportDeclaration == null) return;
    // The anchor is searched among existing export declarations so the new export is placed
    // relative to them.
    Pair<Boolean, PsiElement> placeForAnchor = ES6ImportPsiUtil.findAnchorToInsert(scope, EXPORT_ELEMENT_TYPES, false);
    insertPsiElementToScope(exportDeclaration, scope, placeForAnchor, null);
  }

  /**
   * Adds an export of local names, with no from clause, such as "export { a };" or "export default
   * { a };", to the module scope of place. Spacing inside the braces and the trailing semicolon
   * follow the JavaScript code style settings.
   */
  public static void insertExportName(@NotNull ES6ImportPsiUtil.ImportExportType type,
                                      @NotNull String importedName,
                                      @Nullable String exportedName,
                                      @NotNull PsiElement place) {
    PsiElement scope = getScopeToAdd(place, true);
    if (scope == null) return;

    CreateImportExportInfo info = new CreateImportExportInfo(exportedName, importedName, type, true, false);
    StringBuilder builder = new StringBuilder("export ");
    if (type == ES6ImportPsiUtil.ImportExportType.DEFAULT) {
      builder.append("default ");
    }
    builder.append(info.getRawText(JSCodeStyleSettings.getSettings(place).SPACES_WITHIN_IMPORTS));
    builder.append(JSCodeStyleSettings.getSemicolon(place));

    Pair<Boolean, PsiElement> placeForAnchor = ES6ImportPsiUtil.findAnchorToInsert(scope, EXPORT_ELEMENT_TYPES, false);
    insertPsiElementToScope(JSPsiElementFactory.createJSSourceElement(builder.toString(), place), scope, placeForAnchor, null);
  }

  /**
   * Computes the module path used to import elementToImport at place. TypeScript places use the
   * path builder with existing imports taken into account. JavaScript places use the path builder
   * when no main module root is found, and the Node.js module search otherwise. Returns null when
   * the chosen strategy yields nothing; the two JavaScript strategies never fall back to each
   * other.
   */
  @Nullable
  public static JSModuleNameInfo getModuleNameInfo(@NotNull JSQualifiedNamedElement elementToImport, @NotNull PsiElement place) {
    if (DialectDetector.isTypeScript(place)) {
      return getExternalFileModuleName(elementToImport, place, true);
    }

    final PsiFile targetPsiFile = elementToImport.getContainingFile();
    final VirtualFile targetFile = targetPsiFile.getVirtualFile();

    final VirtualFile root = NodeModuleUtil.getMainModuleRoot(place);
    if (root == null) {
      JSModuleNameInfo moduleNameInfo = getExternalFileModuleName(elementToImport, targetFile, place, true);
      if (moduleNameInfo != null) {
        return moduleNameInfo;
      }
    }
    else {
      JSModuleNameInfo moduleNameInfo = NodeJSModulesSearcher.getModuleInfo(place, elementToImport, elementToImport.getContainingFile());
      if (moduleNameInfo != null) {
        return moduleNameInfo;
      }
    }

    return null;
  }

  /**
   * Decides whether candidate may be offered as an auto-import at the place in info. The candidate
   * must be exportable or an export specifier. The place needs a known dialect that passes the
   * TypeScript context check. The candidate's export scope must exist and differ from the place's
   * container. The exported-element check gives the final answer.
   */
  public static boolean isAvailableForImport(@NotNull PsiElement candidate, @NotNull JSImportPlaceInfo info) {
    if (!ES6PsiUtil.isElementCanBeExported(candidate) && !(candidate instanceof ES6ExportSpecifier)) return false;
    final PsiElement place = info.getPlace();
    DialectOptionHolder holder = DialectDetector.dialectOfElement(place);
    if (holder == null) return false;

    if (holder.isTypeScript && !TypeScriptAutoImportUtil.isContextAcceptable(candidate, info)) return false;

    JSElement scope = ES6PsiUtil.getExportScope(candidate);
    // A candidate exported from the same container as the place is already in scope and needs no
    // import.
    if (scope == null || scope == info.getContainer()) {
      return false;
    }

    // In ECMAScript 6 dialects only certain export scopes pass. Compile-time TypeScript types are
    // rejected outside Flow, and augmentation modules are rejected. A TypeScript module must be
    // both exported with default and internal, and a file must be a CommonJS module; any other
    // scope is rejected.
    if (holder.isECMA6) {
      if (!holder.isFlow && candidate instanceof TypeScriptCompileTimeType) {
        return false;
      }

      if (TypeScriptPsiUtil.isAugmentationModule(scope)) {
        return false;
      }

      if (scope instanceof TypeScriptModule) {
        if (!((TypeScriptModule)scope).isExportedWithDefault()) return false;
        if (!((TypeScriptModule)scope).isInternal()) return false;
      } else if (scope instanceof JSFile && ((JSFile)scope).isCommonJSModule()) {
        // CommonJS files are accepted
      } else {
        return false;
      }
    }

    return TypeScriptAutoImportUtil.isExportedElement(candidate, info);
  }

  /**
   * Imports toImport into the file of place under importedName through the dialect-matched import
   * action. The filter accepts every context and keeps every result, and preparation is skipped,
   * so the import is executed directly. XML files are left untouched.
   */
  public static void insertImport(@NotNull PsiElement place,
                                  @NotNull JSQualifiedNamedElement toImport,
                                  @Nullable String importedName) {
    if (place instanceof XmlFile) return;
    ES6ImportAction action = createImportAction(null, place, importedName, toImport, new ES6ImportAction.ImportElementFilter() {
      @Override
      public boolean isValidContext(@NotNull PsiElement context) {
        return true;
      }

      @NotNull
      @Override
      public List<JSElement> filterByContext(@NotNull PsiElement context, @NotNull List<JSElement> result) {
        return result;
      }
    });
    action.executeWithoutPrepare(toImport);
  }

  public static PsiElement getExternalModuleScope(@NotNull PsiElement place) {
    return getScopeToAdd(place, true);
  }

  /**
   * Finds the element that receives new import or export statements. Embedded script tags and JS
   * files receive them directly, and places in non-JS files use the nearest embedded JS block.
   * With fromExternalModule set, the enclosing external module is used unless it is an
   * augmentation, in which case the containing file is used. Without it, the nearest enclosing
   * file or TypeScript module is used.
   */
  @Nullable
  public static PsiElement getScopeToAdd(@NotNull PsiElement place, boolean fromExternalModule) {
    if (place instanceof JSTagEmbeddedContent || place instanceof JSFile) return place;

    if (!(place.getContainingFile() instanceof JSFile)) {
      final JSEmbeddedContent content = PsiTreeUtil.getParentOfType(place, JSEmbeddedContent.class);
      if (content != null) return content;
    }
    if (fromExternalModule) {
      PsiElement module = ES6PsiUtil.findExternalModule(place);
      boolean isAugmentation = module instanceof TypeScriptModule && ((TypeScriptModule)module).isAugmentation();
      return module != null && !isAugmentation ? module : place.getContainingFile();
    }

    return PsiTreeUtil.getParentOfType(place, PsiFile.class, TypeScriptModule.class);
  }

  /**
   * Inserts createdPsi into scope inside a named write command. placeFor.first equal to TRUE means
   * add after placeFor.second; false or null means add before it. The document is committed first
   * so the tree matches any pending editor text. When the anchor has only whitespace before it, a
   * newline is put between the new element and the anchor so they do not share a line.
   */
  public static void insertPsiElementToScope(@NotNull PsiElement createdPsi,
                                             @NotNull PsiElement scope,
                                             @NotNull Pair<Boolean, PsiElement> placeFor,
                                             @Nullable Editor editor) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    final PsiFile file = scope.getContainingFile();
    final Project project = scope.getProject();
    WriteCommandAction.writeCommandAction(project, file).withName(JavaScriptBundle.message("ts.add.import.statement.family.name")).run(
      () -> {
        PsiDocumentManager manager = PsiDocumentManager.getInstance(project);
        // The editor's document is preferred so unsaved editor changes are committed too; without
        // an editor the file's own document is used, and a missing document skips the commit.
        Document document = editor != null ? editor.getDocument() : manager.getDocument(file);
        if (document != null) {
          manager.commitDocument(document);
        }
        final Boolean addAfter = placeFor.first;
        if (Boolean.TRUE.equals(addAfter)) {
          scope.addAfter(createdPsi, placeFor.second);
        }
        else {
          PsiElement nodeInsertBefore = placeFor.second;
          boolean isFirstElement = PsiTreeUtil.skipSiblingsBackward(nodeInsertBefore, PsiWhiteSpace.class) == null;
          PsiElement added = JSChangeUtil.doAddBefore(scope, createdPsi, nodeInsertBefore);
          if (isFirstElement) {
            JSChangeUtil.addWs(scope.getNode(), nodeInsertBefore.getNode(), "\n");
            // Inside embedded content a statement added as the very first child also gets a
            // newline before it, keeping it off the opening tag's line.
            if (added.getPrevSibling() == null && scope instanceof JSEmbeddedContent) JSChangeUtil.addWs(scope.getNode(), added.getNode(), "\n");
          }
        }
      }

    );
  }

  /**
   * Inserts an import next to other imports, with the anchor chosen by ES6ImportPsiUtil from the
   * module name.
   */
  public static void findPlaceAndInsertES6Import(@NotNull PsiElement scope,
                                                 @NotNull PsiElement created,
                                                 @NotNull String moduleName,
                                                 @Nullable Editor editor) {
    Pair<Boolean, PsiElement> anchor = ES6ImportPsiUtil.findPlaceByModuleName(scope, moduleName);
    insertPsiElementToScope(created, scope, anchor, editor);
  }

  /**
   * Inserts an import at the general import position of scope, without regard to its module name.
   */
  public static void findPlaceAndInsertAnyImport(@NotNull PsiElement scope, @NotNull PsiElement created, @Nullable Editor editor) {
    Pair<Boolean, PsiElement> anchor = ES6ImportPsiUtil.findPlaceForImport(scope);
    insertPsiElementToScope(created, scope, anchor, editor);
  }

  /**
   * Completes a default-binding import such as "import foo;" by re-parsing "import foo from 'x';"
   * and replacing the whole declaration. The trailing semicolon is trimmed first so it is not
   * doubled. Returns false when the new text does not parse as a single import.
   */
  private static boolean insertFromClauseForBinding(@NotNull ES6ImportExportDeclaration originalDeclaration,
                                                    @NotNull String quotedRefText) {
    final String currentText = StringUtil.trimEnd(originalDeclaration.getText(), ";");
    String importText = currentText + " from " + quotedRefText + JSCodeStyleSettings.getSemicolon(originalDeclaration);

    Project project = originalDeclaration.getProject();
    ES6ImportDeclaration importDeclaration = createImportByText(project, originalDeclaration, importText);
    if (importDeclaration == null) return false;
    WriteCommandAction.writeCommandAction(project, originalDeclaration.getContainingFile()).withName(JavaScriptBundle.message(
      "complete.import.binding")).run(() -> originalDeclaration.replace(importDeclaration));
    return true;
  }

  /**
   * Completes an unfinished named import such as "import {a, b" into "import {a, b} from 'x';". It
   * runs only when the declaration ends in a parse error element, either directly or as the last
   * child of the named imports. It parses the completed text, then copies the new from part and,
   * when the brace was missing, the closing brace into the original declaration. Finally it
   * deletes the error element, so the original PSI is kept instead of being replaced.
   */
  private static boolean importFromClauseForSpecifier(@NotNull ES6ImportExportDeclaration originalDeclaration,
                                                      @NotNull String quotedRefText) {
    final PsiElement errorCandidate = originalDeclaration.getLastChild() instanceof ES6NamedImports
                                      ? originalDeclaration.getLastChild().getLastChild()
                                      : originalDeclaration.getLastChild();
    if (!(errorCandidate instanceof PsiErrorElement)) return false;
    String currentText = originalDeclaration.getText();
    ASTNode originalNamedImports = originalDeclaration.getNode().findChildByType(ES6ElementTypes.NAMED_IMPORTS);
    assert originalNamedImports != null : currentText;

    PsiElement anchor = originalNamedImports.getPsi();
    // The check looks at the whole declaration text, so any "}" already present means no brace is
    // added.
    boolean hasCloseBrace = currentText.contains("}");
    String newText = currentText + (hasCloseBrace ? "" : "}") + " from " + quotedRefText + JSCodeStyleSettings.getSemicolon(originalDeclaration);

    Project project = originalDeclaration.getProject();
    ES6ImportDeclaration declaration = createImportByText(project, originalDeclaration, newText);
    if (declaration == null) {
      return false;
    }

    ES6FromClause fromClause = declaration.getFromClause();
    assert fromClause != null : newText;
    ASTNode node = declaration.getNode();
    ASTNode importsNode = node.findChildByType(ES6ElementTypes.NAMED_IMPORTS);
    assert importsNode != null : newText;
    // The brace is taken from the parsed copy before the write command starts, so it can be added
    // to the original named imports inside it.
    ASTNode closeBrace = hasCloseBrace ? null : importsNode.findChildByType(JSTokenTypes.RBRACE);
    // The range from the node after the parsed named imports to the end of the declaration covers
    // " from 'x';", which is what gets copied after the original named imports.
    PsiElement fromPartStartRange = importsNode.getTreeNext().getPsi();
    assert fromPartStartRange != null : newText;
    PsiElement fromPartEndRange = declaration.getLastChild();
    PsiElement errorElement = errorCandidate;
    WriteCommandAction.writeCommandAction(project, originalDeclaration.getContainingFile()).withName(JavaScriptBundle.message("complete.import.name")).run(
      () -> {
        if (!hasCloseBrace) {
          assert closeBrace != null;
          originalNamedImports.addChild(closeBrace);
        }
        originalDeclaration.addRangeAfter(fromPartStartRange, fromPartEndRange, anchor);
        errorElement.delete();
      }
    );
    return true;
  }

  /**
   * Dispatches on the part being completed: a default binding is re-created whole, and anything
   * else is treated as named imports with a trailing error element. Returns whether the
   * declaration was changed.
   */
  public static boolean insertFromClause(@NotNull ES6ImportExportDeclarationPart toComplete,
                                         @NotNull ES6ImportExportDeclaration originalDeclaration,
                                         @NotNull String quotedRefText) {
    if (toComplete instanceof ES6ImportedBinding) {
      return insertFromClauseForBinding(originalDeclaration, quotedRefText);
    }
    else {
      return importFromClauseForSpecifier(originalDeclaration, quotedRefText);
    }
  }

  /**
   * Parses newText in a dummy file of the original declaration's dialect and returns the import it
   * contains. Text that does not yield exactly one top-level import declaration is logged as an
   * error with the text attached, and null is returned.
   */
  @Nullable
  private static ES6ImportDeclaration createImportByText(Project project,
                                                         @NotNull ES6ImportExportDeclaration originalDeclaration,
                                                         String newText) {
    PsiFileFactory psiFileFactory = PsiFileFactory.getInstance(project);
    JSLanguageDialect dialect = DialectDetector.languageDialectOfElement(originalDeclaration);
    if (dialect == null) return null;
    PsiFile dummy = psiFileFactory.createFileFromText("dummy", dialect, newText);
    if (!(dummy.getFirstChild() instanceof ES6ImportDeclaration) || dummy.getChildren().length > 1) {
      Logger.getInstance(ES6CreateImportUtil.class).error("Incorrect new import text", new Attachment("newText.txt", newText));
      return null;
    }
    return (ES6ImportDeclaration)dummy.getFirstChild();
  }

  /**
   * Computes a module path for importing dstFile at place from direct module names only, with no
   * blacklisted paths. The result is whatever the search processor stores in the reference, or
   * null when it stores nothing.
   */
  @Nullable
  public static JSModuleNameInfo getExactExternalFileModuleName(@NotNull final PsiElement place, @NotNull VirtualFile dstFile) {
    final JSImportPathBuilder builder = JSImportPathBuilder.createBuilder(
      new JSImportPathConfigurationImpl(place, dstFile));

    final Ref<JSModuleNameInfo> ref = Ref.create();

    final Processor<JSModuleNameInfo> processor = JSImportPathBuilder.createSearchProcessor(ref, ArrayUtilRt.EMPTY_STRING_ARRAY);

    builder.processDirectModuleNames(false, processor);
    return ref.get();
  }

  /**
   * Takes the target file from the element's original file, so elements inside completion copies
   * still map to a real virtual file.
   */
  @Nullable
  public static JSModuleNameInfo getExternalFileModuleName(@NotNull final JSElement elementToImport,
                                                           @NotNull final PsiElement place,
                                                           boolean useExistingImports) {
    final PsiFile originalFile = elementToImport.getContainingFile().getOriginalFile();
    return getExternalFileModuleName(elementToImport, originalFile.getVirtualFile(), place, useExistingImports);
  }

  @Nullable
  public static JSModuleNameInfo getExternalFileModuleName(@Nullable final PsiElement elementToImport,
                                                           @NotNull final VirtualFile dstFile,
                                                           @NotNull final PsiElement place,
                                                           boolean useExistingImports) {
    final JSImportPathBuilder builder = JSImportPathBuilder.createBuilder(
      new JSImportPathConfigurationImpl(place, elementToImport, dstFile, useExistingImports));
    return getExternalFileModuleName(builder);
  }

  /**
   * Runs the full module-name search of builder with the blacklisted imports from the code style
   * settings of the builder's place. Returns the value the search processor leaves in the
   * reference, or null when no name is accepted.
   */
  public static JSModuleNameInfo getExternalFileModuleName(@NotNull final JSImportPathBuilder builder) {
    final Ref<JSModuleNameInfo> ref = Ref.create();
    String[] blacklistImports = JSCodeStyleSettings.getSettings(builder.myPlace).getBlacklistImports();
    builder.processModuleNames(JSImportPathBuilder.createSearchProcessor(ref, blacklistImports));
    return ref.get();
  }

  /**
   * Single-info form that excludes nothing, since the filter is always false.
   */
  public static void addRequiredImports(@NotNull ES6ReferenceExpressionsInfo info,
                                        @NotNull PsiElement destinationModule) {
    addRequiredImports(Collections.singletonList(info), Conditions.alwaysFalse(), destinationModule);
  }

  /**
   * Adds imports that moved code needs in destinationModule. It runs two passes. First, referenced
   * imports whose target module equals the destination are dropped, since they need no import, and
   * the rest are inserted with their create infos. Second, locally exported elements that the code
   * references are imported under their own names unless excludedFilter matches them.
   */
  public static void addRequiredImports(@NotNull Collection<? extends ES6ReferenceExpressionsInfo> infos,
                                        @NotNull Condition<? super PsiElement> excludedFilter,
                                        @NotNull PsiElement destinationModule) {
    final List<Pair<CreateImportExportInfo, PsiElement>> imports = infos
      .stream()
      .flatMap(i -> i.getReferencedImports().entrySet().stream())
      .filter(pair -> {
        PsiElement toImport = pair.getValue();
        PsiElement targetModule = ES6PsiUtil.findExternalModule(toImport, false);
        return !destinationModule.isEquivalentTo(targetModule);
      })
      .map(entry -> Pair.create(entry.getKey(), entry.getValue()))
      .collect(Collectors.toList());

    addRequiredImports(destinationModule, imports);

    List<PsiElement> elements = infos
      .stream()
      .flatMap(info -> info.getExportedLocalReferencedElements().stream())
      .filter(e -> !excludedFilter.value(e))
      .collect(Collectors.toList());

    // Only named qualified elements can be imported here; other referenced elements are skipped.
    for (PsiElement element : elements) {
      if (element instanceof JSQualifiedNamedElement) {
        insertImport(destinationModule, (JSQualifiedNamedElement)element, ((JSQualifiedNamedElement)element).getName());
      }
    }
  }

  /**
   * Inserts each (create info, element) pair into destinationModule; write access must already be
   * held. Targets inside a TypeScript module are imported by that module's external name, reusing
   * an existing import where the executor finds one. Every other target goes through the plain JS
   * import insertion.
   */
  public static void addRequiredImports(@NotNull PsiElement destinationModule,
                                        @NotNull final Collection<? extends Pair<CreateImportExportInfo, PsiElement>> imports) {
    ApplicationManager.getApplication().assertWriteAccessAllowed();
    for (Pair<CreateImportExportInfo, PsiElement> pair : imports) {
      CreateImportExportInfo createInfo = pair.getFirst();
      PsiElement element = pair.getSecond();
      PsiElement module = ES6PsiUtil.findExternalModule(element, false);
      if (module instanceof TypeScriptModule) {
        String exportedName = createInfo.getExportedName();
        String importedName = createInfo.getImportedName();
        // The imported name stands in when no exported name is given. The import is skipped only
        // when both names are null or the module has no external name text.
        String actualExportedName = ObjectUtils.coalesce(exportedName, importedName);
        String externalModuleText = ((TypeScriptModule)module).getExternalModuleText();
        if (externalModuleText != null && actualExportedName != null) {
          new ES6AddImportExecutor(null, destinationModule).createImportOrUseExisting(createInfo, module, externalModuleText);
        }
      }
      else {
        ES6ImportPsiUtil.insertJSImport(destinationModule, createInfo, element, null);
      }
    }
  }

  /**
   * Runs import optimization on the containing file of toOptimize. The first registered optimizer
   * that supports the file runs and ends the method, and the ES6 optimizer is the fallback.
   * Elements with no containing file are ignored.
   */
  public static void optimizeImports(@NotNull PsiElement toOptimize) {
    PsiFile file = toOptimize.getContainingFile();
    if (file == null) return;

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
   * Decides whether an export specifier should be offered as an import source. Specifiers without
   * a declaration are rejected, and aliased ones or those not declared directly in a file are
   * accepted. Re-exports are rejected when they sit in an index.* file or a probable library file.
   */
  public static boolean isAcceptableExportSpecifier(@NotNull ES6ExportSpecifier specifier) {
    ES6ExportDeclaration declaration = specifier.getDeclaration();
    if (declaration == null) return false;
    if (specifier.getAlias() != null) return true;
    PsiElement context = declaration.getContext();
    if (!(context instanceof PsiFile)) return true;
    final VirtualFile vFile = ((PsiFile)context).getVirtualFile();
    if (declaration.isReExport()) {
      if (isIndexFile(context) || JSLibraryUtil.isProbableLibraryFile(vFile)) return false;
    }
    return true;
  }

  private static boolean isIndexFile(@Nullable PsiElement element) {
    if (!(element instanceof PsiFile)) return false;
    return ((PsiFile)element).getName().startsWith(INDEX_WITH_DOT);
  }

  @NotNull
  public static String convertScopedTypesName(@NotNull String name) {
    int separatorIndex = name.indexOf("__");
    // A name without "__", or one starting with it such as "__x", has no scope part and is
    // returned unchanged.
    if (separatorIndex <= 0) return name;
    String scope = name.substring(0, separatorIndex);
    String module = name.substring(separatorIndex + 2);

    // A name ending in the separator, such as "foo__", has no module part and is also returned
    // unchanged.
    if (module.isEmpty()) {
      return name;
    }

    return "@" + scope + "/" + module;
  }
}
