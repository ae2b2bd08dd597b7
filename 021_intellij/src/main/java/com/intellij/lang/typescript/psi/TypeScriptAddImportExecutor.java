package com.intellij.lang.typescript.psi;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.ecmascript6.resolve.ES6ImportHandler;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.ecmascript6.TypeScriptImportHandler;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Performs actual adding of imports for TypeScript symbols to its usages.
 *
 * @see TypeScriptAutoImportUtil
 */
public final class TypeScriptAddImportExecutor {
    @NotNull
    private final String myName;
    @Nullable
    private final Editor myEditor;
    @NotNull
    private final PsiElement myPlace;
    @NotNull
    private final Project myProject;

    public TypeScriptAddImportExecutor(@NotNull String name, @Nullable Editor editor, @NotNull PsiElement place) {
        myName = name;
        myEditor = editor;
        myPlace = place;
        myProject = place.getProject();
    }

    /**
     * Import the given element to the place, specified in the constructor.
     * <p>
     * If element cannot be imported, shows error.
     *
     * @param elementToImport element to import to {@link #myPlace}
     */
    public final void execute(@NotNull JSQualifiedNamedElement elementToImport) {
        PsiFile file = myPlace.getContainingFile();
        if (!executeImpl(elementToImport)) {
            TypeScriptAutoImportUtil.showError(myProject, myEditor);
        }
        // Highlighting is restarted on every call, even after an error, so the usage is re-checked
        // against whatever import now exists.
        DaemonCodeAnalyzer.getInstance(myProject).restart(file);
    }

    /**
     * Imports the top-level declaration of the external module containing the element (unless it already resolves
     * at the place), then imports the element through that namespace.
     */
    private boolean executeForNamespaceAndModuleImport(@NotNull JSQualifiedNamedElement elementToImport) {
        // Walks up from the element's parent until the parent is an external module; lastElement
        // ends as the ancestor directly inside that module, or stays null when no external module
        // encloses the element.
        PsiElement current = elementToImport.getParent(), lastElement = null;
        while (current != null) {
            PsiElement parent = current.getParent();
            if (parent != null && ES6PsiUtil.isExternalModule(parent)) {
                lastElement = current;
                break;
            }
            current = parent;
        }
        // The outermost declaration must itself be named, because its name becomes the binding the
        // namespace import is qualified with.
        if (!(lastElement instanceof JSQualifiedNamedElement)) return false;
        JSQualifiedNamedElement element = (JSQualifiedNamedElement)lastElement;
        String moduleName = element.getName();
        if (moduleName == null) return false;

        if (!hasImportForNamespace(element, moduleName)) {
            // A second executor is used so the import binds the outer declaration's name instead
            // of myName; it runs only when that name does not already resolve to the declaration
            // here.
            if (!new TypeScriptAddImportExecutor(moduleName, myEditor, myPlace).executeImpl(element)) return false;
        }
        // TS_NAMESPACE never maps back to TS_NS_AND_MODULE, so this call cannot recurse further.
        return executeForImportType(elementToImport, ES6ImportPsiUtil.ImportType.TS_NAMESPACE);
    }

    /**
     * Checks that import declaration exists for accessing to element via it's parent namespace name.
     */
    private boolean hasImportForNamespace(@NotNull JSQualifiedNamedElement element, @NotNull String name) {
        // Without an import scope there is nothing to resolve against, so the namespace counts as
        // not imported and an import will be attempted.
        PsiElement scope = TypeScriptAutoImportUtil.getScopeToAddImport(myPlace, false);
        if (scope == null) return false;
        JSTypeResolveResult result = TypeScriptImportHandler.getInstance().resolveName(name, myPlace);
        return result.getElements().contains(element);
    }

