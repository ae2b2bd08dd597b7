/*
 * Saves the settings of a Cucumber run configuration as named string options in a JDOM element and
 * restores them. writeExternal writes every setting through writeOption and then records the
 * settings version. readExternal collects the stored options into a map keyed by name and passes
 * each value to the matching setter. The preload server is not saved as one value but as three
 * boolean flags. writeExternal sets at most one of them to true, and readExternal picks the first
 * flag that is true.
 */
package org.jetbrains.plugins.ruby.cucumber.run;

import java.util.Map;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.plugins.ruby.rails.preload.PreLoadUtil;
import org.jetbrains.plugins.ruby.ruby.run.configuration.AbstractRubyTestsRunConfigurationParams;
import org.jetbrains.plugins.ruby.settings.SettingsExternalizer;

public abstract class BaseCucumberRunConfigurationExternalizer extends SettingsExternalizer {

    /**
     * Written by writeCurrentVersion after all options; changing it alters what every saved
     * configuration records as its format.
     */
    @NonNls public static final String CURRENT_SETTINGS_VERSION = "2";

    /**
     * These strings are the persisted keys, so renaming one makes configurations saved earlier
     * lose that setting on read.
     */
    @NonNls private static final String CUCUMBER_ARGS = "CUCUMBER_ARGS";
    @NonNls private static final String RUNNER_VERSION = "RUNNER_VERSION";

    @NonNls private static final String TESTS_FOLDER_PATH = "TESTS_FOLDER_PATH";
    @NonNls private static final String TEST_SCRIPT_PATH = "TEST_SCRIPT_PATH";
    @NonNls private static final String TEST_TAGS_FILTER = "TEST_TAGS_FILTER";
    @NonNls private static final String TEST_NAME_FILTER = "TEST_NAME_FILTER";

    @NonNls private static final String TEST_FILE_MASK = "TEST_FILE_MASK";
    @NonNls private static final String TEST_TEST_TYPE = "TEST_TEST_TYPE";

    @NonNls private static final String FULL_BACKTRACE = "FULL_BACKTRACE";
    @NonNls private static final String VERBOSE_OPTION = "VERBOSE_OPTION";

    @NonNls private static final String DRB = "DRB";
    @NonNls private static final String ZEUS = "ZEUS";
    @NonNls private static final String SPRING = "SPRING";

    @NonNls private static final String CUCUMBER_RUNNER_PATH = "CUCUMBER_RUNNER_PATH";
    @NonNls private static final String USE_CUSTOM_RUNNER = "USE_CUSTOM_RUNNER";


  public void writeExternal(final BaseCucumberRunConfiguration config, final Element elem) {

        writeOption(TEST_FILE_MASK, config.getTestFileMask(), elem);
        // The type is read back with Enum.valueOf, so the text written here must be the enum
        // constant's name.
        writeOption(TEST_TEST_TYPE, config.getTestType().toString(), elem);

        writeOption(TESTS_FOLDER_PATH, config.getTestsFolderPath(), elem);
        writeOption(TEST_SCRIPT_PATH, config.getTestScriptPath(), elem);

        writeOption(TEST_TAGS_FILTER, config.getTagsFilters(), elem);
        writeOption(TEST_NAME_FILTER, config.getFeatureElementNameFilter(), elem);

        writeOption(CUCUMBER_ARGS, config.getRunnerOptions(), elem);
        writeOption(RUNNER_VERSION, config.getRunnerGemVersion(), elem);
        writeOption(FULL_BACKTRACE, String.valueOf(config.isBacktraceEnabled()), elem);
        writeOption(VERBOSE_OPTION, String.valueOf(config.isVerboseEnabled()), elem);

        // Each flag compares the same server value, so with Zeus selected the output is DRB=false,
        // ZEUS=true, SPRING=false; with no server, all three flags are false.
        final boolean isDRbEnabled = config.getPreloadServer() == PreLoadUtil.PreLoadServer.DRb;
        writeOption(DRB, String.valueOf(isDRbEnabled), elem);
        final boolean isZeusEnabled = config.getPreloadServer() == PreLoadUtil.PreLoadServer.Zeus;
        writeOption(ZEUS, String.valueOf(isZeusEnabled), elem);
        final boolean isSpringEnabled = config.getPreloadServer() == PreLoadUtil.PreLoadServer.Spring;
        writeOption(SPRING, String.valueOf(isSpringEnabled), elem);

        writeOption(CUCUMBER_RUNNER_PATH, config.getCustomCucumberRunnerPath(), elem);

        writeOption(USE_CUSTOM_RUNNER, String.valueOf(config.shouldUseCustomCucumberRunner()), elem);

        writeCurrentVersion(elem, CURRENT_SETTINGS_VERSION);
    }


    public void readExternal(final BaseCucumberRunConfiguration config, final Element elem) {

        // Options missing from the element come back as null and are passed to the setters
        // unchanged.
        final Map<String, String> optionsByName = buildOptionsByElement(elem);

        config.setTestFileMask(optionsByName.get(TEST_FILE_MASK));
        final String typeValue = optionsByName.get(TEST_TEST_TYPE);
        // An absent type keeps the configuration's current type; a name that matches no constant
        // makes Enum.valueOf throw IllegalArgumentException.
        if (typeValue != null) {
            config.setTestType(Enum.valueOf(AbstractRubyTestsRunConfigurationParams.TestType.class, typeValue));
        }
        config.setTestsFolderPath(optionsByName.get(TESTS_FOLDER_PATH));
        config.setTestScriptPath(optionsByName.get(TEST_SCRIPT_PATH));
        config.setTagsFilter(optionsByName.get(TEST_TAGS_FILTER));
        config.setFeatureElementNameFilter(optionsByName.get(TEST_NAME_FILTER));
        config.setRunnerOptions(optionsByName.get(CUCUMBER_ARGS));
        config.setRunnerGemVersion(optionsByName.get(RUNNER_VERSION));


        // Boolean.valueOf returns true only for "true" ignoring case, so missing or malformed
        // flags read as false.
        config.setBacktraceEnabled(Boolean.valueOf(optionsByName.get(FULL_BACKTRACE)));
        config.setVerboseEnabled(Boolean.valueOf(optionsByName.get(VERBOSE_OPTION)));

        // The order DRb, Zeus, Spring decides which server wins if more than one flag is true; if
        // none is true, the preload server is not set at all.
        if (Boolean.valueOf(optionsByName.get(DRB))) {
            config.setPreloadServer(PreLoadUtil.PreLoadServer.DRb);
        } else if (Boolean.valueOf(optionsByName.get(ZEUS))) {
            config.setPreloadServer(PreLoadUtil.PreLoadServer.Zeus);
        } else if (Boolean.valueOf(optionsByName.get(SPRING))) {
            config.setPreloadServer(PreLoadUtil.PreLoadServer.Spring);
        }

        config.setCustomCucumberRunnerPath(optionsByName.get(CUCUMBER_RUNNER_PATH));

        config.setShouldUseCustomCucumberRunner(Boolean.valueOf(optionsByName.get(USE_CUSTOM_RUNNER)));
    }

}
