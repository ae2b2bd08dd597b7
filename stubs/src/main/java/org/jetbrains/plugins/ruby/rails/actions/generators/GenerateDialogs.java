// Stand-in for the host: the Rails generator dialogs (Ruby plug-in); the dialog runs its generator with its content's options on OK (never here: no dialog is shown).
package org.jetbrains.plugins.ruby.rails.actions.generators;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.ui.DialogWrapper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.rails.actions.generators.actions.SimpleGeneratorInputValidator;

public class GenerateDialogs {
  public abstract static class SimpleGenerateDialog extends DialogWrapper {
    private GeneratorPanel myContent;

    protected SimpleGenerateDialog(Module module, String title, SimpleGeneratorInputValidator validator) {
      super(module == null ? null : module.getProject());
    }

    protected void initDialog(String title) {
    }

    protected void initDialog(String title, int rows) {
    }

    protected abstract @NotNull GeneratorPanel createGeneratorContent();

    /** The dialog's content, created once. */
    public @NotNull GeneratorPanel getGeneratorContent() {
      if (myContent == null) myContent = createGeneratorContent();
      return myContent;
    }
  }
}
