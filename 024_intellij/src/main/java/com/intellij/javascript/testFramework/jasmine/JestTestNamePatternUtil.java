package com.intellij.javascript.testFramework.jasmine;

import com.intellij.javascript.testFramework.util.JSTestNamePattern;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.ecma6.ES6TaggedTemplateExpression;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Names of tests made by Jest's {@code each}, whose placeholders are filled from the table's rows at run time. */
public final class JestTestNamePatternUtil {
  /** The printf-style placeholders of an array table; {@code %%} is a plain percent sign. */
  private static final Pattern ARRAY_PLACEHOLDER = Pattern.compile("%[psdifjo#%]");
  /** The {@code $column} (or {@code $column.path}) placeholders of a tagged-template table. */
  private static final Pattern TEMPLATE_PLACEHOLDER = Pattern.compile("\\$[A-Za-z_$][\\w$]*(?:\\.[A-Za-z_$][\\w$]*)*");

  private JestTestNamePatternUtil() {
  }

  /**
   * The pattern of {@code name}, given to the {@code each} call {@code call} (e.g. {@code test.each(table)(name, fn)}):
   * each placeholder is a piece known only at run time, the rest is literal.
   */
  public static @NotNull JSTestNamePattern parseEachPattern(@NotNull JSCallExpression call, @NotNull String name) {
    boolean templateTable = call.getMethodExpression() instanceof ES6TaggedTemplateExpression;
    Matcher matcher = (templateTable ? TEMPLATE_PLACEHOLDER : ARRAY_PLACEHOLDER).matcher(name);
    List<JSTestNamePattern.Range> ranges = new ArrayList<>();
    int start = 0;
    while (matcher.find()) {
      ranges.add(new JSTestNamePattern.Literal(name.substring(start, matcher.start())));
      String placeholder = matcher.group();
      ranges.add("%%".equals(placeholder) ? new JSTestNamePattern.Literal("%") : JSTestNamePattern.anyRange(placeholder));
      start = matcher.end();
    }
    ranges.add(new JSTestNamePattern.Literal(name.substring(start)));
    return JSTestNamePattern.normalizeAndCreate(ranges);
  }
}
