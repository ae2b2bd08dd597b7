/*
 * Decides inclusion for a TypeScript config that uses include glob patterns. The constructor
 * compiles the include globs twice, once into a regex for parent directory paths and once for full
 * file paths, both relative to the config directory. accept admits a file that passes these
 * patterns and the exclude check, appears in the config's explicit file list, or lies under the
 * type roots or types directories.
 */
package com.intellij.lang.typescript.tsconfig.checkers;

import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptConfigPatternInclude extends TypeScriptConfigIncludeBase {
  @Nullable
  private final Pattern myIncludeDirectoriesRegPattern;
  @Nullable
  private final Pattern myIncludeFilesRegPattern;
  @NotNull
  private final Collection<String> myPatterns;
  private final Collection<VirtualFile> myFiles;

  public TypeScriptConfigPatternInclude(@NotNull TypeScriptConfig config) {
    super(config);
    myPatterns = config.getIncludePatterns();
    myIncludeDirectoriesRegPattern = computeIncludeDirectoriesRegPattern(myPatterns, myConfigDirectory);
    myIncludeFilesRegPattern = computeIncludeFilesRegPattern(myPatterns, myConfigDirectory);
    myFiles = config.getFileList();
  }

  @Nullable
  private static Pattern computeIncludeFilesRegPattern(@NotNull Collection<String> includedPatterns, @NotNull VirtualFile configDirectory) {
    // No include patterns yields null; with both regexes null isIncludedFile rejects everything,
    // leaving only the file list and type roots.
    if (includedPatterns.isEmpty()) {
      return null;
    }
    final String wildcard = TypeScriptConfigUtil
      .getRegularExpressionForGlobPattern(includedPatterns, configDirectory, TypeScriptConfigUtil.WildCardType.FILES);
    // If the glob conversion returns null, createPattern also returns null.
    return createPattern(wildcard, configDirectory);
  }
  @Nullable
  private static Pattern computeIncludeDirectoriesRegPattern(@NotNull Collection<String> includedPatterns, @NotNull VirtualFile configDirectory) {
    if (includedPatterns.isEmpty()) {
      return null;
    }
    final String wildcard = TypeScriptConfigUtil
      .getRegularExpressionForGlobPattern(includedPatterns, configDirectory, TypeScriptConfigUtil.WildCardType.DIRECTORIES);
    return createPattern(wildcard, configDirectory);
  }

  @Override
  public boolean accept(@NotNull VirtualFile file) {
    // The exclude check applies only to the pattern branch; a file in the file list or under the
    // type roots is accepted even if it matches an exclude glob.
    return isIncludedFile(file, true) || myFiles.contains(file) || isIncludeTypesFile(file);
  }

  public boolean isIncludedFile(@NotNull VirtualFile file, boolean checkExclude) {
    final String filePath = file.getPath();
    final VirtualFile parent = file.getParent();
    // A file with no parent has no directory path to test.
    if (parent == null) {
      return false;
    }
    boolean skipCheckExclude = !checkExclude;
    // A null canonical path fails the directory check below.
    String directoryPath = parent.getCanonicalPath();

    if (myIncludeDirectoriesRegPattern != null) {
      // When a directory regex exists the parent's canonical path must match it first; a file
      // regex, if present, must then match the full path.
      if (directoryPath == null || !checkPattern(directoryPath, myIncludeDirectoriesRegPattern)) {
        return false;
      }
      if (myIncludeFilesRegPattern != null) {
        return checkPattern(filePath, myIncludeFilesRegPattern) && (skipCheckExclude || !isExcludedFile(file));
      }
      // A directory match alone suffices when there is no file regex.
      return skipCheckExclude || !isExcludedFile(file);
    }
    else if (myIncludeFilesRegPattern != null) {
      return checkPattern(filePath, myIncludeFilesRegPattern) && (skipCheckExclude || !isExcludedFile(file));
    }
    return false;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // super.equals covers the shared settings; the compiled regexes derive from myPatterns and the
    // config directory, so comparing the glob strings is enough.
    if (!super.equals(o)) return false;

    TypeScriptConfigPatternInclude include = (TypeScriptConfigPatternInclude)o;

    if (!myPatterns.equals(include.myPatterns)) return false;
    if (!myFiles.equals(include.myFiles)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + myPatterns.hashCode();
    result = 31 * result + myFiles.hashCode();
    return result;
  }
}
