/*
 * Adds an import for a chosen JavaScript or TypeScript element to the file that holds a given
 * place element. execute runs executeImpl, which compares the export scopes of the element and the
 * place and picks an import kind with getImportType. executeForImportType then works out the
 * module path or namespace name, and createImportOrUseExisting either extends a matching import or
 * builds a new one and inserts it. For the combined namespace-and-module kind, the enclosing
 * module is imported first and then the element is imported through its namespace. The editor,
 * place and project are fixed at construction and shared by every step.
 */
package com.intellij.lang.ecmascript6.actions;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.ecmascript6.TypeScriptImportHandler;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.modules.JSModuleNameInfo;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCompileTimeType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.typescript.psi.TypeScriptAutoImportUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds one target place; the same instance can run several imports into the same file.
 */
public final class ES6AddImportExecutor {
  /**
   * May be null; it is only passed on to error display and to the insertion helpers.
   */
  private final @Nullable Editor myEditor;
  /**
   * The element that needs the import; its containing file receives the new import statement, and
   * its export scope is compared with the element's.
   */
  private final @NotNull PsiElement myPlace;
  private final @NotNull Project myProject;

  public ES6AddImportExecutor(@Nullable Editor editor, @NotNull PsiElement place) {
    myEditor = editor;
    myPlace = place;
    myProject = place.getProject();
  }

  /**
   * Entry point: on failure it shows the standard auto-import error, and in every case it restarts
   * code analysis for the file so highlighting reflects the new import.
   */
  public final void execute(@NotNull String importedName, @NotNull JSElement elementToImport) {
    // The file is read before the import runs, so restart gets the file the place belonged to at
    // that moment.
    PsiFile file = myPlace.getContainingFile();
    if (!executeImpl(importedName, elementToImport)) {
      TypeScriptAutoImportUtil.showError(myProject, myEditor);
    }
    DaemonCodeAnalyzer.getInstance(myProject).restart(file);
  }

  /**
   * Handles an element inside a namespace that is itself inside an external module: the namespace
   * is imported first, then the element is referenced as namespace-qualified.
   */
  private boolean executeForNamespaceAndModuleImport(@NotNull String importedName,
                                                     @NotNull JSElement elementToImport) {
    PsiElement current = elementToImport.getParent();
    PsiElement lastElement = null;
    // Walks up from the element's parent and stops at the ancestor whose own parent is an external
    // module, which makes that ancestor the top-level declaration of the module.
    while (current != null) {
      PsiElement parent = current.getParent();
      if (parent != null && ES6PsiUtil.isExternalModule(parent)) {
        lastElement = current;
        break;
      }
      current = parent;
    }
    // If no such ancestor exists, or it is not a named declaration, there is nothing to import by
    // name, so the import fails.
    if (!(lastElement instanceof JSQualifiedNamedElement qName)) return false;
    String moduleName = qName.getName();
    if (moduleName == null) return false;
    // The module-level import is added only when the name does not already resolve to this
    // declaration at the place, so repeated runs do not duplicate it.
    if (!hasImportForNamespace(qName, moduleName)) {
      if (!executeImpl(moduleName, qName)) return false;
    }
    // The second step builds a namespace-qualified name for the original element rather than a
    // module path.
    return executeForImportType(importedName, elementToImport, ES6ImportPsiUtil.ImportExportType.TS_NAMESPACE);
  }

  private boolean hasImportForNamespace(@NotNull JSQualifiedNamedElement element, @NotNull String name) {
    // Without a scope to add imports to, the name is treated as not imported.
    PsiElement scope = ES6CreateImportUtil.getScopeToAdd(myPlace, false);
    if (scope == null) return false;

    JSTypeResolveResult result = TypeScriptImportHandler.getInstance().resolveName(name, myPlace);
    // True only if the name already resolves at the place to this very declaration, not just to
    // something with the same name.
    return result.getElements().contains(element);
  }

