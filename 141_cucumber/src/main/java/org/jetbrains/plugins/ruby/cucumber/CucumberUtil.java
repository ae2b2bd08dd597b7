/*
 * Static helpers that the Ruby Cucumber support uses to find the Cucumber gem or Rails script and
 * check its version, recognise step-definition calls and step invocations in Ruby PSI, read step
 * names, build generator arguments, and decide whether step definitions shipped inside gems are
 * enabled. Step detection relies on RubyCucumberCallType on RCall elements, and do-block calls are
 * first unwrapped to their inner call. Gem filtering reads the gem name from a path under a "gems"
 * directory and checks it against CucumberRubySettings.
 */
package org.jetbrains.plugins.ruby.cucumber;

import com.intellij.lang.findUsages.DescriptiveNameUtil;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.text.VersionComparatorUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.cucumber.psi.GherkinScenario;
import org.jetbrains.plugins.cucumber.psi.GherkinStepsHolder;
import org.jetbrains.plugins.cucumber.steps.AbstractStepDefinition;
import org.jetbrains.plugins.cucumber.steps.CucumberStepsIndex;
import org.jetbrains.plugins.ruby.cucumber.ruby.RubyCucumberCallType;
import org.jetbrains.plugins.ruby.cucumber.settings.CucumberRubySettings;
import org.jetbrains.plugins.ruby.gem.GemInfo;
import org.jetbrains.plugins.ruby.gem.GemUtil;
import org.jetbrains.plugins.ruby.gem.util.GemSearchUtil;
import org.jetbrains.plugins.ruby.rails.RailsUtil;
import org.jetbrains.plugins.ruby.rails.facet.RailsFacetUtil;
import org.jetbrains.plugins.ruby.ruby.RModuleUtil;
import org.jetbrains.plugins.ruby.ruby.lang.psi.basicTypes.stringLiterals.RBaseString;
import org.jetbrains.plugins.ruby.ruby.lang.psi.basicTypes.stringLiterals.RRegexpLiteral;
import org.jetbrains.plugins.ruby.ruby.lang.psi.iterators.RDoBlockCall;
import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RCall;
import org.jetbrains.plugins.ruby.utils.RubyVirtualFileScanner;

public class CucumberUtil {
  /**
   * Cucumber script name in Rails application
   */
  @NonNls
  public static final String CUCUMBER_RAILS_SCRIPT_NAME = "cucumber";

  /**
   * Cucumber gem name
   */
  @NonNls
  public static final String CUCUMBER_GEM_NAME = "cucumber";

  /**
   * Cucumber-rails gem name
   */
  @NonNls
  public static final String CUCUMBER_RAILS_GEM_NAME = "cucumber-rails";

  /**
   * Cucumber gem names
   */
  @NonNls
  public static final String[] CUCUMBER_GEM_NAMES = new String[]{
    CUCUMBER_GEM_NAME,
  };

  /**
   * Cucumber-rails gem names
   */
  @NonNls
  public static final String[] CUCUMBER_RAILS_GEM_NAMES = new String[]{
    CUCUMBER_RAILS_GEM_NAME,
  };

  /**
   * Cucumber-rails plugin name
   */
  @NonNls
  public static final String[] CUCUMBER_RAILS_PLUGIN_NAMES = new String[]{
    CUCUMBER_RAILS_GEM_NAME,
  };

  /**
   * Cucumber gem executable
   */
  @NonNls
  public static final String CUCUMBER_GEM_EXECUTABLE = CUCUMBER_GEM_NAME;

  /**
   * Cucumber environment opts
   */
  @NonNls
  public static final String CUCUMBER_OPTS_ENV_KEY = "CUCUMBER_OPTS";

  /**
   * Cucumber init generator name
   */
  @NonNls
  public static final String INIT_GENERATOR_NAME = "cucumber";

  /**
   * Rails 3 Cucumber init generator name
   */
  @NonNls
  public static final String INIT_GENERATOR_RAILS_3_NAME = "cucumber:install";

  /**
   * Directory name for cucumber step definitions
   */
  @NonNls
  public static final String STEP_DEFINITIONS_DIR_NAME = "step_definitions";

