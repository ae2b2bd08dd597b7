/*
 * Reports npm packages that JavaScript code imports through ES6 from clauses or require() calls
 * when they are not found installed, or are installed but not listed in any project package.json.
 * Each visit builds a resolver that maps a module root directory to the file the import resolves
 * to, then hands it to check together with a factory for the quick-fix target. check drops local,
 * malformed, webpack-aliased and Node core names and names whose package.json update is running.
 * It then walks the project's package.json files, feeding each parent directory to an
 * InstallationDetector, and registers either a "not in dependencies" or a "not installed" problem
 * with matching quick fixes.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.library.NodeJsCoreLibraryManager;
import com.intellij.javascript.nodejs.packageJson.PackageJsonDependenciesExternalUpdateManager;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.buildTools.webpack.WebPackConfigManager;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Getter;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.Convertor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NpmUsedModulesInstalledInspection extends JSInspection {
  private static final Logger LOG = Logger.getInstance(NpmUsedModulesInstalledInspection.class);

  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder, LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitES6FromClause(ES6FromClause fromClause) {
        // Only plain JavaScript dialects are checked; TypeScript and other dialects return at
        // once.
        if (!DialectDetector.isJavaScript(fromClause)) {
          return;
        }
        // This resolver ignores the module root it is given: it returns the file containing the
        // first reference of the clause that resolves to a valid element, or null if none does.
        Convertor<VirtualFile, VirtualFile> resolver = moduleRoot -> {
          for (PsiReference reference : fromClause.getReferences()) {
            PsiElement resolve = reference.resolve();
            if (resolve != null && resolve.isValid() && resolve.getContainingFile() != null) {
              return resolve.getContainingFile().getVirtualFile();
            }
          }
          return null;
        };
        // The module element factory is only called after check's early exits, so clauses that
        // pass are never wrapped.
        check(fromClause, fromClause.getReferenceText(), holder, resolver,
              () -> new InstallNodeModuleQuickFix.ES6FromClauseModuleElement(fromClause));
      }

      @Override
      public void visitJSCallExpression(JSCallExpression call) {
        if (!DialectDetector.isJavaScript(call.getContainingFile())) {
          return;
        }
        Project project = session.getFile().getProject();
        if (!call.isRequireCall()) return;
        // require() is only checked in files tied to the Node core library.
        if (!NodeJsCoreLibraryManager.isAssociatedWithNodeCoreLibrary(session.getFile())) return;
        JSExpression argument = call.getArguments()[0];
        // Only a literal argument is checked; a computed argument such as a variable is skipped.
        if (argument instanceof JSLiteralExpression) {
          LOG.debug("Module " + argument.getText() + " does not have a reference");
          // Quotes are stripped, so the text 'lodash/fp' becomes lodash/fp.
          String referenceText = StringUtil.unquoteString(argument.getText());
          Convertor<VirtualFile, VirtualFile> resolver = new Convertor<VirtualFile, VirtualFile>() {
            @Override
            public VirtualFile convert(VirtualFile moduleRoot) {
              // Resolution goes through the literal's JSModuleBaseReference; without one, the
              // node_modules lookup below is skipped as well.
              JSModuleBaseReference reference = getNodeModuleReference(argument);
              if (reference == null) return null;
              ResolveResult[] list;
              // Poly-variant references give all candidates; a single-target reference is wrapped
              // in a one-element array so both cases share the loop below.
              if (reference instanceof PsiPolyVariantReference) {
                list = ((PsiPolyVariantReference)reference).multiResolve(false);
              }
              else {
                PsiElement resolve = ((PsiReference)reference).resolve();
                if (resolve != null) {
                  list = new ResolveResult[]{new PsiElementResolveResult(resolve)};
                }
                else {
                  list = null;
                }
              }
              if (list != null) {
                for (ResolveResult result : list) {
                  if (result != null && result.isValidResult()) {
                    if (result.getElement() != null && result.getElement().isValid()) {
                      PsiElement resolve = result.getElement();
                      // A resolved directory is kept as is; any other element is replaced by its
                      // containing file.
                      PsiFileSystemItem psiFile = resolve instanceof PsiFileSystemItem ? (PsiFileSystemItem)resolve : resolve.getContainingFile();
                      // A candidate counts only if it is a non-directory JavaScript file or
                      // TypeScript definition file, is a PsiFile linked to node_modules, and has
                      // require-module info relative to this module root.
                      if (!psiFile.isDirectory() &&
                          (DialectDetector.JAVASCRIPT_FILE_TYPES.contains(psiFile.getVirtualFile().getFileType()) ||
                           TypeScriptUtil.isDefinitionFile(psiFile.getVirtualFile())) &&
                          psiFile instanceof PsiFile &&
                          NodeModuleUtil.checkNodeModulesAssociation((PsiFile)psiFile, true) &&
                          NodeModuleUtil.getRequireModuleInfo(project, moduleRoot, psiFile.getVirtualFile()) != null) {
                        return psiFile.getVirtualFile();
                      }
                    }
                  }
                }
              }
              // Fallback: the first path segment is looked up in moduleRoot/node_modules, so
              // "lodash/fp" checks node_modules/lodash, while a scoped "@scope/pkg" checks
              // node_modules/@scope.
              String[] split = referenceText.replace("\\", "/").split("/");
              // split returns an empty array when the text holds only separators, so the whole
              // text is used then.
              String name = split.length == 0 ? referenceText : split[0];
              VirtualFile nm = moduleRoot.findChild(NODE_MODULES[0]);
              if (nm != null) {
                return nm.findChild(name);
              }
              return null;
            }
          };
          check(argument, referenceText, holder, resolver,
                () -> new InstallNodeModuleQuickFix.StringLiteralModuleElement((JSLiteralExpression)argument));
        }
      }

      // Returns the first JSModuleBaseReference among the argument's references, or null.
      private JSModuleBaseReference getNodeModuleReference(JSExpression argument) {
        PsiReference[] references = argument.getReferences();
        for (PsiReference reference : references) {
          if (reference instanceof JSModuleBaseReference) {
            return (JSModuleBaseReference)reference;
          }
        }
        return null;
      }
    };
  }

  @Override
  @Nls
  @NotNull
  public String getDisplayName() {
    return "Check require() reference";
  }

  @NotNull
  @Override
  public HighlightDisplayLevel getDefaultLevel() {
    return HighlightDisplayLevel.WEAK_WARNING;
  }

  private void check(@Nullable PsiElement element,
                     @Nullable String referenceText,
                     ProblemsHolder holder,
                     @NotNull Convertor<VirtualFile, VirtualFile> resolver,
                     @NotNull Getter<InstallNodeModuleQuickFix.ModuleElement> pointerCreator) {
    if (referenceText == null || element == null) return;
    referenceText = referenceText.trim();
    // For example, "@scope/pkg/sub" gives "@scope/pkg" and "./util" stays "./util", which the next
    // line rejects as local.
    String moduleName = getModuleName(referenceText);
    if (notInstallableModuleName(moduleName)) return;

    Project project = element.getProject();
    // Webpack aliases, core module names and core module files are not npm packages, so none of
    // them is reported.
    if (isAliasedModule(moduleName, project)) return;
    if (NodeJsCoreLibraryManager.isCoreModuleName(moduleName)) return;
    final VirtualFile coreModule = NodeJsCoreLibraryManager.getInstance(project).findCoreModuleFileByName(moduleName);
    if (coreModule != null) return;
   
    PackageJsonDependenciesExternalUpdateManager updateManager =
      PackageJsonDependenciesExternalUpdateManager.getInstance(project);
    // No warning is shown while an external dependency update for this name is running.
    if (updateManager.isExternalUpdateRunning(moduleName)) {
      return;
    }

    Collection<VirtualFile> packageJsonFiles =
      FilenameIndex.getVirtualFilesByName(project, "package.json", GlobalSearchScope.projectScope(project));
    // Only package.json files in project scope count, and files that look like library files are
    // dropped.
    packageJsonFiles = ContainerUtil.filter(packageJsonFiles, file -> !JSLibraryUtil.isProbableLibraryFile(file));

    boolean inPackageJson = false;
    final InstallationDetector installationDetector = new InstallationDetector(project, resolver);
    if (!packageJsonFiles.isEmpty()) {
      // inPackageJson stays true once any file lists the module; the loop returns without a
      // problem as soon as the module is listed and the detector has found an installation.
      for (final VirtualFile packageJsonFile : packageJsonFiles) {
        VirtualFile moduleRoot = packageJsonFile.getParent();
        if (moduleRoot != null && packageJsonFile.isValid()) {
          boolean notInPackageJson = moduleNotInPackageJson(moduleName, packageJsonFile);
          if (!notInPackageJson) {
            inPackageJson = true;
          }
          installationDetector.accept(moduleRoot);
          if (inPackageJson && installationDetector.isInstalledMaybeMultiple()) {
            // all ok
            return;
          }
        }
      }
    }

    // With no package.json at all, the project base directory is tried as the module root.
    if (!installationDetector.isInstalledMaybeMultiple() && packageJsonFiles.isEmpty()) {
      installationDetector.accept(project.getBaseDir());
    }

    PsiElement elementToHoldFix = element;
    // For a from clause the problem is placed on its string literal when there is exactly one, so
    // only the module specifier is highlighted.
    if (elementToHoldFix instanceof ES6FromClause) {
      ASTNode[] children = ((ES6FromClause)elementToHoldFix).getNode().getChildren(TokenSet.create(JSTokenTypes.STRING_LITERAL));
      if (children.length == 1) {
        elementToHoldFix = children[0].getPsi();
      }
    }

    InstallNodeModuleQuickFix.ModuleElement moduleElement = pointerCreator.get();

    if (installationDetector.isInstalledMaybeMultiple()) {
      // An installed module is reported only if no package.json lists it and every resolved file
      // lay under node_modules; the record fixes receive the detector's node_modules folder, which
      // is null after multiple installations.
      if (!inPackageJson && installationDetector.isLibraryResolveOnly()) {
        holder.registerProblem(elementToHoldFix, JSBundle.message("npm.modules.inspection.content.of.require.not.in.dependencies.warning"),
                               ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                               new RecordModuleIntoDepPackageJsonQuickFix(moduleElement, packageJsonFiles,
                                                                          installationDetector.getNodeModules()),
                               new RecordModuleIntoDevPackageJsonQuickFix(moduleElement, packageJsonFiles,
                                                                          installationDetector.getNodeModules()));
      }
    }
    else {
      // The first two install fixes are offered only when no package.json lists the module, the
      // next always, and the last only when package.json files exist.
      List<LocalQuickFix> fixes = new ArrayList<>();
      if (!inPackageJson) {
        fixes.add(new InstallNodeModuleQuickFix(moduleElement, false, false, packageJsonFiles));
        fixes.add(new InstallNodeModuleQuickFix(moduleElement, false, true, packageJsonFiles));
      }

      fixes.add(new InstallNodeModuleQuickFix(moduleElement, packageJsonFiles));

      if (!packageJsonFiles.isEmpty()) {
        fixes.add(new InstallNodeModuleQuickFix(moduleElement, true, false, packageJsonFiles));
      }

      holder.registerProblem(elementToHoldFix, JSBundle.message("npm.modules.inspection.content.of.require.module.not.installed.warning"),
                             ProblemHighlightType.GENERIC_ERROR_OR_WARNING, fixes.toArray(new LocalQuickFix[fixes.size()]));
    }
  }

  private static boolean isAliasedModule(String moduleName, Project project) {
    Map<String, String> alias = WebPackConfigManager.getInstance(project).config().getResolve().getAlias();
    // Keys ending in "$" are webpack's exact-match aliases, so both forms count as an alias.
    return alias.containsKey(moduleName) || alias.containsKey(moduleName + "$") ;
  }

  @NotNull
  public static String getModuleName(@NotNull String text) {
    final String path = StringUtil.unquoteString(text);
    if (startWithLocalPrefix(path)) return path;
    final String[] strings = path.split("/");
    if (strings.length > 1) {
      if (strings[0].startsWith("@")) {
        return strings[0] + "/" + strings[1];
      }
      return strings[0];
    }
    return strings.length == 0 ? "" : strings[0];
  }


  private static boolean startWithLocalPrefix(@NotNull String text) {
    return text.startsWith("./") || text.startsWith("../");
  }

  /**
   * A name is rejected when it is local, blank, has '@' after its first character, contains any
   * character besides letters, digits, '_', '-', '@', '.' and '/', or has no name character at
   * all: "lodash" passes, "a@b" and "..." are rejected.
   */
  public static boolean notInstallableModuleName(@NotNull String moduleName) {
    if (startWithLocalPrefix(moduleName)) return true;
    else if (StringUtil.isEmptyOrSpaces(moduleName)) return true;
    boolean haveNamePartInWord = false;
    for (int i = 0; i < moduleName.length(); i++) {
      final char ch = moduleName.charAt(i);
      if (ch == '@' && i > 0) return true;
      boolean namePart = Character.isLetterOrDigit(ch) || ch == '_' || ch == '-' || ch == '@';
      haveNamePartInWord |= namePart;
      if (namePart || ch == '.' || ch == '/') {
        continue;
      }
      return true;
    }
    return !haveNamePartInWord;
  }

  /**
   * True only when the package.json lists the name under no dependency type.
   */
  public static boolean moduleNotInPackageJson(@NotNull final String name, @NotNull VirtualFile packageJsonFile) {
    PackageJsonData data = PackageJsonData.getOrCreate(packageJsonFile);
    return !data.isDependencyOfAnyType(name);
  }

  /**
   * Accumulates results over successive accept calls, one per module root, so one instance must be
   * used for a single module name.
   */
  private static class InstallationDetector {
    @NotNull
    private final Project myProject;
    @NotNull
    private final Convertor<VirtualFile, VirtualFile> myResolver;
    /**
     * Starts true and is ANDed per resolved file, so it stays true if nothing resolves at all.
     */
    private boolean myIsLibraryResolveOnly;
    private boolean myMultipleInstallations;
    private VirtualFile myNodeModules;

    public InstallationDetector(@NotNull Project project, @NotNull Convertor<VirtualFile, VirtualFile> resolver) {
      myIsLibraryResolveOnly = true;
      myProject = project;
      myResolver = resolver;
    }

    public void accept(@NotNull final VirtualFile packageJsonParent) {
      VirtualFile resolveFile = myResolver.convert(packageJsonParent);
      if (resolveFile != null) {
        // The node_modules check is bounded by the file's content root.
        myIsLibraryResolveOnly &= JSLibraryUtil.hasDirectoryInPath(resolveFile, NODE_MODULES,
                                                                   NodeModuleUtil.findParentContentRoot(myProject, resolveFile));
        VirtualFile folder = JSLibraryUtil.getTopLibraryFolder(resolveFile, NODE_MODULES[0], null);
        if (folder != null) {
          // The first hit stores the folder's parent; any later hit, even one yielding the same
          // folder, marks multiple installations and clears the stored folder, so
          // isInstalledMaybeMultiple stays true while getNodeModules returns null.
          if (!myMultipleInstallations && myNodeModules == null) {
            myNodeModules = folder.getParent();
          } else {
            myMultipleInstallations = true;
            myNodeModules = null;
          }

        }
      }
    }

    public boolean isLibraryResolveOnly() {
      return myIsLibraryResolveOnly;
    }

    public boolean isInstalledMaybeMultiple() {
      return myNodeModules != null || myMultipleInstallations;
    }

    public boolean isInstalled() {
      return myNodeModules != null;
    }

    public boolean isMultipleInstallations() {
      return myMultipleInstallations;
    }

    public VirtualFile getNodeModules() {
      return myNodeModules;
    }
  }

  /**
   * Kept as an array for hasDirectoryInPath; element 0 is used where a single folder name is
   * needed.
   */
  public static final String[] NODE_MODULES = new String[]{"node_modules"};
}
