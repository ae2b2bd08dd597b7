/*
 * Checks the Create React App generator found among the new-project step extensions. It covers the
 * generator's name and project path validation, and how the wizard's version field and TypeScript
 * checkbox become command-line arguments. It also checks the checkbox on the generator's own
 * panel, and that a failed start leaves neither a generation nor an external package update marked
 * as running in the project.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.filters.Filter;
import com.intellij.ide.util.projectWizard.AbstractNewProjectStep;
import com.intellij.ide.util.projectWizard.ModuleNameLocationSettings;
import com.intellij.ide.util.projectWizard.SettingsStep;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.packageJson.PackageJsonDependenciesExternalUpdateManager;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.lang.javascript.boilerplate.NpmPackageProjectGenerator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.platform.WebProjectGenerator;
import com.intellij.ui.TextFieldWithHistory;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.ui.components.JBCheckBox;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.JComponent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The Create React App project generator as the descriptor registers it with the new-project wizard. */
class NodeReactCreateAppTest {
  /**
   * findExtensionOrFail fails the test when no registered generator has this class.
   */
  private static ReactCreateAppProjectGenerator generator() {
    return AbstractNewProjectStep.EP_NAME.findExtensionOrFail(ReactCreateAppProjectGenerator.class);
  }

  @Test
  void theProjectFolderMustBeAValidNpmPackageName() {
    ReactCreateAppProjectGenerator generator = generator();
    assertEquals("React App", generator.getName());
    // /Work/Projects/my-app passes even though its parent folders contain capitals, so only the
    // last segment is judged. MyApp in the next path is rejected for its capitals.
    assertNull(generator.validateProjectPath("/Work/Projects/my-app"));
    assertEquals("Package name cannot contain capital letters", generator.validateProjectPath("/work/projects/MyApp"));
  }

  @Test
  void theWizardFieldsBecomeTheArgumentsOfCreateReactApp() {
    ReactCreateAppProjectGenerator generator = generator();
    WebProjectGenerator.GeneratorPeer<NpmPackageProjectGenerator.Settings> peer = generator.createPeer();
    List<JComponent> fields = new ArrayList<>();
    // This SettingsStep collects each field and component the peer adds, in order, so the version
    // text field and TypeScript checkbox can be picked out by class.
    peer.buildUI(new SettingsStep() {
      @Override public ModuleNameLocationSettings getModuleNameLocationSettings() { return null; }
      @Override public void addSettingsField(@NotNull String label, @NotNull JComponent field) { fields.add(field); }
      @Override public void addSettingsComponent(@NotNull JComponent component) { fields.add(component); }
    });
    // The first TextFieldWithHistory and the first JBCheckBox added are taken as the version field
    // and the TypeScript option.
    TextFieldWithHistory version = (TextFieldWithHistory)fields.stream().filter(f -> f instanceof TextFieldWithHistory).findFirst().orElseThrow();
    JBCheckBox typescript = (JBCheckBox)fields.stream().filter(f -> f instanceof JBCheckBox).findFirst().orElseThrow();

    // a blank version adds no flag: only the project location is passed
    version.setText("  ");
    // generatorArgs gets null for its first two parameters, so the result here comes from the
    // settings the peer returns.
    assertArrayEquals(new String[]{"."}, generator.generatorArgs(null, null, peer.getSettings()));

    // a package of unknown version takes the template form of the TypeScript flag
    version.setText("1.0");
    typescript.setSelected(true);
    // The version follows --scripts-version and the TypeScript choice becomes --template
    // typescript, both placed after the location.
    assertArrayEquals(new String[]{".", "--scripts-version", "1.0", "--template", "typescript"},
                      generator.generatorArgs(null, null, peer.getSettings()));
  }

  @Test
  void theGeneratorsOwnPanelOffersTheTypeScriptOption() {
    // getComponent builds the peer's panel without a SettingsStep, and one of its direct children
    // must be a checkbox.
    JComponent panel = generator().createPeer().getComponent();
    assertTrue(List.of(panel.getComponents()).stream().anyMatch(c -> c instanceof JBCheckBox));
  }

  @Test
  void aGeneratorThatCannotStartLeavesNoGenerationRunning(@TempDir Path dir) {
    // Node is pointed at a path inside the temporary folder that the test never creates, and
    // generate must throw ExecutionException.
    Project project = ProjectManager.getInstance().openProject(dir);
    NodeJsLocalInterpreter node = new NodeJsLocalInterpreter(dir.resolve("no-node").toString());
    assertThrows(ExecutionException.class, () -> NpmPackageProjectGenerator.generate(
      node, new NodePackage(dir.toString()), p -> "cli.js", new LightVirtualFile("app"), dir.toFile(), project, null, new Filter[0]));
    // After the failure, neither the external package.json update flag nor the generating flag may
    // remain set for the project.
    assertFalse(PackageJsonDependenciesExternalUpdateManager.getInstance(project).isExternalUpdateRunning());
    assertFalse(NpmPackageProjectGenerator.isGenerating(project));
  }
}
