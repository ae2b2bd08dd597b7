/*
 * Decides whether a TypeScript symbol may be offered as an auto-import at a reference, and writes
 * the matching import into the file. isAvailableForImport filters candidates against a
 * JSReferencePlaceInfo computed once per reference, and createSymbolToImportSearchScope limits
 * which files candidates come from. addImportStatement works out a module specifier (a package
 * path below node_modules, or a root-based or relative file path) and first tries to merge into an
 * existing ES6 import of the same module. Otherwise it parses a new import statement from text and
 * inserts it after the last import or 'use strict' statement, inside a write command. The only
 * shared state is two static token sets.
 */
package com.intellij.lang.typescript.psi;

import com.intellij.javascript.nodejs.ResolvedModuleInfo;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.resolve.ES6ImportHandler;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.ecmascript6.TypeScriptQualifiedItemProcessor;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.frameworks.amd.TypeScriptNodeReference;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink;
import com.intellij.lang.javascript.psi.resolve.accessibility.TypeScriptModuleAccessibilityChecker;
import com.intellij.lang.javascript.settings.JSApplicationSettings;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerConfigUtil;
import com.intellij.lang.typescript.formatter.TypeScriptCodeStyleSettings;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.search.DelegatingGlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;

import java.io.File;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptAutoImportUtil {

  /**
   * Matched by getExportAssignment to find both `export default ...` and `export = ...` children
   * of a module or file.
   */
  public static final TokenSet EXPORT_ASSIGNMENTS = TokenSet.create(ES6ElementTypes.EXPORT_DEFAULT_ASSIGNMENT,
                                                                    TypeScriptElementTypes.EXPORT_ASSIGNMENT);
  /**
   * Used by findExistingImport to collect only ES6 import declarations among a scope's stubbed
   * children.
   */
  public static final TokenSet ES6_IMPORT_DECLARATION = TokenSet.create(ES6ElementTypes.IMPORT_DECLARATION);

  /**
   * Facts about one reference, computed once so isAvailableForImport can test many candidates
   * against the same place without recomputing them.
   */
  public static class JSReferencePlaceInfo {
    @NotNull private final JSReferenceExpression place;
               private final @NotNull PsiElement parent;
               private final @NotNull VirtualFile file;
               private final @NotNull PsiElement container;
               private final boolean isStrictTypeContext;

    public JSReferencePlaceInfo(@NotNull JSReferenceExpression place) {
      this.place = place;
      parent = place.getParent();
      // Goes through the original file so that a reference inside a copied file still maps to the
      // real VirtualFile used in the tsconfig access check.
      file = place.getContainingFile().getOriginalFile().getVirtualFile();
      // Compared with the candidate's declaring container to reject symbols that already live in
      // the reference's own top-level container.
      container = TypeScriptPsiUtil.getTopLevelContainer(place);
      isStrictTypeContext = JSResolveUtil.isExprInStrictTypeContext(place);
    }
  }

  /**
   * Runs cheap structural checks first and returns false at the first failure; the accessibility
   * checker and tsconfig lookups run only for candidates that survive them. Returns true only for
   * an element inside an export default assignment, an exported element, or a class that its
   * module's export assignment names.
   */
  public static boolean isAvailableForImport(@NotNull JSElement elementToImport, JSReferencePlaceInfo placeInfo, @NotNull Project project) {
    assert DialectDetector.isTypeScript(elementToImport);
    final JSReferenceExpression place = placeInfo.place;
    // A qualified reference such as `a.Foo` is never completed by an import, and elements that
    // cannot be exported at all are dropped here.
    if (place.getQualifier() != null ||
        !TypeScriptModuleAccessibilityChecker.checkElementCanBeExported(elementToImport)) {
      return false;
    }

    if (elementToImport instanceof TypeScriptModule) {
      return false;
    }

    boolean isClassType = elementToImport instanceof JSClass;
    // In a strict type context only JSClass candidates survive; every other kind of element is
    // rejected before the context checks.
    if (placeInfo.isStrictTypeContext && !isClassType) {
      return false;
    }

    if (!isElementCanBeUsedInContext(elementToImport, placeInfo, isClassType)) {
      return false;
    }

    // A variable's parent is its var statement, so it steps up once more to reach the container
    // that actually declares it.
    PsiElement parent = elementToImport.getParent();
    if (parent instanceof JSVarStatement) {
      parent = parent.getParent();
    }
    // An element directly under an export default assignment is accepted without the container,
    // accessibility and tsconfig checks below.
    if (parent instanceof ES6ExportDefaultAssignment) {
      return true;
    }

    // The declaring parent must be a top-level container, must not be a JS file that is not a
    // CommonJS module, and must differ from the reference's container, where no import would be
    // needed.
    if (!TypeScriptPsiUtil.isTopLevelContainer(parent) ||
        parent instanceof JSFile && !((JSFile)parent).isCommonJSModule() ||
        parent.isEquivalentTo(placeInfo.container)) {
      return false;
    }

    TypeScriptModuleAccessibilityChecker checker = TypeScriptModuleAccessibilityChecker.INSTANCE;
    // A non-null result from the checker means the element is not accessible from this place.
    if (checker.check(place, elementToImport) != null) return false;

    PsiFile file = elementToImport.getContainingFile();
    final VirtualFile elementVirtualFile = file.getVirtualFile();

    // Rejects candidates outside a JSFile and those whose file the tsconfig setup does not make
    // reachable from the reference's file.
    if (!(file instanceof JSFile) || !TypeScriptConfigService.Provider.isAccessible(project, placeInfo.file, elementVirtualFile)) {
      return false;
    }

    if (ES6ImportHandler.isExported(elementToImport)) return true;

    // A class that is not itself exported still qualifies when its module's first export
    // assignment refers to it by name, e.g. class Foo with `export = Foo`; an assignment naming
    // another symbol returns false.
    if (isClassType) {
      final JSExportAssignment assignment = getExportAssignment(elementToImport);
      if (assignment != null) {
        final String refName = assignment.getInitializerReference();
        if (refName != null) {
          return refName.equals(elementToImport.getName());
        }
      }
    }

    return false;
  }

  /**
   * Rejects three mismatches: a non-class in a `new` expression, a class as the callee of a plain
   * call, and an interface in any call. All other combinations pass.
   */
  private static boolean isElementCanBeUsedInContext(@NotNull JSElement elementToImport, @NotNull JSReferencePlaceInfo placeInfo, boolean isClassType) {
    PsiElement parentContext = placeInfo.parent;

    boolean isNewContext = parentContext instanceof JSNewExpression;
    boolean isCallContext = parentContext instanceof JSCallExpression;

    if (!isClassType && isNewContext) return false;
    if (isClassType && isCallContext && !isNewContext) return false;
    if (elementToImport instanceof TypeScriptInterface && isCallContext) return false;

    return true;
  }

  /**
   * Wraps the element's resolve scope and further keeps only declaration files from under
   * node_modules, so implementation sources of packages are not offered as import targets.
   */
  @NotNull
  public static GlobalSearchScope createSymbolToImportSearchScope(@NotNull PsiElement element, Project project) {
    DelegatingGlobalSearchScope searchScope = new DelegatingGlobalSearchScope(JSResolveUtil.getResolveScope(element)) {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        return super.contains(file) && checkDefinitionForNodeModules(file, project);
      }
    };
    assert searchScope != null;
    return searchScope;
  }

  /**
   * Files outside node_modules always pass; files under it pass only if they are definition files.
   */
  public static boolean checkDefinitionForNodeModules(@NotNull VirtualFile file, @NotNull Project project) {
    if (TypeScriptUtil.isUnderNodeModules(file, project)) {
      return TypeScriptUtil.isDefinitionFile(file);
    }
    return true;
  }

  /**
   * Computes the module specifier or namespace qualifier, tries to merge into an existing import,
   * and otherwise builds, parses and inserts a new statement. Nothing is inserted when the parsed
   * text has an unexpected type or no enclosing scope is found.
   */
  public static void addImportStatement(@NotNull JSQualifiedNamedElement elementToImport,
                                        @NotNull final PsiElement place) {
    final Project project = place.getProject();
    final String name = elementToImport.getName();
    // Elements that are not attribute-list owners count as default exports. For owners, a parent
    // export assignment, a missing attribute list or a missing export modifier each makes it a
    // default import.
    boolean isExportDefault = true;
    if (elementToImport instanceof JSAttributeListOwner) {
      JSAttributeList attributeList = ((JSAttributeListOwner)elementToImport).getAttributeList();
      isExportDefault = elementToImport.getParent() instanceof JSExportAssignment ||
                        attributeList == null || !ES6ImportHandler.isExported(elementToImport);
    }
    JSQualifiedName qualifier = null;
    JSQualifiedName namespace = elementToImport.getNamespace();
    String externalModuleName = null;
    PsiElement externalModule = null;
    // Without a namespace the element belongs to a file-based module, so the specifier comes from
    // file paths and the PSI of the module that exports it is kept for merging.
    if (namespace == null) {
      Pair<String, PsiElement> moduleNameWithResolve = getExternalModuleName(project, elementToImport, place);
      if (moduleNameWithResolve != null) {
        externalModuleName = moduleNameWithResolve.first;
        externalModule = moduleNameWithResolve.second;
      }
    }
    else {
      String topmostParent = JSQualifiedNameImpl.getTopmostParent(namespace);
      // A quoted topmost namespace component is taken verbatim as the external module specifier,
      // and a qualifier is derived from the rest of the namespace.
      if (StringUtil.isQuotedString(topmostParent)) {
        externalModuleName = topmostParent;
        qualifier = ((JSQualifiedNameImpl)namespace).withoutInnermostComponent(null);
      }
      else {
        // An unquoted namespace becomes the qualifier of an `import Name = Qualifier.Name`
        // statement.
        qualifier = namespace;
      }
    }

    JSExportAssignment exportAssignment = getExportAssignment(elementToImport);
    // An `export =` in the element's module selects the `import Name = require(...)` form instead
    // of an ES6 import.
    boolean hasTypeScriptExportAssignment = exportAssignment instanceof TypeScriptExportAssignment;

    final PsiNamedElement scope = getScopeToAddImport(place, externalModuleName);

    // Merging is attempted only when the exporting module's PSI is known, the merge-imports
    // setting is on and an import of that module already exists; if merging is refused a new
    // statement is created instead.
    if (externalModule != null) {
      ES6ImportDeclaration possibleImport = findExistingImport(elementToImport, scope, externalModule);
      if (possibleImport != null && JSApplicationSettings.getInstance().isMergeImports()) {
        if (tryToAddImportToExistingDeclaration(project, possibleImport, name, isExportDefault)) return;
      }
    }

    final ASTNode importNode = createImportNode(project, name, externalModuleName, isExportDefault, qualifier, hasTypeScriptExportAssignment);

    // Null means the text did not parse into the expected statement type, so the operation stops
    // quietly.
    if (importNode == null) return;
    final JSSourceElement importPsi = (JSSourceElement)importNode.getPsi();
    if (scope == null) return;
    // The insertion point is computed before the write command starts, and the command only adds
    // the prepared PSI there.
    final Pair<Boolean, PsiElement> placeForImport = findPlaceForImport(scope);
    new WriteCommandAction.Simple<Void>(project, getActionName(), place.getContainingFile()) {
      @Override
      protected void run() throws Throwable {
        // True means the anchor is the last existing import or 'use strict' statement; false means
        // the anchor is the first real statement, before which the import goes.
        if (placeForImport.first) {
          scope.addAfter(importPsi, placeForImport.second);
        }
        else {
          scope.addBefore(importPsi, placeForImport.second);
        }
      }
    }.execute();
  }

  /**
   * An import with an external module is always placed at file level; a namespace import goes into
   * whichever enclosing TypeScript module or file is nearest to the place.
   */
  public static PsiNamedElement getScopeToAddImport(@NotNull PsiElement place, String externalModuleName) {
    return externalModuleName == null ?
           (PsiNamedElement)PsiTreeUtil.getParentOfType(place, JSFile.class, TypeScriptModule.class) :
           (PsiNamedElement)PsiTreeUtil.getParentOfType(place, JSFile.class);
  }

  /**
   * Builds one of three texts and parses it, e.g. for Foo and module './foo': `import Foo =
   * require('./foo');` when there is an export assignment, `import { Foo } from './foo';` for a
   * named import with spaces on, or, with no module and qualifier A.B, `import Foo = A.B.Foo;`.
   */
  @Nullable
  public static ASTNode createImportNode(Project project,
                                         String name,
                                         String externalModuleName,
                                         boolean exportDefault,
                                         JSQualifiedName qualifier,
                                         boolean hasTypeScriptExportAssignment) {
    StringBuilder builder = new StringBuilder("import ");
    IElementType expectedType;
    if (externalModuleName != null) {
      if (hasTypeScriptExportAssignment) {
        builder.append(name).append(" = require(").append(externalModuleName).append(')');
        expectedType = TypeScriptElementTypes.IMPORT_STATEMENT;
      }
      else {
        final JSCodeStyleSettings settings = TypeScriptCodeStyleSettings.getTypeScriptSettings(project);
        boolean needSpace = settings.SPACES_WITHIN_IMPORTS;
        wrapName(name, exportDefault, builder, needSpace);
        builder.append(" from ").append(externalModuleName);
        expectedType = ES6ElementTypes.IMPORT_DECLARATION;
      }
    }
    else {
      builder.append(name).append(" = ");
      // With no qualifier the right-hand side is just the name itself, with no dot before it.
      if (qualifier != null) {
        builder.append(qualifier);
      }
      if (qualifier != null) {
        builder.append('.');
      }
      builder.append(name);
      expectedType = TypeScriptElementTypes.IMPORT_STATEMENT;
    }
    builder.append(';');
    final ASTNode importNode = JSChangeUtil.createStatementFromText(project, builder.toString(), JavaScriptSupportLoader.TYPESCRIPT);
    // The parsed node is returned only if its element type matches the form that was built, so
    // text that parses differently yields null.
    return importNode != null && importNode.getElementType() == expectedType ? importNode : null;
  }

  /**
   * A default import is written bare (Foo); a named one is wrapped in braces, with inner spaces
   * when needSpace is set: `{ Foo }` or `{Foo}`.
   */
  public static void wrapName(String name, boolean exportDefault, StringBuilder builder, boolean needSpace) {
    if (!exportDefault) {
      builder.append('{');
      if (needSpace) {
        builder.append(' ');
      }
    }
    builder.append(name);
    if (!exportDefault) {
      if (needSpace) {
        builder.append(' ');
      }
      builder.append('}');
    }
  }



  /**
   * Prefers a path relative to an enclosing node_modules directory, falls back to a file path,
   * then strips the TypeScript extension and adds the element's preferred quote, e.g.
   * `./util/foo.ts` becomes `'./util/foo'`. Returns null when no path can be computed.
   */
  @Nullable
  private static Pair<String, PsiElement> getExternalModuleName(@NotNull Project project,
                                                                @NotNull JSQualifiedNamedElement elementToImport,
                                                                @NotNull PsiElement place) {
    String externalModuleName = null;

    PsiFile placePsiFile = place.getContainingFile();

    VirtualFile placeFile = placePsiFile.getVirtualFile();

    PsiFile dstPsiFile = elementToImport.getContainingFile();
    VirtualFile dstFile = dstPsiFile.getVirtualFile();

    VirtualFile moduleDirectory = findParentNodeModule(project, dstFile);
    PsiElement exportModule = null;
    if (moduleDirectory != null) {
      Pair<String, VirtualFile> modules = getModuleNameUsingNodeModules(project, elementToImport, moduleDirectory, dstFile, placePsiFile);
      if (modules != null) {
        externalModuleName = modules.first;
        VirtualFile file = modules.second;
        if (file != null) {
          exportModule = PsiManager.getInstance(project).findFile(file);
        }
      }
    }
    // Also reached when the node_modules lookup returns null, e.g. when the place file is not
    // under the directory that holds node_modules.
    if (externalModuleName == null) {
      externalModuleName = getExternalModuleNameForFile(project, placeFile, dstFile);
      if (externalModuleName == null) return null;
      exportModule = dstPsiFile;
    }

    // `.d.ts` is trimmed before `.ts`, so `lib.d.ts` becomes `lib` and not `lib.d`.
    externalModuleName = StringUtil.trimEnd(externalModuleName, ".d.ts");
    externalModuleName = StringUtil.trimEnd(externalModuleName, ".ts");
    externalModuleName = StringUtil.trimEnd(externalModuleName, ".tsx");
    String quote = JSCodeStyleSettings.getQuote(elementToImport);
    externalModuleName = quote + externalModuleName + quote;
    return Pair.create(externalModuleName, exportModule);
  }

  /**
   * With the absolute-path setting it returns the path from the tsconfig directory (when that
   * config includes the target) or else from the place's content root. Otherwise it returns a
   * relative path from the place file.
   */
  @Nullable
  private static String getExternalModuleNameForFile(Project project, VirtualFile placeFile, VirtualFile dstFile) {
    if (JSApplicationSettings.getInstance().isUseAbsoluteConfigPath()) {
      TypeScriptConfig file = TypeScriptCompilerConfigUtil.getConfigForFile(project, placeFile);
      VirtualFile rootFile = null;
      if (file != null && TypeScriptConfigService.Provider.isConfigInclude(project, dstFile, file)) {
        rootFile = file.getConfigFile().getParent();
      }

      if (rootFile == null) {
        rootFile = ProjectRootManager.getInstance(project).getFileIndex().getContentRootForFile(placeFile, true);
      }
      if (rootFile != null) {
        // The absolute form gets no `./` prefix, so the specifier is resolved from the chosen root
        // and not from the importing file.
        return VfsUtil.getPath(rootFile, dstFile, '/');
      }
    }
    String externalModuleName = VfsUtil.getPath(placeFile, dstFile, '/');
    if (externalModuleName == null) return null;
    // Makes a bare relative path explicit, e.g. `b.ts` becomes `./b.ts`; paths starting with a dot
    // or the file separator are kept as is.
    if (!externalModuleName.startsWith(".") && !externalModuleName.startsWith(String.valueOf(File.separatorChar))) externalModuleName = "./" + externalModuleName;
    return externalModuleName;
  }

  /**
   * moduleDirectory is the package folder directly under node_modules, and the returned path is
   * relative to node_modules, e.g. `pkg/index.d.ts`. Returns null when the place file is not
   * strictly inside the directory that contains that node_modules.
   */
  @Nullable
  public static Pair<String, VirtualFile> getModuleNameUsingNodeModules(Project project,
                                                                        @NotNull JSQualifiedNamedElement elementToImport,
                                                                        VirtualFile moduleDirectory,
                                                                        VirtualFile dstFile,
                                                                        PsiFile placePsiFile) {
    VirtualFile placeFile = placePsiFile.getVirtualFile();
    VirtualFile nodeModulesDirectory = moduleDirectory.getParent();
    assert nodeModulesDirectory != null;
    VirtualFile parentOfNodeModules = nodeModulesDirectory.getParent();
    if (!VfsUtilCore.isAncestor(parentOfNodeModules, placeFile, true)) {
      return null;
    }
    // A target file directly in the package folder is used as is; deeper files are replaced by a
    // package-level file that exports the symbol, if one exists.
    if (!dstFile.getParent().equals(moduleDirectory)) {
      // prefer the package's main file if it exports the symbol
      ResolvedModuleInfo info = TypeScriptNodeReference.resolveModuleInfoFromNodeModulesDir(project,
                                                                                            parentOfNodeModules,
                                                                                            moduleDirectory.getName());
      if (info != null) {
        VirtualFile moduleMainFile = info.getModuleMainFile();
        if (checkSymbolInFile(project, moduleMainFile, elementToImport, placePsiFile)) {
          return Pair.create(VfsUtil.getPath(nodeModulesDirectory, moduleMainFile, '/'), moduleMainFile);
        }
      }

      // Takes the first top-level definition file in the package folder that exports the symbol;
      // if none does, the original target file stays in dstFile.
      for (VirtualFile file : moduleDirectory.getChildren()) {
        if (!TypeScriptUtil.isDefinitionFile(file)) continue;
        if (checkSymbolInFile(project, file, elementToImport, placePsiFile)) {
          dstFile = file;
          break;
        }
      }
    }
    return Pair.create(VfsUtil.getPath(nodeModulesDirectory, dstFile, '/'), dstFile);
  }

  /**
   * Returns false when the file has no PSI that is a JSFile; otherwise it defers to
   * checkSymbolInModule.
   */
  public static boolean checkSymbolInFile(@NotNull Project project,
                                          @NotNull VirtualFile virtualFile,
                                          @NotNull JSQualifiedNamedElement elementToImport,
                                          @NotNull PsiFile placePsiFile) {
    PsiFile possiblePsiFile = PsiManager.getInstance(project).findFile(virtualFile);
    if (!(possiblePsiFile instanceof JSFile)) return false;
    JSFile file = (JSFile)possiblePsiFile;
    return checkSymbolInModule(elementToImport, placePsiFile, file);
  }

  /**
   * Resolves the element's qualified name through the module's export declarations as seen from
   * the place file, and succeeds if any result is equivalent to the element. A null qualified name
   * returns false.
   */
  public static boolean checkSymbolInModule(@NotNull JSQualifiedNamedElement elementToImport,
                                            @NotNull PsiFile placePsiFile,
                                            @NotNull JSElement module) {
    String name = elementToImport.getQualifiedName();
    if (name == null) return false;

    ResolveResultSink sink = new ResolveResultSink(placePsiFile, name);
    TypeScriptQualifiedItemProcessor<ResolveResultSink> processor = new TypeScriptQualifiedItemProcessor<>(sink, placePsiFile);
    ES6PsiUtil.processExportDeclarationInScope(module, processor, ResolveState.initial(), null, placePsiFile);
    ResolveResult[] results = sink.getResultsAsResolveResults();
    for (ResolveResult result : results) {
      PsiElement element = result.getElement();
      if (element != null && element.isEquivalentTo(elementToImport)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Walks up from the target's directory, remembering the previous directory, and returns the
   * child of the first `node_modules` it meets, e.g. for `node_modules/lib/sub/x.d.ts` it returns
   * `lib`. Returns null on reaching the project base directory or the root, or when the target
   * sits directly in node_modules.
   */
  @Nullable
  private static VirtualFile findParentNodeModule(Project project, VirtualFile dstFile) {
    VirtualFile currentDirectory = dstFile.getParent();
    VirtualFile prevDirectory = null;
    final VirtualFile stopDir = project.getBaseDir();
    while (currentDirectory != null && !stopDir.equals(currentDirectory)) {
      if ("node_modules".equals(currentDirectory.getName())) {
        return prevDirectory;
      }
      prevDirectory = currentDirectory;
      currentDirectory = currentDirectory.getParent();
    }
    return null;
  }

  /**
   * Looks in the nearest enclosing TypeScript module or file and returns its first stubbed `export
   * default` or `export =` child, or null if that first child is not an export assignment.
   */
  @Nullable
  private static JSExportAssignment getExportAssignment(@NotNull JSElement elementToImport) {
    JSElement module = PsiTreeUtil.getParentOfType(elementToImport, TypeScriptModule.class, JSFile.class);
    if (module == null) return null;
    final PsiElement[] children = JSResolveUtil.getStubbedChildren(module, EXPORT_ASSIGNMENTS);
    PsiElement element = ArrayUtil.getFirstElement(children);
    return element instanceof JSExportAssignment ? (JSExportAssignment)element : null;
  }

  /**
   * Scans the scope's children (inside a TypeScript module, those after the opening brace). Before
   * any import is found it stops at the first child that is not whitespace or a comment; after one
   * is found it scans to the end, so the last import or 'use strict' anywhere counts.
   */
  @NotNull
  private static Pair<Boolean, PsiElement> findPlaceForImport(@NotNull PsiElement scope) {
    PsiElement currentChild = scope.getFirstChild();
    if (scope instanceof TypeScriptModule) {
      final ASTNode lBrace = scope.getNode().findChildByType(JSTokenTypes.LBRACE);
      if (lBrace != null) {
        currentChild = lBrace.getPsi().getNextSibling();
      }
    }
    // find the last import or 'use strict' statement
    PsiElement lastImport = null;
    while (currentChild != null) {
      if (currentChild instanceof TypeScriptImportStatement ||
          currentChild instanceof ES6ImportDeclaration ||
          isUseStrictStatement(currentChild)) {
        lastImport = currentChild;
      }
      else if (lastImport == null && !(currentChild instanceof PsiWhiteSpace) && !(currentChild instanceof PsiComment)) {
        break;
      }

      currentChild = currentChild.getNextSibling();
    }
    // Yields (true, last import) or (false, first real statement); that statement is null when the
    // scan ran off the end.
    final Pair<Boolean, PsiElement> pair = Pair.create(lastImport != null, lastImport != null ? lastImport : currentChild);
    assert pair != null;
    return pair;
  }

  /**
   * Matches an expression statement whose literal value equals "use strict", whichever quote was
   * used.
   */
  private static boolean isUseStrictStatement(PsiElement currentChild) {
    if (currentChild instanceof JSExpressionStatement) {
      final JSExpression expression = ((JSExpressionStatement)currentChild).getExpression();
      if (expression instanceof JSLiteralExpression) {
        JSLiteralExpression literal = (JSLiteralExpression)expression;
        return "use strict".equals(literal.getValue());
      }
    }
    return false;
  }

  /**
   * Returns the first ES6 import in the scope whose from clause resolves to the exporting module's
   * PSI, or null if there is none.
   */
  private static ES6ImportDeclaration findExistingImport(@NotNull JSQualifiedNamedElement elementToImport,
                                                         @NotNull PsiElement placeModule,
                                                         @NotNull PsiElement module)
  {
    final PsiElement[] declarations = JSResolveUtil.getStubbedChildren(placeModule, ES6_IMPORT_DECLARATION);
    for (PsiElement declaration : declarations) {
      if (declaration instanceof ES6ImportDeclaration) {
        ES6ImportDeclaration es6Import = (ES6ImportDeclaration)declaration;
        ES6FromClause clause = es6Import.getFromClause();
        if (clause != null) {
          Collection<PsiElement> resolvedElements = clause.resolveReferencedElements();
          if (resolvedElements.contains(module)) {
            return es6Import;
          }
        }
      }
    }
    return null;
  }

  /**
   * Returns false when the declaration has no import specifiers, so the caller writes a new
   * statement instead. Otherwise it parses a dummy `import {Foo,}` only to obtain a specifier node
   * and a comma node, then grafts both after the last specifier.
   */
  private static boolean tryToAddImportToExistingDeclaration(Project project,
                                                             @NotNull final ES6ImportDeclaration declaration,
                                                             String name,
                                                             boolean isExportDefault) {
    ES6ImportSpecifier[] specifiers = declaration.getImportSpecifiers();
    if (specifiers.length == 0) {
      return false;
    }
    final ES6ImportSpecifier lastSpecifier = ArrayUtil.getLastElement(specifiers);
    assert lastSpecifier != null;
    final ASTNode toInsertBeforeNode = lastSpecifier.getNode();
    if (toInsertBeforeNode == null) {
      return false;
    }
    StringBuilder builder = new StringBuilder("import {");
    // A default export merged into a braced list has to be written as `default as Foo`.
    if (isExportDefault) builder.append("default as ");
    builder.append(name);
    builder.append(",}");
    final ASTNode importNode = JSChangeUtil.createStatementFromText(project, builder.toString(), JavaScriptSupportLoader.TYPESCRIPT);
    if (importNode == null) return false;
    final ASTNode specifierToInsertNode = importNode.findChildByType(ES6ElementTypes.IMPORT_SPECIFIER);
    if (specifierToInsertNode == null) return false;
    final ASTNode commaNode = importNode.findChildByType(JSTokenTypes.COMMA);
    assert commaNode != null;
    new WriteCommandAction.Simple<Void>(project, getActionName(), declaration.getContainingFile()) {
      @Override
      protected void run() throws Throwable {
        // The comma is inserted first and becomes the anchor for the specifier, turning `{A}` into
        // `{A,Foo}` before the reformat fixes spacing.
        PsiElement anchor = declaration.addAfter(commaNode.getPsi(), lastSpecifier);
        declaration.addAfter(specifierToInsertNode.getPsi(), anchor);
        CodeStyleManager codeStyleManager = CodeStyleManager.getInstance(project);
        codeStyleManager.reformat(declaration);
      }
    }.execute();
    return true;
  }

  /**
   * Serves as the command name for both write actions, so either edit appears under this name in
   * undo.
   */
  public static String getActionName() {
    return JSBundle.message("ts.add.import.statement.family.name");
  }
}
