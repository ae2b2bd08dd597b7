/*
 * Reports a Ruby step definition do-block call when CucumberUtil finds more than one step
 * definition matching it. This is the same size test that the gutter marker provider uses for its
 * duplicate icon.
 */
package org.jetbrains.plugins.ruby.cucumber.inspections;

import com.intellij.codeInspection.ProblemsHolder;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.cucumber.steps.AbstractStepDefinition;
import org.jetbrains.plugins.ruby.RBundle;
import org.jetbrains.plugins.ruby.cucumber.CucumberUtil;
import org.jetbrains.plugins.ruby.ruby.inspections.RubyInspectionVisitor;
import org.jetbrains.plugins.ruby.ruby.lang.psi.iterators.RDoBlockCall;
import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RCall;

public class CucumberStepDuplicatedVisitor extends RubyInspectionVisitor {
    public CucumberStepDuplicatedVisitor(@NotNull final ProblemsHolder holder) {
      super(holder);
    }

    public void visitRDoBlockCall(@NotNull final RDoBlockCall rDoBlockCall) {
      if (CucumberUtil.isCucumberStepDefinition(rDoBlockCall.getCall())) {
        final RCall call = (RCall) rDoBlockCall.getCall();
        final List<AbstractStepDefinition> stepDefinitionList =
            CucumberUtil.getSameStepDefinitionList(rDoBlockCall);
        final boolean duplicated = stepDefinitionList.size() > 1;
        if (duplicated) {
          // The warning is attached to the call's argument list rather than the whole block call.
          registerProblem(call.getCallArguments(), RBundle.message("inspection.duplicate.step.definition.message"));
        }
      }
    }
}
