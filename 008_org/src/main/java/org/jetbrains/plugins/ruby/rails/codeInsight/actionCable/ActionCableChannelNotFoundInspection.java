/*
 * Flags Action Cable channel names in client JavaScript that resolve to no channel, and offers to
 * create that channel. The visitor walks only files under the channel client directory and looks
 * at each literal's references. For every Action Cable reference whose resolve returns null, it
 * registers a problem on that reference's own text range. The quick fix gets the name with any
 * trailing Channel removed and passes it to the Rails channel generator dialog.
 */
package org.jetbrains.plugins.ruby.rails.codeInsight.actionCable;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.RBundle;
import org.jetbrains.plugins.ruby.rails.RailsUtil;
import org.jetbrains.plugins.ruby.rails.actions.generators.actions.special.GenerateChannelAction;

public class ActionCableChannelNotFoundInspection extends JSInspection {
  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder, final LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitJSFile(JSFile file) {
        // Files outside the channel client directory are not walked, so no literal in them is
        // checked.
        if (!RailsUtil.isUnderChannelClientDirectory(file)) {
          return;
        }
        super.visitJSFile(file);
      }

      @Override
      public void visitJSLiteralExpression(final JSLiteralExpression node) {
        for (PsiReference ref : node.getReferences()) {
          if (!(ref instanceof ActionCableReference)) {
            continue;
          }
          final PsiElement resolve = ref.resolve();
          if (resolve != null) {
            continue;
          }
          // The name is cut from the literal's text by the reference's range, and then a
          // case-sensitive Channel suffix is dropped: AppearanceChannel becomes Appearance, while
          // Appearance and appearancechannel stay as they are.
          String rangeInElement = ref.getRangeInElement().substring(node.getText());
          if (rangeInElement.endsWith("Channel")) {
            rangeInElement = rangeInElement.substring(0, rangeInElement.length() - "Channel".length());
          }
          final CreateChannelQuickFix fix = new CreateChannelQuickFix(rangeInElement);
          holder.registerProblem(node,
                                 ref.getRangeInElement(),
                                 RBundle.message("rails.action.cable.undefined.channel.inspection.text"),
                                 fix);
        }
      }
    };
  }

  @Override
  public boolean isSuppressedFor(@NotNull PsiElement element) {
    // Mirrors the check in visitJSFile: problems on elements outside the channel client directory
    // are suppressed.
    return !RailsUtil.isUnderChannelClientDirectory(element.getContainingFile());
  }

  private static class CreateChannelQuickFix implements LocalQuickFix {
    private String myChannnelName;

    public CreateChannelQuickFix(String channelName) {
      myChannnelName = channelName;
    }

    @Nls
    @NotNull
    @Override
    public String getName() {
      return RBundle.message("rails.action.cable.undefined.channel.inspection.qfix.name");
    }

    @Nls
    @NotNull
    @Override
    public String getFamilyName() {
      return RBundle.message("rails.action.cable");
    }

    /**
     * Runs outside a write action, because applyFix only opens the generator dialog.
     */
    @Override
    public boolean startInWriteAction() {
      return false;
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      final Module module = ModuleUtilCore.findModuleForPsiElement(descriptor.getPsiElement());
      // Without a module the dialog is not opened, so the fix does nothing.
      if (module == null) {
        return;
      }
      final GenerateChannelAction action = new GenerateChannelAction("channel", myChannnelName);
      action.invokeDialog(module, null);
    }
  }
}
