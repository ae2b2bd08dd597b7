package com.intellij.plugins.watcher.problems;

import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.OpenFileHyperlinkInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.plugins.watcher.TaskRunnerImpl;
import com.intellij.plugins.watcher.model.TaskOptions;
import com.intellij.tools.FilterInfo;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds problems in a watcher's tool output with one of its output filters: a regular expression in which the
 * macros $FILE_PATH$, $LINE$, $COLUMN$ and $MESSAGE$ stand for the parts of a problem line.
 */
public final class TaskProblemFinder {
  private static final String[] MACROS = {"$FILE_PATH$", "$LINE$", "$COLUMN$", "$MESSAGE$"};
  private static final String[] GROUPS = {"path", "line", "column", "message"};
  private static final String[] PATTERNS = {"(?<path>(?:[A-Za-z]:)?[^:\\n]+?)", "(?<line>\\d+)", "(?<column>\\d+)", "(?<message>.*)"};

  private final Pattern myPattern;

  public TaskProblemFinder(@Nullable String regExp, @NotNull FwOutputSettings outputSettings) {
    // FwOutputSettings holds no settings yet: every filter reads the output the same way.
    myPattern = compile(StringUtil.notNullize(regExp));
  }

  @Nullable
  private static Pattern compile(@NotNull String regExp) {
    if (StringUtil.isEmptyOrSpaces(regExp)) return null;
    StringBuilder result = new StringBuilder();
    int i = 0;
    boolean[] used = new boolean[MACROS.length];
    outer:
    while (i < regExp.length()) {
      for (int m = 0; m < MACROS.length; m++) {
        if (regExp.startsWith(MACROS[m], i)) {
          // A macro used twice matches its first occurrence only; the second is any text.
          result.append(used[m] ? ".*?" : PATTERNS[m]);
          used[m] = true;
          i += MACROS[m].length();
          continue outer;
        }
      }
      result.append(regExp.charAt(i++));
    }
    try {
      return Pattern.compile(result.toString());
    }
    catch (PatternSyntaxException e) {
      return null;
    }
  }

  /** The problem the line reports, or null when the filter does not match it. */
  @Nullable
  public TaskProblemDescription findProblem(@NotNull String line) {
    if (myPattern == null) return null;
    Matcher matcher = myPattern.matcher(line);
    if (!matcher.find()) return null;
    String path = group(matcher, 0);
    String message = group(matcher, 3);
    return new TaskProblemDescription(StringUtil.isEmptyOrSpaces(path) ? null : path.trim(), toInt(group(matcher, 1)),
                                      toInt(group(matcher, 2)), message == null ? line.trim() : message.trim());
  }

  @Nullable
  private static String group(@NotNull Matcher matcher, int macro) {
    try {
      return matcher.group(GROUPS[macro]);
    }
    catch (IllegalArgumentException e) {
      return null;
    }
  }

  private static int toInt(@Nullable String number) {
    return number == null ? 0 : StringUtil.parseInt(number, 0);
  }

  /** The problems that the output filters of the task find in the lines, each line read by the first filter matching it. */
  @NotNull
  public static List<TaskProblemDescription> findProblems(@NotNull List<String> lines, @NotNull TaskOptions taskOptions) {
    List<TaskProblemFinder> finders = new ArrayList<>();
    for (FilterInfo filterInfo : taskOptions.getOutputFilters()) {
      finders.add(new TaskProblemFinder(filterInfo.getRegExp(), taskOptions.getOutputSettings()));
    }
    List<TaskProblemDescription> problems = new ArrayList<>();
    for (String line : lines) {
      for (TaskProblemFinder finder : finders) {
        TaskProblemDescription problem = finder.findProblem(line);
        if (problem != null) {
          problems.add(problem);
          break;
        }
      }
    }
    return problems;
  }

  /** A console filter linking each problem line to the place it names in its file. */
  @NotNull
  public Filter getFilter(@NotNull final Project project, @Nullable final VirtualFile workingDir, @NotNull final VirtualFile file) {
    return new Filter() {
      @Nullable
      @Override
      public Result applyFilter(@NotNull String line, int entireLength) {
        TaskProblemDescription problem = findProblem(line);
        if (problem == null) return null;
        VirtualFile target = TaskRunnerImpl.findFile(problem, workingDir, file);
        if (target == null) return null;
        int start = entireLength - line.length();
        return new Result(start, entireLength,
                          new OpenFileHyperlinkInfo(project, target, Math.max(problem.getLine() - 1, 0), Math.max(problem.getColumn() - 1, 0)));
      }
    };
  }
}
