/*
 * Builds the Jest configuration for a test run. create loads it from an explicit JSON file, from
 * the "jest" key of the nearest package.json found walking up from the working directory, or
 * starts with an empty object. The constructor then mutates that JsonObject in place: it makes
 * rootDir absolute against the config's directory, loads a named preset, and extends
 * transformIgnorePatterns. stringifyConfig serializes the result, and
 * getSetupTestFrameworkScriptFile resolves that option against rootDir. Malformed JSON raises an
 * exception whose message links to the file and opens it when clicked.
 */
package com.intellij.javascript.jest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonWriter;
import com.intellij.execution.ExecutionException;
import com.intellij.ide.DataManager;
import com.intellij.javascript.HelperFilesLocator;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.ResolvedModuleInfo;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ObjectUtils;
import com.intellij.webcore.util.JsonUtil;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JestConfig {
  private static final String ROOT_DIR = "rootDir";
  private static final String TRANSFORM_IGNORE_PATTERNS = "transformIgnorePatterns";
  private static final String SETUP_TEST_FRAMEWORK_SCRIPT_FILE = "setupTestFrameworkScriptFile";
  /**
   * The very object handed to the constructor, already rewritten, so the caller's reference sees
   * the same changes.
   */
  private final JsonObject myConfig;

  public JestConfig(@NotNull JsonObject config, @Nullable File configParentDir) {
    String rootDir = null;
    // Without a known config directory rootDir stays null, which also disables preset loading
    // below.
    if (configParentDir != null) {
      String oldRootDir = JsonUtil.getChildAsString(config, ROOT_DIR);
      String newRootDir = calcNewRootDir(configParentDir, oldRootDir);
      config.addProperty(ROOT_DIR, newRootDir);
      rootDir = newRootDir;
    }
    String preset = JsonUtil.getChildAsString(config, "preset");
    // A missing, unresolvable or unreadable preset gives null, so the default ignore pattern is
    // used instead.
    JsonObject presetConfig = preset != null && rootDir != null ? loadPresetConfig(preset, rootDir) : null;
    addTransformIgnorePattern(config, presetConfig);
    myConfig = config;
  }

  @Nullable
  private static JsonObject loadPresetConfig(@NotNull String preset, @NotNull String rootDir) {
    // A name such as "foo" becomes "foo/jest-preset.json" (platform separator) and is later
    // resolved as a Node module.
    if (!preset.endsWith(".json")) {
      preset = preset + File.separator + "jest-preset.json";
    }
    String rootDirName = "<rootDir>";
    // "<rootDir>/presets/x.json" with rootDir "/p" becomes the absolute form of
    // "/p/./presets/x.json".
    if (preset.startsWith(rootDirName)) {
      preset = new File(rootDir, "./" + preset.substring(rootDirName.length())).getAbsolutePath();
    }
    if (preset.startsWith("./")) {
      preset = new File(rootDir, preset).getAbsolutePath();
    }
    File presetFile = new File(preset);
    // Bare names are resolved as Node modules from rootDir; if that fails the file stays relative
    // and null is returned.
    if (!presetFile.isAbsolute()) {
      ResolvedModuleInfo info = NodeModuleSearchUtil.resolveModule(preset, LocalFileSystem.getInstance().findFileByIoFile(new File(rootDir)), null, Collections.emptyList());
      if (info != null) {
        presetFile = new File(info.getModuleMainFile().getPath());
      }
    }
    if (presetFile.isAbsolute() && presetFile.isFile()) {
      try {
        String content = FileUtil.loadFile(presetFile, StandardCharsets.UTF_8);
        return JsonUtil.parseJsonObject(content);
      }
      catch (Exception ignored) {
      }
    }
    return null;
  }

  private static void addTransformIgnorePattern(@NotNull JsonObject config, @Nullable JsonObject presetConfig) {
    JsonArray array;
    JsonElement element = config.get(TRANSFORM_IGNORE_PATTERNS);
    // An array defined by the user is kept and only appended to; preset patterns and the default
    // are then ignored.
    if (element != null && element.isJsonArray()) {
      array = element.getAsJsonArray();
    }
    else {
      array = new JsonArray();
      JsonArray presetPatterns = presetConfig != null ? JsonUtil.getChildAsArray(presetConfig, TRANSFORM_IGNORE_PATTERNS) : null;
      if (presetPatterns != null) {
        array.addAll(presetPatterns);
      }
      else {
        // Used only when neither the config nor the preset supplies patterns.
        array.add("/node_modules/");
      }
      config.add(TRANSFORM_IGNORE_PATTERNS, array);
    }
    // Appended in every case, anchored at the start, so Jest does not transform anything under the
    // bundled helpers directory.
    array.add("^" + HelperFilesLocator.getBundledHelpersDir().getAbsolutePath());
  }

  @NotNull
  public String stringifyConfig() throws ExecutionException {
    StringWriter writer = new StringWriter();
    try {
      // Gson's internal writer may throw IOException, which is wrapped so callers handle only
      // ExecutionException.
      Streams.write(myConfig, new JsonWriter(writer));
    } catch (IOException e) {
      throw new ExecutionException("Cannot serialize jest config", e);
    }
    return writer.toString();
  }

  @Nullable
  public String getSetupTestFrameworkScriptFile() {
    String setupFile = JsonUtil.getChildAsString(myConfig, SETUP_TEST_FRAMEWORK_SCRIPT_FILE);
    String rootDir = getRootDir();
    if (setupFile != null && rootDir != null) {
      // With rootDir "/p", both "<rootDir>/setup.js" and "setup.js" end up as "/p/setup.js";
      // without a rootDir the value is returned unchanged.
      setupFile = setupFile.replace("<rootDir>", rootDir);
      if (!FileUtil.isAbsolute(setupFile)) {
        setupFile = new File(rootDir, setupFile).getAbsolutePath();
      }
    }
    return setupFile;
  }

  @Nullable
  public String getRootDir() {
    return JsonUtil.getChildAsString(myConfig, ROOT_DIR);
  }

  @NotNull
  public static JestConfig create(@NotNull String jestConfigFilePath, @NotNull String workingDirectory) throws ExecutionException {
    // A blank path falls back to searching for package.json.
    if (!StringUtil.isEmptyOrSpaces(jestConfigFilePath)) {
      File configFile = new File(jestConfigFilePath);
      // A relative path is reported as "no such file" even if it exists relative to the working
      // directory.
      if (configFile.isAbsolute() && configFile.isFile()) {
        try {
          String content = FileUtil.loadFile(configFile, StandardCharsets.UTF_8);
          JsonObject configObject = JsonUtil.parseJsonObject(content);
          return new JestConfig(configObject, configFile.getParentFile());
        } catch (Exception ex) {
          // The escaped path is the link target; hyperlinkUpdate reads it back as the event
          // description to open the file.
          throw new JestConfigFileExecutionException("Failed to parse Jest config <a href='" + StringEscapeUtils.escapeXml(jestConfigFilePath) + "'>" + jestConfigFilePath + "</a>: malformed JSON", ex);
        }
      } else {
        throw new ExecutionException("Failed to read Jest config " + jestConfigFilePath + ": no such file");
      }
    } else {
      File packageJson = findPackageJson(workingDirectory);
      if (packageJson != null) {
        try {
          String content = FileUtil.loadFile(packageJson, StandardCharsets.UTF_8);
          JsonObject packageJsonObject = JsonUtil.parseJsonObject(content);
          JsonObject jestObject = JsonUtil.getChildAsObject(packageJsonObject, "jest");
          // A package.json without a "jest" key still yields a config whose rootDir is the package
          // directory.
          if (jestObject == null) {
            jestObject = new JsonObject();
          }
          return new JestConfig(jestObject, packageJson.getParentFile());
        } catch (Exception ex) {
          throw new JestConfigFileExecutionException("Failed to parse <a href='" + StringEscapeUtils.escapeXml(packageJson.getAbsolutePath()) + "'>" + packageJson.getAbsolutePath() + "</a>: malformed JSON", ex);
        }
      } else {
        // No package.json anywhere: the config has no rootDir and no preset, and gets only the
        // ignore patterns.
        return new JestConfig(new JsonObject(), null);
      }
    }
  }

  @NotNull
  private static String calcNewRootDir(@NotNull File configParentDir, @Nullable String rootDir) {
    // With config directory "/p": null gives "/p", "src" gives "/p/src", and an absolute path is
    // kept as is.
    if (rootDir != null && FileUtil.isAbsolute(rootDir)) {
      return rootDir;
    }
    else if (rootDir == null) {
      return configParentDir.getAbsolutePath();
    }
    else {
      return new File(configParentDir, rootDir).getAbsolutePath();
    }
  }

  @Nullable
  public static File findPackageJson(@NotNull String workingDirectory) {
    // Stops at the filesystem root, where getParentFile returns null.
    for (File dir = new File(workingDirectory); dir != null; dir = dir.getParentFile()) {
      File packageJson = new File(dir, "package.json");
      if (packageJson.isFile()) {
        return packageJson;
      }
    }

    return null;
  }

  /**
   * Acting as a HyperlinkListener lets the UI that shows this error open the linked file.
   */
  private static class JestConfigFileExecutionException extends ExecutionException implements HyperlinkListener {

    public JestConfigFileExecutionException(@NotNull String message, @NotNull Throwable cause) {
      super(message, cause);
    }

    @Override
    public void hyperlinkUpdate(HyperlinkEvent e) {
      if (e != null && e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        // The description is the href written into the message, i.e. the config file path.
        VirtualFile file = LocalFileSystem.getInstance().findFileByIoFile(new File(e.getDescription()));
        if (file != null) {
          Component component = ObjectUtils.tryCast(e.getSource(), Component.class);
          // The project comes from the data context of the clicked component; the file opens only
          // when a project is found.
          Project project = CommonDataKeys.PROJECT.getData(DataManager.getInstance().getDataContext(component));
          if (project != null) {
            FileEditorManager fileManager = FileEditorManager.getInstance(project);
            if (fileManager != null) {
              fileManager.openFile(file, true);
            }
          }
        }
      }
    }
  }
}
