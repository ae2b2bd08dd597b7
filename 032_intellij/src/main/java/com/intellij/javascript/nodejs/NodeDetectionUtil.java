package com.intellij.javascript.nodejs;

import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * Finds Node.js interpreters on this machine.
 */
public final class NodeDetectionUtil {
  private NodeDetectionUtil() {
  }

  /**
   * The first "node" executable ("node.exe" on Windows) in a folder of the PATH environment variable, or null.
   */
  @Nullable
  public static File findInterpreterInPath() {
    String path = System.getenv("PATH");
    if (StringUtil.isEmptyOrSpaces(path)) {
      return null;
    }
    String exeName = SystemInfo.isWindows ? "node.exe" : "node";
    for (String dir : path.split(File.pathSeparator)) {
      if (!dir.isEmpty()) {
        File file = new File(dir, exeName);
        if (file.isFile() && file.canExecute()) {
          return file;
        }
      }
    }
    return null;
  }
}