  private boolean executeImpl(@NotNull String importedName, @NotNull JSElement elementToImport) {
    // Must run on the dispatch thread because it edits the PSI and may move the caret.
    ApplicationManager.getApplication().assertIsDispatchThread();

    PsiElement elementContainer = ES6PsiUtil.getExportScope(elementToImport);
    PsiElement placeContainer = ES6PsiUtil.getExportScope(myPlace);
    // A missing export scope, or a scope equal to the place's, means the element is already
    // visible, so nothing is added and this counts as success.
    if (elementContainer == null || elementContainer.isEquivalentTo(placeContainer)) {
      return true;
    }
    ES6ImportPsiUtil.ImportExportType importType = getImportType(elementToImport, elementContainer);
    // A null kind means no supported import form was found, which is reported as failure.
    if (importType == null) return false;

    return executeForImportType(importedName, elementToImport, importType);
  }

  /**
   * Gives the qualified namespace an element lives in, or the name of the non-augmenting external
   * module that declares an import or export part.
   */
  private static @Nullable JSQualifiedName getElementNamespace(@NotNull JSElement elementToImport) {
    if (elementToImport instanceof JSQualifiedNamedElement qnamedElement) {
      return qnamedElement.getNamespace();
    }
    if (elementToImport instanceof ES6ImportExportDeclarationPart) {
      PsiElement module = ES6PsiUtil.findExternalModule(elementToImport);
      // Augmentations are excluded because they extend another module and do not name their own
      // namespace.
      if (module instanceof TypeScriptModule && ((TypeScriptModule)module).isExternal() && !((TypeScriptModule)module).isAugmentation()) {
        String name = ((TypeScriptModule)module).getName();
        if (name != null) {
          return JSQualifiedNameImpl.fromQualifiedName(name);
        }
      }
    }
    return null;
  }

  /**
   * Turns an element and kind into a module or namespace reference and hands it to
   * createImportOrUseExisting.
   */
  public boolean executeForImportType(@NotNull String importedName,
                                      @NotNull JSElement elementToImport,
                                      @NotNull ES6ImportPsiUtil.ImportExportType importType) {
    if (importType == ES6ImportPsiUtil.ImportExportType.TS_NS_AND_MODULE) {
      return executeForNamespaceAndModuleImport(importedName, elementToImport);
    }

    // The namespace is computed before the kind is checked because the namespace branch needs it
    // to build a dotted name.
    JSQualifiedName namespace = getElementNamespace(elementToImport);
    PsiElement elementContainer = ES6PsiUtil.getExportScope(elementToImport);
    if (elementContainer == null) {
      return false;
    }

    PsiElement externalModule = null;
    String moduleOrNamespaceName;
    if (importType == ES6ImportPsiUtil.ImportExportType.TS_NAMESPACE) {
      // Example: namespace A.B and imported name C give A.B.C; with no namespace the name stays C.
      moduleOrNamespaceName = namespace == null ? importedName : namespace + "." + importedName;
    }
    else {
      String externalModuleName = null;
      // Any other kind needs an actual module, either a file or a TypeScript module declaration,
      // to take a path from.
      PsiElement rawExternalModule = getRawExternalModule(elementToImport, elementContainer, namespace);
      if (rawExternalModule == null) return false;
      if (rawExternalModule instanceof PsiFile moduleFile) {

        // For a file the path is computed relative to the place, and the resolved file is taken as
        // the module the import points at.
        JSModuleNameInfo moduleNameWithResolve =
          ES6CreateImportUtil.getExternalFileModuleName(elementToImport, moduleFile.getVirtualFile(), myPlace, true);
        if (moduleNameWithResolve != null) {
          externalModuleName = moduleNameWithResolve.getPath();
          VirtualFile module = moduleNameWithResolve.getResolvedFile();
          externalModule = PsiManager.getInstance(myProject).findFile(module);
        }
      }
      else if (rawExternalModule instanceof TypeScriptModule m) {
        externalModule = rawExternalModule;
        // A module declaration's text is quoted in source, so it is unquoted and then re-quoted in
        // the quote style the settings choose.
        String rawName = m.getExternalModuleText();
        if (rawName == null) return false;
        externalModuleName = ES6ImportPsiUtil.wrapWithQuotesFromSettings(StringUtil.unquoteString(rawName), elementToImport);
      }
      // Both branches can leave the name unset, for example a file whose path cannot be computed,
      // and that aborts the import.
      if (externalModuleName == null) {
        return false;
      }
      moduleOrNamespaceName = externalModuleName;
    }
    return createImportOrUseExisting(
      importedName,
      elementToImport instanceof com.intellij.psi.PsiNamedElement named ? named.getName() : null,
      externalModule,
      moduleOrNamespaceName,
      importType,
      elementToImport instanceof TypeScriptCompileTimeType
    );
  }

