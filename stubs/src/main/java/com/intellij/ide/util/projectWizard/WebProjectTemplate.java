// Stand-in for the host: a web project generator offered as a template of the new-project wizard.
package com.intellij.ide.util.projectWizard;

import com.intellij.platform.WebProjectGenerator;

public abstract class WebProjectTemplate<T> extends WebProjectGenerator<T> {
}
