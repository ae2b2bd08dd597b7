/*
 * Builds a new CucumberStepDefinitionParameterVisitor for each inspection pass; the visitor
 * reports into the holder it is given.
 */
package org.jetbrains.plugins.ruby.cucumber.inspections;

import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

/**
 * Runs {@link CucumberStepDefinitionParameterVisitor} over Ruby step definition files.
 */
public class CucumberStepDefinitionParameterInspection extends LocalInspectionTool {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    // isOnTheFly is not passed on, so editor and batch runs behave alike.
    return new CucumberStepDefinitionParameterVisitor(holder);
  }
}