    private boolean executeImpl(@NotNull JSQualifiedNamedElement elementToImport) {
        // PSI edits below run through a synchronous write command, so this must be on the dispatch
        // thread.
        ApplicationManager.getApplication().assertIsDispatchThread();

        PsiElement elementContainer = ES6PsiUtil.getExportScope(elementToImport);
        PsiElement placeContainer = ES6PsiUtil.getExportScope(myPlace);

        // An element with no export scope, or one sharing the place's scope, needs no import and
        // counts as success.
        if (elementContainer == null || elementContainer.isEquivalentTo(placeContainer)) return true;

        JSQualifiedName namespace = elementToImport.getNamespace();

        ES6ImportPsiUtil.ImportType importType = getImportType(elementToImport, elementContainer, namespace);
        // Null means the element cannot be imported, which the caller reports as an error.
        if (importType == null) return false;

        return executeForImportType(elementToImport, importType);
    }

    /**
     * Creates import declaration of the given type for the element, or reuses an existing one.
     *
     * @param elementToImport element to import
     * @param importType style of import declaration
     */
    public boolean executeForImportType(@NotNull JSQualifiedNamedElement elementToImport,
                                        @NotNull ES6ImportPsiUtil.ImportType importType) {
        // This branch is checked first because it resolves the module through a nested import
        // instead of a module path.
        if (importType == ES6ImportPsiUtil.ImportType.TS_NS_AND_MODULE) {
            return executeForNamespaceAndModuleImport(elementToImport);
        }

        JSQualifiedName namespace = elementToImport.getNamespace();
        PsiElement elementContainer = ES6PsiUtil.getExportScope(elementToImport);

        if (elementContainer == null) return false;

        String moduleName;
        PsiElement externalModule = null;

        if (importType == ES6ImportPsiUtil.ImportType.TS_NAMESPACE) {
            // Joins the namespace's string form and myName with a dot, so namespace A.B and name C
            // give A.B.C; with no namespace it is just myName.
            moduleName = namespace == null ? myName : namespace + "." + myName;
        }
        else {
            String externalModuleName = null;
            PsiElement rawExternalModule = getRawExternalModule(elementToImport, elementContainer, namespace);
            if (rawExternalModule == null) return false;

            // For a file, the import path comes from the file-to-module mapping; externalModule
            // stays null unless that mapping also yields a file, which limits matching of existing
            // imports.
            if (rawExternalModule instanceof PsiFile) {
                PsiFile moduleFile = (PsiFile)rawExternalModule;
                TypeScriptAutoImportUtil.ModuleInfo moduleNameWithResolve =
                  TypeScriptAutoImportUtil.getExternalFileModuleName(myProject, elementToImport, moduleFile, myPlace);
                if (moduleNameWithResolve != null) {
                    externalModuleName = moduleNameWithResolve.getPath();
                    VirtualFile module = moduleNameWithResolve.getModule();
                    if (module != null) {
                        externalModule = PsiManager.getInstance(myProject).findFile((module));
                    }
                }
            }
            else if (rawExternalModule instanceof TypeScriptModule) {
                externalModule = rawExternalModule;
                String rawName = ((TypeScriptModule)rawExternalModule).getName();
                if (rawName == null) return false;

                // The declared name is unquoted and requoted with the quote style from settings,
                // so the import uses the project's quote character.
                externalModuleName = ES6ImportPsiUtil.wrapWithQuotesFromSettings(StringUtil.unquoteString(rawName), elementToImport);
            }

            // Any other container kind, or a file with no usable module name, leaves the name null
            // and the import fails.
            if (externalModuleName == null) return false;
            moduleName = externalModuleName;
        }

        return createImportOrUseExisting(moduleName, externalModule, importType);
    }

