/*
 * Checks the JavaScript entry of the new-project wizard as the language wizard extension point
 * holds it. The first test covers its name and ordinal, confirms it stays disabled in a default
 * WizardContext, and checks that the step it creates for a parent language step takes over that
 * parent's context and property graph. The second test puts React-like and plain web templates
 * into the new-project step extension point and expects collectReactGenerators to keep only the
 * React-like ones, sorted by their order value.
 */
package com.intellij.lang.javascript;

import com.intellij.ide.util.projectWizard.AbstractNewProjectStep;
import com.intellij.ide.util.projectWizard.WebProjectTemplate;
import com.intellij.ide.util.projectWizard.WizardContext;
import com.intellij.ide.wizard.LanguageNewProjectWizard;
import com.intellij.ide.wizard.NewProjectWizardLanguageStep;
import com.intellij.ide.wizard.NewProjectWizardStep;
import com.intellij.lang.javascript.boilerplate.JSNewProjectModuleBuildersKt;
import com.intellij.lang.javascript.frameworks.react.ReactLikeProjectGenerator;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.observable.properties.PropertyGraph;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.dsl.builder.Panel;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The JavaScript language of the new-project wizard as the descriptor joins it. */
class EditingWizardTest {
  @Test
  void theJavaScriptWizardJoinsTheNewProjectWizardAndIsOfferedOnlyInTheFullIde() {
    // findExtensionOrFail throws when no such extension is registered, so a failure here points at
    // the registration rather than at the wizard.
    LanguageNewProjectWizard wizard = LanguageNewProjectWizard.EP_NAME.findExtensionOrFail(JavascriptNewProjectWizard.class);
    assertEquals("JavaScript", wizard.getName());
    assertEquals(300, wizard.getOrdinal());
    // the host here is no full edition of the IDE
    assertFalse(wizard.isEnabled(new WizardContext()));

    WizardContext context = new WizardContext(true);
    PropertyGraph graph = new PropertyGraph();
    // Only getContext and getPropertyGraph matter to the assertions below; the name, the path and
    // the empty UI and project setup only satisfy the abstract step.
    NewProjectWizardLanguageStep parent = new NewProjectWizardLanguageStep() {
      @Override public @NotNull String getName() { return "demo"; }
      @Override public @NotNull String getPath() { return "/work"; }
      @Override public @NotNull WizardContext getContext() { return context; }
      @Override public @NotNull PropertyGraph getPropertyGraph() { return graph; }
      @Override public void setupUI(@NotNull Panel builder) { }
      @Override public void setupProject(@NotNull Project project) { }
    };
    NewProjectWizardStep step = wizard.createStep(parent);
    assertInstanceOf(JavascriptNewProjectWizard.Step.class, step);
    // These are identity checks: the created step must reuse the parent's objects, not build its
    // own context or graph.
    assertSame(context, step.getContext());
    assertSame(graph, step.getPropertyGraph());
  }

  /**
   * createPeer throws, so collecting generators must never ask a template for its peer.
   */
  private static class Template extends WebProjectTemplate<Object> {
    @Override public void generateProject(@NotNull Project project, @NotNull VirtualFile baseDir, @NotNull Object settings, @NotNull Module module) { }
    @Override public @NotNull GeneratorPeer<Object> createPeer() { throw new UnsupportedOperationException(); }
  }

  private static final class ReactLikeTemplate extends Template implements ReactLikeProjectGenerator {
    private final int myOrder;
    ReactLikeTemplate(int order) { myOrder = order; }
    @Override public int order() { return myOrder; }
  }

  @Test
  void onlyReactLikeTemplatesAreCollectedInAscendingOrder() {
    ReactLikeTemplate second = new ReactLikeTemplate(20);
    ReactLikeTemplate first = new ReactLikeTemplate(10);
    // Registration order is 20, plain, 10, yet the expected list is [10, 20] without the plain
    // template, so the result is filtered by type and sorted by order rather than taken in
    // registration order.
    AbstractNewProjectStep.EP_NAME.getPoint().registerExtension(second);
    AbstractNewProjectStep.EP_NAME.getPoint().registerExtension(new Template());
    AbstractNewProjectStep.EP_NAME.getPoint().registerExtension(first);
    assertEquals(List.of(first, second), JSNewProjectModuleBuildersKt.collectReactGenerators());
  }
}
