// Stand-in for the host: the Rails generator dialogs (Ruby plug-in).
package org.jetbrains.plugins.ruby.rails.actions.generators;

import com.intellij.openapi.module.Module;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.rails.actions.generators.actions.SimpleGeneratorInputValidator;

public class GenerateDialogs {
  public abstract static class SimpleGenerateDialog {
    protected SimpleGenerateDialog(Module module, String title, SimpleGeneratorInputValidator validator) {
    }

    protected void initDialog(String title) {
    }

    protected void initDialog(String title, int rows) {
    }

    protected abstract @NotNull GeneratorPanel createGeneratorContent();
  }
}
