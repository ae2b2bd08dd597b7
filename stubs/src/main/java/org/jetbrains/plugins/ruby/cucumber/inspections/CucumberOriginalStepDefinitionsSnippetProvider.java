// Stand-in for the host: in place of the cucumber gem's own snippet code (which the host runs and no registry here
// serves), a small replacement that writes a pending step definition whose pattern takes the step's numbers and quoted
// strings as groups (a slash escaped, as the Ruby regexp literal needs).
package org.jetbrains.plugins.ruby.cucumber.inspections;

import com.intellij.openapi.util.text.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CucumberOriginalStepDefinitionsSnippetProvider implements StepDefinitionsSnippetProvider {
  private static final Pattern ARGUMENT = Pattern.compile("\"[^\"]*\"|\\b\\d+(\\.\\d+)?\\b");

  /** Each number or quoted string a group and a block argument; a table or doc string the last argument. */
  @Override
  public String makeSnippet(String keyword, String stepName, MultilineArgClassStub multilineArg) {
    StringBuilder regexp = new StringBuilder();
    List<String> arguments = new ArrayList<>();
    Matcher matcher = ARGUMENT.matcher(stepName);
    int end = 0;
    while (matcher.find()) {
      regexp.append(StringUtil.escapeToRegexp(stepName.substring(end, matcher.start())));
      regexp.append(matcher.group().startsWith("\"") ? "\"([^\"]*)\"" : matcher.group(1) == null ? "(\\d+)" : "(\\d+\\.\\d+)");
      arguments.add("arg" + (arguments.size() + 1));
      end = matcher.end();
    }
    regexp.append(StringUtil.escapeToRegexp(stepName.substring(end)));
    String body = "  pending\n";
    if (multilineArg != null) {
      boolean table = multilineArg.myType == MultilineArgClassStub.Type.TABLE;
      arguments.add(table ? "table" : "string");
      // a table's text is the expression that lists its header's keys
      if (table) body = "  # " + multilineArg.myText + "\n" + body;
    }
    String block = arguments.isEmpty() ? "" : " |" + String.join(", ", arguments) + "|";
    return keyword + "(/^" + regexp.toString().replace("/", "\\/") + "$/) do" + block + "\n" + body + "end\n";
  }
}