  /**
   * Holds only static members and is never instantiated.
   */
  private CucumberUtil() {
  }

  /**
   * Modules that are not Rails apps pass automatically. For Rails apps the check passes only when
   * the "cucumber" script under the app can be found.
   */
  public static boolean isCucumberScriptSupportInstalledInRailsProject(@NotNull final Module module) {
    final String appHomeDirPathUrl = RailsFacetUtil.getRailsAppHomeDirPathUrl(module);
    if (appHomeDirPathUrl == null) {
      // This is not rails application, skip this check
      return true;
    }
    final String cucumberExecutable = getRailsCucumberScriptExecutablePath(module);
    return cucumberExecutable != null;
  }

  @Nullable
  private static String getRailsCucumberScriptExecutablePath(@NotNull Module module) {
    return RailsUtil.getRailsScriptExecutablePath(module, CUCUMBER_RAILS_SCRIPT_NAME);
  }

  public static boolean isStepDefinitionLikeFile(@Nullable VirtualFile file) {
    if (file == null || !RubyVirtualFileScanner.isRubyFile(file)) {
      return false;
    }
    return isFileUnderStepDefinitionsRoot(file);
  }

  /**
   * Checks every ancestor, not just the direct parent, so "features/step_definitions/web/nav.rb"
   * matches as well.
   */
  public static boolean isFileUnderStepDefinitionsRoot(@NotNull VirtualFile file) {
    VirtualFile parent = file.getParent();
    while (parent != null) {
      if (STEP_DEFINITIONS_DIR_NAME.equals(parent.getName())) {
        return true;
      }
      parent = parent.getParent();
    }
    return false;
  }

  public static boolean isCucumberRailsSupportProbablyEnabled(@NotNull final Module module, @NotNull final Sdk sdk) {
    if (!RailsFacetUtil.hasRailsSupport(module)) {
      return false;
    }
    // Is Cucumber-Rails explicitly configured for the project?
    return GemUtil.isGemOrRailsPluginSupportProbablyEnabled(module, sdk, CUCUMBER_RAILS_GEM_NAMES, CUCUMBER_RAILS_PLUGIN_NAMES);
  }

  /**
   * Used as the Rails plugin names in the support check below; it holds the same single name as
   * CUCUMBER_GEM_NAMES.
   */
  private static final String[] CUCUMBER_PLUGIN_NAMES = new String[]{CUCUMBER_GEM_NAME};

  /**
   * When support is enabled and a gem is attached, the version decides: 0.3.6 gives false. When
   * support is enabled but no gem is found, the result stays true.
   */
  public static boolean isCucumberSupportEnabled(@NotNull final Module module) {
    final boolean supportEnabled = GemUtil.isGemOrRailsPluginSupportEnabled(module, CUCUMBER_GEM_NAMES, CUCUMBER_PLUGIN_NAMES);
    if (supportEnabled) {
      final GemInfo gemInfo = getAttachedCucumberGem(module);
      if (gemInfo != null) {
        return checkIfVersionIsSupported(gemInfo.getVersion());
      }
    }
    return supportEnabled;
  }

  @Nullable
  public static GemInfo getAttachedCucumberGem(@NotNull final Module module) {
    return GemSearchUtil.findGemEx(module, CUCUMBER_GEM_NAME);
  }

  @Nullable
  public static GemInfo findLatestCucumberGemIn(@Nullable final Module module, @Nullable final Sdk sdk) {
    // Without an SDK there is nothing to search, so null is returned without any lookup.
    return  sdk == null ? null : GemSearchUtil.findGem(module, sdk, CUCUMBER_GEM_NAME);
  }


   //Only version = 0.3.7 and above supported
  public static boolean checkIfVersionIsSupported(String cucmberGemVersion){
    // Versions are compared by VersionComparatorUtil: "0.4.0" against "0.3.7" gives a positive
    // result and is supported, while "0.3.6" gives a negative one and is not.
    return VersionComparatorUtil.compare(cucmberGemVersion, getMinimalSupportedVersion()) >= 0;
  }

  public static String getMinimalSupportedVersion() {
     return "0.3.7";
  }

