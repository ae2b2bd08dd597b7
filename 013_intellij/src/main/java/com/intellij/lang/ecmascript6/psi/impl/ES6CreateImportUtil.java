/*
 * Static helpers that decide whether a JavaScript or TypeScript symbol can be imported, work out
 * the module path to import it from, and build and insert import or export declarations into the
 * PSI tree. Insertion runs through getScopeToAdd, which picks the container, then an anchor pair
 * (add-after flag, anchor element) from ES6ImportPsiUtil, and then insertPsiElementToScope, which
 * makes the change inside a write command. Several entry points send TypeScript contexts to
 * TypeScript-specific helpers and handle the rest as plain ES6 modules. Module paths come from
 * JSImportPathBuilder, NodeJSModulesSearcher or the TypeScript path resolver, depending on dialect
 * and on whether a main Node module root exists.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ImportOptimizer;
import com.intellij.lang.LanguageImportStatements;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6NamedImports;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.refactoring.ES6ReferenceExpressionsInfo;
import com.intellij.lang.ecmascript6.resolve.ES6ImportHandler;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSTokenTypes;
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
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.typescript.intentions.TypeScriptImportAction;
import com.intellij.lang.typescript.psi.TypeScriptAutoImportUtil;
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
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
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

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only static methods and one constant; it keeps no state between calls.
 */
public class ES6CreateImportUtil {

  /**
   * Element-type set with only the export declaration type; both export-inserting methods pass it
   * to findAnchorToInsert.
   */
  private static final TokenSet EXPORT_ELEMENT_TYPES = TokenSet.create(ES6ElementTypes.EXPORT_DECLARATION);

  /**
   * Returns false unless fileToCheck maps to a JSFile. It is true when the element is that same
   * file, or when the element is a qualified named element, the file's dialect supports import
   * declarations, and resolveSymbolInModule finds the element in the file. A missing dialect also
   * gives false.
   */
  public static boolean checkSymbolInFile(@NotNull Project project, @NotNull VirtualFile fileToCheck,
                                          @NotNull PsiElement elementToImport, @NotNull PsiElement place) {
    PsiFile possiblePsiFile = PsiManager.getInstance(project).findFile(fileToCheck);
    if (!(possiblePsiFile instanceof JSFile)) return false;
    JSFile file = (JSFile)possiblePsiFile;
    if (!(elementToImport instanceof JSQualifiedNamedElement)) {
      // A non-qualified element counts only if it is itself a file equivalent to the one checked,
      // as when a whole module is the import target.
      return elementToImport instanceof PsiFile && possiblePsiFile.isEquivalentTo(elementToImport);
    }
    DialectOptionHolder holder = DialectDetector.dialectOfFile(file);
    if (holder != null && holder.hasFeature(JSLanguageFeature.IMPORT_DECLARATIONS)) {
      return resolveSymbolInModule((JSQualifiedNamedElement)elementToImport, place, file) != null;
    }
    return false;
  }

  /**
   * Resolves the element's qualified name inside module and keeps only valid results whose element
   * is equivalent to elementToImport. If several qualify, findAny returns any one of them. Null
   * when the element has no qualified name or nothing matches.
   */
  @Nullable
  public static ResolveResult resolveSymbolInModule(@NotNull JSQualifiedNamedElement elementToImport, @NotNull PsiElement place,
                                                    @NotNull JSElement module) {
    String name = elementToImport.getQualifiedName();
    if (name == null) {
      return null;
    }

    ResolveResult[] results = ES6PsiUtil.resolveSymbolInModule(name, place, module);
    return Arrays.stream(results)
      .filter(el -> el.isValidResult())
      .filter(el -> elementToImport.isEquivalentTo(el.getElement()))
      .findAny().orElse(null);
  }

