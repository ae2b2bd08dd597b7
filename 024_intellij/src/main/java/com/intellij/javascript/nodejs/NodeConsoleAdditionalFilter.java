package com.intellij.javascript.nodejs;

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
 * Links file locations that Node.js tools print inside a line, "see src/index.js:12:5 for details", beside the stack
 * frames {@link NodeStackTraceFilter} links; a relative path is taken from the working directory of the run.
 */
public class NodeConsoleAdditionalFilter implements Filter {
  private static final Pattern LOCATION_PATTERN = Pattern.compile("([^\\s:()'\"]+\\.[A-Za-z]+):(\\d+)(?::(\\d+))?");

  private final Project myProject;
  private final File myWorkingDirectory;

  public NodeConsoleAdditionalFilter(@NotNull Project project) {
    this(project, null);
  }

  public NodeConsoleAdditionalFilter(@NotNull Project project, @Nullable File workingDirectory) {
    myProject = project;
    myWorkingDirectory = workingDirectory;
  }

  @Nullable
  @Override
  public Result applyFilter(@NotNull String line, int entireLength) {
    Matcher matcher = LOCATION_PATTERN.matcher(line);
    while (matcher.find()) {
      String path = matcher.group(1);
      File file = new File(path);
      if (!file.isAbsolute()) {
        if (myWorkingDirectory == null) continue;
        file = new File(myWorkingDirectory, path);
      }
      VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByIoFile(file);
      if (virtualFile == null) continue;
      // Node.js counts lines and columns from 1, the link from 0.
      int lineNumber = Integer.parseInt(matcher.group(2)) - 1;
      int column = matcher.group(3) != null ? Integer.parseInt(matcher.group(3)) - 1 : 0;
      int lineStart = entireLength - line.length();
      return new Result(lineStart + matcher.start(), lineStart + matcher.end(),
                        new OpenFileHyperlinkInfo(myProject, virtualFile, lineNumber, column));
    }
    return null;
  }
}
