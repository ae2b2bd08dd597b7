/*
 * Checks that the Cucumber run configuration producer, as found in the plug-in descriptor
 * registry, fills a configuration from a feature file's location and that the configuration's
 * check rejects missing files. The helper `producer` finds the registered producer,
 * `configuration` makes a fresh configuration of its type, and `context` or a hand-built context
 * supplies the feature file. Each test then calls `setupConfigurationFromContext` before reading
 * or checking the configuration. The first two tests work on real files in a temporary folder
 * opened as a project. The last builds the project, module, file index and files in memory, so
 * paths and module lookup are fixed by the test itself.
 */
package org.jetbrains.plugins.ruby.cucumber.run;

import com.intellij.execution.Location;
import com.intellij.execution.PsiLocation;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.cucumber.psi.GherkinFile;
import org.jetbrains.plugins.cucumber.psi.GherkinFileType;
import org.jetbrains.plugins.ruby.ruby.run.configuration.AbstractRubyTestsRunConfigurationParams.TestType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** A Cucumber run configuration made from a feature file, as the registered type and producer make it. */
class CucumberRunConfigurationProducerTest {
  /**
   * Builds an in-memory file whose path is the parent's path, then "/", then the name, with an
   * empty prefix for a root. So file("p", null, true) has path "/p" and login.feature under
   * features under it has "/p/features/login.feature". Only non-directories report the Gherkin
   * file type.
   */
  private static VirtualFile file(String name, VirtualFile parent, boolean directory) {
    return new VirtualFile() {
      @Override public @NotNull String getName() { return name; }
      @Override public @NotNull String getPath() { return (parent == null ? "" : parent.getPath()) + "/" + name; }
      @Override public VirtualFile getParent() { return parent; }
      @Override public boolean isDirectory() { return directory; }
      @Override public FileType getFileType() { return directory ? null : GherkinFileType.INSTANCE; }
    };
  }

  /**
   * Scans the runConfigurationProducer extensions for the entry naming this producer class and has
   * the registry build it, so the test uses the instance the descriptor declares. If no entry
   * matches, orElseThrow fails the test.
   */
  private static CucumberRunConfigurationProducer producer() {
    return (CucumberRunConfigurationProducer)PluginDescriptorRegistry.getInstance()
      .getExtensions("com.intellij.runConfigurationProducer").stream()
      .filter(r -> CucumberRunConfigurationProducer.class.getName().equals(r.getClassName()))
      .map(PluginDescriptorRegistry.getInstance()::getInstance).findFirst().orElseThrow();
  }

  /**
   * Uses the first factory of the producer's own configuration type to make a template
   * configuration for the project, so it starts with no script, module or working directory set.
   */
  private static CucumberRunConfiguration configuration(CucumberRunConfigurationProducer producer, Project project) {
    return (CucumberRunConfiguration)producer.getConfigurationType().getConfigurationFactories()[0].createTemplateConfiguration(project);
  }

  /**
   * Resolves the on-disk feature file through the local file system and wraps it in Gherkin PSI
   * that reports that file and project. The context's location is built from that PSI element, so
   * the producer sees a location inside a feature file.
   */
  private static ConfigurationContext context(Path feature, Project project) {
    VirtualFile file = LocalFileSystem.getInstance().findFileByIoFile(feature.toFile());
    // the Gherkin plug-in's PSI of the file (its parser is not here)
    GherkinFile gherkin = new GherkinFile() {
      @Override public VirtualFile getVirtualFile() { return file; }
      @Override public @NotNull Project getProject() { return project; }
    };
    return new ConfigurationContext() {
      @Override public Location getLocation() { return PsiLocation.fromPsiElement(gherkin); }
    };
  }

  @Test
  void aFeatureFileOnDiskGetsAConfigurationOfItsModuleWhoseCheckRefusesTheFileOnceItIsGone(@TempDir Path dir) throws Exception {
    // Files.writeString returns the path it wrote, so feature is shop/features/login.feature under
    // the temporary folder, and shop becomes the project root below.
    Path feature = Files.writeString(Files.createDirectories(dir.resolve("shop/features")).resolve("login.feature"), "Feature: Login\n");
    Project project = ProjectManager.getInstance().openProject(dir.resolve("shop"));
    CucumberRunConfigurationProducer producer = producer();
    CucumberRunConfiguration configuration = configuration(producer, project);

    // Setup has to succeed before anything else is read. The expected module is the project's
    // first module, the script path is the virtual file's path, and the working directory is the
    // project's base path.
    assertTrue(producer.setupConfigurationFromContext(configuration, context(feature, project), new Ref<>()));
    assertSame(ModuleManager.getInstance(project).getModules()[0], configuration.getModule());
    assertEquals(LocalFileSystem.getInstance().findFileByIoFile(feature.toFile()).getPath(), configuration.getTestScriptPath());
    assertEquals(project.getBasePath(), configuration.getWorkingDirectory());
    // The file is removed only after setup, so the check has to look at the disk when it runs
    // rather than trust what setup saw. The error carries the message key as its text.
    Files.delete(feature);
    RuntimeConfigurationException error = assertThrows(RuntimeConfigurationException.class, configuration::checkConfiguration);
    assertEquals("cucumber.run.configuration.test.script.not.exists", error.getMessage());
  }