    /**
     * Finds element containing exported element to import.
     * If the element is declared in a TypeScript namespace inside of a TypeScript external module,
     * then the external module is returned.
     *
     * @return an external module element or the file of the containing module
     */
    @Nullable
    public PsiElement getRawExternalModule(@NotNull JSQualifiedNamedElement elementToImport,
                                           @NotNull PsiElement elementContainer, @Nullable JSQualifiedName namespace) {
        if (ES6PsiUtil.isExternalModule(elementToImport)) return elementToImport;
        // For a module augmentation the import targets the augmentation's parent.
        if (elementContainer instanceof TypeScriptModule && ((TypeScriptModule)elementContainer).isAugmentation()) {
            return elementContainer.getParent();
        }
        if (namespace == null) {
            return elementContainer.getContainingFile();
        }
        PsiElement externalModuleForContainer =
          ES6PsiUtil.isExternalModule(elementContainer) ? elementContainer : elementContainer.getParent();
        // A namespace not directly in an external module, and not one itself, has no module to
        // import from.
        if (!ES6PsiUtil.isExternalModule(externalModuleForContainer)) {
            return null;
        }
        if (!(externalModuleForContainer instanceof TypeScriptModule)) {
            return elementContainer.getContainingFile();
        }
        String currentModuleName = ((TypeScriptModule)externalModuleForContainer).getName();
        // An unnamed module cannot be written into an import path.
        if (currentModuleName == null) return null;

        return externalModuleForContainer;
    }

    /**
     * Adds import of the element to the import scope of the current place.
     * If this import already exists, then it will be used instead.
     *
     * @param moduleName name of the module, containing the element
     * @param importType the type of import to create
     */
    public boolean createImportOrUseExisting(@NotNull String moduleName,
                                             @Nullable final PsiElement externalModule,
                                             @NotNull final ES6ImportPsiUtil.ImportType importType) {
        // Namespace imports pass false here, all other import types pass true.
        final PsiElement scope = TypeScriptAutoImportUtil.getScopeToAddImport(myPlace, importType != ES6ImportPsiUtil.ImportType.TS_NAMESPACE);
        if (scope == null) return false;

        // Reuse is tried before any PSI is built; a failed merge falls back to a new declaration.
        if (tryToUseExistingImport(moduleName, externalModule, importType, scope)) return true;

        final PsiElement importPsi = createTypeScriptOrES6Import(moduleName, importType);
        if (importPsi == null) return false;

        // The insertion point is found before the write action; first being true means insert
        // after second, otherwise before it.
        final Pair<Boolean, PsiElement> placeForImport = TypeScriptAutoImportUtil.findPlaceForImport(scope);

        PsiFile file = myPlace.getContainingFile();

        new WriteCommandAction.Simple<Void>(myProject, TypeScriptAutoImportUtil.getActionName(), file) {
            @Override
            protected void run() throws Throwable {
                Project project = myPlace.getProject();
                PsiDocumentManager manager = PsiDocumentManager.getInstance(project);
                // The editor's document is preferred; committing it first keeps the PSI in step
                // with pending text edits before the tree is changed.
                Document document = myEditor != null ? myEditor.getDocument() : manager.getDocument(myPlace.getContainingFile());
                if (document != null) {
                    manager.commitDocument(document);
                }
                if (placeForImport.first) {
                    scope.addAfter(importPsi, placeForImport.second);
                }
                else {
                    scope.addBefore(importPsi, placeForImport.second);
                }
            }
        }.execute();

        return true;
    }

    /**
     * Creates new import declaration based on passed parameters.
     */
    @Nullable
    private PsiElement createTypeScriptOrES6Import(@NotNull String externalModuleName,
                                                   @NotNull ES6ImportPsiUtil.ImportType importType) {
        // Both branches build the same create info; only the factory differs between ES6 and
        // TypeScript-specific syntax.
        if (importType.isES6()) {
            ES6ImportPsiUtil.ImportedElementCreateInfo info = new ES6ImportPsiUtil.ImportedElementCreateInfo(myName, importType);
            return ES6ImportPsiUtil.createImport(myPlace, info, externalModuleName);
        }
        ES6ImportPsiUtil.ImportedElementCreateInfo info = new ES6ImportPsiUtil.ImportedElementCreateInfo(myName, importType);
        return TypeScriptAutoImportUtil.createTypeScriptImport(myPlace, info, externalModuleName);
    }

