/*
 * Path-shortening helper: getLocationWithEllipsis does the length budgeting and appendMaxRightPath
 * chooses which trailing directories are kept.
 */
package com.intellij.lang.javascript.documentation;

import com.intellij.openapi.vfs.VfsUtil;
import org.jetbrains.annotations.NotNull;

public final class JSDocSimpleInfoPrinter {
  /**
   * Shortens a file path to at most maxLength characters: the first directory, ".../", the trailing
   * whole directories that fit, then the file name; only the file name when no room is left.
   */
  public static @NotNull String getLocationWithEllipsis(@NotNull String filePath, int maxLength) {
    String fileName = VfsUtil.extractFileName(filePath);
    if (fileName == null) return filePath;
    // 4 is the length of ".../"; if the name plus that marker cannot fit, only the bare name is
    // returned.
    if (fileName.length() + 4 >= maxLength) return fileName;
    if (maxLength >= filePath.length()) return filePath;

    int acceptableSymbolCount = maxLength - fileName.length() - 4;
    int leftPartEnd = filePath.indexOf("/");
    // Skips a leading slash so the kept first part is, for example, "/home/" rather than just "/".
    if (leftPartEnd == 0) leftPartEnd = filePath.indexOf("/", 1);
    int startPartSymbolCount = leftPartEnd + 1;
    if (startPartSymbolCount > acceptableSymbolCount) return fileName;

    int lastIndex = filePath.lastIndexOf("/");
    if (leftPartEnd >= lastIndex) return fileName;

    StringBuilder result = new StringBuilder();
    result.append(filePath, 0, leftPartEnd + 1).append(".../");
    // Example: "src/main/java/Foo.java" with max 21 gives a budget of 21-8-4=9; removing "src/"
    // leaves 5, so "java/" is appended, giving "src/.../java/Foo.java".
    appendMaxRightPath(filePath.substring(leftPartEnd + 1, lastIndex + 1), result, acceptableSymbolCount - startPartSymbolCount);
    result.append(fileName);
    return result.toString();
  }

  private static void appendMaxRightPath(@NotNull String subPathWithoutFilename, @NotNull StringBuilder result, int maxLength) {
    if (maxLength <= 0 || subPathWithoutFilename.isEmpty()) return;
    // From the caller, this value equals filePath.length() - maxLength + 4, which is always
    // positive there, so only a tail of the directories is appended.
    int startOffset = subPathWithoutFilename.length() - maxLength;
    if (startOffset > 0 && subPathWithoutFilename.charAt(startOffset - 1) == '/') {
      result.append(subPathWithoutFilename.substring(startOffset));
    }
    else if (startOffset > 0) {
      String partOfPathToTrim = subPathWithoutFilename.substring(startOffset);
      // The tail starts in the middle of a name, so everything up to its first slash is dropped;
      // only whole directories remain, possibly none.
      int toCropIndex = partOfPathToTrim.indexOf("/");
      if (toCropIndex >= 0 && partOfPathToTrim.length() > toCropIndex + 1) {
        result.append(partOfPathToTrim.substring(toCropIndex + 1));
      }
    }
  }
}
