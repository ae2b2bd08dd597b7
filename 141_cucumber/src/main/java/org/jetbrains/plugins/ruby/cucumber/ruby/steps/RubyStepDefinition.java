/*
 * Reads and rewrites the Cucumber pattern of a Ruby step definition call, and lists the parameters
 * of the block attached to it. The pattern is taken from the first evaluated argument of a call
 * whose command is a step keyword, converted for Java regex use, and cached in myPattern.
 * setCucumberRegex writes a new regexp literal into the Ruby source and clears that cache, so the
 * next read derives the pattern again from the edited call.
 */
package org.jetbrains.plugins.ruby.cucumber.ruby.steps;

import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.cucumber.psi.i18n.JsonGherkinKeywordProvider;
import org.jetbrains.plugins.cucumber.steps.AbstractStepDefinition;
import org.jetbrains.plugins.ruby.cucumber.CucumberUtil;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RubyElementFactory;
import org.jetbrains.plugins.ruby.ruby.lang.psi.basicTypes.stringLiterals.RRegexpLiteral;
import org.jetbrains.plugins.ruby.ruby.lang.psi.expressions.RListOfExpressions;
import org.jetbrains.plugins.ruby.ruby.lang.psi.iterators.RBlockCall;
import org.jetbrains.plugins.ruby.ruby.lang.psi.iterators.RBlockVariables;
import org.jetbrains.plugins.ruby.ruby.lang.psi.iterators.RCodeBlock;
import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RCall;
import org.jetbrains.plugins.ruby.ruby.lang.psi.variables.RIdentifier;

public class RubyStepDefinition extends AbstractStepDefinition {

  /**
   * Cached converted pattern. Null means either not yet computed or no pattern found, so a call
   * without a pattern is evaluated again on every request.
   */
  private String myPattern;

  public RubyStepDefinition(final PsiElement element) {
    super(element);
  }

  @Override
  public List<String> getVariableNames() {
    PsiElement definitionElement = getElement();
    if (definitionElement != null) {
      // Parameters exist only when the element's parent is a block call; for a step like Given
      // /(\d+) items/ do |count| the result is ["count"].
      if (definitionElement.getParent() instanceof RBlockCall) {
        RCodeBlock block = ((RBlockCall)definitionElement.getParent()).getBlock();
        RBlockVariables blockVars = block.getBlockVariables();
        if (blockVars != null) {
          List<String> result = new ArrayList<String>();
          for (RIdentifier identifier : blockVars.getVariables()) {
            result.add(identifier.getText());
          }
          return result;
        }
      }
    }

    return Collections.emptyList();
  }

  @Nullable
  protected String getCucumberRegexFromElement(PsiElement element) {
    RCall call = CucumberUtil.getStepCall(element);
    if (call == null) return null;
    // The step call is looked up before the cache check, so an element that is no longer a step
    // call yields null even when a pattern is cached.
    if (myPattern == null) {
      String result = null;
      String command = call.getCommand();
      if (JsonGherkinKeywordProvider.getKeywordProvider().isStepKeyword(command)) {
        List<String> args = call.getEvaluatedCallArguments();
        if (args.size() >= 1) {
          result = args.get(0);
          // These replacements adapt Ruby regex syntax, where \h means a hex digit: an argument
          // a\/b\h+ becomes a/b[0-9a-fA-F]+.
          result = result.replaceAll("\\\\/", "/");
          result = result.replaceAll("\\\\h", "[0-9a-fA-F]");
          result = result.replaceAll("\\\\H", "[^0-9a-fA-F]");
        }
      }
      // A null result is stored as well, which leaves the cache empty.
      myPattern = result;
    }
    return myPattern;
  }

  public void setCucumberRegex(@NotNull String newValue) {
    RCall call = CucumberUtil.getStepCall(getElement());
    if (call != null) {
      RListOfExpressions arguments = (RListOfExpressions)PsiTreeUtil.getChildOfType(call, RListOfExpressions.class);
      RRegexpLiteral regex = (RRegexpLiteral)PsiTreeUtil.getChildOfType(arguments, RRegexpLiteral.class);

      // Slashes are escaped because the literal is delimited by slashes: "a/b" becomes the source
      // text /a\/b/.
      String escapedNewValue = newValue.replaceAll("/", "\\\\/");

      PsiElement newString = RubyElementFactory.createElementFromText(call, "/" + escapedNewValue + "/");

      // The source changes only when the argument list holds a regexp literal; for any other
      // argument nothing is replaced and the cache is left as it was.
      if (regex != null) {
        regex.replace(newString);
        // Clearing the cache makes the next getCucumberRegexFromElement read the edited literal.
        myPattern = null;
      }
    }
  }
}
