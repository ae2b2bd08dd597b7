package com.intellij.lang.javascript.linter;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.lang.annotation.ProblemGroup;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.Function;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The fixes offered with a linter problem: the standard edit-settings and edit-config entries (each
 * on unless turned off) and any other fixes of the problem.
 */
public class JSLinterStandardFixes {
  private boolean myShowEditSettings = true;
  private boolean myEditConfig = true;
  private List<IntentionAction> myOtherFixes = Collections.emptyList();
  private Function<JSLinterErrorBase, ProblemGroup> myProblemGroup;

  public @NotNull JSLinterStandardFixes setShowEditSettings(boolean showEditSettings) {
    myShowEditSettings = showEditSettings;
    return this;
  }

  public @NotNull JSLinterStandardFixes setEditConfig(boolean editConfig) {
    myEditConfig = editConfig;
    return this;
  }

  public @NotNull JSLinterStandardFixes setOtherFixes(@NotNull List<? extends IntentionAction> otherFixes) {
    myOtherFixes = new ArrayList<>(otherFixes);
    return this;
  }

  /** Groups a problem's annotation with others of its kind (e.g. by rule); null when problems are not grouped. */
  public @Nullable Function<JSLinterErrorBase, ProblemGroup> getProblemGroup() {
    return myProblemGroup;
  }

  public @NotNull JSLinterStandardFixes setProblemGroup(@Nullable Function<JSLinterErrorBase, ProblemGroup> problemGroup) {
    myProblemGroup = problemGroup;
    return this;
  }

  /** The other fixes, then the edit-settings fix and the fix opening the config file (when there is one), each if turned on. */
  public @NotNull List<IntentionAction> createList(@Nullable VirtualFile configFile, @NotNull UntypedJSLinterConfigurable configurable) {
    List<IntentionAction> fixes = new ArrayList<>(myOtherFixes);
    if (myShowEditSettings) {
      fixes.add(new EditSettingsFix(configurable));
    }
    if (myEditConfig && configFile != null) {
      fixes.add(new EditConfigFix(configFile));
    }
    return fixes;
  }

  /** The fixes of one problem: the same list, since none of the standard fixes depends on the problem. */
  public @NotNull List<IntentionAction> createListForError(@Nullable VirtualFile configFile,
                                                           @NotNull UntypedJSLinterConfigurable configurable,
                                                           @NotNull JSLinterErrorBase error) {
    return createList(configFile, configurable);
  }

  private abstract static class StandardFix implements IntentionAction {
    @Override
    public @NotNull String getFamilyName() {
      return getText();
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
      return true;
    }

    @Override
    public boolean startInWriteAction() {
      return false;
    }
  }

  private static final class EditSettingsFix extends StandardFix {
    private final UntypedJSLinterConfigurable myConfigurable;

    private EditSettingsFix(@NotNull UntypedJSLinterConfigurable configurable) {
      myConfigurable = configurable;
    }

    @Override
    public @NotNull String getText() {
      return myConfigurable.getDisplayName() + ": edit settings";
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) {
      myConfigurable.showEditDialog();
    }
  }

  private static final class EditConfigFix extends StandardFix {
    private final VirtualFile myConfigFile;

    private EditConfigFix(@NotNull VirtualFile configFile) {
      myConfigFile = configFile;
    }

    @Override
    public @NotNull String getText() {
      return "Edit " + myConfigFile.getName();
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) {
      if (myConfigFile.isValid()) {
        new OpenFileDescriptor(project, myConfigFile).navigate(true);
      }
    }
  }
}
