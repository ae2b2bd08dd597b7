/*
 * Checks Ruby step definitions written as a call with a do block. It reports the regexp argument
 * when its number of capture groups does not fit the block's parameter count. Groups are counted
 * with a simple text pattern over the literal's source, not with a regex parser.
 */
package org.jetbrains.plugins.ruby.cucumber.inspections;

import com.intellij.codeInspection.ProblemsHolder;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.RBundle;
import org.jetbrains.plugins.ruby.cucumber.CucumberUtil;
import org.jetbrains.plugins.ruby.ruby.inspections.RubyInspectionVisitor;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPossibleCall;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;
import org.jetbrains.plugins.ruby.ruby.lang.psi.basicTypes.stringLiterals.RRegexpLiteral;
import org.jetbrains.plugins.ruby.ruby.lang.psi.iterators.RBlockVariables;
import org.jetbrains.plugins.ruby.ruby.lang.psi.iterators.RDoBlockCall;
import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RCall;

public class CucumberStepDefinitionParameterVisitor extends RubyInspectionVisitor {
  /**
   * Matches an opening parenthesis not followed by '?', then the shortest run up to the next ')'.
   * '(\d+)' counts and '(?:a|b)' does not; nested '((a)b)' is matched only once, as '((a)'.
   */
  public static final Pattern REGEX_GROUP_REGEX = Pattern.compile("\\([^?].*?\\)");

  public CucumberStepDefinitionParameterVisitor(@NotNull final ProblemsHolder holder) {
    super(holder);
  }

  public void visitRDoBlockCall(RDoBlockCall rDoBlockCall) {
    final RPossibleCall possibleCall = rDoBlockCall.getCall();
    if (possibleCall instanceof RCall) {
      final RCall call = ((RCall)possibleCall);
      if (CucumberUtil.isCucumberStepDefinition(call)) {
        final List<RPsiElement> arguments = call.getArguments();
        if (arguments.size() > 0) {
          final RPsiElement regexp = arguments.get(0);
          if (regexp != null && regexp instanceof RRegexpLiteral) {
            String regexpContent = regexp.getText();
            // Interpolated regexps are skipped, since their groups cannot be known from the source
            // text.
            if (regexpContent.contains("#{")) return;
            final Pattern pattern = REGEX_GROUP_REGEX;
            // Escaped \( and \) are removed first, so literal brackets in the step text are not
            // counted as groups.
            regexpContent = regexpContent.replaceAll("\\\\\\(", "").replaceAll("\\\\\\)", "");
            final Matcher matcher = pattern.matcher(regexpContent);
            int paramCount = 0;
            while (matcher.find()) {
              paramCount++;
            }
            final RBlockVariables rBlockVariables = rDoBlockCall.getBlock().getBlockVariables();
            // Having no block parameters is accepted only when the regexp has no groups.
            if (rBlockVariables == null) {
              if (paramCount != 0) {
                registerProblem(regexp, RBundle.message("inspection.step.definition.parameter.count.message"));
              }
            }
            else if (paramCount != rBlockVariables.getVariables().size() && paramCount+1 != rBlockVariables.getVariables().size()) {
              registerProblem(regexp, RBundle.message("inspection.step.definition.parameter.count.message"));
            }
          }
        }
      }
    }
  }
}