  /**
   * Order of preference: the Rails generator script of a Rails module, then the gem executable
   * from alternativeSdk, or else from the module's Ruby SDK. If neither module nor SDK is given,
   * the result is null.
   */
  @Nullable
  public static String determinePreferredCucumberExecutablePath(@Nullable final Module module, @Nullable final Sdk alternativeSdk) {
    if (module != null && RailsFacetUtil.hasRailsSupport(module)) {
      final String cucumberCreatedByGenerator = CucumberUtil.getRailsCucumberScriptExecutablePath(module);
      if (cucumberCreatedByGenerator != null) {
        return cucumberCreatedByGenerator;
      }
    }

    final Sdk sdk = alternativeSdk != null ? alternativeSdk : module != null ?
                                                              RModuleUtil.getInstance().findRubySdkForModule(module) :
                                                              null;
    if(sdk != null){
      return getCucumberGemExecutablePath(module, sdk);
    }

    return null;
  }

  @Nullable
  private static String getCucumberGemExecutablePath(@Nullable Module module, @NotNull Sdk sdk) {
    return GemUtil.getGemExecutableRubyScriptPath(module, sdk, CUCUMBER_GEM_NAME, CUCUMBER_GEM_EXECUTABLE);
  }

  public static final String GENERATOR_SPORK_OPTION = "--spork";
  public static final String GENERATOR_RSPEC_OPTION = "--rspec";
  public static final String GENERATOR_CAPYBARA_OPTION = "--capybara";
  public static final String GENERATOR_WEBRAT_OPTION = "--webrat";
  public static final String GENERATOR_TESTUNIT_OPTION = "--testunit";
  public static final String CUCUMBER_COLOR_MODE_OPTION = "--color";


  /**
   * The framework and backend flags are always present, and spork is optional. For example, (true,
   * false, true) gives "--rspec --capybara" and (false, true, false) gives "--testunit --spork
   * --webrat".
   */
  public static String getArguments(boolean useRSpec, boolean useSpork, boolean capybaraBackend) {
    final StringBuilder buf = new StringBuilder();

    // Test framework
    buf.append(useRSpec ? GENERATOR_RSPEC_OPTION : GENERATOR_TESTUNIT_OPTION);

    // Spork option
    if (useSpork) {
      buf.append(' ').append(GENERATOR_SPORK_OPTION);
    }

    // Backends
    buf.append(' ').append(capybaraBackend ? GENERATOR_CAPYBARA_OPTION : GENERATOR_WEBRAT_OPTION);
    return buf.toString();
  }


  @Nullable
  public static String determineCurrentScenarioName(@NotNull final PsiElement element) {
    // The search is non-strict, so an element that is itself a steps holder counts as its own
    // scenario.
    GherkinStepsHolder parentScenario = PsiTreeUtil.getNonStrictParentOfType(element, GherkinStepsHolder.class);
    if (parentScenario == null) {
      return null;
    }

    // Background sections give null, while every other steps holder gives its scenario name.
    return (parentScenario instanceof GherkinScenario) && ((GherkinScenario)parentScenario).isBackground() ? null
                                                                                                           :
                                                                                                           parentScenario
                                                                                                             .getScenarioName();

  }

  public static boolean isCucumberStepDefinition(@Nullable PsiElement element) {
    // A do-block call is replaced by its inner call, so both the block form and the bare call are
    // recognised.
    if(element instanceof RDoBlockCall){
       element = ((RDoBlockCall)element).getCall();
    }
    if (element instanceof RCall) {
      RCall call = (RCall)element;
      return call.getCallType() instanceof RubyCucumberCallType;
    }
    return false;
  }

  @Nullable
  public static String getStepNameFromStepCall(@NotNull final PsiElement element) {
    // Only string and regexp arguments carry a step name, and any other argument kind gives null.
    if (element instanceof RBaseString) {
      return ((RBaseString)element).getContent();
    }
    if (element instanceof RRegexpLiteral) {
      final RRegexpLiteral regexp = (RRegexpLiteral)element;
      return regexp.getContent();
    }
    return null;

  }


