/*
 * Defines a Spring Boot run configuration. Most settings sit in one private bean that
 * XmlSerializer reads and writes, and environment variables sit in a separate map that
 * EnvironmentVariablesComponent handles. checkConfiguration runs in a set order: main-class checks
 * that fail hard first, then JRE, working directory and extension checks, then warnings for blank
 * override names and an unusable update policy. getState turns the configuration into a
 * SpringBootCommandLineState with a console scoped to the module. createAdditionalTabComponents
 * adds an endpoints tab to a started process when lifecycle management is on for it.
 */
package com.intellij.spring.boot.run;

import com.intellij.diagnostic.logging.LogConfigurationPanel;
import com.intellij.diagnostic.logging.LogConsoleManagerBase;
import com.intellij.execution.CommonJavaRunConfigurationParameters;
import com.intellij.execution.ExecutionBundle;
import com.intellij.execution.Executor;
import com.intellij.execution.ExternalizablePath;
import com.intellij.execution.JavaExecutionUtil;
import com.intellij.execution.JavaRunConfigurationExtensionManager;
import com.intellij.execution.RunConfigurationExtension;
import com.intellij.execution.SingleClassConfiguration;
import com.intellij.execution.configuration.EnvironmentVariablesComponent;
import com.intellij.execution.configurations.AdditionalTabComponentManager;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.JavaCommandLineState;
import com.intellij.execution.configurations.JavaRunConfigurationModule;
import com.intellij.execution.configurations.ModuleBasedConfiguration;
import com.intellij.execution.configurations.RefactoringListenerProvider;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.configurations.RuntimeConfigurationWarning;
import com.intellij.execution.filters.TextConsoleBuilderFactory;
import com.intellij.execution.junit.RefactoringListeners;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.util.JavaParametersUtil;
import com.intellij.execution.util.ProgramParametersUtil;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.options.SettingsEditorGroup;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import com.intellij.spring.boot.application.SpringBootApplicationUtil;
import com.intellij.spring.boot.run.editor.SpringBootApplicationRunConfigurationEditor;
import com.intellij.spring.boot.run.lifecycle.SpringBootApplicationLifecycleManager;
import com.intellij.spring.boot.run.lifecycle.tabs.SpringBootApplicationEndpointsTab;
import com.intellij.spring.boot.run.update.SpringBootApplicationUpdatePolicy;
import com.intellij.util.xmlb.SkipDefaultValuesSerializationFilters;
import com.intellij.util.xmlb.XmlSerializer;
import com.intellij.util.xmlb.annotations.XCollection;

