/*
 * Holds a package's name, description, README HTML and directory, and renders a quick view and a
 * full view from them. The quick view shows the name, the latest registry version and the
 * description. The full view shows the README, swapping a leading heading with the package name
 * for a header with the installed version, and falls back to the quick view without a README. When
 * the latest version is not cached it is fetched asynchronously, and the quick doc for the element
 * given to setContextElement is then redrawn.
 */
package com.intellij.javascript.nodejs.documentation;

import com.intellij.codeInsight.documentation.QuickDocUtil;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.npm.AvailablePackageVersions;
import com.intellij.javascript.nodejs.npm.registry.NpmRegistryService;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.PsiModificationTrackerImpl;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.ui.ColorUtil;
import com.intellij.ui.Gray;
import com.intellij.ui.JBColor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.text.SemVer;
import com.intellij.util.ui.SwingHelper;

import java.awt.Color;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeJsPackageDocumentation {

  private final String myPackageName;
  private final String myDescription;
  private final String myReadmeHtml;
  private final VirtualFile myPackageDir;
  /**
   * The only mutable field; it is read when an asynchronous fetch completes, so the element set at
   * that moment gets the update.
   */
  private PsiElement myContextElement;

  public NodeJsPackageDocumentation(@NotNull String packageName,
                                    @Nullable String description,
                                    @Nullable String readmeHtml,
                                    @Nullable VirtualFile packageDir) {
    myPackageName = packageName;
    myDescription = description;
    myReadmeHtml = readmeHtml;
    myPackageDir = packageDir;
  }

  @NotNull
  public String getQuickInfoHtml() {
    return getQuickInfoHtml(myDescription, false, true);
  }

  @NotNull
  private String getQuickInfoHtml(@Nullable String description, boolean showInstalledVersion, boolean showLatestVersion) {
    // Installed mode reads package.json under myPackageDir and never queries the registry.
    if (showInstalledVersion) {
      return html(myPackageName, true, getInstalledVersion(), false, null, description);
    }
    else {
      @Nullable Ref<SemVer> latestRef = showLatestVersion ? getLatest(myPackageName, description) : null;
      return html(myPackageName, false, null, showLatestVersion, latestRef != null ? latestRef.get() : null, description);
    }
  }

  @Nullable
  private Ref<SemVer> getLatest(@NotNull String packageName, @Nullable String description) {
    // Runs only on a cache miss, re-rendering the quick info with the fetched version in place of
    // "loading...".
    return getLatest(packageName, latestVersion -> {
      if (myContextElement != null) {
        String html = html(myPackageName, false, null, true, latestVersion, description);
        QuickDocUtil.updateQuickDoc(myContextElement.getProject(), myContextElement, html);
      }
    });
  }

  @Nullable
  public static Ref<SemVer> getLatest(@NotNull String packageName, @Nullable Consumer<SemVer> nonCachedLatestVersionConsumer) {
    // A non-null Ref means a cache hit answered at once; null means a fetch was started and the
    // consumer hears later.
    AvailablePackageVersions availableVersions = NpmRegistryService.getInstance().getCachedPackageVersions(packageName);
    if (availableVersions != null) {
      return Ref.create(availableVersions.findVersionByLatestDistTag());
    }
    NpmRegistryService.getInstance().asyncUpdateAndGetPackageVersions(packageName)
      .onProcessed(versions -> ApplicationManager.getApplication().invokeLater(() -> {
        if (nonCachedLatestVersionConsumer != null) {
          nonCachedLatestVersionConsumer.accept(versions != null ? versions.findVersionByLatestDistTag() : null);
        }
        for (Project project : ProjectManager.getInstance().getOpenProjects()) {
          PsiModificationTrackerImpl trackerImpl =
            ObjectUtils.tryCast(PsiModificationTracker.SERVICE.getInstance(project), PsiModificationTrackerImpl.class);
          if (trackerImpl != null) trackerImpl.incCounter();
        }
      }));
    return null;
  }

  @Nullable
  private SemVer getInstalledVersion() {
    VirtualFile packageJson = myPackageDir != null ? PackageJsonUtil.findChildPackageJsonFile(myPackageDir) : null;
    if (packageJson != null) {
      return PackageJsonData.getOrCreate(packageJson).getVersion();
    }
    return null;
  }

  @NotNull
  private static String html(@NotNull String packageName,
                             boolean showInstalledVersion,
                             @Nullable SemVer installedVersion,
                             boolean showLatestVersion,
                             @Nullable SemVer latestVersion,
                             @Nullable String description) {
    // Version 1.2.3 in installed mode gives "Installed version: 1.2.3"; a null installed version
    // gives no column. Latest mode shows "Latest version: loading..." for null and "Latest
    // version: n/a" for blank raw text.
    @Nullable String versionStr = null;
    if (showInstalledVersion) {
      if (installedVersion != null) {
        versionStr = "Installed version: " + installedVersion.getRawVersion();
      }
    }
    else {
      if (showLatestVersion) {
        if (latestVersion == null) {
          versionStr = "loading...";
        }
        else {
          versionStr = latestVersion.getRawVersion();
          if (StringUtil.isEmptyOrSpaces(versionStr)) {
            versionStr = "n/a";
          }
        }
        versionStr = "Latest version: " + versionStr;
      }
    }
    // The darker gray is for light themes and the lighter one for dark themes.
    Color versionColor = new JBColor(Gray.get(96), Gray.get(160));
    // The name, version and description are XML-escaped, and the version cell and description row
    // are left out when empty.
    String result = "<table cellspacing='0' cellpadding='0' style='border: none;'>" +
                    " <tr>" +
                    "  <td style='text-align:left'><b>" + StringUtil.escapeXmlEntities(packageName) + "</b></td>" +
                    (versionStr == null ? "" :
                     "  <td style='width:20px'></td>" +
                     "  <td style='text-align:right'>" +
                     "    <div style='color:#" + ColorUtil.toHex(versionColor) + ";'>" + StringUtil.escapeXmlEntities(versionStr) +
                     "    </div>" +
                     "  </td>"
                    ) +
                    " </tr>" +
                    (StringUtil.isEmptyOrSpaces(description) ? "" :
                     " <tr>" +
                     "  <td colspan='3' style='white-space:nowrap'>" +
                     StringUtil.escapeXmlEntities(description) +
                     "</td>" +
                     " </tr>") +
                    "</table>";
    return result;
  }

  @NotNull
  private String getBodyHtml() {
    if (myReadmeHtml != null) {
      // A README starting "<h1>lodash</h1>", matched ignoring case, loses that heading to the
      // installed-version header; other README HTML is returned unchanged.
      String prefix = "<h1>" + myPackageName + "</h1>";
      if (StringUtil.startsWithIgnoreCase(myReadmeHtml, prefix)) {
        return getQuickInfoHtml(null, true, false) + myReadmeHtml.substring(prefix.length());
      }
      return myReadmeHtml;
    }
    return getQuickInfoHtml();
  }

  @NotNull
  public String getFullDocHtml() {
    String html = getBodyHtml();
    return SwingHelper.buildHtml("", html);
  }

  @NotNull
  public NodeJsPackageDocumentation setContextElement(@Nullable PsiElement contextElement) {
    myContextElement = contextElement;
    return this;
  }
}
