/*
 * Turns one JSON answer from an external compiler into a result container holding diagnostic rows
 * and, optionally, the names of the files it compiled. `build` checks for a top-level error first
 * and, if one is found, returns a single message row with no file list. Otherwise it reads the
 * `compiledFiles` array and then builds one row per object in `dataArray`. Each row stores line
 * and column 0-based, and `equals`/`hashCode` compare all five fields.
 */
package com.intellij.lang.javascript.compiler;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.ImmutableList;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JSLanguageCompilerResult {

  /**
   * `build` uses this as the top-level key whose presence marks a failure of the whole request;
   * its string value becomes the only message.
   */
  public static final String ERROR_CATEGORY = "error";

  /**
   * Keys read from each object inside `dataArray`; absent or JSON-null values become null text or
   * a 0 position.
   */
  private static final String FILENAME = "filename";
  private static final String MESSAGE = "message";
  private static final String LINE = "line";
  private static final String COLUMN = "column";
  private static final String CATEGORY = "category";

  /**
   * Top-level keys of the compiler answer; `build` reads `COMPILED_FILES` to fill the container's
   * file list.
   */
  public static final String EMIT_FILES = "emitFiles";
  public static final String COMPILED_FILES = "compiledFiles";

  /**
   * Zero-based; a row without a column gets 0 from `build`, which is stored here as -1.
   */
  public final int myColumn;
  public final int myLine;
  public final String myErrorText;
  public final String myCategory;
  /**
   * Path text exactly as the compiler sent it; null for rows without a filename and for rows made
   * by `buildError`.
   */
  public final String myFileAbsoluteSystemDependPath;

  /**
   * Returns early on a top-level error, with a null file list and `dataArray` ignored; a missing
   * `dataArray` gives an empty row list.
   */
  @NotNull
  public static JSLanguageCompilerResultContainer build(@NotNull final JsonElement parse) {
    final List<JSLanguageCompilerResult> result = ContainerUtil.newArrayList();
    final JsonObject object = parse.getAsJsonObject();
    if (object.has(ERROR_CATEGORY)) {
      final String errorText = object.get(ERROR_CATEGORY).getAsString();
      return new JSLanguageCompilerResultContainer(buildError(errorText), null);
    }

    final JsonElement compiledFilesObject = object.get(COMPILED_FILES);
    List<String> compiledFiles = null;
    // The list stays null unless the key holds an array, so an empty array (empty list) can be
    // told apart from no report (null).
    if (compiledFilesObject != null && !compiledFilesObject.isJsonNull() && compiledFilesObject.isJsonArray()) {
      compiledFiles = ContainerUtil.newArrayList();
      for (JsonElement element : compiledFilesObject.getAsJsonArray()) {
        // Each element must be a JSON primitive, or `getAsString` throws.
        compiledFiles.add(element.getAsString());
      }
    }

    final JsonElement dataArray = object.get("dataArray");
    if (dataArray == null) {
      return new JSLanguageCompilerResultContainer(result, compiledFiles);
    }

    // Checked only with assertions on; otherwise a non-array makes `getAsJsonArray` throw
    // `IllegalStateException`.
    assert dataArray.isJsonArray();

    for (JsonElement element : dataArray.getAsJsonArray()) {
      assert element.isJsonObject();
      final JsonObject errorRow = element.getAsJsonObject();
      final JsonElement fileNameElement = errorRow.get(FILENAME);
      final JsonElement errorMessageElement = errorRow.get(MESSAGE);
      final JsonElement lineElement = errorRow.get(LINE);
      final JsonElement columnElement = errorRow.get(COLUMN);
      final JsonElement categoryElement = errorRow.get(CATEGORY);
      // The arguments follow the constructor's order (message, file, category, line, column), not
      // the order the elements were read. Example: `{"line":3,"column":5}` gives `myLine` 2,
      // `myColumn` 4 and null text, file and category.
      result.add(new JSLanguageCompilerResult(
        errorMessageElement == null || errorMessageElement.isJsonNull()? null :errorMessageElement.getAsString(),
        fileNameElement == null || fileNameElement.isJsonNull()? null : fileNameElement.getAsString(),
        categoryElement == null || categoryElement.isJsonNull() ? null : categoryElement.getAsString(),
        lineElement == null || lineElement.isJsonNull() ? 0 : lineElement.getAsInt(),
        columnElement == null || columnElement.isJsonNull() ? 0 : columnElement.getAsInt()));
    }
    return new JSLanguageCompilerResultContainer(result, compiledFiles);
  }

  /**
   * Wraps free text as a single row with no file or category; the zero position is stored as line
   * -1 and column -1.
   */
  public static ImmutableList<JSLanguageCompilerResult> buildError(String errorText) {
    return ContainerUtil.immutableList(new JSLanguageCompilerResult(errorText, null, null, 0, 0));
  }

  public JSLanguageCompilerResult(String errorText,
                                  String fileAbsolutePath,
                                  String category,
                                  int line,
                                  int column) {
    myCategory = category;
    // Converts the compiler's 1-based positions: column 1 becomes 0, and 0 (the "absent" default)
    // becomes -1.
    myColumn = column - 1;
    myLine = line - 1;
    myErrorText = errorText;
    myFileAbsoluteSystemDependPath = fileAbsolutePath;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    JSLanguageCompilerResult result = (JSLanguageCompilerResult)o;

    if (myColumn != result.myColumn) return false;
    if (myLine != result.myLine) return false;
    if (myErrorText != null ? !myErrorText.equals(result.myErrorText) : result.myErrorText != null) return false;
    if (myCategory != null ? !myCategory.equals(result.myCategory) : result.myCategory != null) return false;
    if (myFileAbsoluteSystemDependPath != null
        ? !myFileAbsoluteSystemDependPath.equals(result.myFileAbsoluteSystemDependPath)
        : result.myFileAbsoluteSystemDependPath != null)
      return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Combines the same five fields that `equals` compares, so equal rows hash alike.
    int result = myColumn;
    result = 31 * result + myLine;
    result = 31 * result + (myErrorText != null ? myErrorText.hashCode() : 0);
    result = 31 * result + (myCategory != null ? myCategory.hashCode() : 0);
    result = 31 * result + (myFileAbsoluteSystemDependPath != null ? myFileAbsoluteSystemDependPath.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "TypeScriptCompilerResult{" +
           "myColumn=" + myColumn +
           ", myLine=" + myLine +
           ", myErrorText='" + myErrorText + '\'' +
           ", myCategory='" + myCategory + '\'' +
           ", myFileAbsoluteSystemDependPath='" + myFileAbsoluteSystemDependPath + '\'' +
           '}';
  }
}
