/*
 * Reads and writes Jest run settings as XML child elements, checks a run configuration before
 * launch, and finds the Jest package and its entry script. readXml and writeXml are mirror images:
 * they use the same tag constants and the same scope-kind rules about which fields are present, so
 * a change to one needs the same change in the other. The chosen package path is kept per project
 * in PropertiesComponent and shared by getJestPackage and setJestPackage. A static table keyed by
 * npm package name supplies the bin script, setup tests path and react-scripts flag used by the
 * lookup methods.
 */
package com.intellij.javascript.jest;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.javascript.jest.scope.JestScopeKind;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.nodejs.util.NodePackageDescriptor;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.JDOMExternalizerUtil;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JestUtil {

  private static final String PACKAGE_NAME = "jest";
  /**
   * Known runner packages, keyed by npm name; each entry's values are read back through
   * getBinFilePath, getSetupFilePath and isReactScriptsFamily. A linked map keeps insertion order,
   * so the key list copied into PKG_DESCRIPTOR follows the order written here.
   */
  private static Map<String, JestPkgInfo> PKG_INFO_MAP = ContainerUtil.newLinkedHashMap(
    Pair.create("react-scripts-ts", new JestPkgInfo("scripts/test.js", "src/setupTests.ts", true)),
    Pair.create("react-super-scripts", new JestPkgInfo("scripts/test.js", "src/setupTests.js", true)),
    Pair.create("react-awesome-scripts", new JestPkgInfo("scripts/test.js", "src/setupTests.js", true)),
    Pair.create("react-scripts", new JestPkgInfo("./bin/react-scripts.js", "src/setupTests.js", true)),
    Pair.create(PACKAGE_NAME, new JestPkgInfo("./bin/jest.js", null, false)),
    Pair.create("jest-cli", new JestPkgInfo("./bin/jest.js", null, false)));
  public static final NodePackageDescriptor PKG_DESCRIPTOR =
    new NodePackageDescriptor(new ArrayList(PKG_INFO_MAP.keySet()));

  /**
   * Project-level property key under which the chosen package directory path is stored.
   */
  private static final String KEY__JEST_PACKAGE_DIR = "nodejs.jest.jest_package";

  private JestUtil() {
  }

  @NotNull
  public static JestRunSettings readXml(@NotNull Element element) {
    JestRunSettings.Builder builder = JestRunSettings.builder();

    // readValue turns an absent tag into an empty string, so missing fields come back as "" rather
    // than null.
    builder.setConfigFilePath(readValue(element, TAG__CONFIG_FILE));

    String interpreterRefName = JDOMExternalizerUtil.getFirstChildValueAttribute(element, TAG__NODE_INTERPRETER);
    // An absent interpreter tag, for example when writeXml skipped a null reference name, restores
    // the project default interpreter reference.
    builder.setInterpreterRef(interpreterRefName == null
                              ? NodeJsInterpreterRef.createProjectRef()
                              : NodeJsInterpreterRef.create(interpreterRefName));

    builder.setWorkingDir(readValue(element, TAG__WORKING_DIR));
    builder.setJestOptions(readValue(element, TAG__JEST_OPTIONS));
    builder.setEnvData(EnvironmentVariablesData.readExternal(element));

    JestScopeKind scopeKind = readScopeKind(element);
    builder.setScopeKind(scopeKind);
    // The test file is read only for scopes that target a file, and names only for suite or test
    // scopes, matching the conditions in writeXml and checkRunConfiguration.
    if (scopeKind == JestScopeKind.TEST_FILE || scopeKind == JestScopeKind.SUITE || scopeKind == JestScopeKind.TEST) {
      builder.setTestFilePath(readValue(element, TAG__TEST_FILE));
    }
    if (scopeKind == JestScopeKind.SUITE || scopeKind == JestScopeKind.TEST) {
      builder.setTestNames(readTestNames(element));
    }

    return builder.build();
  }

  @NotNull
  private static JestScopeKind  readScopeKind(@NotNull Element element) {
    String scopeKindStr = readValue(element, TAG__SCOPE_KIND);
    try {
      // An absent tag or any name that is not an enum constant makes valueOf throw, and the scope
      // falls back to ALL.
      return JestScopeKind.valueOf(scopeKindStr);
    }
    catch (Exception ignored) {
    }
    return JestScopeKind.ALL;
  }

  @NotNull
  private static String readValue(@NotNull Element element, @NotNull String key) {
    return StringUtil.notNullize(JDOMExternalizerUtil.getFirstChildValueAttribute(element, key));
  }

  @NotNull
  private static List<String> readTestNames(@NotNull Element parent) {
    Element testNamesElement = parent.getChild(TAG__TEST_NAMES);
    // A missing container element gives an empty list, as does an empty one written by writeXml.
    if (testNamesElement == null) {
      return Collections.emptyList();
    }
    return JDOMExternalizerUtil.getChildrenValueAttributes(testNamesElement, TAG__TEST_NAME);
  }


  /**
   * Null values write no element, which readValue later reads as an empty string.
   */
  private static void writeValue(@NotNull Element element, @NotNull String tagName, @Nullable String value) {
    if (value != null) {
      JDOMExternalizerUtil.addElementWithValueAttribute(element, tagName, value);
    }
  }

  public static void writeXml(@NotNull Element element, @NotNull JestRunSettings settings) {
    // Blank config paths and empty Jest options are left out entirely, so reading them back yields
    // empty strings.
    if (!StringUtil.isEmptyOrSpaces(settings.getConfigFileSystemDependentPath())) {
      writeValue(element, TAG__CONFIG_FILE, FileUtil.toSystemIndependentName(settings.getConfigFileSystemDependentPath()));
    }
    writeValue(element, TAG__NODE_INTERPRETER, settings.getInterpreterRef().getReferenceName());
    // Paths are stored with '/' separators, so a file saved on one operating system reads the same
    // on another.
    writeValue(element, TAG__WORKING_DIR, FileUtil.toSystemIndependentName(settings.getWorkingDirSystemDependentPath()));
    if (StringUtil.isNotEmpty(settings.getJestOptions())) {
      writeValue(element, TAG__JEST_OPTIONS, settings.getJestOptions());
    }
    settings.getEnvData().writeExternal(element);

    JestScopeKind scopeKind = settings.getScopeKind();
    writeValue(element, TAG__SCOPE_KIND, scopeKind.name());
    if (scopeKind == JestScopeKind.TEST_FILE || scopeKind == JestScopeKind.SUITE || scopeKind == JestScopeKind.TEST) {
      writeValue(element, TAG__TEST_FILE, FileUtil.toSystemIndependentName(settings.getTestFileSystemDependentPath()));
    }
    if (scopeKind == JestScopeKind.SUITE || scopeKind == JestScopeKind.TEST) {
      // The test-names container is always added for suite and test scopes, even when the list is
      // empty.
      Element testNamesElement = new Element(TAG__TEST_NAMES);
      if (!settings.getTestNames().isEmpty()) {
        JDOMExternalizerUtil.addChildrenWithValueAttribute(testNamesElement, TAG__TEST_NAME, settings.getTestNames());
      }
      element.addContent(testNamesElement);
    }
  }

  @NotNull
  public static List<VirtualFile> listPossibleConfigFilesInProject(@NotNull Project project) {
    return Collections.emptyList();
  }

  public static boolean isJestConfigFile(@NotNull CharSequence sequence) {
    // Compares the whole sequence exactly and case-sensitively against two names.
    return StringUtil.equals("jest.conf.json", sequence) || StringUtil.equals("jest.config", sequence);
  }

  @NotNull
  public static NodePackage getJestPackage(@NotNull Project project, @Nullable NodeJsInterpreter interpreter) {
    // Once a path has been stored for the project it is returned as is, and no new search runs.
    String packagePath = getPackagePath(project);
    if (packagePath == null) {
      NodePackage pkg = PKG_DESCRIPTOR.findFirstDirectDependencyPackage(project, interpreter, null);
      // Only a non-empty found path is cached; otherwise the method falls through and returns a
      // package built from the stored path, or from "" when none is stored.
      if (!pkg.getSystemIndependentPath().isEmpty()) {
        setPackagePath(project, pkg.getSystemIndependentPath());
        return pkg;
      }
    }
    return new NodePackage(StringUtil.notNullize(packagePath));
  }

  public static void setJestPackage(@NotNull Project project, @NotNull NodePackage jestPackage) {
    setPackagePath(project, jestPackage.getSystemIndependentPath());
  }

  private static void setPackagePath(@NotNull Project project, @NotNull String value) {
    PropertiesComponent.getInstance(project).setValue(KEY__JEST_PACKAGE_DIR, value);
  }

  @Nullable
  private static String getPackagePath(@NotNull Project project) {
    return PropertiesComponent.getInstance(project).getValue(KEY__JEST_PACKAGE_DIR);
  }

  @NotNull
  public static File getJestMainJsFile(@NotNull NodePackage pkg) throws ExecutionException {
    // First tries the fixed bin path from the table: for a package named "react-scripts" at
    // /p/node_modules/react-scripts this is /p/node_modules/react-scripts/./bin/react-scripts.js,
    // used only if that file exists.
    JestPkgInfo info = PKG_INFO_MAP.get(pkg.getName());
    if (info != null) {
      File bin = new File(pkg.getSystemDependentPath(), info.getBinFilePath());
      if (bin.isFile()) return bin;
    }

    // Otherwise reads the bin entry from the package's package.json; the file built from it is
    // returned without checking that it exists.
    VirtualFile pkgDir = LocalFileSystem.getInstance().findFileByPath(pkg.getSystemIndependentPath());
    if (pkgDir != null && pkgDir.isValid()) {
      VirtualFile packageJson = PackageJsonUtil.findChildPackageJsonFile(pkgDir);
      if (packageJson != null) {
        PackageJsonData data = PackageJsonData.getOrCreate(packageJson);
        if (data.getBinPath() != null) {
          return new File(pkg.getSystemDependentPath(), data.getBinPath());
        }
      }
    }
    // Thrown when the name is not in the table or its bin file is absent, and no package.json bin
    // path is found either.
    throw new ExecutionException("Cannot find bin file for '" + pkg.getName() + "' package");
  }

  @NotNull
  public static String escapeJavaScriptRegex(@NotNull String str, @NotNull String escapeIgnoreChars) {
    // The backslash must stay first: escaping it after the others would double the backslashes
    // they inserted.
    String charsToEscape = "\\.?*+^$[](){}|-";
    for (int i = 0; i < charsToEscape.length(); i++) {
      char ch = charsToEscape.charAt(i);
      // Characters listed in escapeIgnoreChars are left as they are; for example "a.b" with no
      // ignored characters becomes "a\.b", while with "." ignored it is unchanged.
      if (!StringUtil.containsChar(escapeIgnoreChars, ch)) {
        String chString = String.valueOf(ch);
        str = str.replace(chString, "\\" + ch);
      }
    }
    return str;
  }

  /**
   * Checks run in a fixed order and the first failure is thrown, so this order decides which error
   * the user sees.
   */
  public static void checkRunConfiguration(@NotNull JestRunConfiguration configuration) throws RuntimeConfigurationException {
    JestRunSettings settings = configuration.getRunSettings();

    // The config file is optional; it is validated only when one is given.
    if (!StringUtil.isEmptyOrSpaces(settings.getConfigFileSystemDependentPath())) {
      validatePath(false, "configuration file", settings.getConfigFileSystemDependentPath());
    }

    validatePath(true, "working directory", settings.getWorkingDirSystemDependentPath());

    NodeJsInterpreter interpreter = settings.getInterpreterRef().resolve(configuration.getProject());
    // The interpreter and the Jest package are validated by their own helpers, which throw if
    // either is unusable.
    NodeJsLocalInterpreter.checkForRunConfiguration(interpreter);

    configuration.getJestPackage().validateForRunConfiguration(PACKAGE_NAME);

    validatePath(true, "working directory", settings.getWorkingDirSystemDependentPath());

    JestScopeKind scopeKind = settings.getScopeKind();
    if (scopeKind == JestScopeKind.TEST_FILE || scopeKind == JestScopeKind.SUITE || scopeKind == JestScopeKind.TEST) {
      validatePath(false, "test file", settings.getTestFileSystemDependentPath());
      // Suite and test scopes also need at least one name in the test names list.
      if (scopeKind == JestScopeKind.SUITE && settings.getTestNames().isEmpty()) {
        throw new RuntimeConfigurationError("Unspecified suite name");
      }
      if (scopeKind == JestScopeKind.TEST && settings.getTestNames().isEmpty()) {
        throw new RuntimeConfigurationError("Unspecified test name");
      }
    }
  }

  private static void validatePath(boolean shouldBeDirectory, @NotNull String pathLabelName, @Nullable String path)
    throws RuntimeConfigurationException {
    // Blank input reports "Unspecified <label>", while a relative path, a missing path or one of
    // the wrong kind reports "No such <label>"; for example "src/a.test.js" fails as "No such test
    // file" because it is not absolute.
    if (StringUtil.isEmptyOrSpaces(path)) {
      throw new RuntimeConfigurationError("Unspecified " + pathLabelName);
    }
    File file = new File(path);
    if (!file.isAbsolute()) {
      throw new RuntimeConfigurationError("No such " + pathLabelName);
    }
    boolean exists = shouldBeDirectory ? file.isDirectory() : file.isFile();
    if (!exists) {
      throw new RuntimeConfigurationError("No such " + pathLabelName);
    }
  }

  public static boolean isReactScriptsFamilyPackage(@NotNull NodePackage pkg) {
    JestPkgInfo info = PKG_INFO_MAP.get(pkg.getName());
    // A package name not in the table counts as outside the react-scripts family.
    return info != null && info.isReactScriptsFamily();
  }

  @Nullable
  public static String getPredefinedSetupTestsFilePath(@NotNull NodePackage pkg) {
    JestPkgInfo info = PKG_INFO_MAP.get(pkg.getName());
    // Returns null when the package name is not in the table or its entry holds no setup path.
    return info != null ? info.getSetupFilePath() : null;
  }

  /**
   * XML element names for stored settings; renaming any of them stops existing saved
   * configurations from being read back.
   */
  private static final String TAG__CONFIG_FILE = "config-file";
  private static final String TAG__NODE_INTERPRETER = "node-interpreter";
  private static final String TAG__WORKING_DIR = "working-dir";
  private static final String TAG__JEST_OPTIONS = "jest-options";
  private static final String TAG__SCOPE_KIND = "scope-kind";
  private static final String TAG__TEST_FILE = "test-file";
  private static final String TAG__TEST_NAMES = "test-names";
  private static final String TAG__TEST_NAME = "test-name";
}