  @Nullable
  public static String getCucumberStepDefinitionName(@Nullable PsiElement element) {
    // getStepCall may climb from a nested element up to the enclosing Cucumber call, so element
    // need not be the call itself.
    final RCall call = getStepCall(element);
    if (element == null || call == null) {
      return null;
    }
    // A call inside a do-block is named from the descriptive name of that do-block.
    // Otherwise the first argument is read, so that call must have at least one argument.
    if(call.getParent() instanceof RDoBlockCall){
      return DescriptiveNameUtil.getDescriptiveName(call.getParent());
    }
    PsiElement parameter = call.getArguments().get(0);
    return getStepNameFromStepCall(parameter);
  }

  /**
   * Commands that getStepInvocation accepts. List.contains uses equals, so the match is exact and
   * case-sensitive: "given" is not accepted.
   */
  public static final List<String> CUCUMBER_STEP_PREFIXES = Arrays.asList("And", "Then", "When", "Given", "But", "step");

  @Nullable
  public static RCall getStepCall(@Nullable final PsiElement element) {
    @Nullable PsiElement elem = element;
    if(elem instanceof RDoBlockCall){
      elem = ((RDoBlockCall) elem).getCall();
    }
    // Non-call elements, such as the pattern literal, are resolved to their nearest enclosing
    // RCall through stub or PSI parents.
    RCall call = elem instanceof RCall ? (RCall)elem : PsiTreeUtil.getStubOrPsiParentOfType(elem, RCall.class);
    if (call == null) {
      return null;
    }
    // Ordinary Ruby calls are rejected here, so a non-null result is always a Cucumber
    // step-definition call.
    if (!(call.getCallType() instanceof RubyCucumberCallType)) {
      return null;
    }
    return call;
  }

  @Nullable
  public static RCall getStepInvocation(PsiElement element) {
    // getParentOfType is strict, so an element that is itself an RCall is not returned; only its
    // ancestors are considered.
    RCall call = PsiTreeUtil.getParentOfType(element, RCall.class);
    if (call == null || call.getArguments().size() < 1) {
      return null;
    }
    if (!CUCUMBER_STEP_PREFIXES.contains(call.getCommand())) {
      return null;
    }
    return call;
  }

  /**
   * Only one-argument calls with a regexp pattern are looked up in the steps index, scoped to the
   * element's module. All other cases return a new empty, modifiable list.
   */
  public static List<AbstractStepDefinition> getSameStepDefinitionList(@NotNull PsiElement stepDefinition) {
    Module module = ModuleUtilCore.findModuleForPsiElement(stepDefinition);
    if (module != null) {
      RCall call = getStepCall(stepDefinition);
      if (call != null && call.getArguments().size() == 1) {
        PsiElement patternElement = call.getArguments().get(0);
        if (patternElement instanceof RRegexpLiteral) {
          RRegexpLiteral regexp = (RRegexpLiteral)patternElement;
          return CucumberStepsIndex.getInstance(call.getProject()).findStepDefinitionsByPattern(regexp.getContent(), module);
        }
      }
    }
    return new ArrayList<AbstractStepDefinition>();
  }



  /**
   * Climbs until the parent directory is named "gems", leaving file as that directory's direct
   * child. For ".../gems/cucumber-rails-1.0.2/lib/x.rb" the child is "cucumber-rails-1.0.2", and
   * cutting at the last hyphen gives "cucumber-rails".
   */
  private static String getGemName(VirtualFile file) {
    VirtualFile parent = file.getParent();
    while (parent != null && !parent.getName().equals("gems")) {
      file = parent;
      parent = file.getParent();
    }
    if (parent == null) {
      return null;
    }
    int delimiterPos = file.getName().lastIndexOf("-");
    // A name with no hyphen, or with only a leading one, has no version part, so null is returned.
    if (delimiterPos > 0) {
      return file.getName().substring(0, delimiterPos);
    }
    return null;
  }

  /**
   * Elements without a backing file are disabled. Files outside any gems directory are always
   * enabled, and gem files are enabled only when their gem is listed in CucumberRubySettings.
   */
  public static boolean enabledStepDefinition(@NotNull PsiElement element) {
    VirtualFile file = element.getContainingFile().getVirtualFile();
    if (file == null) {
      return false;
    }
    String gemName = getGemName(file);
    return gemName == null || CucumberRubySettings.getInstance().getGemsToImportStepDefs().contains(gemName);
  }
}
