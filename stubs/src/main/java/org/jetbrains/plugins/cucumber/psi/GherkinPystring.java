// Stand-in for the host: a doc string (""" ... """) under a Gherkin step.
package org.jetbrains.plugins.cucumber.psi;

public interface GherkinPystring extends GherkinPsiElement {
}
