/*
 * Recognizes package.json files from PSI elements, PSI files or virtual files, finds the JSON
 * property enclosing a position, and decides whether a file under node_modules belongs to an
 * indirect dependency. That last check goes from the dependency root up to its node_modules
 * directory and then to the package.json beside it, whose parsed data comes from getOrCreateData.
 * Parsed data is cached as user data on the package.json VirtualFile. It is parsed again whenever
 * the file timestamp or the cached document's modification stamp differs from the stored pair.
 */
package com.intellij.lang.javascript.buildTools.npm;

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
   * User-data key holding a CachedPackageJsonData on a package.json VirtualFile; only
   * getOrCreateData reads or writes it.
   */
  private static final Key<CachedPackageJsonData> CACHED_PACKAGE_JSON_DATA_KEY = Key.create("js.cached.package-json.data");

  protected PackageJsonUtil() {
  }

  public static boolean isPackageJsonFile(@NotNull PsiElement element) {
    PsiFile file = element.getContainingFile();
    // An element with no containing file yields false instead of an exception.
    return file != null && isPackageJsonFile(file);
  }

  public static boolean isPackageJsonFile(@NotNull PsiFile file) {
    // Both conditions must hold, so a file named package.json that is not parsed as JSON does not
    // match.
    return JsonLanguage.INSTANCE.equals(file.getLanguage()) && FILE_NAME.equals(file.getName());
  }

  public static boolean isPackageJsonFile(@NotNull VirtualFile file) {
    // Unlike the PSI overload, only the name is checked, not the language; a directory named
    // package.json is excluded.
    return !file.isDirectory() && StringUtil.equals(FILE_NAME, file.getNameSequence());
  }

  @Nullable
  public static JsonProperty getProperty(@NotNull PsiElement position) {
    // The false flag lets the position itself count when it already is a JsonProperty.
    JsonProperty property = PsiTreeUtil.getParentOfType(position, JsonProperty.class, false);
    if (property != null) {
      // A property is returned only when its direct parent is a JsonObject; any other parent gives
      // null.
      JsonObject object = ObjectUtils.tryCast(property.getParent(), JsonObject.class);
      if (object != null) {
        return property;
      }
    }
    return null;
  }

  /**
   * @param file file that may belong to a package inside a 'node_modules' directory
   * @return 'true', if the package containing 'file' lies in a nested 'node_modules' directory, or is not listed
   * as a dependency in the package.json next to its 'node_modules' directory; 'false' otherwise
   */
  public static boolean isInsideIndirectDependency(@NotNull VirtualFile file) {
    // A null root means the file is not inside a dependency package, so it cannot be an indirect
    // one.
    VirtualFile moduleRoot = NodeModuleSearchUtil.findDependencyRoot(file);
    if (moduleRoot == null) {
      return false;
    }
    VirtualFile nodeModulesDir = moduleRoot.getParent();
    if (nodeModulesDir == null || !StringUtil.equals(NODE_MODULES, nodeModulesDir.getNameSequence())) {
      // A dependency root whose parent is not named node_modules is treated as a broken invariant
      // and raises an AssertionError instead of returning.
      throw new AssertionError("Parent directory is expected to be " + NODE_MODULES + ", but actual is " + nodeModulesDir);
    }
    // A non-null result is taken to mean the package sits in a nested node_modules, so it counts
    // as indirect without reading any package.json.
    if (NodeModuleSearchUtil.findAncestorNodeModulesDir(nodeModulesDir) != null) {
      return true;
    }
    VirtualFile parent = nodeModulesDir.getParent();
    if (parent != null) {
      // For project/node_modules/lodash this reads project/package.json and checks whether
      // "lodash" is listed there under any dependency type.
      VirtualFile packageJson = parent.findChild(FILE_NAME);
      if (packageJson != null && packageJson.isValid() && !packageJson.isDirectory()) {
        PackageJsonData data = getOrCreateData(packageJson);
        boolean directDependency = data.isDependencyOfAnyType(moduleRoot.getName());
        return !directDependency;
      }
    }
    // With no parent directory or no usable package.json, the package is not treated as indirect.
    return false;
  }

  @NotNull
  public static PackageJsonData getOrCreateData(@NotNull final VirtualFile packageJson) {
    Document document = FileDocumentManager.getInstance().getCachedDocument(packageJson);
    CachedPackageJsonData cached = CACHED_PACKAGE_JSON_DATA_KEY.get(packageJson);
    // -1 marks "no document loaded"; both stamps must equal the cached ones exactly, or the data
    // is parsed again.
    long documentTimeStamp = document != null ? document.getModificationStamp() : -1;
    if (cached == null || cached.getFileTimeStamp() != packageJson.getTimeStamp() ||
        cached.getDocumentTimeStamp() != documentTimeStamp) {
      // The cached document, which may be null, is passed along so that unsaved editor changes can
      // be taken into account.
      PackageJsonData data = PackageJsonData.parse(packageJson, document);
      cached = new CachedPackageJsonData(data, packageJson.getTimeStamp(), documentTimeStamp);
      CACHED_PACKAGE_JSON_DATA_KEY.set(packageJson, cached);
    }
    return cached.getData();
  }

  /**
   * Immutable snapshot pairing parsed data with the file timestamp and document stamp it was
   * parsed at.
   */
  private static class CachedPackageJsonData {

    @NotNull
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
