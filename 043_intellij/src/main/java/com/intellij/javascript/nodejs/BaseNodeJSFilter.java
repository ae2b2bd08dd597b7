/*
 * Turns console lines that look like Node.js stack frames or "path:line:column" references into
 * hyperlinks that open that file at that position. applyFilter takes the first pattern that
 * matches and resolves capture group 1 as a local file, falling back to the overridable
 * findVirtualFile. It converts the 1-based line and column to 0-based values for
 * OpenFileHyperlinkInfo. It shifts the match offsets by entireLength minus the line length so the
 * link lands at the right place in the whole output.
 */
package com.intellij.javascript.nodejs;

import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.OpenFileHyperlinkInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ArrayUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.io.LocalFileFinder;

public class BaseNodeJSFilter implements Filter {
  private static final Pattern[] BASIC_PATTERNS = {
    Pattern.compile("^\\s*at\\s+(.*):(\\d*):(\\d*)$")
  };
  /**
   * Order matters because the first pattern that matches wins. For "    at foo (/a/b.js:10:5)" the
   * basic pattern fails, since the line ends with ")", and the second pattern matches with file
   * "/a/b.js". The last pattern has only two groups, file and line.
   */
  private static final Pattern[] ALL_PATTERNS = ArrayUtil.mergeArrays(BASIC_PATTERNS,
                                                                      Pattern.compile("^\\s*at.*\\((.*):(\\d*):(\\d*)\\)$"),
                                                                      Pattern.compile("^\\s*at.+?\\(.+?\\((.*):(\\d*):(\\d*)\\)\\)$"),
                                                                      Pattern.compile("^(.*):(\\d+):(\\d+)(?:\\s.*)?$"),
                                                                      Pattern.compile("^(.*):(\\d+)(?:\\s.*)?$"));
  private final Project myProject;
  private final boolean myUseOnlyBasicPatterns;

  public BaseNodeJSFilter(@NotNull Project project) {
    this(project, false);
  }

  public BaseNodeJSFilter(@NotNull final Project project, boolean useOnlyBasicPatterns) {
    myProject = project;
    myUseOnlyBasicPatterns = useOnlyBasicPatterns;
  }

  @Nullable
  private Matcher findMatcher(String line) {
    // The trailing bare "path:line" forms are tried only when the filter is not restricted to the
    // basic pattern.
    for (Pattern pattern : myUseOnlyBasicPatterns ? BASIC_PATTERNS : ALL_PATTERNS) {
      final Matcher matcher = pattern.matcher(line);
      if (matcher.find()) {
        return matcher;
      }
    }
    return null;
  }

  public Result applyFilter(final String outLine, final int entireLength) {
    Matcher matcher = findMatcher(outLine);
    if (matcher != null) {
      final String fileName = matcher.group(1);
      VirtualFile file = LocalFileFinder.findFile(fileName);
      if (file == null) {
        file = findVirtualFile(fileName);
      }
      if (file != null) {

        final int line = Integer.parseInt(matcher.group(2)) - 1;

        // groupCount comes from the pattern, not the text: it is 3 for every pattern but the last,
        // so a "path:line" match gets column 0.
        final boolean hasColumnInfo = matcher.groupCount() >= 3;
        final int column = hasColumnInfo ? Integer.parseInt(matcher.group(3)) - 1 : 0;

        // The link covers the text from the file name to the end of the last group. For example,
        // with entireLength 130 and a 30-character line, the line starts at offset 100.
        final int start = matcher.start(1);
        final int end = matcher.end(matcher.groupCount());
        return new Result(entireLength - outLine.length() + start, entireLength - outLine.length() + end,
                          new OpenFileHyperlinkInfo(myProject, file, line, column));
      }
    }
    return null;
  }

  /**
   * Subclass hook for names LocalFileFinder cannot resolve; returning null means no link is
   * produced.
   */
  protected VirtualFile findVirtualFile(@NotNull String fileName) {
    return null;
  }
}
