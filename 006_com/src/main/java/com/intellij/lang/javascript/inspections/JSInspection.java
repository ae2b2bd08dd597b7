package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import org.jetbrains.annotations.NotNull;

/**
 * The base of the JavaScript inspections: each builds its visitor for one run over a file.
 */
public abstract class JSInspection extends LocalInspectionTool {
  private static final String SUFFIX = "Inspection";
  /** Whether the current run is the editor's on-the-fly one rather than a batch run. */
  protected boolean myOnTheFly;

  /** The short name of an inspection class: its simple name without the "Inspection" ending. */
  public static @NotNull String calcShortNameFromClass(@NotNull Class<?> inspectionClass) {
    String name = inspectionClass.getSimpleName();
    return name.endsWith(SUFFIX) ? name.substring(0, name.length() - SUFFIX.length()) : name;
  }

  /** An options panel with one checkbox bound to the named boolean field; the hint is its tooltip. */
  protected javax.swing.JComponent createSingleCheckboxOptionsPanelWithHint(@NotNull String label, @NotNull String hint, @NotNull String property) {
    com.intellij.codeInspection.ui.SingleCheckboxOptionsPanel panel = new com.intellij.codeInspection.ui.SingleCheckboxOptionsPanel(label, this, property);
    panel.setToolTipText(hint);
    return panel;
  }

  protected abstract @NotNull PsiElementVisitor createVisitor(@NotNull ProblemsHolder holder, @NotNull LocalInspectionToolSession session);

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    myOnTheFly = isOnTheFly;
    return createVisitor(holder, new LocalInspectionToolSession(holder.getFile()));
  }
}
