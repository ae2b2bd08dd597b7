/*
 * Adds an import for a JavaScript or TypeScript element referenced at a given place, or reuses an
 * import that is already there. execute runs executeImpl, which compares the element's export
 * container with the place's export scope. When they differ, getImportType picks an import kind,
 * and executeForImportType turns the element into a module path or a namespace name.
 * createImportOrUseExisting then tries to extend an existing import first, and otherwise builds a
 * new ES6 or TypeScript import and inserts it into the scope chosen for the place. The editor,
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
import com.intellij.lang.javascript.psi.JSFile;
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
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.typescript.psi.TypeScriptAutoImportUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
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
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("DuplicatedCode")
public final class ES6AddImportExecutor {

  /**
   * May be null; it is only passed on to the error notice and the insertion helpers.
   */
  @Nullable private final Editor myEditor;
  /**
   * The reference the import is added for. It fixes the file, the export scope compared against,
   * the tsconfig consulted and the scope the import goes into.
   */
  @NotNull private final PsiElement myPlace;
  @NotNull private final Project myProject;

  public ES6AddImportExecutor(@Nullable Editor editor, @NotNull PsiElement place) {
    myEditor = editor;
    myPlace = place;
    myProject = myPlace.getProject();
  }

  /**
   * Reports an error when no import could be made, including when getImportType gives no kind. The
   * place's file is read before the edit runs and is re-analyzed afterwards whether or not the
   * import succeeded.
   */
  public final void execute(@NotNull String importedName, @NotNull JSElement elementToImport) {
    PsiFile placeFile = myPlace.getContainingFile();
    if (!executeImpl(importedName, elementToImport)) {
      TypeScriptAutoImportUtil.showError(myProject, myEditor);
    }
    DaemonCodeAnalyzer.getInstance(myProject).restart(placeFile);
  }

  /**
   * Handles an element in a namespace nested inside an external module: it first makes the
   * outermost namespace visible at the place, then imports the element through it. The loop climbs
   * from the element's parent and stops at the ancestor whose own parent is an external module.
   * For example, module "m" { namespace A { namespace B { class C } } } yields A. If no such
   * ancestor exists, lastElement stays null and the method fails.
   */
  private boolean executeForNamespaceAndModuleImport(@NotNull String importedName, @NotNull JSElement elementToImport) {
    PsiElement current = elementToImport.getParent();
    PsiElement lastElement = null;
    while (current != null) {
      PsiElement parent = current.getParent();
      if ((parent != null) && ES6PsiUtil.isExternalModule(parent)) {
        lastElement = current;
        break;
      }
      current = parent;
    }

    if (!(lastElement instanceof JSQualifiedNamedElement)) return false;
    JSQualifiedNamedElement element = (JSQualifiedNamedElement)lastElement;
    String moduleName = element.getName();
    if (moduleName == null) {
      return false;
    }
    // The namespace is imported through executeImpl only when resolving its name at the place does
    // not already reach it. Either failure aborts before the element itself is imported.
    if (!hasImportForNamespace(element, moduleName) && !executeImpl(moduleName, element)) {
      return false;
    }
    // With the namespace reachable, the element is imported as a namespace alias whose dotted name
    // is built from the element's namespace and importedName.
    return executeForImportType(importedName, elementToImport, ES6ImportPsiUtil.ImportExportType.TS_NAMESPACE);
  }

  /**
   * Returns true only if the name, resolved from the place, already yields this element. A null
   * insertion scope counts as not imported.
   */
  private boolean hasImportForNamespace(@NotNull JSQualifiedNamedElement element, @NotNull String name) {
    PsiElement scope = ES6CreateImportUtil.getScopeToAdd(myPlace, false);
    if (scope == null) {
      return false;
    }

    JSTypeResolveResult result = TypeScriptImportHandler.getInstance().resolveName(name, myPlace);
    return result.getElements().contains(element);
  }

  /**
   * Must run on the event dispatch thread. An element whose export container is null, or
   * equivalent to the place's export scope, is treated as global and needs no import, so the
   * method reports success without touching the file.
   */
  private boolean executeImpl(@NotNull String importedName, @NotNull JSElement elementToImport) {
    ApplicationManager.getApplication().assertIsDispatchThread();

    final PsiElement elementContainer = getExportContainer(elementToImport);
    final PsiElement placeContainer = ES6PsiUtil.getExportScope(myPlace);
    if (elementContainer != null && !elementContainer.isEquivalentTo(placeContainer)) {
      // non-global element
      ES6ImportPsiUtil.ImportExportType importType = getImportType(elementToImport, elementContainer);
      if (importType == null) return false;
      return executeForImportType(importedName, elementToImport, importType);
    }
    return true; // global element
  }

  /**
   * Gives the qualified namespace used to build namespace names and to choose between plain file
   * imports and module-based ones. An import or export part inside an external, non-augmenting
   * TypeScript module reports that module's name. Anything else without a qualified name gives
   * null.
   */
  @Nullable
  private static JSQualifiedName getElementNamespace(@NotNull JSElement elementToImport) {
    if (elementToImport instanceof JSQualifiedNamedElement) {
      return ((JSQualifiedNamedElement)elementToImport).getNamespace();
    }

    if (elementToImport instanceof ES6ImportExportDeclarationPart) {
      PsiElement module = ES6PsiUtil.findExternalModule(elementToImport);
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
   * Sends TS_NS_AND_MODULE to the two-step path; every other kind resolves to a single name. For
   * TS_NAMESPACE that name is a dotted path: namespace A.B and importedName C give A.B.C, and no
   * external module is recorded. Otherwise the name comes from the raw external module. A file
   * becomes a module path computed for the place, and an ambient module's quoted text is unquoted
   * and requoted with the quote style from settings.
   */
  public boolean executeForImportType(@NotNull String importedName,
                                      @NotNull JSElement elementToImport,
                                      @NotNull final ES6ImportPsiUtil.ImportExportType importType) {
    if (importType == ES6ImportPsiUtil.ImportExportType.TS_NS_AND_MODULE) {
      return executeForNamespaceAndModuleImport(importedName, elementToImport);
    }
    JSQualifiedName namespace = getElementNamespace(elementToImport);

    JSElement elementContainer = getExportContainer(elementToImport);
    if (elementContainer == null){
      return false;
    }

    String moduleOrNamespaceName;
    PsiElement externalModule = null;
    if (importType == ES6ImportPsiUtil.ImportExportType.TS_NAMESPACE) {
      moduleOrNamespaceName = namespace == null ? importedName
                                                : namespace + "." + importedName;
    }
    else {
      moduleOrNamespaceName = null;
      PsiElement rawExternalModule = getRawExternalModule(elementToImport, elementContainer, namespace);
      if (rawExternalModule == null) {
        return false;
      }
      if (rawExternalModule instanceof PsiFile) {
        PsiFile moduleFile = (PsiFile)rawExternalModule;
        // The path is computed with resolution enabled, and the resolved file, not the raw one,
        // becomes the module used to match existing imports.
        JSModuleNameInfo moduleNameWithResolve = ES6CreateImportUtil.getExternalFileModuleName(elementToImport, moduleFile.getVirtualFile(), myPlace, true);
        if (moduleNameWithResolve != null) {
          moduleOrNamespaceName = moduleNameWithResolve.getPath();
          VirtualFile module = moduleNameWithResolve.getResolvedFile();
          externalModule = PsiManager.getInstance(myProject).findFile(module);
        }
      }
      else if (rawExternalModule instanceof TypeScriptModule) {
        externalModule = rawExternalModule;
        String rawName = ((TypeScriptModule)rawExternalModule).getExternalModuleText();
        if (rawName == null) return false;
        moduleOrNamespaceName = ES6ImportPsiUtil.wrapWithQuotesFromSettings(StringUtil.unquoteString(rawName), elementToImport);
      }

      if (moduleOrNamespaceName == null) {
        return false;
      }
    }

    // Compile-time types are flagged as a type context so that a type-only import can be chosen
    // later.
    return createImportOrUseExisting(importedName, elementToImport.getName(), externalModule, moduleOrNamespaceName, importType,
                                     elementToImport instanceof TypeScriptCompileTimeType);
  }

  /**
   * Usually returns the element's export scope. When that scope is a named internal namespace
   * declared directly in a file, and the file also holds an external module whose export = names
   * that namespace and locally resolves to it, that external module is returned instead. An
   * element that is itself a module is never redirected.
   */
  @Nullable
  private static JSElement getExportContainer(@NotNull JSElement elementToImport) {
    JSElement scope = ES6PsiUtil.getExportScope(elementToImport);
    if (scope instanceof TypeScriptModule
        && ((TypeScriptModule)scope).isInternal()
        && !(elementToImport instanceof TypeScriptModule)) {
      String name = scope.getName();
      if (name == null) return scope;
      PsiElement parent = scope.getContext();
      if (!(parent instanceof JSFile)) return scope;
      List<TypeScriptModule> modules = StreamEx.of(JSStubBasedPsiTreeUtil.getFileOrModuleChildrenStream(parent))
        .select(TypeScriptModule.class)
        .filter(TypeScriptModule::isExternal).toList();
      for (TypeScriptModule module : modules) {
        TypeScriptExportAssignment assignment = TypeScriptPsiUtil.findExportAssignment(module);
        if (assignment != null && name.equals(assignment.getInitializerReference())) {
          List<PsiElement> elements = JSStubBasedPsiTreeUtil.resolveLocallyWithMergedResults(name, module);
          if (elements.contains(scope)) return module;
        }
      }
    }
    return scope;
  }

  /**
   * Finds what the import's module path refers to: the element itself when it is an external
   * module, the parent of an augmenting container, or the container's file for a plain named
   * export. Namespaced or default-exported elements need an external module at or just above the
   * container. An ambient TypeScript module is returned only when it has module text, and null
   * means no module was found.
   */
  @Nullable
  public PsiElement getRawExternalModule(@NotNull JSElement elementToImport,
                                         @NotNull PsiElement elementContainer,
                                         @Nullable JSQualifiedName namespace) {
    if (ES6PsiUtil.isExternalModule(elementToImport)) {
      return elementToImport;
    }
    if (elementContainer instanceof TypeScriptModule && ((TypeScriptModule)elementContainer).isAugmentation()) {
      return elementContainer.getParent();
    }
    boolean isDefaultExport = elementToImport instanceof JSPsiElementBase && ((JSPsiElementBase)elementToImport).isExportedWithDefault();
    if (namespace == null && !isDefaultExport) {
      return elementContainer.getContainingFile();
    }
    PsiElement externalModuleForContainer = ES6PsiUtil.isExternalModule(elementContainer) ? elementContainer : elementContainer.getParent();
    if (!ES6PsiUtil.isExternalModule(externalModuleForContainer)) return null;
    if (externalModuleForContainer instanceof TypeScriptModule) {
      // try to reuse existing module from ambient modules
      String currentModuleName = ((TypeScriptModule)externalModuleForContainer).getExternalModuleText();
      if (currentModuleName == null) return null;
      return externalModuleForContainer;
    }
    else {
      return elementContainer.getContainingFile();
    }
  }

  public boolean createImportOrUseExisting(@NotNull String importedName,
                                           @Nullable String exportedName,
                                           @Nullable PsiElement externalModule,
                                           @NotNull String quotedModuleOrNamespaceName,
                                           @NotNull ES6ImportPsiUtil.ImportExportType importType,
                                           boolean isTypeContext) {
    // Requests a type-only import only in a type context, and only when the place's tsconfig sets
    // importsNotUsedAsValues to error. Without a config, the import is never type-only.
    ES6ImportPsiUtil.CreateImportExportInfo info = new ES6ImportPsiUtil.CreateImportExportInfo(exportedName, importedName, importType, true, isTypeContext) {
      @Override
      public boolean shouldCreateImportTypeOnly() {
        if (!isTypeContext()) {
          return false;
        }
        TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(myPlace.getContainingFile());
        return config != null && config.importsNotUsedAsValues() == TypeScriptConfig.ImportsValues.ERROR;
      }
    };
    return createImportOrUseExisting(info, externalModule, quotedModuleOrNamespaceName);
  }

  /**
   * The insertion scope is chosen with the flag set for every kind except TS_NAMESPACE. Existing
   * imports are tried first, so a new declaration is created only when none can be reused. A
   * non-bare ES6 declaration is placed using the unquoted module name; anything else goes through
   * the generic insertion.
   */
  public boolean createImportOrUseExisting(@NotNull ES6ImportPsiUtil.CreateImportExportInfo info,
                                           @Nullable PsiElement externalModule,
                                           @NotNull String quotedModuleOrNamespaceName) {
    ES6ImportPsiUtil.ImportExportType type = info.getImportType();
    PsiElement scope = ES6CreateImportUtil.getScopeToAdd(myPlace, type != ES6ImportPsiUtil.ImportExportType.TS_NAMESPACE);
    if (scope == null) {
      return false;
    }

    if (tryToUseExistingImport(info, quotedModuleOrNamespaceName, externalModule, scope)) {
      return true;
    }

    PsiElement importPsi = createTypeScriptOrES6Import(quotedModuleOrNamespaceName, info);
    if (importPsi == null) {
      return false;
    }
    if (importPsi instanceof ES6ImportDeclaration && type != ES6ImportPsiUtil.ImportExportType.BARE) {
      ES6CreateImportUtil.findPlaceAndInsertES6Import(scope, importPsi, StringUtil.unquoteString(quotedModuleOrNamespaceName), myEditor);
    }
    else {
      ES6CreateImportUtil.findPlaceAndInsertAnyImport(scope, importPsi, myEditor);
    }
    return true;
  }

  /**
   * ES6-style kinds, and any JavaScript dialect whatever the kind, get an ES6 import or export.
   * Other kinds in TypeScript files go through the TypeScript import builder.
   */
  @Nullable
  private PsiElement createTypeScriptOrES6Import(@NotNull String externalModuleName, @NotNull ES6ImportPsiUtil.CreateImportExportInfo info) {

    if (info.getImportType().isES6() || DialectDetector.isJavaScript(myPlace)) {
      return ES6ImportPsiUtil.createImportOrExport(myPlace, info, externalModuleName);
    }
    return TypeScriptAutoImportUtil.createTypeScriptImport(myPlace, info, externalModuleName);
  }

  /**
   * Checks run in a fixed order and the first match wins: external module, export specifier,
   * augmentation, export = container, namespace nesting, default export, then exported members.
   * Null is returned only for an augmentation that does not export itself, and that makes
   * executeImpl fail.
   */
  @Nullable
  public ES6ImportPsiUtil.ImportExportType getImportType(@NotNull JSElement elementToImport, @NotNull PsiElement elementContainer) {
    JSQualifiedName namespace = getElementNamespace(elementToImport);
    if (ES6PsiUtil.isExternalModule(elementToImport)) return ES6ImportPsiUtil.ImportExportType.IMPORT_BINDING_ALL;

    if (elementToImport instanceof ES6ExportSpecifier) {
      return ((ES6ExportSpecifier)elementToImport).isExportDefault() ?
             ES6ImportPsiUtil.ImportExportType.DEFAULT :
             ES6ImportPsiUtil.ImportExportType.SPECIFIER;
    }

    if (elementContainer instanceof TypeScriptModule) {
      TypeScriptModule container = (TypeScriptModule)elementContainer;
      if (container.isAugmentation()) {
        if (TypeScriptAutoImportUtil.isSelfExportedAugmentationModule(container)) {
          return ES6ImportPsiUtil.ImportExportType.SPECIFIER;
        }
        return null;
      }
    }

    // For a container with export =, an exported element lying strictly outside it is imported by
    // name. Otherwise the container's value itself is imported: as a default when tsconfig allows
    // synthetic defaults, as a namespace binding for a module, or else through import-require.
    final JSExportAssignment exportAssignment = TypeScriptAutoImportUtil.getExportAssignment(elementContainer);
    if (exportAssignment instanceof TypeScriptExportAssignment) {
      if (elementToImport instanceof JSElementBase && ((JSElementBase)elementToImport).isExported() && !PsiTreeUtil.isAncestor(elementContainer, elementToImport, true)) {
        return ES6ImportPsiUtil.ImportExportType.SPECIFIER;
      } else {
        TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(myPlace.getContainingFile());
        if (config != null && config.allowSyntheticDefaultImports()) {
          return ES6ImportPsiUtil.ImportExportType.DEFAULT;
        }
        if (elementToImport instanceof TypeScriptModule) return ES6ImportPsiUtil.ImportExportType.IMPORT_BINDING_ALL;
        return ES6ImportPsiUtil.ImportExportType.TS_REQUIRE_IMPORT;
      }
    }

    // A namespaced element in an internal namespace with no enclosing external module is reached
    // by a namespace alias. If the enclosing module lacks a TypeScript export =, or the namespace
    // is not its direct child, the module and then the namespace must be imported, which is
    // TS_NS_AND_MODULE.
    if (namespace != null && elementContainer instanceof TypeScriptModule && !ES6PsiUtil.isExternalModule(elementContainer)) {
      PsiElement module = ES6PsiUtil.findExternalModule(elementContainer);
      if (module == null) {
        return ES6ImportPsiUtil.ImportExportType.TS_NAMESPACE;
      }
      JSExportAssignment externalModuleExportAssignment = TypeScriptAutoImportUtil.getExportAssignment(module);
      if (!(externalModuleExportAssignment instanceof TypeScriptExportAssignment) || elementContainer.getParent() != module) {
        return ES6ImportPsiUtil.ImportExportType.TS_NS_AND_MODULE;
      }
    }

    if (elementToImport instanceof JSElementBase && ((JSElementBase)elementToImport).isExportedWithDefault()) {
      return ES6ImportPsiUtil.ImportExportType.DEFAULT;
    }

    // Falls back to DEFAULT. Exported elements that have an attribute list and are not the operand
    // of an export assignment are imported by name instead.
    ES6ImportPsiUtil.ImportExportType resultKind = ES6ImportPsiUtil.ImportExportType.DEFAULT;
    if (elementToImport instanceof JSAttributeListOwner) {
      JSAttributeList attributeList = ((JSAttributeListOwner)elementToImport).getAttributeList();
      if (!(elementToImport.getParent() instanceof JSExportAssignment) &&
          attributeList != null && elementToImport instanceof JSElementBase && ((JSElementBase)elementToImport).isExported()) {
        resultKind = ES6ImportPsiUtil.ImportExportType.SPECIFIER;
      }
    }
    return resultKind;
  }

  /**
   * Reuse happens in two ways. If the place sits in an import declaration that has no from clause
   * yet, the from clause is added to it and that counts as success. Otherwise, only when import
   * merging is enabled and the kind is ES6, an import of the same module is looked up and
   * extended. A false result sends the caller on to create a new declaration.
   */
  public boolean tryToUseExistingImport(@NotNull ES6ImportPsiUtil.CreateImportExportInfo info,
                                        @NotNull String quotedModuleOrNamespaceName,
                                        @Nullable PsiElement externalModule,
                                        @NotNull PsiElement scope) {
    PsiElement parent = myPlace.getParent();
    if (parent instanceof ES6ImportExportDeclarationPart) {
      final ES6ImportExportDeclaration grandParent = ((ES6ImportExportDeclarationPart)parent).getDeclaration();
      if (grandParent instanceof ES6ImportDeclaration &&
          grandParent.getFromClause() == null) {
        ES6CreateImportUtil.insertFromClause((ES6ImportExportDeclarationPart)parent, grandParent, quotedModuleOrNamespaceName);
        return true;
      }
    }

    ES6ImportPsiUtil.ImportExportType importType = info.getImportType();
    if (JSCodeStyleSettings.isMergeImports(myPlace) && importType.isES6()) {
      ES6ImportDeclaration possibleImport = ES6ImportPsiUtil.findExistingES6Import(scope, externalModule, quotedModuleOrNamespaceName, info);
      if (possibleImport != null && ES6ImportPsiUtil.tryToAddImportToExistingDeclaration(possibleImport, info)) {
        return true;
      }
    }
    return false;
  }
}
