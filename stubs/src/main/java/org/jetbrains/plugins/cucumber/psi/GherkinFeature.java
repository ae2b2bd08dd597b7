// Stand-in for the host: a Gherkin feature (Cucumber plug-in).
package org.jetbrains.plugins.cucumber.psi;

public interface GherkinFeature extends GherkinPsiElement {
}
