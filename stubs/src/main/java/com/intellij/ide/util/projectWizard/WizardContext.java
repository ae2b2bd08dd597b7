// Stand-in for the host: what the new-project/module wizard knows so far.
package com.intellij.ide.util.projectWizard;

public class WizardContext {
}
