/*
 * Decides whether a TypeScript symbol declared elsewhere may be offered as an auto-import for an
 * unqualified reference, and builds and inserts the import statement for it. JSReferencePlaceInfo
 * gathers facts about the reference once, so isAvailableForImport can test many candidates against
 * it, and createSymbolToImportSearchScope narrows the candidate search for node_modules.
 * addImportStatement works out a module specifier, either a node_modules package path or a
 * relative file path, and picks one of three statement shapes. It then parses the text and inserts
 * it after the last existing import inside a write command.
 */
package com.intellij.lang.typescript.psi;

import com.intellij.javascript.nodejs.ResolvedModuleInfo;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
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
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSFile;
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
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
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
import com.intellij.psi.search.DelegatingGlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptAutoImportUtil {
  /**
   * getExportAssignment looks for children of these two element types and takes only the first one
   * found in the enclosing module or file.
   */
  public static final TokenSet EXPORT_ASSIGNMENTS =
    TokenSet.create(ES6ElementTypes.EXPORT_DEFAULT_ASSIGNMENT, TypeScriptElementTypes.EXPORT_ASSIGNMENT);

  /**
   * Facts about the reference being completed, computed once in the constructor so that each
   * candidate check reuses them instead of walking the tree again.
   */
  public static class JSReferencePlaceInfo {
    @NotNull
    private final JSReferenceExpression place;

    @NotNull
    private final PsiElement parent;

    @NotNull
    private final VirtualFile file;

    @NotNull
    private final PsiElement container;

    private final boolean isStrictTypeContext;

    public JSReferencePlaceInfo(@NotNull JSReferenceExpression place) {
      this.place = place;
      this.parent = place.getParent();
      // Taken from the original file, so a reference inside a non-physical copy of the file still
      // yields the real file for the tsconfig accessibility check.
      this.file = place.getContainingFile().getOriginalFile().getVirtualFile();
      // isAvailableForImport compares this with the candidate's container to reject symbols
      // declared in the same top-level container as the reference.
      this.container = TypeScriptPsiUtil.getTopLevelContainer(place);
      this.isStrictTypeContext = JSResolveUtil.isExprInStrictTypeContext(place);
    }
  }

  /**
   * Runs the candidate through a chain of filters. It returns true in three cases: the element
   * sits under an export default; it passes every check and is exported; or it is a class that its
   * module's export assignment names. Example: class Foo is not exported itself, its file has
   * `export = Foo`, and the reference is in `new Foo()`. The context checks pass, isExported is
   * false, and the initializer reference "Foo" equals the name, so the result is true.
   */
  public static boolean isAvailableForImport(
    @NotNull JSElement elementToImport,
    JSReferencePlaceInfo placeInfo,
    @NotNull Project project
  ) {
    // A precondition that is checked only when JVM assertions are enabled; other dialects must be
    // filtered out by the caller.
    assert DialectDetector.isTypeScript(elementToImport);
    final JSReferenceExpression place = placeInfo.place;
    // A qualified reference such as `a.Foo` is never a candidate, and neither is an element that
    // the accessibility checker says cannot be exported.
    if (place.getQualifier() != null ||
        !TypeScriptModuleAccessibilityChecker.checkElementCanBeExported(elementToImport)) {
      return false;
    }
    // ignore namespaces
    if (elementToImport instanceof TypeScriptModule) return false;

    // in a strict type context only classes are accepted
    final boolean isClassType = elementToImport instanceof JSClass;
    // This runs before the new/call checks, so in a strict type context an interface or variable
    // is rejected even when the context rules would accept it.
    if (placeInfo.isStrictTypeContext && !isClassType) return false;

    if (!isElementCanBeUsedInContext(elementToImport, placeInfo, isClassType)) return false;

    // For a variable, the parent is its var statement, so one extra step reaches the container
    // that holds the statement.
    PsiElement parent = elementToImport.getParent();
    if (parent instanceof JSVarStatement) {
      parent = parent.getParent();
    }
    // An element directly under an export default skips every later check, including the
    // accessibility and tsconfig checks.
    if (parent instanceof ES6ExportDefaultAssignment) return true;

    // only top-level symbols of another module or of a CommonJS file can be imported
    if (!(TypeScriptPsiUtil.isTopLevelContainer(parent)) ||
        parent instanceof JSFile && !((JSFile)parent).isCommonJSModule() ||
        parent.isEquivalentTo(placeInfo.container)) {
      return false;
    }

    // it is possible to import symbol if its 'export' status doesn't matter,
    // OR it is exported, so we can import it or it is placed in same
    // module and it will be visible
    final TypeScriptModuleAccessibilityChecker checker = TypeScriptModuleAccessibilityChecker.INSTANCE;
    // A non-null result from the checker means the element is not accessible from the place.
    if (checker.check(place, elementToImport) != null) return false;

    final PsiFile file = elementToImport.getContainingFile();
    final VirtualFile elementVirtualFile = file.getVirtualFile();
    // the element's file must be a JS file accessible from the place's file
    if (!(file instanceof JSFile) || !TypeScriptConfigService.Provider
      .isAccessible(project, placeInfo.file, elementVirtualFile)) {
      return false;
    }

    // An exported element needs nothing more. A non-exported element can only qualify if it is a
    // class that the export assignment names.
    if (ES6ImportHandler.isExported(elementToImport)) {
      return true;
    } // if we export symbol as default - we can use this name
    else if (isClassType) {
      // Only the first export assignment of the element's nearest module or file is consulted.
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
   * Filters by the expression that directly holds the reference. Under `new`, only classes pass.
   * In a plain call such as `Foo()`, classes and interfaces fail. Anywhere else, every kind
   * passes. The class test excludes new expressions explicitly, so a class in `new Foo()` is
   * accepted even if a new expression also counts as a call.
   */
  private static boolean isElementCanBeUsedInContext(
    @NotNull JSElement elementToImport,
    @NotNull JSReferencePlaceInfo placeInfo,
    boolean isClassType
  ) {
    final PsiElement parentContext = placeInfo.parent;
    final boolean isNewContext = parentContext instanceof JSNewExpression;
    final boolean isCallContext = parentContext instanceof JSCallExpression;
    // if place is in 'new' context - only classes can be included
    if (!isClassType && isNewContext) return false;
    // because classes can be included in both - 'new' and 'call' context
    if (isClassType && isCallContext && !isNewContext) return false;

    // ignore interfaces in call context
    if (elementToImport instanceof TypeScriptInterface && isCallContext) return false;
    return true;
  }

  /**
   * Wraps the element's resolve scope so that files under node_modules count only when they are
   * definition files; every other file keeps the base scope's answer.
   */
  @NotNull
  public static GlobalSearchScope createSymbolToImportSearchScope(@NotNull final PsiElement element, final Project project) {
    final GlobalSearchScope searchScope = new DelegatingGlobalSearchScope(JSResolveUtil.getResolveScope(element)) {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        // The base scope is asked first, so the node_modules check runs only for files already in
        // the resolve scope.
        return super.contains(file) && checkDefinitionForNodeModules(file, project);
      }
    };
    return searchScope;
  }

  /**
   * A file under node_modules passes only when TypeScriptUtil.isDefinitionFile accepts it; any
   * other file passes unconditionally.
   */
  public static boolean checkDefinitionForNodeModules(@NotNull final VirtualFile file, @NotNull final Project project) {
    // in this place we have all found files inside project.
    // and we need to limit reference completion only on definition files for elements from node_modules.
    // for usual files we don't need an extension check
    if (TypeScriptUtil.isUnderNodeModules(file, project)) {
      return TypeScriptUtil.isDefinitionFile(file);
    }
    else {
      return true;
    }
  }

  /**
   * Builds one of three texts. With an external module and a TypeScript export assignment: `import
   * Foo = require('./foo');`. With an external module otherwise: `import {Foo} from './foo';`, or
   * `import Foo from './foo';` for default or non-exported names. Without an external module, it
   * builds a namespace alias from the qualifier's string form and the name. The text is inserted
   * only if it parses to the expected statement type.
   */
  public static void addImportStatement(
    @NotNull final JSQualifiedNamedElement elementToImport,
    @NotNull final PsiElement place
  ) {
    final Project project = place.getProject();
    final String name = elementToImport.getName();
    String externalModuleName = null;
    // Set for public or exported elements, so the name is braced or appended after the qualifier;
    // it stays false for elements without an attribute list.
    boolean addName = false;
    boolean isExportDefault = false;
    if (elementToImport instanceof JSAttributeListOwner) {
      final JSAttributeList attributeList = ((JSAttributeListOwner)elementToImport).getAttributeList();

      // check exported status for default and global elements
      if (elementToImport.getParent() instanceof ES6ExportDefaultAssignment) {
        isExportDefault = true;
      }
      else if (attributeList != null && attributeList.getAccessType() == JSAttributeList.AccessType.PUBLIC ||
               ES6ImportHandler.isExported(elementToImport)) {
        addName = true;
      }
    }

    JSQualifiedName qualifier = null;
    final JSQualifiedName namespace = elementToImport.getNamespace();
    if (namespace == null) {
      // With no namespace, the module specifier is derived from the file locations, with
      // node_modules packages handled first.
      externalModuleName = getExternalModuleName(project, elementToImport, place);
    }
    else {
      final String topmostParent = JSQualifiedNameImpl.getTopmostParent(namespace);
      if (StringUtil.isQuotedString(topmostParent)) {
        // a quoted topmost name is an external module name
        externalModuleName = topmostParent;
        qualifier = ((JSQualifiedNameImpl)namespace).withoutInnermostComponent(null);
      }
      else {
        qualifier = namespace;
      }
    }

    // A TypeScript export assignment forces the `require` form below; an ES6 default assignment
    // instead feeds isExportDefault.
    final JSExportAssignment exportAssignment = getExportAssignment(elementToImport);
    final boolean hasTypeScriptExportAssignment = exportAssignment instanceof TypeScriptExportAssignment;
    // A default export assignment in the element's module that names this element also makes the import unbraced.
    isExportDefault |= exportAssignment instanceof ES6ExportDefaultAssignment &&
                       name != null && name.equals(exportAssignment.getInitializerReference());

    // Records which statement kind the text must parse to; on a mismatch, or if parsing fails,
    // nothing is inserted.
    IElementType expectedType;
    final StringBuilder builder = new StringBuilder("import ");
    if (externalModuleName != null) {
      if (hasTypeScriptExportAssignment) {
        builder.append(name).append(" = require(").append(externalModuleName).append(')');
        expectedType = TypeScriptElementTypes.IMPORT_STATEMENT;
      }
      else {
        if (addName) {
          wrapAndAppendName(name, isExportDefault, builder);
        }
        else {
          // Without addName, the bare name is used as a default-style import, with no braces.
          builder.append(name);
        }
        builder.append(" from ").append(externalModuleName);
        expectedType = ES6ElementTypes.IMPORT_DECLARATION;
      }
    }
    else {
      // Internal alias form, used only when no external module name was found, so the import
      // resolves through namespaces instead of a file path.
      builder.append(name).append(" = ");
      if (qualifier != null) {
        builder.append(qualifier);
      }
      if (addName) {
        if (qualifier != null) builder.append('.');
        builder.append(name);
      }
      expectedType = TypeScriptElementTypes.IMPORT_STATEMENT;
    }
    builder.append(';');

    // The text is parsed as a TypeScript statement whatever the dialect of the target file.
    final ASTNode importNode = JSChangeUtil.createStatementFromText(project, builder.toString(), JavaScriptSupportLoader.TYPESCRIPT);

    if (importNode != null && importNode.getElementType() == expectedType) {
      final JSSourceElement importPsi = (JSSourceElement)importNode.getPsi();

      // imports of external modules go to the file level, others may go into the enclosing namespace
      PsiNamedElement scope = (PsiNamedElement)(
        externalModuleName == null
        ? (JSExecutionScope)PsiTreeUtil.getParentOfType(place, JSFile.class, TypeScriptModule.class)
        : (JSExecutionScope)PsiTreeUtil.getParentOfType(place, JSFile.class));
      // Without an enclosing file or namespace there is nowhere to insert, so the method returns
      // silently.
      if (scope == null) return;
      // The anchor is found before the write command starts, so the command only performs the add.
      final Pair<Boolean, PsiElement> placeForImport = findPlaceForImport(scope);
      // Running inside a WriteCommandAction makes the insertion a single undoable command named by
      // getActionName.
      new WriteCommandAction.Simple(project, getActionName(), place.getContainingFile()) {
        @Override
        protected void run() throws Throwable {
          if (placeForImport.first) {
            scope.addAfter(importPsi, placeForImport.second);
          }
          else {
            scope.addBefore(importPsi, placeForImport.second);
          }
        }
      }.execute();
    }
  }

  /**
   * Returns the quoted specifier, or null when no relative path can be built between the two
   * files. Suffixes are trimmed in order: "x.d.ts" loses ".d.ts" first, which leaves "x", not
   * "x.d". For "x.tsx", the ".ts" trim does nothing because the name ends in "sx", and the last
   * trim leaves "x".
   */
  @Nullable
  private static String getExternalModuleName(
    @NotNull final Project project,
    @NotNull final JSQualifiedNamedElement elementToImport,
    @NotNull final PsiElement place
  ) {
    String externalModuleName = null;
    final PsiFile placePsiFile = place.getContainingFile();
    final VirtualFile placeFile = placePsiFile.getVirtualFile();
    final PsiFile dstPsiFile = elementToImport.getContainingFile();
    VirtualFile dstFile = dstPsiFile.getVirtualFile();

    // check if file in node_modules
    final VirtualFile moduleDirectory = findParentNodeModule(project, dstFile);
    if (moduleDirectory != null) {
      // A null result here, for example when the place is outside the project that owns the
      // node_modules, falls back to the relative path below.
      externalModuleName = getModuleNameUsingNodeModules(project, elementToImport, moduleDirectory, dstFile, placePsiFile);
    }

    // we need to construct relative path from non - node-modules - files
    if (externalModuleName == null) {
      externalModuleName = VfsUtil.getPath(placeFile, dstFile, '/');
      if (externalModuleName == null) return null;

      // Without "./", a bare path such as "util" would be read as a package name rather than a
      // relative file; paths that start with the OS separator are left as they are.
      if (!externalModuleName.startsWith(".") && !externalModuleName.startsWith(String.valueOf(File.separatorChar))) {
        externalModuleName = "./" + externalModuleName;
      }
    }

    externalModuleName = StringUtil.trimEnd(externalModuleName, ".d.ts");
    externalModuleName = StringUtil.trimEnd(externalModuleName, ".ts");
    externalModuleName = StringUtil.trimEnd(externalModuleName, ".tsx");

    // specify the codestyle quote
    final String quote = JSCodeStyleSettings.getQuote(elementToImport);
    externalModuleName = quote + externalModuleName + quote;
    return externalModuleName;
  }

  /**
   * Returns null unless the place file lies strictly below the directory that contains
   * node_modules. Otherwise it returns a path relative to node_modules, so a file in package lib
   * becomes a specifier starting with "lib/". Files in subdirectories of the package are first
   * replaced by the package main file or a root definition file that exports the symbol.
   */
  @Nullable
  public static String getModuleNameUsingNodeModules(
    Project project,
    @NotNull JSQualifiedNamedElement elementToImport,
    VirtualFile moduleDirectory,
    VirtualFile dstFile,
    PsiFile placePsiFile
  ) {
    final VirtualFile placeFile = placePsiFile.getVirtualFile();
    // verify if we can construct external module name from node_modules
    final VirtualFile nodeModulesDirectory = moduleDirectory.getParent();
    // moduleDirectory is a direct child of a node_modules directory (see findParentNodeModule), so
    // it always has a parent.
    assert nodeModulesDirectory != null;
    final VirtualFile parentOfNodeModules = nodeModulesDirectory.getParent();
    // The `true` flag makes this a strict-ancestor test.
    if (!VfsUtilCore.isAncestor(parentOfNodeModules, placeFile, true)) return null;

    // now we have 2 possible cases - file is an 'index' file and we should create an import like 'import { x } from 'a/b';
    // or we use file with definition 'import { y } from 'a/b/c';

    // check if dstFile is an index file for 'node_module' and if this index file contains symbol for import
    if(!dstFile.getParent().equals(moduleDirectory)) {
      // if 'node_module' index file contains the symbol - create an import with name of this module
      ResolvedModuleInfo info = TypeScriptNodeReference.resolveModuleInfoFromNodeModulesDir(project, parentOfNodeModules, moduleDirectory.getName());
      if(info != null) {
        // If the package main file exports the symbol, the specifier points at that file and the
        // loop below is skipped.
        VirtualFile moduleMainFile = info.getModuleMainFile();
        if(checkSymbolInFile(project, moduleMainFile, elementToImport, placePsiFile)) {
          return VfsUtil.getPath(nodeModulesDirectory, moduleMainFile, '/');
        }
      }

      // try to find anything inside root 'node_module' directory
      for (VirtualFile file : moduleDirectory.getChildren()) {
        // The first root-level definition file that exports the symbol replaces dstFile. The order
        // is that of getChildren; if none matches, the original nested file is used.
        if (!TypeScriptUtil.isDefinitionFile(file)) continue;
        if(checkSymbolInFile(project, file, elementToImport, placePsiFile)) {
          dstFile = file;
          break;
        }
      }
    }

    return VfsUtil.getPath(nodeModulesDirectory, dstFile, '/');
  }

  /**
   * Resolves the element's qualified name against the candidate file's exports, as seen from the
   * place file. It is true only when some result is the same element; a non-JS file or an element
   * with no qualified name gives false.
   */
  public static boolean checkSymbolInFile(
    @NotNull final Project project,
    @NotNull final VirtualFile virtualFile,
    @NotNull final JSQualifiedNamedElement elementToImport,
    @NotNull final PsiFile placePsiFile
  ) {
    final PsiFile possiblePsiFile = PsiManager.getInstance(project).findFile(virtualFile);
    if (!(possiblePsiFile instanceof JSFile)) return false;
    final JSFile file = (JSFile)possiblePsiFile;
    // try to find name of the symbol inside import file
    String name = elementToImport.getQualifiedName();
    if (name == null) return false;

    final ResolveResultSink sink = new ResolveResultSink(placePsiFile, name);
    TypeScriptQualifiedItemProcessor<ResolveResultSink> processor = new TypeScriptQualifiedItemProcessor<ResolveResultSink>(sink, placePsiFile);
    ES6PsiUtil.processExportDeclarationInScope(file, processor, ResolveState.initial(), null, placePsiFile);
    final ResolveResult[] results = sink.getResultsAsResolveResults();
    for (ResolveResult result : results) {
      final PsiElement element = result.getElement();
      if (element != null && element.isEquivalentTo(elementToImport)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Walks up from the file's directory and returns the directory just below the first node_modules
   * found. For base/node_modules/lib/types/x.d.ts that is lib. A file directly inside node_modules
   * yields null, because no previous directory exists yet. Reaching the project base directory or
   * the root also yields null.
   */
  @Nullable
  private static VirtualFile findParentNodeModule(Project project, VirtualFile dstFile) {
    VirtualFile currentDirectory = dstFile.getParent();
    VirtualFile prevDirectory = null;
    VirtualFile stopDir = project.getBaseDir();
    while (currentDirectory != null && !(stopDir.equals(currentDirectory))) {
      if ("node_modules".equals(currentDirectory.getName())) {
        return prevDirectory;
      }
      prevDirectory = currentDirectory;
      currentDirectory = currentDirectory.getParent();
    }
    return null;
  }

  @Nullable
  private static JSExportAssignment getExportAssignment(@NotNull final JSElement elementToImport) {
    // The nearest namespace or file is searched, so an assignment in an outer file does not count
    // for an element inside a namespace.
    final JSElement module = PsiTreeUtil.getParentOfType(elementToImport, TypeScriptModule.class, JSFile.class);
    if (module == null) return null;
    final PsiElement[] children = JSResolveUtil.getStubbedChildren(module, EXPORT_ASSIGNMENTS);
    final PsiElement element = ArrayUtil.getFirstElement(children);
    return element instanceof JSExportAssignment ? (JSExportAssignment)element : null;
  }

  /**
   * @param scope - place where you want to add import statement
   * @return pair of a flag whether the import goes after the element, and the element relative to which import statement should be added
   */
  @NotNull
  private static Pair<Boolean, PsiElement> findPlaceForImport(@NotNull PsiElement scope) {
    // For a namespace the scan starts after its `{`; otherwise it starts at the scope's first
    // child. Whitespace and comments before the first import are skipped, and any other element
    // there stops the scan. Once an import is seen, the scan runs to the end, so lastImport is the
    // last import among all siblings. The result means "insert after that import" or "insert
    // before the first real element".
    PsiElement firstOtherElement = scope.getFirstChild();
    if (scope instanceof TypeScriptModule) {
      final ASTNode lBrace = scope.getNode().findChildByType(JSTokenTypes.LBRACE);
      if (lBrace != null) {
        firstOtherElement = lBrace.getPsi().getNextSibling();
      }
    }

    PsiElement lastImport = null;
    while (firstOtherElement != null) {
      if (firstOtherElement instanceof TypeScriptImportStatement || firstOtherElement instanceof ES6ImportDeclaration) {
        lastImport = firstOtherElement;
      }
      else if (lastImport == null && !(firstOtherElement instanceof PsiWhiteSpace) && !(firstOtherElement instanceof PsiComment)) {
        break;
      }

      firstOtherElement = firstOtherElement.getNextSibling();
    }

    return Pair.create(lastImport != null, lastImport != null ? lastImport : firstOtherElement);
  }

  /**
   * Adds braces for a named import, giving `{Foo}`; a default import stays bare as `Foo`.
   */
  private static void wrapAndAppendName(String name, boolean isExportDefault, StringBuilder builder) {
    if (!isExportDefault) {
      builder.append('{');
    }
    builder.append(name);
    if (!isExportDefault) {
      builder.append('}');
    }
  }

  /**
   * Also serves as the name of the write command that inserts the import.
   */
  public static String getActionName() {
    return JSBundle.message("ts.add.import.statement.family.name");
  }
}
