/*
 * Checks the compiler registered under the id "ajc": it compiles both AspectJ and Java files, and
 * its settings page reads from and writes to the project's ajc settings object, which the test
 * also edits directly. A second test covers the missing-SDK failure of the compiler self-check and
 * which files pass as an ajc jar.
 */
package com.intellij.lang.aspectj.build;

import com.intellij.compiler.impl.javaCompiler.BackendCompiler;
import com.intellij.lang.aspectj.AspectJFileType;
import com.intellij.lang.aspectj.build.config.AjBuildProcessParametersProvider;
import com.intellij.lang.aspectj.build.config.AjCompilerSettings;
import com.intellij.lang.aspectj.build.config.AjIdeaCompilerSettings;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** The "ajc" compiler choice: its file types, its settings page over the project's ajc settings, and the ajc checks. */
class AjIdeaCompilerTest {
  private final Project project = ProjectManager.getInstance().getDefaultProject();

  @Test
  void compilesJavaAndAspectJWithTheProjectsSettings() throws Exception {
    // the compiler the descriptor registers, as the build's compiler settings list them
    BackendCompiler compiler = BackendCompiler.EP_NAME.getExtensionList().stream().filter(c -> c.getId().equals("ajc")).findFirst().orElseThrow();
    assertInstanceOf(AjIdeaCompiler.class, compiler);
    assertEquals("ajc", compiler.getId());
    assertTrue(compiler.getCompilableFileTypes().contains(AspectJFileType.INSTANCE));
    assertTrue(compiler.getCompilableFileTypes().contains(StdFileTypes.JAVA));

    AjCompilerSettings settings = AjIdeaCompilerSettings.getSettings(project);
    settings.ajcPath = "/opt/aspectj/lib/aspectjtools.jar";
    settings.cmdLineParams = "-1.8";
    Configurable configurable = compiler.createConfigurable();
    configurable.createComponent();
    // reset copies the settings into the page, so right after it isModified is false.
    configurable.reset();
    assertFalse(configurable.isModified());

    // The change is made to the settings, not to the page, yet the page counts as modified, so
    // isModified compares against the live settings.
    settings.delegateToJavac = !settings.delegateToJavac;
    assertTrue(configurable.isModified());
    // Worked case: reset loads "-1.8" into the page, the settings then switch to "-showWeaveInfo",
    // and apply copies the page's "-1.8" back over them.
    configurable.reset();
    settings.cmdLineParams = "-showWeaveInfo";
    configurable.apply();
    assertEquals("-1.8", settings.cmdLineParams, "apply writes the page back into the settings");
  }

  @Test
  void theTestRunNeedsAJdkAndTheJarMustHoldAjc(@TempDir Path tmp) throws Exception {
    // The SDK check fails before the jar name or the parameters matter.
    IllegalArgumentException noJdk = assertThrows(IllegalArgumentException.class, () -> AjIdeaCompiler.testCompiler(project, "aspectjtools.jar", ""));
    assertEquals("The project has no Java SDK to run ajc with", noJdk.getMessage());

    String ajcJar = new File(org.aspectj.tools.ajc.Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    assertTrue(AjBuildProcessParametersProvider.checkCompilerJar(ajcJar));
    // A .jar file holding just "x" is rejected, and so is a path that does not exist.
    assertFalse(AjBuildProcessParametersProvider.checkCompilerJar(Files.writeString(tmp.resolve("notes.jar"), "x").toString()));
    assertFalse(AjBuildProcessParametersProvider.checkCompilerJar(tmp.resolve("missing.jar").toString()));
  }
}