  /**
   * Picks the PSI element that stands for the module to import from: the element itself, the file
   * around it, or a TypeScript module declaration.
   */
  public @Nullable PsiElement getRawExternalModule(@NotNull JSElement elementToImport, @NotNull PsiElement elementContainer,
                                                   @Nullable JSQualifiedName namespace) {
    if (ES6PsiUtil.isExternalModule(elementToImport)) {
      return elementToImport; //import module itself needs to import as a whole
    }

    // Elements in an augmentation are imported from whatever contains the augmentation block.
    if (elementContainer instanceof TypeScriptModule m && m.isAugmentation()) {
      return elementContainer.getParent();
    }
    boolean isDefaultExport = elementToImport instanceof JSPsiElementBase && ((JSPsiElementBase)elementToImport).isExportedWithDefault();
    // Namespaced or default-exported elements are only importable when the container or its parent
    // is an external module; otherwise null stops the import.
    if (namespace != null || isDefaultExport) {
      PsiElement externalModuleForContainer = ES6PsiUtil.isExternalModule(elementContainer)
                                              ? elementContainer
                                              : elementContainer.getParent();
      if (!ES6PsiUtil.isExternalModule(externalModuleForContainer)) return null;

      // A TypeScript module declaration is usable only if it has module text to put in the import.
      if (externalModuleForContainer instanceof TypeScriptModule) {
        String currentModuleName = ((TypeScriptModule)externalModuleForContainer).getExternalModuleText();
        if (currentModuleName == null) return null;
        return externalModuleForContainer;
      }
      return elementContainer.getContainingFile();
    }
    return elementContainer.getContainingFile();
  }

  /**
   * Wraps the names and kind into an info object whose type-only decision depends on the place's
   * TypeScript config.
   */
  public boolean createImportOrUseExisting(@NotNull String importedName,
                                           @Nullable String exportedName,
                                           @Nullable PsiElement externalModule,
                                           @NotNull String quotedModuleOrNamespaceName,
                                           @NotNull ES6ImportPsiUtil.ImportExportType importType, boolean isTypeContext) {
    ES6ImportPsiUtil.CreateImportExportInfo info =
      new ES6ImportPsiUtil.CreateImportExportInfo(exportedName, importedName, importType, true, isTypeContext) {
        @Override
        public boolean shouldCreateImportTypeOnly() {
          // Type-only imports are only considered for type contexts.
          if (!isTypeContext()) {
            return false;
          }

          var config = TypeScriptConfigUtil.getConfigForPsiFile(myPlace.getContainingFile());
          // Only a config that sets importsNotUsedAsValues to error forces the type-only form; a
          // missing config keeps a normal import.
          return config != null && config.importsNotUsedAsValues() == TypeScriptConfig.ImportsValues.ERROR;
        }
      };
    return createImportOrUseExisting(info, externalModule, quotedModuleOrNamespaceName);
  }

