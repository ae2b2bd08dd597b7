/*
 * Creates a new React project by running the create-react-app npm package through its index.js
 * script. The wizard peer collects an optional scripts version and a TypeScript choice, turns them
 * into command-line flags, and stores them on the Settings object under ARGUMENTS. Later,
 * generatorArgs reads them back and appends them to the project path argument. After installation,
 * the base post-install step runs on a pooled thread, followed by creation of a debug
 * configuration and an npm "start" configuration. The module setup excludes the build folder and
 * switches the project's JavaScript language level to JSX.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.execution.filters.Filter;
import com.intellij.ide.util.projectWizard.SettingsStep;
import com.intellij.javascript.CreateRunConfigurationUtil;
import com.intellij.javascript.nodejs.packages.NodePackageUtil;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.lang.javascript.boilerplate.NpmPackageProjectGenerator;
import com.intellij.lang.javascript.boilerplate.NpxPackageDescriptor;
import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.lang.javascript.settings.JSRootConfiguration;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.ui.LabeledComponent;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.WebProjectGenerator;
import com.intellij.ui.TextFieldWithHistory;
import com.intellij.ui.TextFieldWithStoredHistory;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.PathUtil;
import com.intellij.util.text.SemVer;
import com.intellij.util.ui.UIUtil;

import icons.JavaScriptLanguageIcons;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * See <a href="https://github.com/facebookincubator/create-react-app">Create React App</a>
 */
public class ReactCreateAppProjectGenerator extends NpmPackageProjectGenerator {
  /**
   * A single key carries all extra generator flags, both the scripts version and the TypeScript
   * template, despite its id string.
   */
  private static final Key<String[]> ARGUMENTS = Key.create("create.react.app.scripts.version");
  private static final String PACKAGE_NAME = "create-react-app";
  
  @NotNull
  @Override
  protected Runnable postInstall(@NotNull Project project, @NotNull VirtualFile baseDir, File workingDir) {
    // The returned runnable only schedules the work on a pooled thread. The base post-install step
    // runs to completion there before the run configurations are added.
    return () -> ApplicationManager.getApplication().executeOnPooledThread(() -> {
      super.postInstall(project, baseDir, workingDir).run();

      CreateRunConfigurationUtil.debugConfiguration(project, 3000);
      CreateRunConfigurationUtil.npmConfiguration(project, "start");
    });
  }

  @Nls
  @NotNull
  @Override
  public String getName() {
    return "React App";
  }

  @Override
  public String getDescription() {
    return "<a href=\"https://github.com/facebookincubator/create-react-app\">Create React App</a> is a new officially supported way " +
           "to create single-page React applications. It offers a modern build setup with no configuration.";
  }

  @NotNull
  @Override
  protected Filter[] filters(@NotNull Project project, @NotNull VirtualFile baseDir) {
    return Filter.EMPTY_ARRAY;
  }

  @NotNull
  @Override
  protected String executable(@NotNull NodePackage nodePackage) {
    // Runs the package's own entry script, for example "<package dir>/index.js", rather than a
    // command on the PATH.
    return nodePackage.getSystemDependentPath() + File.separator + "index.js";
  }

  @NotNull
  @Override
  protected String[] generatorArgs(@NotNull Project project, @NotNull VirtualFile baseDir) {
    // This overload contributes no arguments; the Settings overload below supplies the real ones.
    return ArrayUtilRt.EMPTY_STRING_ARRAY;
  }

  @NotNull
  @Override
  protected String[] generatorArgs(@NotNull Project project, @NotNull VirtualFile baseDir, @NotNull Settings settings) {
    // When generating in a temporary location, the project's directory name is passed as the
    // target; otherwise "." targets the working directory itself.
    String[] projectPath = {generateInTemp() ? baseDir.getName() : "."};
    String[] scriptsTypescript = settings.getUserData(ARGUMENTS);
    // The project path always comes first. For example, "." plus the stored flags gives [".",
    // "--scripts-version", "1.2", "--template", "typescript"].
    return ArrayUtil.mergeArrays(projectPath, scriptsTypescript);
  }

