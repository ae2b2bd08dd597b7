// Stand-in for the host: a data table under a Gherkin step.
package org.jetbrains.plugins.cucumber.psi;

import org.jetbrains.annotations.Nullable;

public interface GherkinTable extends GherkinPsiElement {
  @Nullable GherkinTableRow getHeaderRow();
}
