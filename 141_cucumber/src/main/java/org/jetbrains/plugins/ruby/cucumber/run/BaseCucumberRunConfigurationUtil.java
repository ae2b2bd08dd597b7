/*
 * Static helpers for Cucumber run configurations: path and tag checks, copying parameters between
 * configurations, and default settings for a template. Each check reports problems through
 * RunConfigurationUtil.throwExecutionOrRuntimeException, where isExecution selects which kind of
 * exception is used. Which path is checked depends on the configuration's test type.
 */
package org.jetbrains.plugins.ruby.cucumber.run;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.RBundle;
import org.jetbrains.plugins.ruby.ruby.run.configuration.RunConfigurationUtil;

public class BaseCucumberRunConfigurationUtil {

  public static void inspectFeatureFileOrFolderPath(@NotNull final BaseCucumberRunConfiguration conf,
                                                    final boolean isExecution) throws Exception {
      // Only ALL_IN_FOLDER and TEST_SCRIPT are checked; any other test type passes with no path
      // check.
      switch (conf.getTestType()) {
        case ALL_IN_FOLDER:
            inspectFeaturesFolder(conf, isExecution);
            break;

        case TEST_SCRIPT:
            inspectFeatureFile(conf, isExecution);
            break;
      }
  }

  public static void inspectTagsFilter(BaseCucumberRunConfiguration conf,
                                       final boolean isExecution) throws Exception {
    // Any space rejects the filter: "@fast @ui" is reported, while "@fast,@ui" passes.
    String filters = conf.getTagsFilters();    
    if (!StringUtil.isEmpty(filters)
        && filters.contains(" ")) {
      RunConfigurationUtil
            .throwExecutionOrRuntimeException(RBundle.message("cucumber.run.configuration.tags.filter.with.spaces"), isExecution);
    }
  }

    private static void inspectFeaturesFolder(@NotNull final BaseCucumberRunConfiguration conf,
                                              final boolean isExecution) throws Exception {
        // The path is trimmed first, so a path of only spaces counts as not specified.
        final String folderPath = conf.getTestsFolderPath().trim();
        final File folder = new File(folderPath);

        // The checks run from most basic to most specific: an empty path, then a missing folder,
        // then a path that is not a directory.
        if (StringUtil.isEmpty(folderPath)) {
            RunConfigurationUtil.throwExecutionOrRuntimeException(RBundle
                .message("cucumber.run.configuration.test.folder.not.specified"), isExecution);
        }

        if (!folder.exists()) {
            RunConfigurationUtil.throwExecutionOrRuntimeException(RBundle
                .message("cucumber.run.configuration.test.folder.not.exists"), isExecution);
        }

        if (!folder.isDirectory()) {
            RunConfigurationUtil.throwExecutionOrRuntimeException(RBundle
                .message("cucumber.run.configuration.test.folder.not.dir"), isExecution);
        }
    }
    
    private static void inspectFeatureFile(@NotNull final BaseCucumberRunConfiguration conf,
                                        final boolean isExecution) throws Exception {
        final String scriptPath = conf.getTestScriptPath().trim();
        // Lookup goes through the local virtual file system and yields null when no file exists at
        // the path.
        final VirtualFile script = LocalFileSystem.getInstance().findFileByPath(scriptPath);

        if (StringUtil.isEmpty(scriptPath)) {
            RunConfigurationUtil.throwExecutionOrRuntimeException(RBundle
                .message("cucumber.run.configuration.test.script.not.specified"), isExecution);
        }
        // The script must be found and exist, and then it must not be a directory.
        if (script == null || !script.exists()) {
            RunConfigurationUtil.throwExecutionOrRuntimeException(RBundle
                .message("cucumber.run.configuration.test.script.not.exists"), isExecution);
        }
        if (script.isDirectory()) {
            RunConfigurationUtil.throwExecutionOrRuntimeException(RBundle
                .message("cucumber.run.configuration.test.script.is.dir"), isExecution);
        }
    }
    
    /**
     * Copies the Cucumber-specific fields one by one; module, name and working directory are not
     * copied by this method.
     */
    public static void copyParams(CucumberRunConfigurationParams fromParams, CucumberRunConfigurationParams toParams) {
        toParams.setTestType(fromParams.getTestType());
        toParams.setTestsFolderPath(fromParams.getTestsFolderPath());
        toParams.setTestScriptPath(fromParams.getTestScriptPath());
        toParams.setTestFileMask(fromParams.getTestFileMask());
        toParams.setFeatureElementNameFilter(fromParams.getFeatureElementNameFilter());
        toParams.setTagsFilter(fromParams.getTagsFilters());
        toParams.setRunnerOptions(fromParams.getRunnerOptions());
        toParams.setRunnerGemVersion(fromParams.getRunnerGemVersion());
        toParams.setBacktraceEnabled(fromParams.isBacktraceEnabled());
        toParams.setVerboseEnabled(fromParams.isVerboseEnabled());
        toParams.setPreloadServer(fromParams.getPreloadServer());
        toParams.setShouldUseCustomCucumberRunner(fromParams.shouldUseCustomCucumberRunner());
        toParams.setCustomCucumberRunnerPath(fromParams.getCustomCucumberRunnerPath());
    }
  
  /**
   * Template defaults: the standard search mask, verbose output on, runner options "--color -r
   * features", and the bundled runner instead of a custom one.
   */
  public static void initConfigurationTempateDefaultSettings(BaseCucumberRunConfiguration conf) {
    conf.setTestFileMask(CucumberRunConfiguration.DEFAULT_TESTS_SEARCH_MASK);
    conf.setVerboseEnabled(true);
    conf.setRunnerOptions("--color -r features");
    conf.setShouldUseCustomCucumberRunner(false);
  }
}
