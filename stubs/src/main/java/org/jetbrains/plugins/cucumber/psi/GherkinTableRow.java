// Stand-in for the host: a row of a Gherkin table.
package org.jetbrains.plugins.cucumber.psi;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface GherkinTableRow extends GherkinPsiElement {
  @NotNull List<GherkinTableCell> getPsiCells();
}