  /**
   * @param dstFile         - existing file inside library
   * @param directories     - possible directories names
   * @return (moduleDir, libraryDir) - libraryDir is the nearest ancestor whose name is one of the directories,
   * moduleDir is its child on the path to dstFile (the topmost such child containing package.json, if any);
   * null if a content root is reached first
   */
  @Nullable
  public static Pair<VirtualFile, VirtualFile> findParentLibraryDirectory(@NotNull Project project,
                                                                          @NotNull VirtualFile dstFile,
                                                                          @NotNull String[] directories) {
    // Walks up from the parent directory. Example with directories {"node_modules"}: for
    // /p/node_modules/lib/sub/x.js where only lib holds package.json, sub sets prevDirectory, lib
    // sets both, node_modules matches, and the result is (lib, node_modules). If sub also held
    // package.json, lib would still overwrite it, so the topmost one wins.
    VirtualFile currentDirectory = dstFile.getParent();
    VirtualFile prevDirectory = null;
    VirtualFile prevDirectoryWithPackageJson = null;
    VirtualFile[] stopDirs = ProjectRootManager.getInstance(project).getContentRoots();
    while (currentDirectory != null) {
      if (ArrayUtil.contains(currentDirectory.getName(), directories)) {
        // With no package.json seen, the plain child on the path is used. It is null when
        // dstFile's own parent already matches.
        VirtualFile module = prevDirectoryWithPackageJson == null ? prevDirectory : prevDirectoryWithPackageJson;
        return Pair.create(module, currentDirectory);
      }
      // The name check runs first, so a content root whose name is listed still matches before the
      // walk stops.
      if (ArrayUtil.contains(currentDirectory, stopDirs)) {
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
   * TypeScript contexts use the TypeScript scope. Otherwise the scope is the context's resolve
   * scope with library files removed, both those the heuristic flags and those the project index
   * marks as library content.
   */
  public static GlobalSearchScope createSymbolToImportSearchScope(@NotNull Project project, @NotNull PsiElement context) {
    if (DialectDetector.isTypeScript(context)) {
      return TypeScriptAutoImportUtil.createSymbolToImportSearchScope(project, context);
    }

    ProjectFileIndex instance = ProjectFileIndex.getInstance(project);
    // Every contains call first asks the delegate, so the library filters only narrow the base
    // scope.
    return new DelegatingGlobalSearchScope(JSResolveUtil.getResolveScope(context)) {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        if (!super.contains(file)) return false;
        return !JSLibraryUtil.isProbableLibraryFile(file, project) && !instance.isInLibrary(file);
      }
    };
  }

  /**
   * check that it's ok to suggest this element for import to the user
   *
   * @param candidate - symbol for import
   * @param context   - place to insert import from
   * @return can insert import (symbol is available here) or not
   */
  public static boolean isAvailableForImport(@NotNull PsiElement candidate, @NotNull PsiElement context) {
    // Wraps the original element of context in a JSImportPlaceInfo and applies the same rules as
    // the overload below.
    return isAvailableForImport(candidate, new JSImportPlaceInfo(context.getOriginalElement()));
  }

  /**
   * Uses a TypeScript action when the context is TypeScript, or when toImport is TypeScript and
   * its external module is a TypeScriptModule. Otherwise it uses a plain ES6 action. toImport only
   * steers this choice and is not passed to either action.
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
      if (module instanceof TypeScriptModule) {
        return new TypeScriptImportAction(editor, context, name, filter);
      }
    }

    return new ES6ImportAction(editor, context, name, filter);
  }

  /**
   * Adds an export declaration that carries the element's module path. It quietly does nothing if
   * no module name info, scope or declaration can be built. The caller must hold read access; the
   * tree change itself happens in the write command of insertPsiElementToScope.
   */
  public static void insertExport(@NotNull JSQualifiedNamedElement elementToImport,
                                  @NotNull ES6ImportPsiUtil.ImportExportType type,
                                  @NotNull String importedName,
                                  @Nullable String exportedName,
                                  @NotNull PsiElement place) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    JSModuleNameInfo moduleNameInfo = getModuleNameInfo(place.getProject(), elementToImport, place);
    if (moduleNameInfo == null) return;
    // Exports go to the enclosing external module, or to the file when there is none.
    PsiElement scope = getScopeToAdd(place, true);
    if (scope == null) return;

    ES6ImportPsiUtil.CreateImportExportInfo createInfo =
      new ES6ImportPsiUtil.CreateImportExportInfo(exportedName, importedName, type, false, false);
    ES6ImportExportDeclaration exportDeclaration = ES6ImportPsiUtil.createImportExport(place, createInfo, moduleNameInfo.getPath());
    if (exportDeclaration == null) return;
    Pair<Boolean, PsiElement> placeForAnchor = ES6ImportPsiUtil.findAnchorToInsert(scope, EXPORT_ELEMENT_TYPES, false);
    insertPsiElementToScope(exportDeclaration, scope, placeForAnchor, null);
  }

  /**
   * Builds export text with no module path, such as "export default " plus the raw specifier text
   * and the style's semicolon for DEFAULT, or "export " plus the same for other types. It then
   * parses and inserts that text like insertExport does.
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
    if (type == ES6ImportPsiUtil.ImportExportType.DEFAULT) {
      builder.append("default ");
    }
    // The raw text follows the SPACES_WITHIN_IMPORTS style setting, so brace spacing matches the
    // project's import style.
    builder.append(info.getRawText(JSCodeStyleSettings.getSettings(place).SPACES_WITHIN_IMPORTS));
    builder.append(JSCodeStyleSettings.getSemicolon(place.getContainingFile()));

    // Parsed with place as context. If the text forms no statement, nothing is inserted.
    ASTNode importNode = JSChangeUtil.createStatementFromTextWithContext(builder.toString(), place);
    if (importNode == null) {
      return;
    }
    Pair<Boolean, PsiElement> placeForAnchor = ES6ImportPsiUtil.findAnchorToInsert(scope, EXPORT_ELEMENT_TYPES, false);
    insertPsiElementToScope(importNode.getPsi(), scope, placeForAnchor, null);
  }

  /**
   * TypeScript places resolve the path from the element's original file. Elsewhere, a place
   * outside any main Node module root falls back to the path builder on the target file. Inside a
   * root, NodeJSModulesSearcher resolves the name relative to that root.
   */
  public static JSModuleNameInfo getModuleNameInfo(@NotNull Project project, @NotNull JSQualifiedNamedElement elementToImport,
                                                   @NotNull PsiElement place) {
    if (DialectDetector.isTypeScript(place)) {
      return getExternalFileModuleName(elementToImport, place);
    }

    VirtualFile placeFile = place.getContainingFile().getVirtualFile();
    PsiFile targetPsiFile = elementToImport.getContainingFile();
    VirtualFile targetFile = targetPsiFile.getVirtualFile();

    VirtualFile root = NodeModuleUtil.findMainModuleRoot(project, placeFile);
    if (root == null) {
      return getExternalFileModuleName(elementToImport, targetFile, place);
    }

    return NodeJSModulesSearcher.getModuleInfo(place, root, elementToImport, elementToImport.getContainingFile());
  }

  /**
   * The TypeScript rules apply only when both the place and the candidate are TypeScript. In any
   * other case the candidate must be exported by name or as default and sit in a file that is an
   * external module.
   */
  public static boolean isAvailableForImport(@NotNull PsiElement candidate, @NotNull JSImportPlaceInfo info) {
    if (DialectDetector.isTypeScript(info.getPlace()) && DialectDetector.isTypeScript(candidate)) {
      return TypeScriptAutoImportUtil.isAvailableForImport(candidate, info);
    }

    return ES6ImportHandler.isExportedWithNameOrDefault(candidate) &&
           ES6PsiUtil.isExternalModule(candidate.getContainingFile());
  }

  /**
   * The filter accepts every context and keeps every result, so the action imports toImport
   * directly, with no editor and no preparation step.
   */
  public static void insertImport(@NotNull PsiElement place, @NotNull JSQualifiedNamedElement toImport, @Nullable String importedName) {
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

  /**
   * Same as getScopeToAdd with fromExternalModule set to true.
   */
  public static PsiElement getExternalModuleScope(@NotNull PsiElement place) {
    return getScopeToAdd(place, true);
  }

  /**
   * In a non-JS file, the nearest embedded JS block is the scope. If there is none, the checks
   * below still run.
   */
  @Nullable
  public static PsiElement getScopeToAdd(@NotNull PsiElement place, boolean fromExternalModule) {
    if (!(place.getContainingFile() instanceof JSFile)) {
      JSEmbeddedContent content = PsiTreeUtil.getParentOfType(place, JSEmbeddedContent.class);
      if (content != null) {
        return content;
      }
    }
    // An external-module scope falls back to the containing file, so this branch never returns
    // null.
    if (fromExternalModule) {
      PsiElement module = ES6PsiUtil.findExternalModule(place);
      return module != null ? module : place.getContainingFile();
    }

    // Otherwise the nearest enclosing file or TypeScript module is used.
    return PsiTreeUtil.getParentOfType(place, PsiFile.class, TypeScriptModule.class);
  }

  /**
   * Adds createdPsi after the anchor only when placeFor's flag is Boolean.TRUE. FALSE or null
   * means before. The caller must hold read access, and the change runs as one undoable write
   * command tied to file.
   */
  public static void insertPsiElementToScope(@NotNull PsiElement createdPsi, @NotNull PsiElement scope, @NotNull Pair<Boolean, PsiElement> placeFor,
                                             @Nullable Editor editor) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    PsiFile file = scope.getContainingFile();
    final Project project = scope.getProject();
    new WriteCommandAction.Simple<Void>(project, JSBundle.message("ts.add.import.statement.family.name"), file) {
      @Override
      protected void run() throws Throwable {
        PsiDocumentManager manager = PsiDocumentManager.getInstance(project);
        // The editor's document is preferred when one is given. A missing document skips the
        // commit but not the insertion.
        Document document = editor != null ? editor.getDocument() : manager.getDocument(file);
        if (document != null) {
          // Committing first brings the PSI in line with pending document edits before the tree is
          // modified.
          manager.commitDocument(document);
        }

        Boolean addAfter = placeFor.getFirst();
        if (Boolean.TRUE.equals(addAfter)) {
          scope.addAfter(createdPsi, placeFor.getSecond());
        } else {
          PsiElement nodeInsertBefore = placeFor.getSecond();

          // a leading whitespace anchor gets a newline node before it, which becomes the new anchor
          if (nodeInsertBefore instanceof PsiWhiteSpace) {
            PsiElement sibling = nodeInsertBefore.getPrevSibling();
            if (sibling == null) {
              // The newline node goes in before the leading whitespace. addBefore then puts
              // createdPsi ahead of it, which gives created, newline, old whitespace.
              ASTNode node = JSChangeUtil.addWs(scope.getNode(), nodeInsertBefore.getNode(), "\n");
              nodeInsertBefore = node.getPsi();
            }
          }

          scope.addBefore(createdPsi, nodeInsertBefore);
        }
      }
    }.execute();
  }

  /**
   * Anchors the new import by its module name, then inserts it through the shared write path.
   */
  public static void findPlaceAndInsertES6Import(@NotNull PsiElement scope, @NotNull PsiElement created, @NotNull String moduleName,
                                                 @Nullable Editor editor) {
    Pair<Boolean, PsiElement> anchor = ES6ImportPsiUtil.findPlaceByModuleName(scope, moduleName);
    insertPsiElementToScope(created, scope, anchor, editor);
  }

  /**
   * Takes the general import anchor rather than one chosen by module name.
   */
  public static void findPlaceAndInsertAnyImport(@NotNull PsiElement scope, @NotNull PsiElement created, @Nullable Editor editor) {
    Pair<Boolean, PsiElement> anchor = ES6ImportPsiUtil.findPlaceForImport(scope);
    insertPsiElementToScope(created, scope, anchor, editor);
  }

  /**
   * Completes a broken import that ends in an error element. Example: "import {a, b" with
   * quotedRefText "'./m'" becomes "import {a, b} from './m'" plus the style's semicolon, parsed in
   * a dummy file of the same dialect. The brace and from part are then moved onto the original.
   * Returns false when there is no trailing error, no dialect, or the reparse is unexpected.
   */
  public static boolean insertFromClause(@NotNull ES6ImportDeclaration originalDeclaration, @NotNull String quotedRefText) {
    // The error element may be the last child of the declaration itself or of its named-imports
    // list.
    PsiElement errorCandidate = originalDeclaration.getLastChild();
    if (errorCandidate instanceof ES6NamedImports) {
      errorCandidate = errorCandidate.getLastChild();
    }
    if (!(errorCandidate instanceof PsiErrorElement)) return false;

    String currentText = originalDeclaration.getText();

    ASTNode originalNamedImports = originalDeclaration.getNode().findChildByType(ES6ElementTypes.NAMED_IMPORTS);
    assert originalNamedImports != null : currentText;
    PsiElement anchor = originalNamedImports.getPsi();

    // Looks for '}' anywhere in the declaration text, not just inside the named imports.
    boolean hasCloseBrace = currentText.contains("}");
    String newText = currentText + (hasCloseBrace ? "" : "}") + " from " + quotedRefText +
                     JSCodeStyleSettings.getSemicolon(originalDeclaration.getContainingFile());

    Project project = originalDeclaration.getProject();
    PsiFileFactory psiFileFactory = PsiFileFactory.getInstance(project);

    JSLanguageDialect dialect = DialectDetector.languageDialectOfElement(originalDeclaration);
    if (dialect == null) return false;

    PsiFile dummy = psiFileFactory.createFileFromText("dummy", dialect, newText);
    // The reparsed text must start with an import declaration and yield at most one child.
    // Anything else is logged with the text attached and rejected.
    if (!(dummy.getFirstChild() instanceof ES6ImportDeclaration) ||
        !(dummy.getChildren().length <= 1)) {
      Logger.getInstance(ES6CreateImportUtil.class).error("Incorrect new import text",
                                                          new Attachment("newText.txt", newText)
      );
      return false;
    }

    ES6ImportDeclaration declaration = (ES6ImportDeclaration) dummy.getFirstChild();
    ES6FromClause fromClause = declaration.getFromClause();
    assert fromClause != null : newText;
    ASTNode node = declaration.getNode();
    ASTNode importsNode = node.findChildByType(ES6ElementTypes.NAMED_IMPORTS);
    assert importsNode != null : newText;
    // A brace node is taken from the parsed copy only when the original lacked one.
    ASTNode closeBrace = hasCloseBrace ? null : importsNode.findChildByType(JSTokenTypes.RBRACE);
    // The range runs from the node after the named imports to the declaration's last child, which
    // covers the from keyword, the module string and the semicolon, along with the whitespace
    // between them.
    PsiElement fromPartStartRange = importsNode.getTreeNext().getPsi();
    assert fromPartStartRange != null : newText;
    PsiElement fromPartEndRange = declaration.getLastChild();

    // errorCandidate is reassigned above, so the anonymous class needs this copy that is never
    // reassigned.
    PsiElement errorElement = errorCandidate;
    new WriteCommandAction.Simple<Void>(project, "Complete import statement", originalDeclaration.getContainingFile()) {
      @Override
      protected void run() {
        // The brace is added to the named imports first. The from part then goes after them, and
        // the error element is deleted last.
        if (!hasCloseBrace) {
          assert closeBrace != null;
          originalNamedImports.addChild(closeBrace);
        }
        originalDeclaration.addRangeAfter(fromPartStartRange, fromPartEndRange, anchor);

        errorElement.delete();
      }
    }.execute();

    return true;
  }

  /**
   * Uses only direct module names with no excluded names and an optional TypeScript config. The
   * result is whatever the search processor stored in ref, or null if it stored nothing.
   */
  @Nullable
  public static JSModuleNameInfo getExactExternalFileModuleName(@NotNull PsiElement place, @NotNull VirtualFile dstFile,
                                                                @Nullable TypeScriptConfig configFile) {
    JSImportPathBuilder builder = JSImportPathBuilder.createBuilder(place, null, dstFile, configFile);
    Ref<JSModuleNameInfo> ref = Ref.create();
    Processor<JSModuleNameInfo> processor = JSImportPathBuilder.createSearchProcessor(ref, ArrayUtil.EMPTY_STRING_ARRAY);
    builder.processDirectModuleNames(false, processor);
    return ref.get();
  }

  @Nullable
  public static JSModuleNameInfo getExternalFileModuleName(@NotNull JSElement elementToImport, @NotNull PsiElement place) {
    // The original file is used so that an element inside a copied file still resolves against the
    // real file on disk.
    PsiFile originalFile = elementToImport.getContainingFile().getOriginalFile();
    return getExternalFileModuleName(elementToImport, originalFile.getVirtualFile(), place);
  }

  @Nullable
  public static JSModuleNameInfo getExternalFileModuleName(@Nullable PsiElement elementToImport, @NotNull VirtualFile dstFile,
                                                           @NotNull PsiElement place) {
    JSImportPathBuilder builder = JSImportPathBuilder.createBuilder(place, elementToImport, dstFile);
    return getExternalFileModuleName(builder);
  }

  /**
   * Names on the code style's import blacklist are passed as exclusions, so the search processor
   * is given them to skip.
   */
  public static JSModuleNameInfo getExternalFileModuleName(@NotNull JSImportPathBuilder builder) {
    Ref<JSModuleNameInfo> ref = Ref.create();
    String[] excludedNames = JSCodeStyleSettings.getSettings(builder.myPlace).getBlacklistImports();
    builder.processModuleNames(JSImportPathBuilder.createSearchProcessor(ref, excludedNames));
    return ref.get();
  }

  /**
   * Adds the imports that moved code needs in destinationModule, using its first child as the
   * place, or the module itself when it is empty. Each referenced import is added unless it comes
   * from the destination itself. After that, every exported local element that was not moved and
   * is qualified-named gets an import under its own name.
   */
  public static void addRequiredImports(@NotNull Collection<ES6ReferenceExpressionsInfo> infos,
                                        @NotNull Condition<PsiElement> isMovedCondition,
                                        @NotNull PsiElement destinationModule) {
    PsiElement destinationPlace = ObjectUtils.coalesce(destinationModule.getFirstChild(), destinationModule);
    for (ES6ReferenceExpressionsInfo info: infos) {
      Map<ES6ImportPsiUtil.CreateImportExportInfo, PsiElement> imports = info.getReferencedImports();
      for (Map.Entry<ES6ImportPsiUtil.CreateImportExportInfo, PsiElement> entry: imports.entrySet()) {
        ES6ImportPsiUtil.CreateImportExportInfo createInfo = entry.getKey();
        PsiElement element = entry.getValue();

        PsiElement module = ES6PsiUtil.findExternalModule(element);
        // Skips symbols defined in the destination module, so it never imports from itself.
        if (destinationModule.isEquivalentTo(module)) continue;

        // An export assignment is replaced by the element it assigns, when there is one, so the
        // import targets that element.
        if (element instanceof JSExportAssignment) {
          JSElement assignmentElement = ((JSExportAssignment) element).getStubSafeElement();
          if (assignmentElement != null) {
            element = assignmentElement;
          }
        }
        // The local imported name wins. Without one, the exported name is used.
        String name = ObjectUtils.coalesce(createInfo.getImportedName(), createInfo.getExportedName());
        if (element instanceof JSQualifiedNamedElement) {
          ES6CreateImportUtil.insertImport(destinationPlace, (JSQualifiedNamedElement)element, name);
        } else {
          ES6ImportPsiUtil.insertJSImport(destinationPlace, createInfo, element, null);
        }
      }

      for (PsiElement element: info.getExportedLocalReferencedElements()) {
        if (isMovedCondition.value(element)) continue;
        if (!(element instanceof JSQualifiedNamedElement)) continue;
        JSQualifiedNamedElement qualifiedNamedElement = (JSQualifiedNamedElement)element;
        ES6CreateImportUtil.insertImport(destinationPlace, qualifiedNamedElement, qualifiedNamedElement.getName());
      }
    }
  }

  /**
   * Runs the first registered optimizer for the file's language that supports the file, then
   * returns. ES6ImportOptimizer runs only when none does. processFile returns a Runnable that is
   * run at once, so the caller needs the write access its changes require.
   */
  public static void optimizeImports(@NotNull PsiElement toOptimize) {
    PsiFile file = toOptimize.getContainingFile();
    Set<ImportOptimizer> optimizers = LanguageImportStatements.INSTANCE.forFile(file);
    for (ImportOptimizer optimizer: optimizers) {
      if (optimizer.supports(file)) {
        optimizer.processFile(file).run();
        return;
      }
    }

    new ES6ImportOptimizer().processFile(file).run();
  }
}
