/*
 * Appends a file path to the "files" array of a config that is not directory based. The code finds
 * the top-level "files" property in the config's PSI and inserts the new entry as text before the
 * closing bracket. It then parses that text inside a throwaway JSON file and swaps the resulting
 * node in for the old array. Write access must already be held.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.json.JsonLanguage;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonValue;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class TypeScriptConfigUtil {

  @Nullable
  private static JsonProperty getFilesProperty(Project project, TypeScriptConfig config) {
    PsiFile file = PsiManager.getInstance(project).findFile(config.getConfigFile());
    return getFilesProperty(file);
  }

  @Nullable
  private static JsonProperty getFilesProperty(PsiFile file) {
    JsonObject jsonObject = PsiTreeUtil.getChildOfType(file, JsonObject.class);
    if (jsonObject == null) {
      return null;
    }
    return jsonObject.findProperty("files");
  }


  /**
   * Returns false and changes nothing when the property is missing, has no value, or holds an
   * empty array. The empty case matters because prefixing the entry with a comma would give
   * "[,…]", which is not valid JSON.
   */
  public static boolean addVirtualFileToConfigFiles(Project project, VirtualFile virtualFile, TypeScriptConfig config) {
    ApplicationManager.getApplication().assertWriteAccessAllowed();
    assert !config.isDirectoryBased();
    JsonProperty filesProperty = getFilesProperty(project, config);
    if (filesProperty == null) return false;
    JsonArray jsonArray = (JsonArray)filesProperty.getValue();
    if (jsonArray == null) return false;
    List<JsonValue> valueList = jsonArray.getValueList();
    if (valueList.isEmpty()) return false;
    String originalText = jsonArray.getText();
    StringBuilder newText = new StringBuilder(originalText);
    // Use forward slashes if the existing entries already do
    int separatorIdx = originalText.indexOf("/");
    // The slash search scans the whole array text, so a slash in any existing entry selects '/'.
    boolean isPosix = separatorIdx > 0;
    // The path is made relative to the config file, using the chosen separator.
    String relativePath = VfsUtil.getPath(config.getConfigFile(), virtualFile, (isPosix ? '/' : File.separatorChar));
    int endIdx = originalText.lastIndexOf("]");
    // Inserting before the last ']' turns ["a.ts"] into ["a.ts","src/x.ts"].
    newText.insert(endIdx, ",\"" + relativePath + "\"");
    jsonArray.replace(createJSONAndGetPropertyValue(project, newText.toString()));
    return true;
  }

  /**
   * Wraps the array text as {"files": …} and parses it with the JSON language, so the caller
   * receives a real PSI value it can use as the replacement node.
   */
  private static JsonValue createJSONAndGetPropertyValue(Project project, String propertyValue) {
    String fileText = String.format("{ \"files\":%s }", propertyValue);
    PsiFile file = PsiFileFactory.getInstance(project).createFileFromText(JsonLanguage.INSTANCE, fileText);
    JsonProperty newProperty = getFilesProperty(file);
    assert newProperty != null;
    return newProperty.getValue();
  }

}
