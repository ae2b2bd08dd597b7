/*
 * Drives WebBundlerConfigManager and WebBundlerConfigurable through minimal subclasses. The
 * manager keeps its settings in its own configuration field and never finds an evaluation context,
 * and the page edits that manager. The configuration helper builds settings with a given path and
 * mode. The first test applies settings and reads back how the manager normalized them. The second
 * loads the stored settings into the page with reset, then applies them.
 */
package com.intellij.lang.javascript.buildTools.bundler;

import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

/** The settings of a web bundler: how the manager settles the mode and path it is given, and what the settings page accepts. */
class WebBundlerSettingsTest {
  private final Project project = ProjectManager.getInstance().getDefaultProject();

  private static final class Manager extends WebBundlerConfigManager {
    /**
     * The stored settings; the second test changes them directly before calling reset.
     */
    final WebBundlerConfiguration configuration = new WebBundlerConfiguration();

    Manager(Project project) {
      super(project);
    }

    @Override
    public @NotNull String getBundlerId() {
      return "webpack-like";
    }

    @Override
    protected @NotNull WebBundlerConfiguration getConfiguration() {
      return configuration;
    }

    @Override
    protected @NotNull Optional<WebBundlerConfigEvaluationContext> computeConfigEvaluationContext(@NotNull PsiElement element,
                                                                                                  @NotNull VirtualFile directory,
                                                                                                  boolean preferGlobalConfig) {
      // No element ever gets an evaluation context, so no config is found through one.
      return Optional.empty();
    }
  }

  private static final class Page extends WebBundlerConfigurable {
    private final Manager manager;

    Page(Project project, Manager manager) {
      super(project);
      this.manager = manager;
    }

    @Override
    public @NotNull WebBundlerConfigManager getConfigManager() {
      return manager;
    }

    @Override
    public @NotNull WebBundlerConfiguration createConfiguration() {
      return new WebBundlerConfiguration();
    }

    @Override
    public @NotNull String getId() {
      return "settings.webpack-like";
    }

    @Override
    public String getDisplayName() {
      return "Webpack-like";
    }
  }

  private static WebBundlerConfiguration configuration(String path, WebBundlerConfigurationMode mode) {
    WebBundlerConfiguration configuration = new WebBundlerConfiguration();
    configuration.setPath(path);
    configuration.setMode(mode);
    return configuration;
  }

  @Test
  void aPathMakesTheModeManualAndNoPathMakesItAutomatic() {
    Manager manager = new Manager(project);
    // With no mode given, a path makes the mode manual; the surrounding spaces are trimmed and
    // backslashes become forward slashes.
    manager.applySettings(configuration("  C:\\app\\webpack.config.js ", null), false);
    assertEquals(WebBundlerConfigurationMode.MANUAL, manager.getConfigurationMode());
    assertEquals("C:/app/webpack.config.js", manager.getGlobalConfigPath());

    // A blank path overrides the requested manual mode and leaves the path empty.
    manager.applySettings(configuration("   ", WebBundlerConfigurationMode.MANUAL), false);
    assertEquals(WebBundlerConfigurationMode.AUTO, manager.getConfigurationMode());
    assertEquals("", manager.getGlobalConfigPath());

    long count = manager.getModificationCount();
    manager.applySettings(configuration(null, WebBundlerConfigurationMode.DISABLED), false);
    // Applying a change raises the modification count.
    assertTrue(manager.getModificationCount() > count);
    // a disabled bundler resolves nothing
    assertTrue(manager.resolveConfig(null).isEmpty());
  }

  @Test
  void thePageShowsTheStoredSettingsAndRefusesAManualModeWithoutAFile() {
    Manager manager = new Manager(project);
    manager.applySettings(configuration("/app/webpack.config.js", null), false);
    Page page = new Page(project, manager);
    // reset loads the stored settings, so the page starts unmodified.
    page.reset();
    assertFalse(page.isModified());

    manager.configuration.setPath(null);
    manager.configuration.setMode(WebBundlerConfigurationMode.MANUAL);
    // Manual mode with no path is loaded as stored and then refused on apply.
    page.reset();
    ConfigurationException e = assertThrows(ConfigurationException.class, page::apply);
    assertEquals("Specify the configuration file or choose another mode", e.getMessage());
  }
}
