/*
 * Reports three kinds of dependency problems in package.json: a package that is not installed, an
 * empty version range, and an installed version outside the declared range. Files under
 * node_modules are skipped. Each string-valued entry in dependencies and devDependencies is
 * resolved with the installed-package finder. Entries whose installed version is known become
 * match requests, keyed in a multimap so identical requests are matched only once. All requests go
 * to the range matcher in one batch, and each response is mapped back to every declaration that
 * produced its request, which is then highlighted with install and open-package fixes.
 */
package com.intellij.javascript.nodejs.packageJson.codeInsight;

import com.google.common.collect.ImmutableList;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.execution.ExecutionException;
import com.intellij.javascript.nodejs.NpmInstallQuickFix;
import com.intellij.javascript.nodejs.packageJson.InstalledPackageVersion;
import com.intellij.javascript.nodejs.packageJson.NodeInstalledPackageFinder;
import com.intellij.javascript.nodejs.packageJson.PackageVersionRangeMatchRequest;
import com.intellij.javascript.nodejs.packageJson.PackageVersionRangeMatchResponse;
import com.intellij.javascript.nodejs.packageJson.notification.PackageVersionRangeMatcher;
import com.intellij.json.psi.JsonElementVisitor;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PackageJsonMismatchedDependencyInspection extends JSInspection {
  private static final Logger LOG = Logger.getInstance(PackageJsonMismatchedDependencyInspection.class);
  /**
   * Only these two top-level sections are scanned; any other section is ignored.
   */
  private static final List<String> DEPENDENCIES = ImmutableList.of("dependencies", "devDependencies");

  @Override
  @NotNull
  protected PsiElementVisitor createVisitor(@NotNull final ProblemsHolder holder, @NotNull final LocalInspectionToolSession session) {
    return new JsonElementVisitor() {
      @Override
      public void visitFile(PsiFile file) {
        // The check runs once per package.json file rather than per element.
        if (PackageJsonUtil.isPackageJsonFile(file)) {
          annotate((JsonFile)file, holder);
        }
      }
    };
  }

  private static void annotate(@NotNull JsonFile file, @NotNull ProblemsHolder holder) {
    final VirtualFile packageJsonFile = file.getVirtualFile();
    if (packageJsonFile == null) {
      return;
    }

    final Project project = file.getProject();
    VirtualFile contentRoot = ProjectFileIndex.getInstance(project).getContentRootForFile(packageJsonFile, false);
    // A file with no content root skips the node_modules test and is inspected.
    if (contentRoot != null && NodeModuleUtil.hasNodeModulesDirInPath(packageJsonFile, contentRoot)) {
      // skip package.json files located inside node_modules
      return;
    }

    final List<JsonProperty> dependencies = getProperties(file);
    if (dependencies.isEmpty()) {
      return;
    }

    final NodeInstalledPackageFinder packageFinder = new NodeInstalledPackageFinder(project, packageJsonFile);
    final MultiMap<PackageVersionRangeMatchRequest, DependencyDeclaration> requestToMap = MultiMap.create();

    for (JsonProperty dependency : dependencies) {
      final JsonStringLiteral nameElement = ObjectUtils.tryCast(dependency.getNameElement(), JsonStringLiteral.class);
      final JsonStringLiteral versionElement = ObjectUtils.tryCast(dependency.getValue(), JsonStringLiteral.class);
      // Entries whose name or value isn't a string literal, e.g. "x": 1 or an object value, are
      // skipped silently.
      if (nameElement == null || versionElement == null) continue;

      final String name = dependency.getName();
      final InstalledPackageVersion installedPackageVersion = packageFinder.findInstalledPackage(name);
      if (installedPackageVersion == null) {
        // The missing package gets an install fix; its range is not checked further.
        holder.registerProblem(
          nameElement,
          getTextRange(nameElement),
          "The " + StringUtil.wrapWithDoubleQuote(name) + " package is not installed",
          new NpmInstallQuickFix(project, packageJsonFile)
        );
        continue;
      }

      String versionLiteralString = versionElement.getText();
      if (!StringUtil.isQuotedString(versionLiteralString)) continue;

      // The literal text must be quoted, and unquoting turns "^1.2.0" with its quotes into ^1.2.0.
      String versionRange = StringUtil.unquoteString(versionLiteralString);
      if (versionRange.isEmpty()) {
        holder.registerProblem(versionElement, "The package version is not specified", ProblemHighlightType.GENERIC_ERROR_OR_WARNING);
        continue;
      }

      // The package is installed but its version is unknown, so there is nothing to compare
      // against the range.
      if (installedPackageVersion.getVersion() == null) {
        continue;
      }

      String installedVersion = installedPackageVersion.getVersion().getRawVersion();
      PackageVersionRangeMatchRequest request = new PackageVersionRangeMatchRequest(name, versionRange, installedVersion);
      // Identical name, range and installed version, e.g. the same entry in both sections, share
      // one request key, and both literals get highlighted.
      requestToMap.putValue(request, new DependencyDeclaration(versionElement, installedPackageVersion));
    }

    if (requestToMap.keySet().isEmpty()) {
      return;
    }

    List<PackageVersionRangeMatchResponse> responses;
    try {
      // Only distinct requests are sent; if matching fails, the failure is logged at info level,
      // no range problems are reported, and problems already registered stay.
      responses = PackageVersionRangeMatcher.findMismatches(project, ContainerUtil.newArrayList(requestToMap.keySet()));
    }
    catch (ExecutionException e) {
      LOG.info("Cannot match", e);
      return;
    }

    for (PackageVersionRangeMatchResponse response : responses) {
      PackageVersionRangeMatchRequest request = response.getRequest();
      Collection<DependencyDeclaration> declarations = requestToMap.get(request);

      // A response for a request that was never sent is logged and skipped.
      if (declarations.isEmpty()) {
        LOG.warn("No package declarations by " + request);
        continue;
      }

      for (DependencyDeclaration declaration : declarations) {
        List<LocalQuickFix> fixes = ContainerUtil.newArrayList();
        fixes.add(new NpmInstallQuickFix(project, packageJsonFile));
        // The open-package fix is only offered in on-the-fly editor mode, not in batch runs.
        if (holder.isOnTheFly()) {
          fixes.add(
            new OpenInstalledPackageQuickFix(declaration.myInstalledPackageVersion.getPackageDir(), request.getPackageName()));
        }
        holder.registerProblem(declaration.myVersion, getTextRange(declaration.myVersion),
                               "The installed version " + StringUtil.wrapWithDoubleQuote(request.getPackageName() + "@" + request.getVersion())
                               + " doesn't match the version range " + StringUtil.wrapWithDoubleQuote(request.getVersionRange()),
                               fixes.toArray(LocalQuickFix.EMPTY_ARRAY));
      }
    }
  }

  @NotNull
  private static List<JsonProperty> getProperties(@NotNull JsonFile file) {
    List<JsonProperty> properties = ContainerUtil.newArrayList();
    // Every top-level object is scanned, since a malformed file can hold several; non-object
    // top-level values and non-object section values are skipped.
    for (JsonValue allTopLevelValue : file.getAllTopLevelValues()) {
      JsonObject rootObject = ObjectUtils.tryCast(allTopLevelValue, JsonObject.class);
      if (rootObject == null) continue;

      for (JsonProperty property : rootObject.getPropertyList()) {
        if (DEPENDENCIES.contains(property.getName())) {
          final JsonObject value = ObjectUtils.tryCast(property.getValue(), JsonObject.class);
          if (value != null) {
            properties.addAll(value.getPropertyList());
          }
        }
      }
    }
    return properties;
  }

  @NotNull
  private static TextRange getTextRange(@NotNull JsonValue element) {
    final TextRange textRange = element.getTextRange();
    if (element instanceof JsonStringLiteral
        && textRange.getLength() > 2
        && StringUtil.isQuotedString(element.getText())) {
      return new TextRange(1, textRange.getLength() - 1);
    }
    return TextRange.create(0, textRange.getLength());
  }

  @Override
  public boolean isEnabledByDefault() {
    return true;
  }

  /**
   * Pairs the version literal to highlight with the installed package, whose directory the
   * open-package fix uses.
   */
  private static class DependencyDeclaration {
    public final JsonStringLiteral myVersion;
    public final InstalledPackageVersion myInstalledPackageVersion;

    public DependencyDeclaration(@NotNull JsonStringLiteral version, @NotNull InstalledPackageVersion installedPackageVersion) {
      myVersion = version;
      myInstalledPackageVersion = installedPackageVersion;
    }
  }
}