  /**
   * Tries to extend an existing import first, and only creates and inserts a new statement when
   * that fails.
   */
  public boolean createImportOrUseExisting(@NotNull ES6ImportPsiUtil.CreateImportExportInfo info,
                                           @Nullable PsiElement externalModule,
                                           @NotNull String quotedModuleOrNamespaceName) {
    ES6ImportPsiUtil.ImportExportType type = info.getImportType();
    // Namespace imports pass false to the scope lookup, while every other kind passes true.
    PsiElement scope = ES6CreateImportUtil.getScopeToAdd(myPlace, type != ES6ImportPsiUtil.ImportExportType.TS_NAMESPACE);
    if (scope == null) return false;
    if (tryToUseExistingImport(info, quotedModuleOrNamespaceName, externalModule, scope)) return true;

    PsiElement importPsi = createTypeScriptOrES6Import(quotedModuleOrNamespaceName, info);
    if (importPsi == null) return false;

    // ES6 declarations other than bare imports are inserted by module name, so they are placed
    // relative to other imports of the same module.
    if (importPsi instanceof ES6ImportDeclaration && type != ES6ImportPsiUtil.ImportExportType.BARE) {
      ES6CreateImportUtil.findPlaceAndInsertES6Import(scope, importPsi, StringUtil.unquoteString(quotedModuleOrNamespaceName), myEditor);
    }
    else {
      ES6CreateImportUtil.findPlaceAndInsertAnyImport(scope, importPsi, myEditor);
    }
    return true;
  }

  private @Nullable PsiElement createTypeScriptOrES6Import(@NotNull String externalModuleName,
                                                           @NotNull ES6ImportPsiUtil.CreateImportExportInfo info) {
    // ES6 kinds, or any plain JavaScript place, get ES6 syntax; other TypeScript kinds go through
    // the TypeScript import builder.
    if (info.getImportType().isES6() || DialectDetector.isJavaScript(myPlace)) {
      return ES6ImportPsiUtil.createImportOrExport(myPlace, info, externalModuleName);
    }
    return TypeScriptAutoImportUtil.createTypeScriptImport(myPlace, info, externalModuleName);
  }

