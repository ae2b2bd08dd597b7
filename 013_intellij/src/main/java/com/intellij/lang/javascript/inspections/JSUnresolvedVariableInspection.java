/*
 * Reports references that cannot be resolved, and two user options change how each one is reported
 * before it is passed on. A JSReferenceInspectionVisitor walks the file and calls the overriding
 * reportUnresolvedVariableError for each unresolved name. That method either drops the problem or
 * raises its severity, then hands it to reportUnresolvedRefProblem. The two public boolean fields
 * are bound by name to the checkboxes in the options panel.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.ui.MultipleCheckboxOptionsPanel;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.validation.JSReferenceInspectionProblemReporterAdapter;
import com.intellij.lang.javascript.validation.JSReferenceInspectionVisitor;
import com.intellij.psi.PsiElement;

import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSUnresolvedVariableInspection extends JSInspection {
  public boolean myStrictlyCheckGlobalDefinitions = false;
  public boolean myStrictlyCheckProperties = true;
  public static final String SHORT_NAME = calcShortNameFromClass(JSUnresolvedVariableInspection.class);

  @NotNull
  @Override
  public String getDisplayName() {
    return JSBundle.message("js.unresolved.variable.inspection.name");
  }

  @NotNull
  @Override
  public HighlightDisplayLevel getDefaultLevel() {
    return HighlightDisplayLevel.WEAK_WARNING;
  }

  @Override
  public JComponent createOptionsPanel() {
    MultipleCheckboxOptionsPanel result = new MultipleCheckboxOptionsPanel(this);

    // The string argument must equal the field's name exactly, since it names the field the
    // checkbox reads and writes, so renaming a field means updating this string too.
    result.addCheckbox(JSBundle.message("javascript.strictly.check.global.vars"), "myStrictlyCheckGlobalDefinitions");
    result.addCheckbox(JSBundle.message("javascript.strictly.check.object.properties"), "myStrictlyCheckProperties");

    return result;
  }

  @NotNull
  @Override
  protected JSElementVisitor createVisitor(ProblemsHolder holder, LocalInspectionToolSession session) {
    JSReferenceInspectionVisitor visitor = new JSReferenceInspectionVisitor(new JSReferenceInspectionProblemReporterAdapter(holder) {
      @Override
      public void reportUnresolvedVariableError(@NotNull PsiElement referenceNameElement,
                                                @Nullable final ProblemHighlightType problemHighlightType,
                                                @NotNull final String message,
                                                @Nullable final List<LocalQuickFix> quickFixes) {
        // With property checking off, only names that are their parent's first child get through.
        // A bare `foo` is still reported, but `foo` in `a.foo` follows its qualifier and is
        // silently dropped.
        if (!myStrictlyCheckProperties) {
          final PsiElement parent = referenceNameElement.getParent();

          if (!parent.getFirstChild().equals(referenceNameElement)) {
            return; // interested in only unqualified names
          }
        }

        ProblemHighlightType highLightType = problemHighlightType;
        // This runs independently of the check above, which may already have returned. In strict
        // global mode an unqualified reference is raised to ERROR whatever highlight type was
        // passed in, while qualified references keep the incoming type, which may be null.
        if (myStrictlyCheckGlobalDefinitions) {
          PsiElement parent = referenceNameElement.getParent();
          if (parent instanceof JSReferenceExpression && ((JSReferenceExpression)parent).getQualifier() == null) {
            highLightType = ProblemHighlightType.ERROR;
          }
        }

        reportUnresolvedRefProblem(highLightType, quickFixes, referenceNameElement, message);
      }
    });
    return visitor;
  }
}
