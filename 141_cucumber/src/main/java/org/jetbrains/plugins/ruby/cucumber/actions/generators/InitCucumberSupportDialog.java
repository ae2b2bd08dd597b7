/*
 * Builds the dialog for running a Cucumber setup generator. It keeps the simple generate dialog's
 * construction and input validation, and changes only the content panel and the fixed argument
 * passed when the dialog is initialised.
 */
package org.jetbrains.plugins.ruby.cucumber.actions.generators;

import com.intellij.openapi.module.Module;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.rails.actions.generators.GenerateDialogs;
import org.jetbrains.plugins.ruby.rails.actions.generators.GeneratorPanel;
import org.jetbrains.plugins.ruby.rails.actions.generators.actions.SimpleGeneratorInputValidator;

public class InitCucumberSupportDialog extends GenerateDialogs.SimpleGenerateDialog {
    public InitCucumberSupportDialog(final Module module,
                                     final String title,
                                     final SimpleGeneratorInputValidator validator) {
        super(module, title, validator);
    }

    protected void initDialog(final String title) {
        // Calls the shared two-argument initDialog overload with 4; the superclass decides what
        // that argument controls.
        initDialog(title, 4);
    }

    @NotNull
    protected GeneratorPanel createGeneratorContent() {
        return new InitCucumberGeneratorPanel();
    }
}
