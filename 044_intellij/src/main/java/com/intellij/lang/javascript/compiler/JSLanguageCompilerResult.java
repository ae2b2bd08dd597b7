/*
 * Turns a JSON answer from an external compiler into an immutable list of diagnostic rows, each
 * holding a message, file path, category and zero-based line and column. build returns a single
 * row when the answer carries a top-level "error" string, and otherwise one row per object in its
 * "dataArray" array. buildError makes that single row directly. Rows are immutable value objects
 * that are compared field by field.
 */
package com.intellij.lang.javascript.compiler;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.ImmutableList;

import java.util.ArrayList;

public class JSLanguageCompilerResult {

  public static final String ERROR_CATEGORY = "error";
  private static final String FILENAME = "filename";
  private static final String MESSAGE = "message";
  private static final String LINE = "line";
  private static final String COLUMN = "column";
  private static final String CATEGORY = "category";
  /**
   * Key of the answer's array of emitted file paths; processEmitFilesAfterCompiling in the
   * compiler implementation reads it, and build does not.
   */
  public static final String EMIT_FILES = "emitFiles";

  /**
   * Zero-based: the constructor subtracts one from the one-based value it gets, so a missing
   * position (passed as 0) is stored as -1.
   */
  public final int myColumn;
  public final int myLine;
  public final String myErrorText;
  public final String myCategory;
  public final String myFileAbsoluteSystemDependPath;

  public static ImmutableList<JSLanguageCompilerResult> build(JsonElement parse) {
    ArrayList<JSLanguageCompilerResult> result = ContainerUtil.newArrayList();
    // The answer must be a JSON object, otherwise getAsJsonObject throws IllegalStateException.
    JsonObject object = parse.getAsJsonObject();
    // A top-level "error" string wins over any data, giving one row with that text, no file, no
    // category and position -1, -1.
    if (object.has("error")) {
      String errorText = object.get("error").getAsString();
      return buildError(errorText);
    }
    JsonElement dataArray = object.get("dataArray");
    // The asserts only run with assertions enabled; without them a missing dataArray fails with
    // NullPointerException at the loop, and a non-array fails in getAsJsonArray.
    assert dataArray.isJsonArray();

    for (JsonElement element : dataArray.getAsJsonArray()) {
      assert element.isJsonObject();
      JsonObject errorRow = element.getAsJsonObject();

      JsonElement fileNameElement = errorRow.get(FILENAME);
      JsonElement errorMessageElement = errorRow.get(MESSAGE);

      JsonElement lineElement = errorRow.get(LINE);
      JsonElement columnElement = errorRow.get(COLUMN);
      JsonElement categoryElement = errorRow.get(CATEGORY);

      // Absent or JSON-null fields become null text or 0 position, so {"message":"x","line":3}
      // yields file null, category null, myLine 2 and myColumn -1.
      result.add(new JSLanguageCompilerResult(
              errorMessageElement == null || errorMessageElement.isJsonNull() ? null : errorMessageElement.getAsString(),
              fileNameElement == null || fileNameElement.isJsonNull() ? null : fileNameElement.getAsString(),
              categoryElement == null || categoryElement.isJsonNull() ? null : categoryElement.getAsString(),
              lineElement == null || lineElement.isJsonNull() ? 0 : lineElement.getAsInt(),
              columnElement == null || columnElement.isJsonNull() ? 0 : columnElement.getAsInt()
      ));
    }

    return ContainerUtil.immutableList(result);
  }


  public static ImmutableList<JSLanguageCompilerResult> buildError(String errorText) {
    // With no position given, line and column 0 end up stored as -1.
    return ContainerUtil.immutableList(new JSLanguageCompilerResult(errorText, null, null, 0, 0));
  }

  public JSLanguageCompilerResult(String errorText, String fileAbsolutePath, String category, int line, int column) {
    myCategory = category;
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
        : result.myFileAbsoluteSystemDependPath != null) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Uses the same five fields as equals, so equal rows hash alike and can be used as set or map
    // keys.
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
