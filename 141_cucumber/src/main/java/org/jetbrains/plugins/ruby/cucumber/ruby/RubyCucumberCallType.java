/*
 * Defines a Ruby call type, created per command name, that treats matching calls as Cucumber step
 * definitions. While stubs are indexed, each such call is recorded in RubyCucumberCallIndex under
 * the shared step key, and its argument is reduced to the step pattern text.
 */
package org.jetbrains.plugins.ruby.cucumber.ruby;

import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;
import org.jetbrains.plugins.ruby.ruby.lang.psi.basicTypes.stringLiterals.RRegexpLiteral;
import org.jetbrains.plugins.ruby.ruby.lang.psi.expressions.RLiteral;
import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RCall;
import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RubyCallType;
import org.jetbrains.plugins.ruby.ruby.lang.psi.stubs.calls.RPossibleCallStub;

public class RubyCucumberCallType extends RubyCallType {

  public RubyCucumberCallType(@NotNull String commandName) {
    super(commandName, true);
  }

  @Override
  public void indexStub(RPossibleCallStub<? extends RCall> stub, IndexSink sink) {
    // Only the constant STEP is recorded, not the command name or the pattern, so a lookup in the
    // index cannot filter by keyword or by step text.
    sink.occurrence(RubyCucumberCallIndex.KEY, RubyCucumberCallTypeProvider.STEP);
  }

  public boolean isNeedEvaluatedArguments(){
    return true;
  }

  @Nullable
  public String evaluateArgument(@NotNull RPsiElement element) {
    // The search starts at element itself (the false argument) and returns the first literal it
    // finds. The regexp branch must be tested first, because any RRegexpLiteral found here is also
    // an RLiteral. Example: regexp content a\/b becomes a/b, any other literal returns its
    // content, and with no literal at all the raw source text is returned.
    final PsiElement regexpContainer = PsiTreeUtil.findChildOfAnyType(element, false, RLiteral.class);
    if (regexpContainer instanceof RRegexpLiteral) {
      final String result = ((RRegexpLiteral)regexpContainer).getContent();
      return result.replaceAll("\\\\/", "/");
    } else if (regexpContainer instanceof RLiteral) {
      return ((RLiteral)regexpContainer).getContent();
    }
    return element.getText();
  }
}
