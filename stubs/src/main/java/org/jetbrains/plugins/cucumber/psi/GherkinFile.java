// Stand-in for the host: a Gherkin feature file (Cucumber plug-in).
package org.jetbrains.plugins.cucumber.psi;

import com.intellij.psi.PsiFile;

public interface GherkinFile extends PsiFile {
}
