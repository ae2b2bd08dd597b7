/*
 * Turns an LCOV coverage report into ProjectData, with one ClassData per covered file holding a
 * LineData for each reported line. Paths in the report are mapped from the interpreter's side to
 * local paths while reading. If the base path resolves through a link to a different canonical
 * path, files under that canonical path are also registered under the base path, sharing the same
 * line array.
 */
package com.intellij.javascript.testing;

import com.intellij.javascript.nodejs.interpreter.NodeInterpreterUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.wsl.WslNodeInterpreter;
import com.intellij.javascript.testFramework.coverage.CoverageSerializationUtils;
import com.intellij.javascript.testFramework.coverage.LcovCoverageReport;
import com.intellij.javascript.testFramework.coverage.LcovCoverageReport.LineHits;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.rt.coverage.data.ClassData;
import com.intellij.rt.coverage.data.LineData;
import com.intellij.rt.coverage.data.ProjectData;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CoverageProjectDataLoader {

  private static final Logger LOG = Logger.getInstance(CoverageProjectDataLoader.class);

  @NotNull
  public static ProjectData readProjectData(@NotNull File lcovFile,
                                            @NotNull File basePath,
                                            @Nullable NodeJsInterpreter interpreter) throws IOException {
    ProjectData projectData = new ProjectData();
    LcovCoverageReport coverageReport = CoverageSerializationUtils.readLCOV(lcovFile, basePath, fileName -> {
      String newPath = NodeInterpreterUtil.convertRemotePathToLocal(fileName, interpreter);
      // For WSL interpreters on a Windows host the mapped path gets an upper-case drive letter,
      // e.g. c:/src/a.js becomes C:/src/a.js.
      if (interpreter instanceof WslNodeInterpreter) {
        newPath = driveLetterToUpperCase(newPath);
      }
      return newPath;
    });
    String targetBaseDir = dereferenceBasePath(basePath);
    for (Map.Entry<String, List<LineHits>> entry : coverageReport.getInfo().entrySet()) {
      String fileName = entry.getKey();
      ClassData classData = projectData.getOrCreateClassData(fileName);
      int max = 0;
      List<LineHits> coverageData = entry.getValue();
      if (coverageData.size() > 0) {
        // The array is sized from the last entry's line number, which presumes the entries come in
        // ascending line order.
        LineHits lastLine = coverageData.get(coverageData.size() - 1);
        max = lastLine.getLineNumber();
      }
      LineData[] lines = new LineData[max + 1];
      for (LineHits lineHits : coverageData) {
        LineData lineData = new LineData(lineHits.getLineNumber(), null);
        lineData.setHits(lineHits.getHits());
        lines[lineHits.getLineNumber()] = lineData;
      }
      classData.setLines(lines);
      // when the base path is a link, also register the data under the path inside the base path
      if (targetBaseDir != null && fileName.startsWith(targetBaseDir)) {
        // E.g. base /work/link resolving to /data/proj/ and file /data/proj/src/a.js give
        // /work/link/src/a.js.
        File fileInsideBasePath = new File(basePath, fileName.substring(targetBaseDir.length()));
        ClassData classData2 = projectData.getOrCreateClassData(fileInsideBasePath.getAbsolutePath());
        classData2.setLines(lines);
      }
    }
    return projectData;
  }

  /**
   * Returns the canonical path ending with '/', or null if it equals the absolute path or can't be resolved.
   */
  @Nullable
  private static String dereferenceBasePath(@NotNull File file) {
    String path = FileUtil.toSystemIndependentName(file.getAbsolutePath());
    try {
      File canonicalFile = file.getCanonicalFile();
      String canonicalPath = FileUtil.toSystemIndependentName(canonicalFile.getAbsolutePath());
      if (canonicalPath.equals(path)) {
        return null;
      }
      // The trailing slash makes the prefix test in readProjectData match only whole directories,
      // so /data/proj/ does not match /data/project2/a.js.
      return StringUtil.trimEnd(canonicalPath, '/') + '/';
    }
    catch (IOException e) {
      // A failed resolution is logged and treated like no link, so coverage is registered only
      // under the reported paths.
      LOG.warn("Failed to dereference " + path, e);
      return null;
    }
  }

  @NotNull
  private static String driveLetterToUpperCase(@NotNull String path) {
    if (SystemInfo.isWindows && FileUtil.isWindowsAbsolutePath(path)) {
      return Character.toUpperCase(path.charAt(0)) + path.substring(1);
    }
    return path;
  }

}
