/*
 * Creates and recognises Cucumber run configurations for a caret location inside a Gherkin feature
 * file. Both entry points resolve the context's location, let the subclass decide through
 * isApplicable, and map the location to its feature file. setupConfigurationFromContext fills in a
 * new configuration in this order: module, name, working directory, preload servers, Cucumber
 * settings, and last the subclass extensions. isConfigurationFromContext accepts an existing
 * configuration only when it runs that same feature file as a single script and its name filter
 * equals the scenario at the caret.
 */
package org.jetbrains.plugins.ruby.cucumber.run;

import com.intellij.execution.Location;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.actions.RunConfigurationProducer;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.NullableLazyValue;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.cucumber.psi.GherkinFileType;
import org.jetbrains.plugins.cucumber.psi.GherkinPsiUtil;
import org.jetbrains.plugins.ruby.cucumber.CucumberUtil;
import org.jetbrains.plugins.ruby.rails.facet.RailsFacetUtil;
import org.jetbrains.plugins.ruby.rails.preload.PreLoadUtil;
import org.jetbrains.plugins.ruby.ruby.run.configuration.AbstractRubyRunConfigurationParams;
import org.jetbrains.plugins.ruby.ruby.run.configuration.AbstractRubyTestsRunConfigurationParams;
import org.jetbrains.plugins.ruby.ruby.sdk.jruby.JRubySdkUtil;
import org.jetbrains.plugins.ruby.testing.SupportedTestFramework;