    /**
     * Infers import declaration type for element to be imported.
     *
     * @return import declaration type. Null is returned if the element is declared in a module augmentation
     * that is not self-exported.
     */
    @Nullable
    public ES6ImportPsiUtil.ImportType getImportType(@NotNull JSQualifiedNamedElement elementToImport,
                                                      @NotNull PsiElement elementContainer,
                                                      @Nullable JSQualifiedName namespace) {
        // Checks run in order: the first matching rule decides the type, so reordering changes
        // results.
        if (ES6PsiUtil.isExternalModule(elementToImport)) {
            return ES6ImportPsiUtil.ImportType.IMPORT_BINDING_ALL;
        }
        if (elementContainer instanceof TypeScriptModule && ((TypeScriptModule)elementContainer).isAugmentation()) {
            if (TypeScriptAutoImportUtil.isSelfExportedAugmentationModule((TypeScriptModule)elementContainer)) {
                return ES6ImportPsiUtil.ImportType.SPECIFIER;
            }
            return null;
        }
        // A TypeScript export assignment means require-style imports, except a module, which gets
        // a binding of everything.
        JSExportAssignment exportAssignment = TypeScriptAutoImportUtil.getExportAssignment(elementContainer);
        if (exportAssignment instanceof TypeScriptExportAssignment) {
            if (elementToImport instanceof TypeScriptModule) {
                return ES6ImportPsiUtil.ImportType.IMPORT_BINDING_ALL;
            }
            return ES6ImportPsiUtil.ImportType.TS_REQUIRE_IMPORT;
        }
        // A namespace outside any external module is imported by qualified name; inside one, it
        // needs the module and namespace chain unless it sits directly under a module with an
        // export assignment.
        if (namespace != null && elementContainer instanceof TypeScriptModule && !ES6PsiUtil.isExternalModule(elementContainer)) {
            PsiElement module = TypeScriptPsiUtil.findExternalModule(elementContainer);
            if (module == null) return ES6ImportPsiUtil.ImportType.TS_NAMESPACE;

            exportAssignment = TypeScriptAutoImportUtil.getExportAssignment(module);
            // try to import entity through namespace
            if (exportAssignment == null || elementContainer.getParent() != module) return ES6ImportPsiUtil.ImportType.TS_NS_AND_MODULE;
        }

        // DEFAULT unless the element is exported by its own attribute list
        ES6ImportPsiUtil.ImportType isExportDefault = ES6ImportPsiUtil.ImportType.DEFAULT;
        if (elementToImport instanceof JSAttributeListOwner) {
            JSAttributeList attributeList = ((JSAttributeListOwner)elementToImport).getAttributeList();
            // Elements that are the child of an export assignment keep DEFAULT even if marked
            // exported.
            if (!(elementToImport.getParent() instanceof JSExportAssignment) && attributeList != null &&
                ES6ImportHandler.isExported(elementToImport)) {
                isExportDefault = ES6ImportPsiUtil.ImportType.SPECIFIER;
            }
        }
        return isExportDefault;
    }

    /**
     * Modifies existing es6 import declaration instead of creating the new one.
     *
     * @param externalModuleName name of the package, to which element for import located
     * @param importType imported element type
     * @param scope scope for import
     *
     * @return true in case of successful modification of existing es6 import declarations
     */
    public boolean tryToUseExistingImport(@NotNull String externalModuleName, @Nullable PsiElement externalModule,
                                          @NotNull ES6ImportPsiUtil.ImportType importType, @NotNull PsiElement scope) {
        // Merging happens only for ES6 import types and only when the code style enables it; other
        // imports always get a new declaration.
        if (JSCodeStyleSettings.isMergeImports(myPlace) && importType.isES6()) {
            ES6ImportDeclaration possibleImport = TypeScriptAutoImportUtil.findExistingES6Import(scope, externalModule, externalModuleName);
            if (possibleImport != null) {
                return TypeScriptAutoImportUtil.tryToAddImportToExistingDeclaration(possibleImport, myName, importType);
            }
        }
        return false;
    }
}
