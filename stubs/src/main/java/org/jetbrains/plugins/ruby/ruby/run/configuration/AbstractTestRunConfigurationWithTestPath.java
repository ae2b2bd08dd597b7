// Stand-in for the host: the Ruby plug-in's base of test run configurations that run a folder or a script.
package org.jetbrains.plugins.ruby.ruby.run.configuration;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.util.PathMappingSettings;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.rails.preload.PreLoadUtil;

public abstract class AbstractTestRunConfigurationWithTestPath<T> extends AbstractRubyRunConfiguration<T>
  implements AbstractRubyRunConfigurationParams {
  private final Project myProject;
  private String myName = "";
  private Module myModule;
  private String myWorkingDirectory = "";
  private String myRubyArgs = "";
  private AbstractRubyTestsRunConfigurationParams.TestType myTestType = AbstractRubyTestsRunConfigurationParams.TestType.ALL_IN_FOLDER;
  private String myTestsFolderPath = "";
  private String myTestScriptPath = "";
  private String myTestFileMask = "";
  private String myRunnerGemVersion;
  private final PathMappingSettings myMappingSettings = new PathMappingSettings();

  /**
   * The factory argument is dropped, so getFactory() still gives null, unlike a platform run
   * configuration that keeps its factory.
   */
  protected AbstractTestRunConfigurationWithTestPath(Project project, ConfigurationFactory factory) {
    myProject = project;
  }

  @Override
  public Project getProject() {
    return myProject;
  }

  public String getName() {
    return myName;
  }

  public void setName(String name) {
    myName = name;
  }

  @Override
  public @Nullable Module getModule() {
    return myModule;
  }

  public void setModule(@Nullable Module module) {
    myModule = module;
  }

  public @Nullable Sdk getAlternativeSdk() {
    return null;
  }

  @Override
  public String getWorkingDirectory() {
    return myWorkingDirectory;
  }

  @Override
  public void setWorkingDirectory(String workingDirectory) {
    myWorkingDirectory = workingDirectory;
  }

  public void setRubyArgs(String rubyArgs) {
    myRubyArgs = rubyArgs;
  }

  protected void registerLog(@NotNull String logId) {
  }

  public AbstractRubyTestsRunConfigurationParams.TestType getTestType() {
    return myTestType;
  }

  public void setTestType(@NotNull AbstractRubyTestsRunConfigurationParams.TestType testType) {
    myTestType = testType;
  }

  public String getTestsFolderPath() {
    return myTestsFolderPath;
  }

  public void setTestsFolderPath(String path) {
    myTestsFolderPath = path == null ? "" : path;
  }

  public String getTestScriptPath() {
    return myTestScriptPath;
  }

  public void setTestScriptPath(String path) {
    myTestScriptPath = path == null ? "" : path;
  }

  public String getTestFileMask() {
    return myTestFileMask;
  }

  public void setTestFileMask(String mask) {
    myTestFileMask = mask == null ? "" : mask;
  }

  public @Nullable String getRunnerGemVersion() {
    return myRunnerGemVersion;
  }

  public void setRunnerGemVersion(@Nullable String version) {
    myRunnerGemVersion = version;
  }

  public @NotNull PathMappingSettings getMappingSettings() {
    return myMappingSettings;
  }

  /**
   * Empty in this stub: no setting is read from the element, and writeExternal below stores none.
   */
  public void readExternal(@NotNull Element element) throws InvalidDataException {
  }

  public void writeExternal(@NotNull Element element) throws WriteExternalException {
  }

  protected static @Nullable String asSysIndependentPath(@Nullable String path) {
    return path == null ? null : path.replace('\\', '/');
  }

  protected static boolean isBundlerContextAllowed(@NotNull PreLoadUtil.PreLoadServer server, @Nullable Module module) {
    // Fixed to true in this stub, whatever the server and module are.
    return true;
  }
}
