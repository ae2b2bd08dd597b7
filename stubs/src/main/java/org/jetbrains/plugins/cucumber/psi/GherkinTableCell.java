// Stand-in for the host: a cell of a Gherkin table.
package org.jetbrains.plugins.cucumber.psi;

import org.jetbrains.annotations.Nullable;

public interface GherkinTableCell extends GherkinPsiElement {
  @Nullable String getName();
}