  @Override
  protected void customizeModule(@NotNull VirtualFile baseDir, ContentEntry entry) {
    // Keeps the build output folder out of the project's indexed content.
    entry.addExcludeFolder(baseDir.getUrl() + "/build");
    Project project = entry.getRootModel().getModule().getProject();
    // Newly created React projects are set to the JSX language level so JSX syntax is parsed right
    // away.
    JSRootConfiguration.getInstance(project).storeLanguageLevelAndUpdateCaches(JSLanguageLevel.JSX);
  }

  @Override
  protected String validateProjectPath(@NotNull String path) {
    // The last path segment becomes the npm package name, so it must pass npm naming rules. That
    // error wins over any error from the base path check.
    String error = NodePackageUtil.validateNpmPackageName(PathUtil.getFileName(path));
    return error != null ? error : super.validateProjectPath(path);
  }

  @NotNull
  @Override
  protected String packageName() {
    return PACKAGE_NAME;
  }

  @NotNull
  @Override
  protected String presentablePackageName() {
    // The ampersand marks the mnemonic letter for the label.
    return "create-react-&app:";
  }

  @NotNull
  @Override
  protected List<NpxPackageDescriptor.NpxCommand> getNpxCommands() {
    // Offers npx execution using the same name for both the package and the command.
    return Collections.singletonList(new NpxPackageDescriptor.NpxCommand(PACKAGE_NAME, PACKAGE_NAME));
  }

  @Override
  public Icon getIcon() {
    return JavaScriptLanguageIcons.Logos.Jsx_16;
  }

  @NotNull
  @Override
  public WebProjectGenerator.GeneratorPeer<Settings> createPeer() {
    return new NpmPackageGeneratorPeer() {
      private TextFieldWithHistory scriptsVersion;
      private JBCheckBox typescript;

      @Override
      protected JPanel createPanel() {
        final JPanel panel = super.createPanel();
        // The version history is persisted under this id, so earlier entries reappear in later
        // wizards.
        scriptsVersion = new TextFieldWithStoredHistory("create.react.app.scripts.version");
        final LabeledComponent<TextFieldWithHistory> component = LabeledComponent.create(scriptsVersion, "Scripts &version");
        component.setLabelLocation(BorderLayout.WEST);
        // Anchoring to the panel's first component aligns this label with the labels above it.
        component.setAnchor((JComponent)panel.getComponent(0));
        panel.add(component);
        // The ampersand is converted into a mnemonic for the checkbox text.
        typescript = new JBCheckBox(UIUtil.replaceMnemonicAmpersand("Create &TypeScript project"));
        panel.add(typescript);
        return panel;
      }

      @Override
      public void buildUI(@NotNull SettingsStep settingsStep) {
        super.buildUI(settingsStep);
        // Registers the same fields with the settings step used by the project wizard dialog.
        settingsStep.addSettingsField(UIUtil.replaceMnemonicAmpersand("Scripts &version"), scriptsVersion);
        settingsStep.addSettingsComponent(typescript);
      }

      @NotNull
      @Override
      public Settings getSettings() {
        final Settings settings = super.getSettings();
        final String version = scriptsVersion.getText();
        final List<String> args = new ArrayList<>(3);
        // A blank or whitespace-only version adds no flag, letting the package pick its default
        // scripts.
        if (!StringUtil.isEmptyOrSpaces(version)) {
          args.add("--scripts-version");
          args.add(version);
        }
        if (typescript.isSelected()) {
          final NodePackage nodePackage = getPackageField().getSelected();
          final SemVer semVer = nodePackage.getVersion();
          // An unknown version or one at least 3.3.0 uses "--template typescript". An older one,
          // for example 3.2.0, gets the single "--typescript" flag.
          if (semVer == null || semVer.isGreaterOrEqualThan(3, 3, 0)) {
            args.add("--template");
            args.add("typescript");
          }
          else {
            //noinspection SpellCheckingInspection
            args.add("--typescript");
          }
        }
        // The flags travel inside the Settings object until generatorArgs merges them with the
        // project path.
        settings.putUserData(ARGUMENTS, ArrayUtilRt.toStringArray(args));

        if (!StringUtil.isEmptyOrSpaces(version)) {
          // Only non-blank versions are saved to history, so empty entries never appear in it.
          scriptsVersion.addCurrentTextToHistory();
        }

        return settings;
      }
    };
  }
}