public abstract class BaseCucumberRunConfigurationProducer
        extends RunConfigurationProducer<BaseCucumberRunConfiguration> {

  public BaseCucumberRunConfigurationProducer(final ConfigurationType configurationType) {
    super(configurationType);
  }

  /**
   * Subclass hooks: match the concrete configuration type, accept or reject a location, and add
   * their own settings after the shared ones.
   */
  protected abstract boolean isSameRunConfigurationType (RunConfiguration config);
  protected abstract void applyExtensionsToConfiguration(Location sourceLocation, RunConfiguration configuration);
  protected abstract boolean isApplicable(PsiElement element, Module module);

  @Override
  public boolean isConfigurationFromContext(BaseCucumberRunConfiguration configuration, ConfigurationContext context) {
    if (context == null) return false;

    final Location location = context.getLocation();
    if (location == null) return false;

    final PsiElement locationElement = location.getPsiElement();
    if (!isApplicable(locationElement, context.getModule())) return false;

    final VirtualFile vFile = location.getVirtualFile();

    // Null when the element is not inside a Gherkin file, which rules out every non-feature
    // location.
    final VirtualFile file = getFeatureFileBy(vFile, locationElement);
    if (file == null) return false;
    final String featurePath = file.getPath();

    // Lazy, so the scenario lookup runs only when the type and path checks below have passed.
    NullableLazyValue<String> featureNameFilter = new NullableLazyValue<String>() {
      @Override
      protected String compute() {
        return CucumberUtil.determineCurrentScenarioName(locationElement);
      }
    };

    if (configuration != null && isSameRunConfigurationType(configuration)) {
      // Folder-based configurations never match a caret location, even if the folder holds this
      // file.
      if (configuration.getTestType() != AbstractRubyTestsRunConfigurationParams.TestType.TEST_SCRIPT) {
        return false;
      }
      if (!featurePath.equals(configuration.getTestScriptPath())) {
        return false;
      }
      final String candidateFeatureElemFilter = configuration.getFeatureElementNameFilter();

      // With no scenario at the caret the filter is "", so only a configuration with an empty name
      // filter matches the whole file.
      final String filter = StringUtil.notNullize(featureNameFilter.getValue());
      if (candidateFeatureElemFilter.equals(filter)) {
        return true;
      }
      return false;
    }
    return false;
  }

  @Override
  protected boolean setupConfigurationFromContext(BaseCucumberRunConfiguration configuration,
                                                ConfigurationContext context,
                                                Ref sourceElement) {

    if (context == null) return false;

    final Location location = context.getLocation();
    if (location == null) return false;

    final PsiElement locationElement = location.getPsiElement();
    if (!isApplicable(locationElement, context.getModule())) return false;

    final Project project = location.getProject();

    final VirtualFile file = getFeatureFileBy(location.getVirtualFile(), locationElement);
    if (file == null) return false;
    // A feature file outside every module gets no configuration.
    final Module module = ModuleUtilCore.findModuleForFile(file, project);
    if (module == null) return false;

    configuration.setModule(module);
    final String scenarioName = CucumberUtil.determineCurrentScenarioName(locationElement);

    // The caret in scenario "Login" gives the name "Scenario: Login"; outside a scenario, the file
    // name such as "login.feature" is used.
    final String confName = scenarioName != null ? "Scenario: " + scenarioName : file.getName();
    configuration.setName(confName);

    setWorkingDirectory(file, configuration, project, module);

    PreLoadUtil.setPreloadServersIfRunning(module, SupportedTestFramework.CUCUMBER, configuration);

    initCucumberSpecificSettings(configuration, project, module, file, scenarioName);

    // Runs last so subclass extensions see and can override the shared settings.
    applyExtensionsToConfiguration(location, configuration);

    return true;
  }

  /**
   * Marks the configuration as a single-file run of the given feature file, sets preload servers
   * and the JRuby object space option, and sets the name filter only when a scenario name is
   * present. An empty or null name leaves any earlier filter as it was.
   */
  protected void initCucumberSpecificSettings(@NotNull final BaseCucumberRunConfiguration conf,
                                            @NotNull final Project project,
                                            @Nullable final Module module,
                                            @NotNull final VirtualFile file,
                                            @Nullable final String scenarioName) {
        conf.setTestType(AbstractRubyTestsRunConfigurationParams.TestType.TEST_SCRIPT);
        conf.setTestScriptPath(file.getPath());

        PreLoadUtil.setPreloadServersIfRunning(module, SupportedTestFramework.CUCUMBER, conf);

        JRubySdkUtil.enableObjectSpaceIfNotOverriddenByUser(conf);

        if (!StringUtil.isEmpty(scenarioName)) {
            conf.setFeatureElementNameFilter(scenarioName);
        }
    }

  @Nullable
  private static VirtualFile getFeatureFileBy(VirtualFile file, PsiElement locationElement) {
    if (GherkinPsiUtil.getGherkinFile(locationElement) == null || file == null) {
      return null;
    }

    // Checked only when Java assertions are enabled; otherwise any non-null file is returned.
    assert file.getFileType() == GherkinFileType.INSTANCE;

    return file;
  }

  /**
   * A working directory the user already set is kept. For a module with Rails support the Rails
   * application home directory is used. Otherwise the method looks for the nearest "features"
   * directory above the file within the project content and uses its parent. For example
   * /p/features/login/a.feature gives /p. If no such directory is found, or its parent lies
   * outside the content, the feature file's own folder is used.
   */
  public static void setWorkingDirectory(final VirtualFile file, final AbstractRubyRunConfigurationParams templateConfiguration,
                                         final Project project, final Module module) {
    if (!StringUtil.isEmptyOrSpaces(templateConfiguration.getWorkingDirectory())) {
      return;
    }

    final String dir;
    if (module == null || !RailsFacetUtil.hasRailsSupport(module)) {
      VirtualFile featuresFolder = null;
      VirtualFile parent = file.getParent();

      final ProjectFileIndex fileIndex = ProjectRootManager.getInstance(project).getFileIndex();

      // The upward search stops at the first directory outside the project content, so a
      // "features" folder above the content roots is never chosen.
      while (parent != null && fileIndex.isInContent(parent)) {
        if (parent.isDirectory() && parent.getName().equals("features")) {
          featuresFolder = parent;
          break;
        }

        parent = parent.getParent();
      }

      if (featuresFolder == null) {
        final VirtualFile parentDir = file.getParent();
        dir = parentDir != null ? parentDir.getPath() : null;
      }
      else {
        final VirtualFile parentForFeatures = featuresFolder.getParent();
        if (parentForFeatures != null && fileIndex.isInContent(parentForFeatures)) {
          dir = parentForFeatures.getPath();
        }
        else {
          final VirtualFile parentDir = file.getParent();
          dir = parentDir != null ? parentDir.getPath() : null;
        }
      }
    }
    else {
      dir = RailsFacetUtil.getRailsAppHomeDirPath(module);
    }

    // A null result leaves the working directory empty instead of clearing it.
    if (dir != null) {
      templateConfiguration.setWorkingDirectory(dir);
    }
  }

}
