/*
 * Helpers for adding ES6 and TypeScript imports and exports to JavaScript code. They check whether
 * a file can supply a symbol and resolve it there, and they work out module names for target
 * files. They also choose the scope that should receive a new statement, insert statements inside
 * undoable write commands, complete unfinished import declarations with a from clause, and run an
 * import optimizer. Export insertion runs in a fixed order: getModuleNameInfo, then getScopeToAdd,
 * then building the declaration, finding an anchor, and finally insertPsiElementToScope. The
 * insert paths assert read access and perform the write themselves, while addRequiredImports over
 * pairs expects write access to be held already. The only state is the two constants.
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
   * File-name prefix tested by isIndexFile: "index.ts" and "index.js" match, while "indexer.ts"
   * does not because the dot is part of the prefix.
   */
  public static final String INDEX_WITH_DOT = "index.";
  /**
   * Anchor types given to findAnchorToInsert by both export-inserting methods, so new export
   * statements are placed relative to existing export declarations in the scope.
   */
  private static final TokenSet EXPORT_ELEMENT_TYPES = TokenSet.create(ES6StubElementTypes.EXPORT_DECLARATION);

  /**
   * Answers whether fileToCheck can supply elementToImport for place. A file that is not a JSFile
   * never qualifies. A non-JS element qualifies only when it is itself a file equivalent to this
   * one, that is, a whole-file import. Otherwise the file's dialect must support import
   * declarations, and resolveSymbolInModule must find a matching export.
   */
  public static boolean checkSymbolInFile(@NotNull Project project,
                                          @NotNull VirtualFile fileToCheck,
                                          @NotNull PsiElement elementToImport,
                                          @NotNull PsiElement place) {
    final PsiFile possiblePsiFile = PsiManager.getInstance(project).findFile(fileToCheck);
    if (!(possiblePsiFile instanceof JSFile)) return false;
    final JSFile file = (JSFile)possiblePsiFile;

    if (!(elementToImport instanceof JSElement)) {
      return elementToImport instanceof PsiFile && possiblePsiFile.isEquivalentTo(elementToImport);
    }
    else {
      DialectOptionHolder holder = DialectDetector.dialectOfElement(file);
      if (holder == null || !holder.hasFeature(JSLanguageFeature.IMPORT_DECLARATIONS)) {
        return false;
      }
      ResolveResult result = resolveSymbolInModule((JSElement)elementToImport, place, file);
      return result != null;
    }
  }

  /**
   * Looks up the element's exported name in the module, then keeps only valid results whose
   * element matches the element being imported. Returns any one of those matches, or null when the
   * name cannot be derived or nothing matches.
   */
  @Nullable
  public static ResolveResult resolveSymbolInModule(@NotNull JSElement elementToImport,
                                                    @NotNull PsiElement place,
                                                    @NotNull JSElement module) {
    String name = getExportedNameForResolveInModule(elementToImport);
    if (name == null) return null;

    ResolveResult[] result = ES6PsiUtil.resolveSymbolInModule(name, place, module);
    // Export specifiers are compared through their alias, or else through what they resolve to, as
    // chosen by expandExportSpecifierForResolveSymbolInModule. Every other element is compared as
    // it is.
    JSElement toCheck = elementToImport instanceof ES6ExportSpecifier
                        ? expandExportSpecifierForResolveSymbolInModule((ES6ExportSpecifier)elementToImport)
                        : elementToImport;
    return StreamEx.of(result).filter(ResolveResult::isValidResult).filter(el -> isDirectOrIndirectEquivalent(toCheck, el.getElement()))
      .findAny().orElse(null);
  }

  /**
   * Accepts a match in three ways. The element can be directly equivalent. A TypeScript proxy
   * element can have an explicit element equivalent to it. Or a default-exported element can be
   * reached through an `export default` assignment whose meaningful elements contain it. Any other
   * combination is rejected.
   */
  private static boolean isDirectOrIndirectEquivalent(@NotNull JSElement toImport, @Nullable PsiElement resolvedByName) {
    if (toImport.isEquivalentTo(resolvedByName)) return true;
    
    if (resolvedByName instanceof TypeScriptProxyImplicitElement) {
      PsiElement explicit = ((TypeScriptProxyImplicitElement)resolvedByName).getExplicitElement();
      if (explicit != null && explicit.isEquivalentTo(toImport)) return true;
    }
    
    if (toImport instanceof JSElementBase && ((JSElementBase)toImport).isExportedWithDefault()
        && resolvedByName instanceof ES6ExportDefaultAssignment) {
      
      Collection<PsiElement> elements = JSStubBasedPsiTreeUtil.calculateMeaningfulElements(
        resolvedByName);
      return elements.contains(toImport);
    }
    
    return false;
  }

  /**
   * Chooses the name to resolve in the module. Import and export specifiers use their declared
   * name. An `export default` assignment, or an element exported with default but not otherwise
   * exported, uses "default". Any other named element uses its own name, and an unnamed element
   * yields null, which makes resolveSymbolInModule return null.
   */
  @Nullable
  private static String getExportedNameForResolveInModule(@NotNull JSElement element) {
    if (element instanceof ES6ImportExportSpecifier) {
      return ((ES6ImportExportSpecifier)element).getDeclaredName();
    }
    if (element instanceof ES6ExportDefaultAssignment) return "default";

    if (element instanceof JSElementBase) {
      JSElementBase elementBase = (JSElementBase)element;
      if (elementBase.isExportedWithDefault() && !elementBase.isExported()) {
        return "default";
      }
    }
    return element instanceof com.intellij.psi.PsiNamedElement named ? named.getName() : null;
  }
  
  /**
   * Picks the element that stands for an export specifier. An alias wins outright. Otherwise the
   * specifier is resolved, and among the resolved JS elements the first one that sits in an
   * external module that is not a module augmentation is preferred. Failing that, the first
   * resolved element is used, and when nothing resolves, the specifier itself.
   */
  @NotNull
  private static JSElement expandExportSpecifierForResolveSymbolInModule(@NotNull final ES6ExportSpecifier elementToImport) {
    final ES6ExportSpecifierAlias alias = elementToImport.getAlias();
    if (alias != null) return alias;
    List<JSElement> elements = JSResolveResult.toElements(elementToImport.multiResolve(false), true)
                                              .stream()
                                              .filter(el -> el instanceof JSElement)
                                              .map(el -> (JSElement)el)
                                              .collect(Collectors.toList());
    if (!elements.isEmpty()) {
      for (JSElement element : elements) {
        final PsiElement externalModule = ES6PsiUtil.findExternalModule(element);
        if (externalModule != null && !TypeScriptAugmentationUtil.isExternalModuleAugmentation(externalModule)) {
          return element;
        }
      }
      return ContainerUtil.<JSElement>getFirstItem(elements, elementToImport);
    }
    return elementToImport;
  }

  @Nullable
  public static Pair<VirtualFile, VirtualFile> findParentLibraryDirectory(@NotNull final Project project,
                                                                          @NotNull final VirtualFile dstFile,
                                                                          final String @NotNull [] directories) {
    VirtualFile currentDirectory = dstFile.getParent();
    // Seeded with dstFile only when it is a directory. A plain file lying directly inside a
    // matched directory therefore has no module directory, and the result is null.
    VirtualFile prevDirectory = dstFile.isDirectory() ? dstFile : null;
    VirtualFile prevDirectoryWithPackageJson = null;
    VirtualFile[] stopCandidates = ProjectRootManager.getInstance(project).getContentRoots();
    VirtualFile dir = project.getBaseDir();
    // Stop directories are the content roots equal to the base directory or lying outside it.
    // Roots nested inside the base directory are skipped, so the walk passes through them. When
    // there is no base directory, the list is empty and the walk continues to the file system
    // root.
    final List<VirtualFile> stopDirs = StreamEx.of(stopCandidates)
      .filter((el) -> dir != null && (el.equals(dir) || !VfsUtilCore.isAncestor(dir, el, true))).toList();

    while (currentDirectory != null) {
      // The name match is tested before the stop check, so a stop directory whose name matches
      // still produces a pair. Its own package.json is never recorded.
      if (ArrayUtil.contains(currentDirectory.getName(), directories)) {
        final VirtualFile module = prevDirectoryWithPackageJson == null ? prevDirectory : prevDirectoryWithPackageJson;
        return module == null ? null : Pair.create(module, currentDirectory);
      }

      if (stopDirs.contains(currentDirectory)) break;

      // This is overwritten at every package.json found on the way up, so the recorded directory
      // is the one closest to the matched directory.
      if (null != currentDirectory.findChild("package.json")) {
        prevDirectoryWithPackageJson = currentDirectory;
      }
      prevDirectory = currentDirectory;
      currentDirectory = currentDirectory.getParent();
    }

    return null;
  }

  /**
   * Builds the scope searched for importable symbols. It is empty when the context's original file
   * has no virtual file, and the plain resolve scope when that file has no parent. Otherwise a
   * TypeScript or JavaScript import scope wraps the resolve scope, with the JavaScript one using
   * ES6 module status.
   */
  @NotNull
  public static GlobalSearchScope createSymbolToImportSearchScope(@NotNull Project project, @NotNull PsiElement context) {
    final VirtualFile vFile = context.getContainingFile().getOriginalFile().getVirtualFile();
    if (vFile == null) return GlobalSearchScope.EMPTY_SCOPE;
    VirtualFile parent = vFile.getParent();

    GlobalSearchScope baseScope = JSResolveUtil.getResolveScope(context);
    if (parent == null) return baseScope;

    return DialectDetector.isTypeScript(context) ? new TypeScriptImportScope(project, vFile, baseScope)
                                                 : new JSImportScope(project, vFile, baseScope, JSFile.ModuleStatus.ES6);
  }

  /**
   * Wraps the context's original element in a JSImportPlaceInfo, so the check runs against the
   * original place rather than a copy.
   */
  public static boolean isAvailableForImport(@NotNull PsiElement candidate, @NotNull PsiElement context) {
    return isAvailableForImport(candidate, new JSImportPlaceInfo(context.getOriginalElement()));
  }

  /**
   * Chooses the import action. A TypeScript context always gets the TypeScript action. A
   * JavaScript context also gets it when toImport is TypeScript code inside an external TypeScript
   * module. Everything else gets the plain ES6 action, so toImport matters only for that second
   * case.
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
   * Adds an export statement that carries the module path of elementToImport to the scope
   * containing place. It does nothing when no module name or scope can be found, or when the
   * declaration cannot be built. Only read access is required here, because
   * insertPsiElementToScope performs the write inside its own command.
   */
  public static void insertExport(@NotNull JSQualifiedNamedElement elementToImport,
                                  @NotNull ES6ImportPsiUtil.ImportExportType type,
                                  @NotNull String importedName,
                                  @Nullable String exportedName,
                                  @NotNull PsiElement place) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    JSModuleNameInfo moduleNameInfo = getModuleNameInfo(elementToImport, place);
    if (moduleNameInfo == null) return;

    PsiElement scope = getScopeToAdd(place, true);
    if (scope == null) return;

    ES6ImportPsiUtil.CreateImportExportInfo createInfo =
      new ES6ImportPsiUtil.CreateImportExportInfo(exportedName, importedName, type, false, false);
    final ES6ImportExportDeclaration exportDeclaration = ES6ImportPsiUtil.createImportOrExport(place, createInfo, moduleNameInfo.getPath());
    if (exportDeclaration == null) return;

    Pair<Boolean, PsiElement> placeForAnchor = ES6ImportPsiUtil.findAnchorToInsert(scope, EXPORT_ELEMENT_TYPES, false);
    insertPsiElementToScope(exportDeclaration, scope, placeForAnchor, null);
  }

  /**
   * Adds an export built from text rather than from a module path. The text is "export ", then
   * "default " for the DEFAULT type, then the info's raw text using the code style's spacing
   * inside braces, then the style's semicolon. That text is parsed into a JS element and inserted
   * beside existing exports.
   */
  public static void insertExportName(@NotNull ES6ImportPsiUtil.ImportExportType type,
                                      @NotNull String importedName,
                                      @Nullable String exportedName,
                                      @NotNull PsiElement place) {
    PsiElement scope = getScopeToAdd(place, true);
    if (scope == null) return;
    ES6ImportPsiUtil.CreateImportExportInfo info =
      new ES6ImportPsiUtil.CreateImportExportInfo(exportedName, importedName, type, true, false);
    StringBuilder builder = new StringBuilder("export ");
    if (type == ES6ImportPsiUtil.ImportExportType.DEFAULT) builder.append("default ");
    builder.append(info.getRawText(JSCodeStyleSettings.getSettings(place).SPACES_WITHIN_IMPORTS));
    builder.append(JSCodeStyleSettings.getSemicolon(place));
    Pair<Boolean, PsiElement> placeForAnchor = ES6ImportPsiUtil.findAnchorToInsert(scope, EXPORT_ELEMENT_TYPES, false);
    insertPsiElementToScope(JSPsiElementFactory.createJSSourceElement(builder.toString(), place), scope, placeForAnchor, null);
  }

  /**
   * For a TypeScript place, the name is computed from the element's file while reusing existing
   * imports. For JavaScript without a main module root, the name comes from the target file
   * directly. Otherwise the Node.js module searcher provides the module info.
   */
  @Nullable
  public static JSModuleNameInfo getModuleNameInfo(@NotNull JSQualifiedNamedElement elementToImport, @NotNull PsiElement place) {
    if (DialectDetector.isTypeScript(place)) {
      return getExternalFileModuleName(elementToImport, place, true);
    }

    PsiFile targetPsiFile = elementToImport.getContainingFile();
    VirtualFile targetFile = targetPsiFile.getVirtualFile();
    
    VirtualFile root = NodeModuleUtil.getMainModuleRoot(place);
    if (root == null) {
      return getExternalFileModuleName(elementToImport, targetFile, place, true);
    }

    return NodeJSModulesSearcher.getModuleInfo(place, elementToImport, elementToImport.getContainingFile());
  }

  /**
   * Filters import candidates in order. The candidate must be exportable or an export specifier,
   * and the place must have a dialect. In TypeScript, the context must also be acceptable. The
   * candidate's export scope must exist and differ from the place's container, so a module never
   * imports from itself.
   */
  public static boolean isAvailableForImport(@NotNull PsiElement candidate, @NotNull JSImportPlaceInfo info) {
    if (!(ES6PsiUtil.isElementCanBeExported(candidate) || candidate instanceof ES6ExportSpecifier)) return false;

    DialectOptionHolder holder = DialectDetector.dialectOfElement(info.getPlace());
    if (holder == null) return false;
    
    if (holder.isTypeScript && !TypeScriptAutoImportUtil.isContextAcceptable(candidate, info)) return false;

    JSElement scope = ES6PsiUtil.getExportScope(candidate);
    if (scope == null || scope == info.getContainer()) {
      return false;
    }

    // In ECMAScript 6 dialects, compile-time TypeScript types are rejected unless the dialect is
    // Flow, and augmentation modules are rejected. A TypeScript module scope must be both exported
    // with default and internal. Any other scope passes only when it is a CommonJS JSFile.
    if (holder.isECMA6) {
      if (!holder.isFlow && candidate instanceof TypeScriptCompileTimeType) return false;

      if (TypeScriptPsiUtil.isAugmentationModule(scope)) return false;

      if (scope instanceof TypeScriptModule) {
        if (!((TypeScriptModule)scope).isExportedWithDefault()) return false;
        if (!((TypeScriptModule)scope).isInternal()) return false;
      }
      else if (!(scope instanceof JSFile && ((JSFile)scope).isCommonJSModule())) {
        return false;
      }
    }

    // Candidates that pass every earlier filter get their final answer from whether
    // TypeScriptAutoImportUtil considers them exported for this place.
    return TypeScriptAutoImportUtil.isExportedElement(candidate, info);
  }
  
  /**
   * Places that are XML files are left untouched. The action's filter accepts every context and
   * returns the candidate list unchanged, and the action runs directly on toImport, skipping the
   * prepare step.
   */
  public static void insertImport(@NotNull PsiElement place, @NotNull JSQualifiedNamedElement toImport, @Nullable String importedName) {
    if (place instanceof XmlFile) return;

    ES6ImportAction action =
      createImportAction(null, place, importedName, toImport, new ES6ImportAction.ImportElementFilter() {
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

  @Nullable
  public static PsiElement getScopeToAdd(@NotNull PsiElement place, boolean fromExternalModule) {
    // The order of checks matters. A tag's embedded content or a JSFile is its own scope. A place
    // inside a non-JS file, such as markup, uses its nearest embedded JS content. With
    // fromExternalModule, the scope is the enclosing external module, or else the containing file.
    // Otherwise it is the nearest file or TypeScript module ancestor, which may be null.
    if (place instanceof JSTagEmbeddedContent || place instanceof JSFile) return place;

    if (!(place.getContainingFile() instanceof JSFile)) {
      JSEmbeddedContent content = PsiTreeUtil.getParentOfType(place, JSEmbeddedContent.class);
      if (content != null) return content;
    }

    if (fromExternalModule) {
      PsiElement module = ES6PsiUtil.findExternalModule(place);
      return module != null ? module : place.getContainingFile();
    }

    return PsiTreeUtil.getParentOfType(place, PsiFile.class, TypeScriptModule.class);
  }

  /**
   * Inserts createdPsi relative to placeFor's element inside one undoable write command. A first
   * value of TRUE means insert after the anchor, and anything else, including null, means insert
   * before it. Callers get the pair from the ES6ImportPsiUtil anchor finders.
   */
  public static void insertPsiElementToScope(@NotNull PsiElement createdPsi,
                                             @NotNull PsiElement scope,
                                             @NotNull Pair<Boolean, PsiElement> placeFor,
                                             @Nullable Editor editor) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    final PsiFile file = scope.getContainingFile();
    Project project = scope.getProject();

    WriteCommandAction.writeCommandAction(project, file).withName(JavaScriptBundle.message("ts.add.import.statement.family.name")).run(() -> {
      PsiDocumentManager manager = PsiDocumentManager.getInstance(project);
      Document document = editor != null ? editor.getDocument() : manager.getDocument(file);
      // The document is committed first so the PSI matches the text before the tree is edited.
      // Uncommitted typing would otherwise be out of sync with the change.
      if (document != null) manager.commitDocument(document);

      PsiElement added;
      if (Boolean.TRUE.equals(placeFor.getFirst())) {
        added = scope.addAfter(createdPsi, placeFor.getSecond());
      }
      else {
        PsiElement nodeInsertBefore = placeFor.getSecond();
        // This is computed before the insertion. It is true when only whitespace, or nothing,
        // precedes the anchor, meaning the new statement becomes the scope's first element.
        final boolean isFirstElement = PsiTreeUtil.skipSiblingsBackward(nodeInsertBefore, PsiWhiteSpace.class) == null;
        added = JSChangeUtil.doAddBefore(scope, createdPsi, nodeInsertBefore);
        if (isFirstElement) {
          // A newline separates the new statement from the element that used to come first, so the
          // two do not share a line.
          JSChangeUtil.addWs(scope.getNode(), nodeInsertBefore.getNode(), "\n");
          if (added.getPrevSibling() == null && scope instanceof JSEmbeddedContent) {
            // we need to insert whitespace after script tag
            JSChangeUtil.addWs(scope.getNode(), added.getNode(), "\n");
          }
        }
      }
    });
  }

  /**
   * The anchor is chosen from the module name, so the new import is placed according to existing
   * imports of related modules.
   */
  public static void findPlaceAndInsertES6Import(@NotNull PsiElement scope,
                                                 @NotNull PsiElement created,
                                                 @NotNull String moduleName,
                                                 @Nullable Editor editor) {
    Pair<Boolean, PsiElement> anchor = ES6ImportPsiUtil.findPlaceByModuleName(scope, moduleName);
    insertPsiElementToScope(created, scope, anchor, editor);
  }

  /**
   * The anchor is chosen without regard to the module name, using the general import position of
   * the scope.
   */
  public static void findPlaceAndInsertAnyImport(@NotNull PsiElement scope, @NotNull PsiElement created, @Nullable Editor editor) {
    Pair<Boolean, PsiElement> anchor = ES6ImportPsiUtil.findPlaceForImport(scope);
    insertPsiElementToScope(created, scope, anchor, editor);
  }

  /**
   * Completes a default-binding import such as `import foo`. Any trailing semicolon is dropped,
   * and " from ", the quoted path and the style's semicolon are appended, giving `import foo from
   * "./foo";`. The text is reparsed and replaces the whole declaration. Returns false when the
   * text does not parse as a single import.
   */
  private static boolean insertFromClauseForBinding(@NotNull ES6ImportExportDeclaration originalDeclaration,
                                                   @NotNull String quotedRefText) {
    final String currentText = StringUtil.trimEnd(originalDeclaration.getText(), ";");
    String importText = currentText + " from " + quotedRefText + JSCodeStyleSettings.getSemicolon(originalDeclaration);
    final Project project = originalDeclaration.getProject();
    final ES6ImportDeclaration importDeclaration = createImportByText(project, originalDeclaration, importText);
    if (importDeclaration == null) return false;

    WriteCommandAction.writeCommandAction(project, originalDeclaration.getContainingFile())
                      .withName(JavaScriptBundle.message("complete.import.binding"))
                      .run(() -> originalDeclaration.replace(importDeclaration));
    return true;
  }

  /**
   * Completes a named import such as `import {a`, but only when the declaration, or its trailing
   * named imports, ends in an error element. Otherwise it returns false. The full text `import {a}
   * from "./m";` is parsed into a separate declaration, and its nodes are grafted onto the
   * original, so the original named-imports node is kept rather than replaced.
   */
  private static boolean importFromClauseForSpecifier(@NotNull ES6ImportExportDeclaration originalDeclaration,
                                                     @NotNull String quotedRefText) {
    PsiElement errorCandidate = originalDeclaration.getLastChild();
    if (errorCandidate instanceof ES6NamedImports) {
      errorCandidate = errorCandidate.getLastChild();
    }
    if (!(errorCandidate instanceof PsiErrorElement)) return false;

    final String currentText = originalDeclaration.getText();

    final ASTNode originalNamedImports = originalDeclaration.getNode().findChildByType(ES6ElementTypes.NAMED_IMPORTS);
    assert originalNamedImports != null : currentText;
    final PsiElement anchor = originalNamedImports.getPsi();

    // Any "}" anywhere in the declaration text counts, and a closing brace is added only when none
    // is present.
    final boolean hasCloseBrace = currentText.contains("}");
    String newText = currentText + (hasCloseBrace ? "" : "}") + " from " + quotedRefText + JSCodeStyleSettings.getSemicolon(originalDeclaration);
    final Project project = originalDeclaration.getProject();
    final ES6ImportDeclaration declaration = createImportByText(project, originalDeclaration, newText);
    if (declaration == null) return false;

    final ES6FromClause fromClause = declaration.getFromClause();
    assert fromClause != null : newText;

    final ASTNode node = declaration.getNode();
    final ASTNode importsNode = node.findChildByType(ES6ElementTypes.NAMED_IMPORTS);
    assert importsNode != null : newText;
    final ASTNode closeBrace = hasCloseBrace ? null : importsNode.findChildByType(JSTokenTypes.RBRACE);

    // The copied range runs from the node right after the parsed named imports to the parsed
    // declaration's last child. It covers the from clause and any semicolon.
    final PsiElement fromPartStartRange = importsNode.getTreeNext().getPsi();
    assert fromPartStartRange != null : newText;
    final PsiElement fromPartEndRange = declaration.getLastChild();
    final PsiElement errorElement = errorCandidate;

    WriteCommandAction.writeCommandAction(project, originalDeclaration.getContainingFile())
                      .withName(JavaScriptBundle.message("complete.import.name"))
                      .run(() -> {
                        // The order matters. The brace goes into the named imports first, then the
                        // from part is added after them, and the error element is deleted last,
                        // once its anchors are no longer needed.
                        if (!hasCloseBrace) {
                          assert closeBrace != null;
                          originalNamedImports.addChild(closeBrace);
                        }
                        originalDeclaration.addRangeAfter(fromPartStartRange, fromPartEndRange, anchor);
                        errorElement.delete();
                      });
    return true;
  }

  /**
   * If psi reference is a named import or default import, adds `from "refText"` to originalDeclaration.
   * <p>
   * In case of named import adds `}` closing token before quotedRefText.
   */
  public static boolean insertFromClause(@NotNull ES6ImportExportDeclarationPart toComplete,
                                        @NotNull ES6ImportExportDeclaration originalDeclaration,
                                        @NotNull String quotedRefText) {
    if (toComplete instanceof ES6ImportedBinding) {
      return insertFromClauseForBinding(originalDeclaration, quotedRefText);
    }
    // Every part other than an imported binding takes the named-import route, which changes
    // nothing unless the declaration ends in an error element.
    return importFromClauseForSpecifier(originalDeclaration, quotedRefText);
  }

  /**
   * Parses the text in a throwaway file of the declaration's dialect. It accepts the result only
   * when the first child is an import declaration and there is at most one child. Otherwise it
   * logs an error with the text attached and returns null. A missing dialect returns null without
   * logging.
   */
  @Nullable
  private static ES6ImportDeclaration createImportByText(Project project,
                                                        @NotNull ES6ImportExportDeclaration originalDeclaration,
                                                        String newText) {
    final PsiFileFactory psiFileFactory = PsiFileFactory.getInstance(project);
    final JSLanguageDialect dialect =
      DialectDetector.languageDialectOfElement(originalDeclaration);
    if (dialect == null) return null;
    PsiFile dummy = psiFileFactory.createFileFromText("dummy", dialect, newText);
    if (dummy.getFirstChild() instanceof ES6ImportDeclaration &&
        dummy.getChildren().length <= 1) {
      return (ES6ImportDeclaration) dummy.getFirstChild();
    }
    Logger.getInstance(ES6CreateImportUtil.class)
      .error("Incorrect new import text", new Attachment("newText.txt", newText));
    return null;
  }

  /**
   * Uses only the builder's direct module names, with no excluded names. The first name the search
   * processor accepts is stored in the reference, and the result is null when none is accepted.
   */
  @Nullable
  public static JSModuleNameInfo getExactExternalFileModuleName(@NotNull PsiElement place, @NotNull VirtualFile dstFile) {
    JSImportPathBuilder builder = JSImportPathBuilder.createBuilder(new JSImportPathConfigurationImpl(place, dstFile));
    final Ref<JSModuleNameInfo> ref = Ref.create();
    Processor<JSModuleNameInfo> processor = JSImportPathBuilder.createSearchProcessor(ref, ArrayUtilRt.EMPTY_STRING_ARRAY, dstFile);
    builder.processDirectModuleNames(false, processor);
    return ref.get();
  }

  @Nullable
  public static JSModuleNameInfo getExternalFileModuleName(@NotNull JSElement elementToImport, @NotNull PsiElement place, boolean useExistingImports) {
    // The original file is used, so an element found in a copy is named by its real file.
    PsiFile originalFile = elementToImport.getContainingFile().getOriginalFile();
    return getExternalFileModuleName(elementToImport, originalFile.getVirtualFile(), place, useExistingImports);
  }

  @Nullable
  public static JSModuleNameInfo getExternalFileModuleName(@Nullable PsiElement elementToImport,
                                                   @NotNull VirtualFile dstFile,
                                                   @NotNull PsiElement place, boolean useExistingImports) {

    JSImportPathBuilder builder = JSImportPathBuilder.createBuilder(new JSImportPathConfigurationImpl(place, elementToImport, dstFile, useExistingImports));

    return getExternalFileModuleName(builder);
  }

  /**
   * Searches all module names while skipping the names on the code style's import blacklist. The
   * result is stored through the processor and may be null when no name is accepted.
   */
  public static JSModuleNameInfo getExternalFileModuleName(@NotNull JSImportPathBuilder builder) {
    final Ref<JSModuleNameInfo> ref = Ref.create();

    String[] excludedNames = JSCodeStyleSettings.getSettings(builder.myPlace).getBlacklistImports();
    builder.processModuleNames(JSImportPathBuilder.createSearchProcessor(ref, excludedNames, builder.myPlaceFile));

    return ref.get();
  }

  public static void addRequiredImports(@NotNull ES6ReferenceExpressionsInfo info, @NotNull PsiElement destinationModule) {
    // A single info with no exclusions: the filter rejects nothing.
    addRequiredImports(Collections.singletonList(info), Conditions.alwaysFalse(), destinationModule);
  }

  /**
   * Works in two passes. First, the referenced imports whose target module is not the destination
   * are added through the pair overload, so a module never imports itself. Then the exported local
   * elements not matched by excludedFilter are imported under their own names. Elements that are
   * not JSQualifiedNamedElement are skipped.
   */
  public static void addRequiredImports(@NotNull Collection<? extends ES6ReferenceExpressionsInfo> infos,
                                        @NotNull Condition<? super PsiElement> excludedFilter,
                                        @NotNull PsiElement destinationModule) {
    List<Pair<ES6ImportPsiUtil.CreateImportExportInfo, PsiElement>> imports = infos.stream()
      .flatMap(i -> i.getReferencedImports().entrySet().stream())
      .filter(pair -> {
        PsiElement toImport = pair.getValue();
        PsiElement targetModule = ES6PsiUtil.findExternalModule(toImport, false);
        return !destinationModule.isEquivalentTo(targetModule);
      })
      .map(entry -> Pair.create(entry.getKey(), entry.getValue()))
      .collect(Collectors.toList());
    addRequiredImports(destinationModule, imports);

    List<PsiElement> elements = infos.stream().flatMap(info -> info.getExportedLocalReferencedElements().stream())
      .filter((e) -> !excludedFilter.value(e)).collect(Collectors.toList());

    for (PsiElement element : elements) {
      if (element instanceof JSQualifiedNamedElement) {
        insertImport(destinationModule, (JSQualifiedNamedElement)element, ((JSQualifiedNamedElement)element).getName());
      }
    }
  }

  /**
   * Requires write access to be held by the caller. Elements inside a TypeScript module go through
   * ES6AddImportExecutor, which may reuse an existing import. Every other element is inserted as a
   * JS import.
   */
  public static void addRequiredImports(@NotNull PsiElement destinationModule,
                                        @NotNull Collection<? extends Pair<ES6ImportPsiUtil.CreateImportExportInfo, PsiElement>> imports) {
    ApplicationManager.getApplication().assertWriteAccessAllowed();
    
    for (Pair<ES6ImportPsiUtil.CreateImportExportInfo, PsiElement> entry: imports) {
      ES6ImportPsiUtil.CreateImportExportInfo createInfo = entry.getFirst();
      PsiElement element = entry.getSecond();
      PsiElement module = ES6PsiUtil.findExternalModule(element, false);
      if (module instanceof TypeScriptModule) {
        String exportedName = createInfo.getExportedName();
        String importedName = createInfo.getImportedName();
        // The exported name wins when present. For example, a null exported name with imported
        // name "x" gives "x". When both are null, nothing is imported.
        String actualExportedName = (String)ObjectUtils.coalesce(exportedName, importedName);
        String externalModuleText = ((TypeScriptModule)module).getExternalModuleText();
        // Both the module's external name and some name are needed. If either is missing, the
        // TypeScript element is skipped silently.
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
   * Runs the first registered optimizer that supports the file and then stops. If none supports
   * it, the ES6 optimizer runs. processFile returns the change as a runnable, and run applies it.
   * An element without a file is ignored.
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
   * Accepts an export specifier only when it belongs to an export declaration. Aliased specifiers
   * and those whose declaration does not sit directly in a file are always accepted. Re-exports
   * placed in an index file or a probable library file are rejected, and everything else is
   * accepted.
   */
  public static boolean isAcceptableExportSpecifier(@NotNull ES6ExportSpecifier specifier) {
    final ES6ExportDeclaration declaration = com.intellij.util.ObjectUtils.tryCast(specifier.getDeclaration(), ES6ExportDeclaration.class);
    if (declaration == null) return false;
    if (specifier.getAlias() != null) return true;
    
    final PsiElement context = declaration.getContext();
    if (!(context instanceof PsiFile)) return true;

    final VirtualFile vFile = ((PsiFile)context).getVirtualFile();
    if (declaration.isReExport()) {
      //noinspection SimplifiableIfStatement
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
    if (separatorIndex <= 0) return name;
    String scope = name.substring(0, separatorIndex);
    String module = name.substring(separatorIndex + 2);
    if (module.isEmpty()) return name;
    return "@" + scope + "/" + module;
  }
}
