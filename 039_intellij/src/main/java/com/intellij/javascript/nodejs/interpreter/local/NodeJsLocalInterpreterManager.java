package com.intellij.javascript.nodejs.interpreter.local;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.EnvironmentUtil;
import com.intellij.openapi.util.Ref;
import com.intellij.util.NullableConsumer;
import com.intellij.util.text.SemVer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Versions of local Node.js interpreters, found by running 'node --version' once per interpreter. */
public final class NodeJsLocalInterpreterManager {
  private static final Logger LOG = Logger.getInstance(NodeJsLocalInterpreterManager.class);
  private static final NodeJsLocalInterpreterManager INSTANCE = new NodeJsLocalInterpreterManager();
  private static final int TIMEOUT_MILLIS = 10 * 1000;
  private static final String[] NODE_VERSION_FILE_NAMES = {".nvmrc", ".node-version"};
  private static final int MAX_ALIAS_DEPTH = 10;

  private final Map<String, Ref<SemVer>> myVersions = new ConcurrentHashMap<>();
  private volatile int mySwitchesOutside;

  public static @NotNull NodeJsLocalInterpreterManager getInstance() {
    return INSTANCE;
  }

  public @Nullable Ref<SemVer> getCachedVersion(@NotNull NodeJsLocalInterpreter interpreter) {
    return myVersions.get(interpreter.getInterpreterSystemIndependentPath());
  }

