/*
 * Project service that tracks the package.json files shown as npm build files and saves them to
 * the workspace file. getState writes a root element with an optional detection-done attribute and
 * one child per file path. loadState drops the current files and rebuilds them from the saved
 * paths. Only paths are stored: each reloaded file starts as a new NpmScriptsStructure with an
 * empty script list.
 */
package com.intellij.lang.javascript.buildTools.npm;

import com.intellij.lang.javascript.buildTools.base.JsbtFileManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.JDOMExternalizerUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Storing in $WORKSPACE_FILE$ keeps this list in the per-user workspace file rather than in the
 * shared project files.
 */
@State(name="JsBuildToolPackageJson", storages=@Storage(file="$WORKSPACE_FILE$"))
public class PackageJsonFileManager extends JsbtFileManager implements PersistentStateComponent<Element> {
  public static final String PACKAGE_JSON = "package.json";

  private static final String DETECTION_DONE_ATTR = "detection-done";
  private static final String PACKAGE_JSON_TAG = "package-json";

  public PackageJsonFileManager(@NotNull Project project) {
    super(project, NpmScriptsService.getInstance());
  }

  @NotNull
  public static PackageJsonFileManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, PackageJsonFileManager.class);
  }

  @Override
  @Nullable
  public NpmScriptsStructure getCachedStructure(@NotNull VirtualFile packageJson) {
    // Narrows the base class result; the cast expects cached entries to be NpmScriptsStructure,
    // which is the type loadState adds.
    return (NpmScriptsStructure) super.getCachedStructure(packageJson);
  }

  @Override
  protected boolean shouldSaveAllDocumentBeforeFetch() {
    return false;
  }

  @Override
  @Nullable
  public Element getState() {
    Element parent = new Element("package-json-files");

    // The attribute is written only when detection is done. When it is absent, loadState reads
    // null, and Boolean.parseBoolean(null) is false.
    if (isDetectionDone()) {
      parent.setAttribute(DETECTION_DONE_ATTR, Boolean.TRUE.toString());
    }

    List<String> paths = ContainerUtil.map(getBuildfiles(), new Function<VirtualFile, String>() {
      @Override
      public String fun(VirtualFile file) {
        return file.getPath();
      }
    });
    JDOMExternalizerUtil.addChildrenWithValueAttribute(parent, PACKAGE_JSON_TAG, paths);

    return parent;
  }

  @Override
  public void loadState(Element parent) {
    // A null element leaves the current files and detection flag untouched.
    if (parent == null) {
      return;
    }
    // Clearing first makes loading replace the tracked files instead of merging them with the
    // current ones.
    clearAllBuildfiles();

    String detectionDoneValue = parent.getAttributeValue(DETECTION_DONE_ATTR);
    // Only "true", in any letter case, sets the flag. Any other value leaves it as it is after
    // clearing.
    if (Boolean.parseBoolean(detectionDoneValue)) {
      setDetectionDone();
    }

    List<String> paths = JDOMExternalizerUtil.getChildrenValueAttributes(parent, PACKAGE_JSON_TAG);
    for (String path : paths) {
      // Blank paths are skipped. Paths that no longer resolve, or that point to an invalid file or
      // a directory, are dropped without notice.
      if (StringUtil.isNotEmpty(path)) {
        VirtualFile packageJson = LocalFileSystem.getInstance().findFileByPath(path);
        if (packageJson != null && packageJson.isValid() && !packageJson.isDirectory()) {
          addBuildfileStructure(new NpmScriptsStructure(packageJson));
        }
      }
    }
  }
}
