/*
 * Helpers for package.json: recognising the file, finding the JSON property around a position, and
 * telling whether a file under node_modules belongs to an indirect dependency. Parsed
 * PackageJsonData is cached on each VirtualFile together with the file and document stamps it was
 * read from. getOrCreateData re-parses only when either stamp changes, and
 * isInsideIndirectDependency reads a project's dependency list through it. createPackageJson makes
 * a new file from the internal template.
 */
package com.intellij.lang.javascript.buildTools.npm;

import com.intellij.ide.actions.CreateFileFromTemplateAction;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.json.JsonLanguage;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PackageJsonUtil {
  public static final String FILE_NAME = "package.json";
  private static final String NODE_MODULES = "node_modules";
  /**
   * User-data key on a package.json VirtualFile; its value is the last parse and the two stamps it
   * was based on.
   */
  private static final Key<CachedPackageJsonData> CACHED_PACKAGE_JSON_DATA_KEY = Key.create("js.cached.package-json.data");
  private static final String TEMPLATE_NAME = "package_json";

  protected PackageJsonUtil() {
  }

  public static boolean isPackageJsonFile(@NotNull PsiElement element) {
    PsiFile file = element.getContainingFile();
    return file != null && isPackageJsonFile(file);
  }

  public static boolean isPackageJsonFile(@NotNull PsiFile file) {
    return JsonLanguage.INSTANCE.equals(file.getLanguage()) && FILE_NAME.equals(file.getName());
  }

  /**
   * Unlike the PsiFile overload, this check uses only the name and does not look at the language.
   */
  public static boolean isPackageJsonFile(@NotNull VirtualFile file) {
    return !file.isDirectory() && StringUtil.equals(FILE_NAME, file.getNameSequence());
  }

  @Nullable
  public static JsonProperty getProperty(@NotNull PsiElement position) {
    // Passing strict=false lets the position itself be the property; the property is returned only
    // when its parent is a JsonObject.
    JsonProperty property = PsiTreeUtil.getParentOfType(position, JsonProperty.class, false);
    if (property != null) {
      JsonObject object = ObjectUtils.tryCast(property.getParent(), JsonObject.class);
      if (object != null) {
        return property;
      }
    }
    return null;
  }

  /**
   * Returns true for a file in a module that sits in a nested node_modules, or that the
   * package.json next to node_modules does not list. Example:
   * app/node_modules/a/node_modules/b/x.js gives true; app/node_modules/c/i.js gives false if
   * app/package.json lists c, and true if it does not.
   */
  public static boolean isInsideIndirectDependency(@NotNull VirtualFile file) {
    VirtualFile moduleRoot = NodeModuleSearchUtil.findDependencyRoot(file);
    if (moduleRoot == null) {
      return false;
    }
    VirtualFile nodeModulesDir = moduleRoot.getParent();
    if (nodeModulesDir == null || !StringUtil.equals(NODE_MODULES, nodeModulesDir.getNameSequence())) {
      // This is an explicit throw, not an assert statement, so it fires even when JVM assertions
      // are off.
      throw new AssertionError("Parent directory is expected to be " + NODE_MODULES + ", but actual is " + nodeModulesDir);
    }
    // a module nested inside another node_modules directory is always an indirect dependency
    if (NodeModuleSearchUtil.findAncestorNodeModulesDir(nodeModulesDir) != null) {
      return true;
    }
    VirtualFile parent = nodeModulesDir.getParent();
    // When node_modules has no parent, or that parent has no usable package.json, the file is not
    // treated as indirect.
    if (parent == null) {
      return false;
    }
    VirtualFile packageJson = parent.findChild(FILE_NAME);
    if (packageJson == null || !packageJson.isValid() || packageJson.isDirectory()) {
      return false;
    }
    PackageJsonData data = PackageJsonUtil.getOrCreateData(packageJson);
    boolean directDependency = data.isDependencyOfAnyType(moduleRoot.getName());
    return !directDependency;
  }

  @NotNull
  public static PackageJsonData getOrCreateData(@NotNull VirtualFile packageJson) {
    Document document = FileDocumentManager.getInstance().getCachedDocument(packageJson);
    CachedPackageJsonData cached = CACHED_PACKAGE_JSON_DATA_KEY.get(packageJson);
    // -1 stands for "no document loaded". When a document is loaded later its stamp differs from
    // -1, which forces a re-parse.
    long documentTimeStamp = document != null ? document.getModificationStamp() : -1;
    // re-parse when either the file on disk or its cached document has changed
    if (cached == null || cached.getFileTimeStamp() != packageJson.getTimeStamp() ||
        cached.getDocumentTimeStamp() != documentTimeStamp) {
      // The document is passed along so that unsaved edits are reflected in the result.
      PackageJsonData data = PackageJsonData.parse(packageJson, document);
      cached = new CachedPackageJsonData(data, packageJson.getTimeStamp(), documentTimeStamp);
      CACHED_PACKAGE_JSON_DATA_KEY.set(packageJson, cached);
    }
    return cached.getData();
  }

  @Nullable
  public static PsiFile createPackageJson(@NotNull PsiDirectory psiDir, boolean openFile) {
    FileTemplate template = FileTemplateManager.getInstance(psiDir.getProject()).getInternalTemplate(TEMPLATE_NAME);
    // This can return null, and no extra template properties are given.
    return CreateFileFromTemplateAction.createFileFromTemplate(FILE_NAME, template, psiDir, null, openFile);
  }

  /**
   * Immutable snapshot stored under CACHED_PACKAGE_JSON_DATA_KEY; the stamps show when it has
   * become stale.
   */
  private static class CachedPackageJsonData {
    private final PackageJsonData myData;
    private final long myFileTimeStamp;
    private final long myDocumentTimeStamp;

    public CachedPackageJsonData(@NotNull PackageJsonData data, long fileTimeStamp, long documentTimeStamp) {
      myData = data;
      myFileTimeStamp = fileTimeStamp;
      myDocumentTimeStamp = documentTimeStamp;
    }

    @NotNull
    public PackageJsonData getData() {
      return myData;
    }

    public long getFileTimeStamp() {
      return myFileTimeStamp;
    }

    public long getDocumentTimeStamp() {
      return myDocumentTimeStamp;
    }
  }
}
