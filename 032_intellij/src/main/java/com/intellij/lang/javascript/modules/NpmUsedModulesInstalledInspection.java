/*
 * Reports bare module specifiers in ES6 import "from" clauses and Node require() calls that are
 * either not installed under the project's main module root, or installed but missing from
 * package.json. The visitor takes the specifier text and builds a resolver callback for each call
 * site. check then drops relative paths, invalid names, Node core modules and packages that are
 * being installed, and runs the callback against the module root. A true result for a name absent
 * from package.json gets record-into-package.json fixes. A false result gets install fixes, and
 * which ones depend on whether package.json exists and lists the name.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.javascript.nodejs.library.NodeJsCoreLibraryManager;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NpmUsedModulesInstalledInspection extends JSInspection {
  /**
   * Shared instance, read only through isBeingInstalled so that a package with an install in
   * progress is not reported.
   */
  private final PackageJsonDocumentDependencies myPackageJsonDocumentDependencies =
    PackageJsonDocumentDependencies.getInstance();

  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder, final LocalInspectionToolSession session) {
    JSElementVisitor visitor = new JSElementVisitor() {

      @Override
      public void visitES6FromClause(final ES6FromClause fromClause) {
        // Only the plain JavaScript dialect is checked; imports in other dialects are skipped.
        if (!DialectDetector.isJavaScript(fromClause)) return;
        check(fromClause, fromClause.getReferenceText(), holder, session, new Processor<VirtualFile>() {
          @Override
          public boolean process(final VirtualFile moduleRoot) {
            // The import counts as installed when any reference of the clause resolves to a valid
            // element; moduleRoot is not used here.
            return ContainerUtil.find(fromClause.getReferences(), NpmUsedModulesInstalledInspection::resolved) != null;
          }
        });
      }

      @Override
      public void visitJSCallExpression(final JSCallExpression call) {
        if (!DialectDetector.isJavaScript(call.getContainingFile())) return;
        final Project project = session.getFile().getProject();
        if (!call.isRequireCall()) return;

        // require() calls are checked only in files associated with the Node core library.
        if (!NodeJsCoreLibraryManager.isAssociatedWithNodeCoreLibrary(session.getFile())) return;

        JSExpression argument = call.getArguments()[0];
        // A computed argument such as require(name) is skipped because its module name cannot be
        // read from the text.
        if (argument instanceof JSLiteralExpression) {
          final JSModuleBaseReference reference = getNodeModuleReference(argument);
          // A literal with no module reference is not a module specifier, so it is not reported.
          if (reference == null) return;

          check(argument, argument.getText(), holder, session, new Processor<VirtualFile>() {
            @Override
            public boolean process(VirtualFile moduleRoot) {
              // Any failure here counts as not installed: an unresolved or invalid target, a
              // target outside the JavaScript file types, or one that canBeRequired rejects from
              // moduleRoot.
              PsiElement resolve = ((PsiReference)reference).resolve();
              if (resolve == null || !resolve.isValid()) return false;
              VirtualFile file = resolve.getContainingFile().getVirtualFile();
              if(!DialectDetector.JAVASCRIPT_FILE_TYPES.contains(file.getFileType())) return false;

              return NodeModuleUtil.canBeRequired(
                project, moduleRoot, resolve.getContainingFile(), true) != null;
            }
          });
        }
      }

      // Returns the first JSModuleBaseReference among the literal's references, or null when there
      // is none.
      private JSModuleBaseReference getNodeModuleReference(JSExpression argument) {
        for (PsiReference ref : argument.getReferences()) {
          if (ref instanceof JSModuleBaseReference) return (JSModuleBaseReference)ref;
        }
        return null;
      }
    };
    return visitor;
  }

  @Nls
  @NotNull
  @Override
  public String getDisplayName() {
    return "Check require() reference";
  }

  @NotNull
  @Override
  public HighlightDisplayLevel getDefaultLevel() {
    HighlightDisplayLevel level = HighlightDisplayLevel.WEAK_WARNING;
    return level;
  }

  /**
   * Common reporting path for both visitors; resolver returns true when the specifier is
   * installed, given the main module root.
   */
  private void check(@Nullable final PsiElement element,
                     @Nullable String referenceText,
                     final ProblemsHolder holder,
                     final LocalInspectionToolSession session,
                     @NotNull final Processor<VirtualFile> resolver) {
    if (referenceText == null || element == null) return;
    referenceText = referenceText.trim();
    // Relative specifiers point to local files, not npm packages, so they are never reported.
    if (referenceText.startsWith("./") || referenceText.startsWith("../")) return;
    final String moduleName = getModuleName(referenceText);
    // Unscoped deep paths such as "lodash/fp" reach here as the package name "lodash".
    if (notInstallableModuleName(moduleName)) return;

    // Core modules, matched by name here or by file below, need no install and are never reported.
    if (NodeJsCoreLibraryManager.isCoreModuleName(moduleName)) {
      return;
    }

    final VirtualFile coreModule = NodeJsCoreLibraryManager.getInstance(holder.getProject()).findCoreModuleFileByName(moduleName);
    if (coreModule != null) {
      return;
    }

    final VirtualFile moduleRoot = NodeModuleUtil.getMainModuleRoot(session);
    // Without a main module root there is nowhere to install into, so nothing is reported.
    if (moduleRoot == null) return;

    if (myPackageJsonDocumentDependencies.isBeingInstalled(moduleName)) return;

    final VirtualFile packageJsonFile = moduleRoot.findChild("package.json");
    // An invalid package.json stops the check, while a missing one is allowed and counts as not
    // listing the module.
    if (packageJsonFile != null && !packageJsonFile.isValid()) {
      return;
    }

    // moduleNotInPackageJson gives false when the dependencies cannot be read, so an unreadable
    // package.json counts as listing the name.
    boolean notInPackageJson = packageJsonFile == null ||
                               moduleNotInPackageJson(holder.getProject(), moduleName, packageJsonFile);

    if (resolver.process(moduleRoot)) {
      if (notInPackageJson) {
        holder.registerProblem(element,
                                    JSBundle.message(
                                                  "npm.modules.inspection.content.of.require.not.in.dependencies.warning"),
                                    ProblemHighlightType.GENERIC_ERROR_OR_WARNING, new RecordModuleIntoDepPackageJsonQuickFix(
            moduleRoot, moduleName, packageJsonFile), new RecordModuleIntoDevPackageJsonQuickFix(
            moduleRoot, moduleName, packageJsonFile));
      }
      return;
    }

    // Gives two to four install fixes: three with no package.json, four when it exists but lacks
    // the name, two when it already lists the name.
    final List<LocalQuickFix> fixes = new ArrayList<>();
    if (notInPackageJson) {
      fixes.add(new InstallNodeModuleQuickFix(moduleRoot, moduleName, true, false, false, packageJsonFile));
      fixes.add(new InstallNodeModuleQuickFix(moduleRoot, moduleName, true, false, true, packageJsonFile));
    }

    fixes.add(new InstallNodeModuleQuickFix(moduleRoot, moduleName, false, false, false, packageJsonFile));
    if (packageJsonFile != null) {
      fixes.add(new InstallNodeModuleQuickFix(moduleRoot, moduleName, false, true, false, packageJsonFile));
    }

    holder.registerProblem(element,
                                JSBundle.message(
                                              "npm.modules.inspection.content.of.require.module.not.installed.warning"),
                                ProblemHighlightType.GENERIC_ERROR_OR_WARNING, fixes.toArray(new LocalQuickFix[fixes.size()]));
  }

  private static boolean resolved(@NotNull PsiReference reference) {
    final PsiElement element = reference.resolve();
    return element != null && element.isValid();
  }

  @NotNull
  public static String getModuleName(@NotNull String text) {
    // Examples: "'lodash'" gives "lodash", "@scope/pkg/sub" gives "@scope/pkg", and "lodash/fp"
    // gives "lodash". A text made only of slashes splits to zero parts and gives "".
    text = StringUtil.unquoteString(text);
    // split drops trailing empty parts, so "lodash/" gives the single part "lodash", while
    // "/lodash" gives an empty first part and the result "".
    String[] strings = text.split("/");
    if (strings.length > 1) {
      if (strings[0].startsWith("@")) {
        String s = strings[0] + "/" + strings[1];
        return s;
      }
      String s = strings[0];
      return s;
    }
    String s = (strings.length == 0) ? "" : strings[0];
    return s;
  }

  public static boolean notInstallableModuleName(@NotNull final String moduleName) {
    if (StringUtil.isEmptyOrSpaces(moduleName)) {
      return true;
    }
    boolean haveNamePartInWord = false;
    for (int i = 0; i < moduleName.length(); i++) {
      char ch = moduleName.charAt(i);
      if (ch == '@' && i > 0) return true;
      final boolean namePart = Character.isLetterOrDigit(ch) || ch == '_' || ch == '-' ||
                               ch == '@';
      haveNamePartInWord |= namePart;
      if (!namePart && ch != '.' && ch != '/') {
        return true;
      }
    }
    return !haveNamePartInWord;
  }

  /**
   * True only when the dependencies could be read and the name is in none of the dependencies,
   * devDependencies or optionalDependencies maps.
   */
  public static boolean moduleNotInPackageJson(final Project project, final String name, final VirtualFile packageJsonFile) {
    final PackageJsonDocumentDependencies.Dependencies dependencies =
      PackageJsonDocumentDependencies.getInstance().getForFile(project, packageJsonFile);
    if (dependencies != null) {
      return !dependencies.getDependencies().containsKey(name) &&
             !dependencies.getDevDependencies().containsKey(name) &&
             !dependencies.getOptionalDependencies().containsKey(name);
    }
    return false;
  }
}
