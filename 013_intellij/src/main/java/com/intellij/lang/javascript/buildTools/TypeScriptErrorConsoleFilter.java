package com.intellij.lang.javascript.buildTools;

import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.OpenFileHyperlinkInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Links the errors the TypeScript compiler prints, "src/app.ts(12,5): error TS2322: ...", to their place in the file;
 * a relative path is taken from the working directory of the run.
 */
public class TypeScriptErrorConsoleFilter implements Filter {
  private static final Pattern ERROR_PATTERN = Pattern.compile("^\\s*(.+?)\\((\\d+),(\\d+)\\): error TS\\d+:");

  private final Project myProject;
  private final File myWorkingDirectory;

  public TypeScriptErrorConsoleFilter(@NotNull Project project, @Nullable File workingDirectory) {
    myProject = project;
    myWorkingDirectory = workingDirectory;
  }

  @Nullable
  @Override
  public Result applyFilter(@NotNull String line, int entireLength) {
    Matcher matcher = ERROR_PATTERN.matcher(line);
    if (!matcher.find()) {
      return null;
    }
    String path = matcher.group(1);
    File file = new File(path);
    if (!file.isAbsolute() && myWorkingDirectory != null) {
      file = new File(myWorkingDirectory, path);
    }
    VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByIoFile(file);
    if (virtualFile == null) {
      return null;
    }
    // The compiler counts lines and columns from 1, the link from 0.
    int lineNumber = Integer.parseInt(matcher.group(2)) - 1;
    int column = Integer.parseInt(matcher.group(3)) - 1;
    int lineStart = entireLength - line.length();
    return new Result(lineStart + matcher.start(1), lineStart + matcher.end(3) + 1,
                      new OpenFileHyperlinkInfo(myProject, virtualFile, lineNumber, column));
  }
}
