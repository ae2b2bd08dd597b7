/*
 * Checks the Cucumber run configuration's persistence and its validation helpers. One test writes
 * every setting to a JDOM element and reads it into a new configuration. It then compares the
 * loaded configuration with a copy made by copyParams, so serialization and copying must carry the
 * same fields. The other test checks that a tags filter with spaces is refused while a comma list
 * passes, and that a folder path must exist and be a directory; the asserted messages are dotted
 * keys rather than sentences.
 */
package org.jetbrains.plugins.ruby.cucumber.run;

import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.openapi.project.ProjectManager;
import org.jdom.Element;
import org.jetbrains.plugins.ruby.rails.preload.PreLoadUtil;
import org.jetbrains.plugins.ruby.ruby.run.configuration.AbstractRubyTestsRunConfigurationParams.TestType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Saving and loading a Cucumber run configuration, and the checks of its folder and tags. */
class CucumberRunConfigurationExternalizerTest {
  /**
   * No template defaults are applied, so unset fields keep their constructor values.
   */
  private static CucumberRunConfiguration configuration() {
    return new CucumberRunConfiguration(ProjectManager.getInstance().getDefaultProject(), null);
  }

  @Test
  void everySettingSurvivesSavingAndLoading() throws Exception {
    CucumberRunConfiguration saved = configuration();
    saved.setTestType(TestType.TEST_SCRIPT);
    saved.setTestScriptPath("/p/features/a.feature");
    saved.setTestsFolderPath("/p/features");
    saved.setTestFileMask("**/*.feature");
    saved.setTagsFilter("@wip");
    saved.setFeatureElementNameFilter("Log in");
    saved.setRunnerOptions("--color");
    saved.setRunnerGemVersion("1.3.20");
    saved.setBacktraceEnabled(true);
    saved.setPreloadServer(PreLoadUtil.PreLoadServer.Zeus);
    saved.setShouldUseCustomCucumberRunner(true);
    // A Windows-style path with backslashes, which loading gives back with forward slashes.
    saved.setCustomCucumberRunnerPath("C:\\r\\run.rb");
    Element element = new Element("configuration");
    saved.writeExternal(element);

    CucumberRunConfiguration loaded = configuration();
    loaded.readExternal(element);
    // A blank target for copyParams, so copying is checked against the same expected values as
    // loading.
    CucumberRunConfiguration expected = configuration();
    BaseCucumberRunConfigurationUtil.copyParams(saved, expected);
    assertEquals(TestType.TEST_SCRIPT, loaded.getTestType());
    // The custom runner path is the one value that changes on the round trip: its backslashes
    // become slashes.
    assertEquals("C:/r/run.rb", loaded.getCustomCucumberRunnerPath());
    // The copy and the loaded configuration must give the same joined string.
    for (CucumberRunConfiguration c : new CucumberRunConfiguration[]{expected, loaded}) {
      // Verbose was never set on these bare configurations and reads false.
      assertEquals("/p/features/a.feature|/p/features|**/*.feature|@wip|Log in|--color|1.3.20|true|false|Zeus|true",
                   String.join("|", c.getTestScriptPath(), c.getTestsFolderPath(), c.getTestFileMask(), c.getTagsFilters(),
                               c.getFeatureElementNameFilter(), c.getRunnerOptions(), c.getRunnerGemVersion(),
                               String.valueOf(c.isBacktraceEnabled()), String.valueOf(c.isVerboseEnabled()),
                               c.getPreloadServer().name(), String.valueOf(c.shouldUseCustomCucumberRunner())));
    }
  }

  @Test
  void tagsWithSpacesAndMissingOrPlainFileFoldersAreRejected(@TempDir Path dir) throws Exception {
    CucumberRunConfiguration config = configuration();
    config.setTagsFilter("@a @b");
    // A space between tags is refused with the with-spaces message.
    RuntimeConfigurationException tags = assertThrows(RuntimeConfigurationException.class,
                                                      () -> BaseCucumberRunConfigurationUtil.inspectTagsFilter(config, false));
    assertEquals("cucumber.run.configuration.tags.filter.with.spaces", tags.getMessage());
    // Comma-separated tags pass without throwing.
    config.setTagsFilter("@a,@b");
    BaseCucumberRunConfigurationUtil.inspectTagsFilter(config, false);

    config.setTestType(TestType.ALL_IN_FOLDER);
    // Called with true, the missing folder surfaces as an ExecutionException; the later calls pass
    // false and expect RuntimeConfigurationException.
    config.setTestsFolderPath(new File(dir.toFile(), "missing").getPath());
    assertEquals("cucumber.run.configuration.test.folder.not.exists",
                 assertThrows(com.intellij.execution.ExecutionException.class,
                              () -> BaseCucumberRunConfigurationUtil.inspectFeatureFileOrFolderPath(config, true)).getMessage());
    // A real file inside the temporary folder, showing that an existing path still fails when it
    // is not a directory.
    Path file = Files.writeString(dir.resolve("a.feature"), "Feature: a");
    config.setTestsFolderPath(file.toString());
    assertEquals("cucumber.run.configuration.test.folder.not.dir",
                 assertThrows(RuntimeConfigurationException.class,
                              () -> BaseCucumberRunConfigurationUtil.inspectFeatureFileOrFolderPath(config, false)).getMessage());
    // The temporary folder exists and is a directory, so the check passes.
    config.setTestsFolderPath(dir.toString());
    BaseCucumberRunConfigurationUtil.inspectFeatureFileOrFolderPath(config, false);
  }
}