  /** Runs the interpreter on a pooled thread and hands its version (null if it cannot be read) to the consumer. */
  public void fetchVersion(@NotNull NodeJsLocalInterpreter interpreter, @NotNull NullableConsumer<? super SemVer> consumer) {
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      SemVer version = interpreter.isValid() ? runVersion(interpreter) : null;
      Ref<SemVer> previous = myVersions.put(interpreter.getInterpreterSystemIndependentPath(), Ref.create(version));
      if (previous != null && !java.util.Objects.equals(previous.get(), version)) {
        // the same file now reports another version: a version manager switched it outside the IDE
        synchronized (this) { mySwitchesOutside++; }
      }
      consumer.consume(version);
    });
  }

  /** How often a local interpreter was seen to change its version since the start. */
  public int getSwitchesOutside() {
    return mySwitchesOutside;
  }

  private static @Nullable SemVer runVersion(@NotNull NodeJsLocalInterpreter interpreter) {
    GeneralCommandLine commandLine = new GeneralCommandLine(interpreter.getInterpreterSystemDependentPath(), "--version");
    commandLine.setCharset(StandardCharsets.UTF_8);
    try {
      ProcessOutput output = new CapturingProcessHandler(commandLine).runProcess(TIMEOUT_MILLIS, true);
      return parseVersion(output.getStdout());
    }
    catch (com.intellij.execution.ExecutionException e) {
      LOG.info("Cannot run " + commandLine.getCommandLineString() + ": " + e.getMessage());
      return null;
    }
  }

  /** The project's Node version file, .nvmrc or else .node-version, in its base directory; null when there is none or it is blank. */
  public static @Nullable NodeVersionFileInfo findNodeVersionFileInfo(@NotNull Project project) {
    VirtualFile dir = ProjectUtil.guessProjectDir(project);
    if (dir == null) return null;
    for (String name : NODE_VERSION_FILE_NAMES) {
      VirtualFile file = dir.findChild(name);
      if (file == null || file.isDirectory()) continue;
      try {
        String content = VfsUtilCore.loadText(file).trim();
        if (!content.isEmpty()) return new NodeVersionFileInfo(file, content);
      }
      catch (IOException e) {
        LOG.info("Cannot read " + file.getPath() + ": " + e.getMessage());
      }
    }
    return null;
  }

  /**
   * The installed nvm interpreter that a Node version file's content names, or null when none is
   * installed; {@code depth} counts the nvm aliases followed so far.
   */
  public static @Nullable NodeJsLocalInterpreter resolveNvmRcInterpreter(@NotNull String content, int depth) {
    File nvmDir = findNvmDir();
    return nvmDir != null ? resolveNvmRcInterpreter(nvmDir, content, depth) : null;
  }

  static @Nullable NodeJsLocalInterpreter resolveNvmRcInterpreter(@NotNull File nvmDir, @NotNull String content, int depth) {
    SemVer version = resolveNvmRcVersion(nvmDir, content, depth);
    if (version == null) return null;
    NodeJsLocalInterpreter interpreter = new NodeJsLocalInterpreter(getNodeExecutable(nvmDir, version).getAbsolutePath());
    return interpreter.isValid() ? interpreter : null;
  }

  /** nvm's directory: $NVM_DIR, else ~/.nvm; null when it does not exist. */
  static @Nullable File findNvmDir() {
    String env = EnvironmentUtil.getValue("NVM_DIR");
    File dir = env != null && !env.isBlank() ? new File(env) : new File(System.getProperty("user.home"), ".nvm");
    return dir.isDirectory() ? dir : null;
  }

  /**
   * The installed version that a version spec picks: the highest installed one that a numeric spec
   * ('18', 'v18.12', '18.12.1') matches, the highest for 'node' or 'stable', else the target of the
   * nvm alias of that name (e.g. 'default', 'lts/*'), followed at most {@link #MAX_ALIAS_DEPTH} deep.
   */
  static @Nullable SemVer resolveNvmRcVersion(@NotNull File nvmDir, @NotNull String content, int depth) {
    String spec = content.trim();
    java.util.List<SemVer> installed = getInstalledVersions(nvmDir);
    if (spec.equals("node") || spec.equals("stable")) {
      return installed.stream().max(SemVer::compareTo).orElse(null);
    }
    if (parseVersionSpec(spec) != null) {
      return installed.stream().filter(v -> Boolean.TRUE.equals(matchesVersionSpec(spec, v))).max(SemVer::compareTo).orElse(null);
    }
    File alias = new File(new File(nvmDir, "alias"), spec);
    if (spec.isEmpty() || depth >= MAX_ALIAS_DEPTH || !alias.isFile()) return null;
    try {
      return resolveNvmRcVersion(nvmDir, new String(java.nio.file.Files.readAllBytes(alias.toPath()), StandardCharsets.UTF_8), depth + 1);
    }
    catch (IOException e) {
      return null;
    }
  }

  /** Whether a numeric version spec names the version ('18' names every 18.x.y); null when the spec is not numeric. */
  static @Nullable Boolean matchesVersionSpec(@NotNull String spec, @NotNull SemVer version) {
    int[] numbers = parseVersionSpec(spec.trim());
    if (numbers == null) return null;
    int[] actual = {version.getMajor(), version.getMinor(), version.getPatch()};
    for (int i = 0; i < numbers.length; i++) {
      if (numbers[i] != actual[i]) return false;
    }
    return true;
  }

  private static int @Nullable [] parseVersionSpec(@NotNull String spec) {
    String text = spec.startsWith("v") ? spec.substring(1) : spec;
    String[] parts = text.split("\\.", -1);
    if (text.isEmpty() || parts.length > 3) return null;
    int[] numbers = new int[parts.length];
    for (int i = 0; i < parts.length; i++) {
      if (parts[i].isEmpty() || !parts[i].chars().allMatch(Character::isDigit)) return null;
      numbers[i] = Integer.parseInt(parts[i]);
    }
    return numbers;
  }

  /** The versions nvm has installed: the 'v18.12.1' directories under versions/node. */
  private static @NotNull java.util.List<SemVer> getInstalledVersions(@NotNull File nvmDir) {
    File[] dirs = new File(nvmDir, "versions/node").listFiles(File::isDirectory);
    java.util.List<SemVer> versions = new java.util.ArrayList<>();
    for (File dir : dirs != null ? dirs : new File[0]) {
      SemVer version = dir.getName().startsWith("v") ? parseVersion(dir.getName()) : null;
      if (version != null) versions.add(version);
    }
    return versions;
  }

  private static @NotNull File getNodeExecutable(@NotNull File nvmDir, @NotNull SemVer version) {
    File dir = new File(nvmDir, "versions/node/v" + version.getParsedVersion());
    return SystemInfo.isWindows ? new File(dir, "node.exe") : new File(new File(dir, "bin"), "node");
  }

  /** 'v18.12.1' gives 18.12.1. */
  static @Nullable SemVer parseVersion(@NotNull String output) {
    String text = output.trim();
    return SemVer.parseFromText(text.startsWith("v") ? text.substring(1) : text);
  }
}
