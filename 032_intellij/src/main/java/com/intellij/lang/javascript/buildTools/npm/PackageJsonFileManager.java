/*
 * Keeps the project's set of package.json files, held by the JsbtFileManager base, and saves it to
 * the workspace file as XML. getState writes a "package-json-files" element with an optional
 * detection-done flag and one child per file path. loadState throws away the current set and
 * rebuilds it from those paths, creating an NpmScriptsStructure for each file that still exists.
 * Callers get the single per-project instance through getInstance.
 */
package com.intellij.lang.javascript.buildTools.npm;

import com.intellij.lang.javascript.buildTools.base.JsbtFileManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StoragePathMacros;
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

@State(
  name = "JsBuildToolPackageJson",
  storages = {
  @Storage(StoragePathMacros.WORKSPACE_FILE)})
public class PackageJsonFileManager extends JsbtFileManager implements PersistentStateComponent<Element> {


  public static final String PACKAGE_JSON = PackageJsonUtil.FILE_NAME;
  private static final String DETECTION_DONE_ATTR = "detection-done";
  private static final String PACKAGE_JSON_TAG = "package-json";


  public PackageJsonFileManager(@NotNull Project project) {
    super(project,  NpmScriptsService.getInstance());
  }

  @NotNull
  public static PackageJsonFileManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, PackageJsonFileManager.class);
  }

  @Nullable
  @Override
  public NpmScriptsStructure getCachedStructure(@NotNull VirtualFile packageJson) {
    // The cast assumes that every structure cached by this manager is an NpmScriptsStructure,
    // which is the only kind loadState adds.
    return (NpmScriptsStructure) super.getCachedStructure(packageJson);
  }

  @Override
  protected boolean shouldSaveAllDocumentBeforeFetch() {
    return false;
  }

  @Nullable
  @Override
  public Element getState() {
    Element parent = new Element("package-json-files");
    // The attribute is written only when detection is done; if it is absent,
    // Boolean.parseBoolean(null) reads it back as false in loadState.
    if (isDetectionDone()) {
      parent.setAttribute(DETECTION_DONE_ATTR, Boolean.TRUE.toString());
    }
    final List<String> paths = ContainerUtil.map(getBuildfiles(), new Function<VirtualFile, String>() {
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
    if (parent == null) {
      return;
    }

    // Clearing first makes the loaded state replace the current set of files instead of merging
    // into it.
    clearAllBuildfiles();

    if (Boolean.parseBoolean(parent.getAttributeValue(DETECTION_DONE_ATTR))) {
      setDetectionDone();
    }

    List<String> paths = JDOMExternalizerUtil.getChildrenValueAttributes(parent, PACKAGE_JSON_TAG);
    for (String path : paths) {
      // Empty paths, and paths that now point to a missing or invalid file or to a directory, are
      // dropped without notice, so they are not restored.
      if (StringUtil.isNotEmpty(path)) {
        VirtualFile packageJson = LocalFileSystem.getInstance().findFileByPath(path);
        if (packageJson != null && packageJson.isValid() && !packageJson.isDirectory()) {
          addBuildfileStructure(new NpmScriptsStructure(packageJson));
        }
      }
    }
  }
}