  @Test
  void inARailsAppTheCheckPassesWithTheGeneratedCucumberScriptAndNamesTheGeneratorWithout(@TempDir Path dir) throws Exception {
    // Lays out shop with config/environment.rb, features/login.feature and script/cucumber, each
    // created through its own directory chain before the project is opened on shop.
    Path app = dir.resolve("shop");
    Files.writeString(Files.createDirectories(app.resolve("config")).resolve("environment.rb"), "");
    Path feature = Files.writeString(Files.createDirectories(app.resolve("features")).resolve("login.feature"), "Feature: Login\n");
    Path script = Files.writeString(Files.createDirectories(app.resolve("script")).resolve("cucumber"), "#!/usr/bin/env ruby\n");
    Project project = ProjectManager.getInstance().openProject(app);
    CucumberRunConfigurationProducer producer = producer();
    // with the interpreter the user picked (the stand-ins keep no SDK)
    CucumberRunConfiguration configuration = new CucumberRunConfiguration(project, producer.getConfigurationType().getConfigurationFactories()[0]) {
      @Override public Sdk getSdk() { return () -> "ruby-3.2"; }
    };
    assertTrue(producer.setupConfigurationFromContext(configuration, context(feature, project), new Ref<>()));
    // Passing here means the check throws nothing while script/cucumber exists.
    configuration.checkConfiguration();

    // With script/cucumber gone, the same check now fails with the message key that names the
    // generator, and the feature file itself is still present.
    Files.delete(script);
    RuntimeConfigurationException error = assertThrows(RuntimeConfigurationException.class, configuration::checkConfiguration);
    assertEquals("cucumber.run.configuration.test.no.rails.cucumber.scrip.error.run.generator", error.getMessage());
  }

  @Test
  void aFeatureFileGetsAConfigurationThatRunsItFromAboveItsFeaturesFolder() {
    // The root "p" has the path "/p", so the feature file's path is "/p/features/login.feature".
    // That path is both inside the content test below and the expected script path.
    VirtualFile root = file("p", null, true);
    VirtualFile feature = file("login.feature", file("features", root, true), false);
    // Every service lookup on this module yields null.
    Module module = new Module() {
      @Override public <T> T getService(@NotNull Class<T> serviceClass) { return null; }
    };
    // Service lookups go through the registry at project level, so whatever
    // registerServiceInstance puts in for this project is what the producer gets back.
    Project project = new Project() {
      @Override public <T> T getService(@NotNull Class<T> serviceClass) {
        return PluginDescriptorRegistry.getInstance().getService(this, serviceClass, "project");
      }
    };
    // The file index counts any path starting with "/p" as content and maps every file to the one
    // module above.
    PluginDescriptorRegistry.getInstance().registerServiceInstance(project, ProjectRootManager.class, new ProjectRootManager() {
      @Override public @NotNull ProjectFileIndex getFileIndex() {
        return new ProjectFileIndex() {
          @Override public boolean isInContent(@NotNull VirtualFile file) { return file.getPath().startsWith("/p"); }
          @Override public Module getModuleForFile(@NotNull VirtualFile file) { return module; }
        };
      }
    });
    GherkinFile gherkin = new GherkinFile() { };
    // The location's PSI element sits in a Gherkin file, while the virtual file and project come
    // straight from the location rather than from that PSI.
    PsiElement element = new PsiElement() {
      @Override public PsiFile getContainingFile() { return gherkin; }
    };
    ConfigurationContext context = new ConfigurationContext() {
      @Override public Location getLocation() {
        return new Location<>() {
          @Override public PsiElement getPsiElement() { return element; }
          @Override public VirtualFile getVirtualFile() { return feature; }
          @Override public Project getProject() { return project; }
        };
      }
    };

    CucumberRunConfigurationProducer producer = producer();
    CucumberRunConfiguration configuration = configuration(producer, project);

    // The produced configuration is named after the file and runs it as a test script. Its working
    // directory is "/p", the folder above features, not the features folder itself.
    assertTrue(producer.setupConfigurationFromContext(configuration, context, new Ref<>()));
    assertEquals("login.feature", configuration.getName());
    assertEquals(TestType.TEST_SCRIPT, configuration.getTestType());
    assertEquals("/p/features/login.feature", configuration.getTestScriptPath());
    assertEquals("/p", configuration.getWorkingDirectory());
    // The configuration that was just produced is recognised as coming from this context. Adding a
    // scenario name filter makes the same context no longer match it.
    assertTrue(producer.isConfigurationFromContext(configuration, context));
    configuration.setFeatureElementNameFilter("Log in");
    assertFalse(producer.isConfigurationFromContext(configuration, context), "a configuration of one scenario is another one");
  }
}