  /**
   * Chooses the import form by checking, in order, whole modules, export specifiers,
   * augmentations, export assignments, nested namespaces, default exports and finally named
   * exports.
   */
  public @Nullable ES6ImportPsiUtil.ImportExportType getImportType(@NotNull JSElement elementToImport,
                                                                   @NotNull PsiElement elementContainer) {
    JSQualifiedName namespace = getElementNamespace(elementToImport);
    // An external module as a whole is imported with a binding for all its exports.
    if (ES6PsiUtil.isExternalModule(elementToImport)) {
      return ES6ImportPsiUtil.ImportExportType.IMPORT_BINDING_ALL;
    }
    else if (elementToImport instanceof ES6ExportSpecifier) {
      return ((ES6ExportSpecifier)elementToImport).isExportDefault() ? ES6ImportPsiUtil.ImportExportType.DEFAULT
                                                                     : ES6ImportPsiUtil.ImportExportType.SPECIFIER;
    }
    else if (elementContainer instanceof TypeScriptModule m && m.isAugmentation()) {
      if (TypeScriptAutoImportUtil.isSelfExportedAugmentationModule(m)) {
        return ES6ImportPsiUtil.ImportExportType.SPECIFIER;
      }
      return null;
    }
    // A module that uses an export assignment has no named exports to import from in the usual
    // way.
    JSExportAssignment exportAssignment = TypeScriptAutoImportUtil.getExportAssignment(elementContainer);

    if (exportAssignment instanceof TypeScriptExportAssignment) {
      TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(myPlace.getContainingFile());
      // With synthetic default imports allowed, the assigned export is taken as a default import.
      if (config != null && config.allowSyntheticDefaultImports()) {
        return ES6ImportPsiUtil.ImportExportType.DEFAULT;
      }
      else if (elementToImport instanceof TypeScriptModule) {
        return ES6ImportPsiUtil.ImportExportType.IMPORT_BINDING_ALL;
      }
      return ES6ImportPsiUtil.ImportExportType.TS_REQUIRE_IMPORT;
    }
    // An element in an internal namespace: with no external module around it, a namespace
    // reference is enough.
    if (namespace != null && elementContainer instanceof TypeScriptModule && !ES6PsiUtil.isExternalModule(elementContainer)) {
      PsiElement module = ES6PsiUtil.findExternalModule(elementContainer);
      if (module == null) return ES6ImportPsiUtil.ImportExportType.TS_NAMESPACE;
      JSExportAssignment externalModuleExportAssignment = TypeScriptAutoImportUtil.getExportAssignment(module);
      // When the namespace sits directly in a module with an export assignment, the code goes on
      // to the simple import kinds below; otherwise both the module and the namespace must be
      // imported.
      if (externalModuleExportAssignment instanceof TypeScriptExportAssignment && elementContainer.getParent() == module) {
        // create simple import
      }
      else {
        return ES6ImportPsiUtil.ImportExportType.TS_NS_AND_MODULE;
      }
    }
    if (elementToImport instanceof JSElementBase && ((JSElementBase)elementToImport).isExportedWithDefault()) {
      return ES6ImportPsiUtil.ImportExportType.DEFAULT;
    }
    // Default is the fallback; it only becomes specifier when the element has an attribute list,
    // is exported and is not the value of an export assignment.
    ES6ImportPsiUtil.ImportExportType resultKind = ES6ImportPsiUtil.ImportExportType.DEFAULT;
    if (elementToImport instanceof JSAttributeListOwner listOwner) {
      JSAttributeList attributeList = listOwner.getAttributeList();
      if (!(elementToImport.getParent() instanceof JSExportAssignment) && attributeList != null &&
          elementToImport instanceof JSElementBase && ((JSElementBase)elementToImport).isExported()) {
        resultKind = ES6ImportPsiUtil.ImportExportType.SPECIFIER;
      }
    }
    return resultKind;
  }

  /**
   * This method can use existing import statement with same @param quotedModuleOrNamespaceName to import new element.
   *
   * @return true if import statement was updated or createImports updated ES6ImportStatement imports without creating new import statement
   */
  public boolean tryToUseExistingImport(@NotNull ES6ImportPsiUtil.CreateImportExportInfo info, @NotNull String quotedModuleOrNamespaceName,
                                        @Nullable PsiElement externalModule, @NotNull PsiElement scope) {
    // When the place sits inside an import that has no from clause yet, the clause is filled in
    // with the module name instead of adding a new statement.
    PsiElement parent = myPlace.getParent();
    if (parent instanceof ES6ImportExportDeclarationPart) {
      ES6ImportExportDeclaration grandParent = ((ES6ImportExportDeclarationPart)parent).getDeclaration();
      if (grandParent instanceof ES6ImportDeclaration && grandParent.getFromClause() == null) {
        ES6CreateImportUtil.insertFromClause((ES6ImportExportDeclarationPart)parent, grandParent, quotedModuleOrNamespaceName);
        return true;
      }
    }

    ES6ImportPsiUtil.ImportExportType importType = info.getImportType();
    // Merging only applies to ES6 kinds and only when code style allows merged imports; the result
    // is true only if a matching declaration was found and the element was added to it.
    if (JSCodeStyleSettings.isMergeImports(myPlace) && importType.isES6()) {
      ES6ImportDeclaration possibleImport = ES6ImportPsiUtil.findExistingES6Import(scope, externalModule, quotedModuleOrNamespaceName, info);
      return possibleImport != null && ES6ImportPsiUtil.tryToAddImportToExistingDeclaration(possibleImport, info);
    }
    return false;
  }
}