import icons.SpringBootRunIcons;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpringBootApplicationRunConfiguration extends ModuleBasedConfiguration<JavaRunConfigurationModule>
  implements SpringBootApplicationRunConfigurationBase, SingleClassConfiguration, CommonJavaRunConfigurationParameters, RefactoringListenerProvider {
  /**
   * Shared by every instance; on write it leaves out bean fields that still equal their default,
   * so the XML holds only changed settings.
   */
  private static final SkipDefaultValuesSerializationFilters SERIALIZATION_FILTERS = new SkipDefaultValuesSerializationFilters();

  /**
   * Holds each persisted setting except the environment variables; accessors below read and assign
   * its fields with no conversion, except for the working directory and the update policy.
   */
  private final SpringBootApplicationRunConfigurationBean myConfig = new SpringBootApplicationRunConfigurationBean();

  /**
   * Public fields so XmlSerializer binds them by name; renaming a field changes the stored option
   * name, and settings saved under the old name would not load.
   */
  private static class SpringBootApplicationRunConfigurationBean {
    public String SPRING_BOOT_MAIN_CLASS = "";
    public boolean DEBUG_MODE = false;
    public boolean ENABLE_LAUNCH_OPTIMIZATION = true;
    public boolean HIDE_BANNER = false;
    public boolean ENABLE_JMX_AGENT = true;
    /**
     * Still serialized and reachable only through the deprecated dashboard accessors.
     */
    @Deprecated public boolean SHOW_IN_DASHBOARD = false;
    public String ACTIVE_PROFILES = "";
    public String URL_PATH = "";
    public String VM_PARAMETERS = "";
    public String PROGRAM_PARAMETERS = "";
    public String WORKING_DIRECTORY = "";
    public boolean ALTERNATIVE_JRE_PATH_ENABLED;
    public String ALTERNATIVE_JRE_PATH = "";
    public boolean PASS_PARENT_ENVS = true;
    public boolean INCLUDE_PROVIDED_SCOPE = true;
    /**
     * Stores a policy id rather than the policy object; null means no frame-deactivation policy,
     * and getFrameDeactivationUpdatePolicy resolves the id on each call.
     */
    public String FRAME_DEACTIVATION_UPDATE_POLICY = null;

    /**
     * Each entry is written as an element under the additionalParameters property name.
     */
    @XCollection(propertyElementName = "additionalParameters")
    public List<SpringBootAdditionalParameter> ADDITIONAL_PARAMETERS = new ArrayList<>();
  }

  public SpringBootApplicationRunConfiguration(Project project, ConfigurationFactory factory, String name) {
    super(name, new JavaRunConfigurationModule(project, true), factory);
  }

  @Override
  public Collection<Module> getValidModules() {
    // Looks up the modules that hold the class named by the stored main-class string, so the
    // module choice follows that string.
    return JavaRunConfigurationModule.getModulesForClass(getProject(), getSpringBootMainClass());
  }

  @Override
  public String suggestedName() {
    // Only null returns no name; an empty string is still passed on to getPresentableClassName.
    if (myConfig.SPRING_BOOT_MAIN_CLASS == null) return null;

    return JavaExecutionUtil.getPresentableClassName(myConfig.SPRING_BOOT_MAIN_CLASS);
  }

  @Override
  @NotNull
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    final SettingsEditorGroup<SpringBootApplicationRunConfiguration> group = new SettingsEditorGroup<>();
    // Tab order: the main configuration tab first, then editors added by run configuration
    // extensions, then the logs tab.
    group.addEditor(ExecutionBundle.message("run.configuration.configuration.tab.title"), new SpringBootApplicationRunConfigurationEditor(getProject()));
    JavaRunConfigurationExtensionManager.getInstance().appendEditors(this, group);
    group.addEditor(ExecutionBundle.message("logs.tab.title"), new LogConfigurationPanel<>());
    return group;
  }

  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    final JavaRunConfigurationModule configurationModule = getConfigurationModule();
    // Resolves the stored class name within the configured module and returns the class that the
    // next two checks inspect.
    final PsiClass mainClass = configurationModule.checkModuleAndClassName(myConfig.SPRING_BOOT_MAIN_CLASS, "No Spring Boot application class specified");

    // Both class checks throw plain RuntimeConfigurationException, so they block the run, unlike
    // the warnings thrown further down.
    if (!SpringBootApplicationUtil.isSpringApplication(mainClass)) {
      throw new RuntimeConfigurationException("Not a valid Spring Boot application class");
    }
    if (!SpringBootApplicationUtil.hasMainMethod(mainClass)) {
      throw new RuntimeConfigurationException(ExecutionBundle.message("main.method.not.found.in.class.error.message", myConfig.SPRING_BOOT_MAIN_CLASS));
    }
    JavaParametersUtil.checkAlternativeJRE(this);
    ProgramParametersUtil.checkWorkingDirectoryExist(this, getProject(), null);
    JavaRunConfigurationExtensionManager.checkConfigurationIsValid(this);

    // Stops at the first blank name found; rows are counted from 1, so a blank name at index 0
    // reports "row 1". A name of only spaces counts as blank.
    final List<SpringBootAdditionalParameter> parameters = myConfig.ADDITIONAL_PARAMETERS;
    for (int i = 0; i < parameters.size(); i++) {
      final SpringBootAdditionalParameter parameter = parameters.get(i);
      if (StringUtil.isEmptyOrSpaces(parameter.getName())) {
        throw new RuntimeConfigurationWarning("Invalid override parameter name in row " + (i + 1));
      }
    }

    final SpringBootApplicationUpdatePolicy updatePolicy = getFrameDeactivationUpdatePolicy();
    // A null policy means none is set, so nothing is checked; a set policy must accept this
    // configuration or a warning is raised.
    if (updatePolicy != null && !updatePolicy.isAvailableForConfiguration(this)) {
      throw new RuntimeConfigurationWarning("'" + updatePolicy.getDescription() + "' not available on frame deactivation");
    }
  }

  @Override
  @Nullable
  public RunProfileState getState(@NotNull final Executor executor, @NotNull final ExecutionEnvironment environment) {
    final JavaCommandLineState state = new SpringBootCommandLineState(this, environment);
    final JavaRunConfigurationModule module = getConfigurationModule();
    // The console builder gets the module's search scope, which limits the search scope used for
    // the console output.
    state.setConsoleBuilder(TextConsoleBuilderFactory.getInstance().createBuilder(getProject(), module.getSearchScope()));
    return state;
  }

  @Override
  public void readExternal(@NotNull final Element element) throws InvalidDataException {
    // Reads in the reverse of nothing special but the same order as writeExternal: base state,
    // extension data, bean fields, then environment variables.
    super.readExternal(element);
    JavaRunConfigurationExtensionManager.getInstance().readExternal(this, element);
    // Fields absent from the element keep their bean defaults, which pairs with the writer
    // skipping default values.
    XmlSerializer.deserializeInto(myConfig, element);
    // Fills the existing map returned by getEnvs, so myEnvs must already exist; its field
    // initializer runs before any read.
    EnvironmentVariablesComponent.readExternal(element, getEnvs());
  }

  @Override
  public void writeExternal(@NotNull final Element element) throws WriteExternalException {
    super.writeExternal(element);
    JavaRunConfigurationExtensionManager.getInstance().writeExternal(this, element);
    // Applies the shared filters, so a field equal to its bean default is left out of the element.
    XmlSerializer.serializeInto(myConfig, element, SERIALIZATION_FILTERS);
    EnvironmentVariablesComponent.writeExternal(element, getEnvs());
  }

  @Override
  public RefactoringElementListener getRefactoringElementListener(PsiElement element) {
    // The accessor lets the class-or-package listener read and update this configuration's main
    // class when the class or its package is refactored.
    final RefactoringElementListener listener =
      RefactoringListeners.getClassOrPackageListener(element, new RefactoringListeners.SingleClassConfigurationAccessor(this));
    // Run configuration extensions may wrap the listener, so they also see the refactoring.
    return RunConfigurationExtension.wrapRefactoringElementListener(element, this, listener);
  }

  @Override
  public void setMainClass(@Nullable final PsiClass psiClass) {
    final JavaRunConfigurationModule configurationModule = getConfigurationModule();
    // Captures the module before setModule replaces it, so the earlier module can be passed to
    // restoreOriginalModule.
    final Module originalModule = configurationModule.getModule();
    // Uses the runtime qualified name of the class and stores it through setSpringBootMainClass.
    setMainClassName(JavaExecutionUtil.getRuntimeQualifiedName(psiClass));
    final Module module = JavaExecutionUtil.findModule(psiClass);
    setModule(module);
    restoreOriginalModule(originalModule);
  }

  @Override
  @Nullable
  public PsiClass getMainClass() {
    final JavaRunConfigurationModule configurationModule = getConfigurationModule();
    // Finds the class by the stored name in the configured module; guessUastMainClass then maps
    // that lookup result, and a null result means no class.
    final PsiClass psiClass = configurationModule.findClass(getSpringBootMainClass());
    return SpringBootApplicationUtil.guessUastMainClass(psiClass);
  }

  @Override
  public void setMainClassName(@Nullable String qualifiedName) {
    setSpringBootMainClass(qualifiedName);
  }

  @Override
  public void setVMParameters(@Nullable final String value) {
    myConfig.VM_PARAMETERS = value;
  }

  @Override
  public String getVMParameters() {
    return myConfig.VM_PARAMETERS;
  }

  @Override
  public boolean isAlternativeJrePathEnabled() {
    return myConfig.ALTERNATIVE_JRE_PATH_ENABLED;
  }

  @Override
  public void setAlternativeJrePathEnabled(boolean enabled) {
    myConfig.ALTERNATIVE_JRE_PATH_ENABLED = enabled;
  }

  @Override
  @Nullable
  public String getAlternativeJrePath() {
    return myConfig.ALTERNATIVE_JRE_PATH;
  }

  @Override
  public void setAlternativeJrePath(String path) {
    myConfig.ALTERNATIVE_JRE_PATH = path;
  }

  @Override
  @Nullable
  public String getRunClass() {
    final PsiClass mainClass = getMainClass();
    // Falls back to the raw stored name when no class resolves, so a run class is still reported
    // for a class that cannot be found.
    return mainClass != null ? mainClass.getQualifiedName() : getSpringBootMainClass();
  }

  @Override
  @Nullable
  public String getPackage() {
    // Always null: this configuration targets a single class, never a package.
    return null;
  }

  @Override
  public void setProgramParameters(@Nullable final String value) {
    myConfig.PROGRAM_PARAMETERS = value;
  }

  @Override
  @Nullable
  public String getProgramParameters() {
    return myConfig.PROGRAM_PARAMETERS;
  }

  @Override
  public void setWorkingDirectory(@Nullable final String value) {
    // Stored in URL form; getWorkingDirectory converts back to a local path on each read.
    myConfig.WORKING_DIRECTORY = ExternalizablePath.urlValue(value);
  }

  @Override
  @Nullable
  public String getWorkingDirectory() {
    return ExternalizablePath.localPathValue(myConfig.WORKING_DIRECTORY);
  }

  @Override
  public void setEnvs(@NotNull final Map<String, String> envs) {
    // Replaces the contents in place, so the map instance that getEnvs hands out stays the same
    // object.
    myEnvs.clear();
    myEnvs.putAll(envs);
  }

  /**
   * Kept outside the bean because the environment variables are persisted by
   * EnvironmentVariablesComponent; LinkedHashMap keeps the order in which variables were added.
   */
  private final Map<String, String> myEnvs = new LinkedHashMap<>();

  @Override
  @NotNull
  public Map<String, String> getEnvs() {
    // Returns the live map; changes made by callers go straight into this configuration.
    return myEnvs;
  }

  @Override
  public void setPassParentEnvs(final boolean passParentEnvs) {
    myConfig.PASS_PARENT_ENVS = passParentEnvs;
  }

  @Override
  public boolean isPassParentEnvs() {
    return myConfig.PASS_PARENT_ENVS;
  }

  @Override
  public Module getModule() {
    // Reads the module from the configuration module, the same holder that setMainClass updates
    // through setModule.
    return getConfigurationModule().getModule();
  }

  @Override
  public void setSpringBootMainClass(String springBootMainClass) {
    myConfig.SPRING_BOOT_MAIN_CLASS = springBootMainClass;
  }

  @Override
  public String getSpringBootMainClass() {
    return myConfig.SPRING_BOOT_MAIN_CLASS;
  }

  @Override
  public boolean isDebugMode() {
    return myConfig.DEBUG_MODE;
  }

  @Override
  public void setDebugMode(boolean value) {
    myConfig.DEBUG_MODE = value;
  }

  @Override
  public boolean isEnableLaunchOptimization() {
    return myConfig.ENABLE_LAUNCH_OPTIMIZATION;
  }

  @Override
  public void setEnableLaunchOptimization(boolean value) {
    myConfig.ENABLE_LAUNCH_OPTIMIZATION = value;
  }

  @Override
  public boolean isHideBanner() {
    return myConfig.HIDE_BANNER;
  }

  @Override
  public void setHideBanner(boolean value) {
    myConfig.HIDE_BANNER = value;
  }

  @Override
  public boolean isEnableJmxAgent() {
    return myConfig.ENABLE_JMX_AGENT;
  }

  @Override
  public void setEnableJmxAgent(boolean value) {
    myConfig.ENABLE_JMX_AGENT = value;
  }

  @Deprecated
  @Override
  public boolean isShowInDashboard() {
    return myConfig.SHOW_IN_DASHBOARD;
  }

  @Deprecated
  @Override
  public void setShowInDashboard(boolean value) {
    myConfig.SHOW_IN_DASHBOARD = value;
  }

  @Override
  public List<SpringBootAdditionalParameter> getAdditionalParameters() {
    // Returns the live list, so edits by callers change this configuration directly, unlike
    // setAdditionalParameters.
    return myConfig.ADDITIONAL_PARAMETERS;
  }

  @Override
  public void setAdditionalParameters(List<SpringBootAdditionalParameter> values) {
    // copy each parameter so the given instances are not shared with this configuration
    List<SpringBootAdditionalParameter> additionalParameters = new ArrayList<>();
    for (SpringBootAdditionalParameter parameter : values) {
      additionalParameters.add(new SpringBootAdditionalParameter(parameter.isEnabled(), parameter.getName(), parameter.getValue()));
    }
    // Swaps in the new list as a whole; a list previously returned by getAdditionalParameters no
    // longer belongs to this configuration.
    myConfig.ADDITIONAL_PARAMETERS = additionalParameters;
  }

  @Override
  public String getActiveProfiles() {
    return myConfig.ACTIVE_PROFILES;
  }

  @Override
  public void setActiveProfiles(String activeProfiles) {
    myConfig.ACTIVE_PROFILES = activeProfiles;
  }

  @Override
  public String getUrlPath() {
    return myConfig.URL_PATH;
  }

  @Override
  public void setUrlPath(String urlPath) {
    myConfig.URL_PATH = urlPath;
  }

  @Override
  public SpringBootApplicationUpdatePolicy getFrameDeactivationUpdatePolicy() {
    // Resolves the stored id, which may be null, through findPolicy on each call.
    return SpringBootApplicationUpdatePolicy.findPolicy(myConfig.FRAME_DEACTIVATION_UPDATE_POLICY);
  }

  @Override
  public void setFrameDeactivationUpdatePolicy(SpringBootApplicationUpdatePolicy updatePolicy) {
    // Keeps only the policy id; passing null clears the policy.
    myConfig.FRAME_DEACTIVATION_UPDATE_POLICY = updatePolicy == null ? null : updatePolicy.getId();
  }

  @Override
  public void createAdditionalTabComponents(AdditionalTabComponentManager manager, ProcessHandler startedProcess) {
    SpringBootApplicationLifecycleManager lifecycleService = SpringBootApplicationLifecycleManager.getInstance(getProject());
    // The endpoints tab is added only when lifecycle management is enabled for this process and
    // the manager is a LogConsoleManagerBase; otherwise the method does nothing.
    if (lifecycleService.isLifecycleManagementEnabled(startedProcess) && manager instanceof LogConsoleManagerBase) {
      // The tab is given the result of clone() rather than this instance.
      SpringBootApplicationRunConfiguration copyConfiguration = (SpringBootApplicationRunConfiguration)clone();
      ((LogConsoleManagerBase)manager).addAdditionalTabComponent(
        new SpringBootApplicationEndpointsTab(copyConfiguration, startedProcess),
        SpringBootRunBundle.message("spring.boot.application.endpoints.tab.title"),
        SpringBootRunIcons.SpringBootEndpoint,
        false
      );
    }
  }

  @Override
  public void setIncludeProvidedScope(boolean value) {
    // Stored with the other bean fields and written only when it differs from its default of true.
    myConfig.INCLUDE_PROVIDED_SCOPE = value;
  }

  @Override
  public boolean isIncludeProvidedScope() {
    return myConfig.INCLUDE_PROVIDED_SCOPE;
  }
}
