/*
 * Holds an immutable snapshot of Flow options: the executable path plus the type-checking,
 * other-services and auto-save flags. Instances are built through the nested Builder, and
 * toBuilder derives a modified copy. The path is normalized to forward slashes on construction, so
 * equals and hashCode compare normalized paths. A non-empty path yields a FlowJSExecutable, which
 * builds a command line for either a Flow node package directory or a plain executable. It also
 * runs "version --json" asynchronously and reports the semver or a failure message through a
 * CompletableFuture.
 */
package com.intellij.lang.javascript.flow;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.interpreter.wsl.WslNodeInterpreter;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.flow.protocol.FlowJSStandardOutputProtocol;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;

import java.io.File;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlowJSSettings {
  /**
   * Built from Builder defaults: an empty path, so getFlowExecutable returns null, and all three
   * flags true.
   */
  public static final FlowJSSettings DEFAULT = new FlowJSSettings.Builder().build();

  private final boolean isTypeCheckingEnabled;
  @NotNull private final String myFlowPath;
  private final boolean isOtherServicesEnabled;
  private final boolean isAutoSaveEnabled;

  public FlowJSSettings(@NotNull FlowJSSettings.Builder builder) {
    isTypeCheckingEnabled = builder.isTypeCheckingEnabled;
    // Normalizing here makes "C:\tools\flow" and "C:/tools/flow" produce equal settings with equal
    // hash codes.
    myFlowPath = FileUtil.toSystemIndependentName(builder.myFlowPath);
    isOtherServicesEnabled = builder.isOtherServicesEnabled;
    isAutoSaveEnabled = builder.isAutoSaveEnabled;
  }

  @NotNull
  public FlowJSSettings.Builder toBuilder() {
    Builder builder = new Builder()
      .setTypeCheckingEnabled(isTypeCheckingEnabled)
      .setFlowExecutablePath(myFlowPath)
      .setOtherServicesEnabled(isOtherServicesEnabled)
      .setAutoSaveEnabled(isAutoSaveEnabled);
    return builder;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    FlowJSSettings settings = (FlowJSSettings)o;

    if (!myFlowPath.equals(settings.myFlowPath)) return false;
    if (isTypeCheckingEnabled != settings.isTypeCheckingEnabled) return false;
    if (isOtherServicesEnabled != settings.isOtherServicesEnabled) return false;
    if (isAutoSaveEnabled != settings.isAutoSaveEnabled) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = myFlowPath.hashCode();
    result = 31 * result + (isTypeCheckingEnabled ? 1 : 0);
    result = 31 * result + (isOtherServicesEnabled ? 1 : 0);
    result = 31 * result + (isAutoSaveEnabled ? 0 : 1);
    return result;
  }

  @Override
  public String toString() {
    return "FlowSettings{" +
           "myFlowPath='" + myFlowPath + '\'' +
           '}';
  }

  public boolean isTypeCheckingEnabled() {
    return isTypeCheckingEnabled;
  }

  public boolean isOtherServicesEnabled() {
    return isOtherServicesEnabled;
  }

  @NotNull
  public String getFlowExecutablePath() {
    return myFlowPath;
  }

  @Nullable
  public FlowJSExecutable getFlowExecutable() {
    // An empty path means no executable is configured. Each call creates a new FlowJSExecutable
    // with its own uncompleted version future, so a version evaluated on one instance is not
    // visible through another.
    return StringUtil.isEmpty(myFlowPath) ? null : new FlowJSExecutable(new File(myFlowPath));
  }

  public boolean isAutoSaveEnabled() {
    return isAutoSaveEnabled;
  }

  /**
   * Wraps the configured file or directory. myVersion is completed at most once, either normally
   * with the version string or exceptionally with an error message.
   */
  public static class FlowJSExecutable {
    @NotNull
    private final File myFile;
    @NotNull
    private final CompletableFuture<String> myVersion;

    public FlowJSExecutable(@NotNull File file) {
      myFile = file;
      myVersion = new CompletableFuture<>();
    }

    @NotNull
    public GeneralCommandLine createCommandLine(@NotNull Project project) {
      GeneralCommandLine commandLine;
      // A directory is treated as a Flow node package and run through the project's Node.js
      // interpreter. Any other path is executed directly.
      if (myFile.isDirectory()) {
        // A directory is a flow node package: run its bin script with node
        NodeJsInterpreter interpreter = NodeJsInterpreterManager.getInstance(project).getInterpreter();
        String nodePath;
        if (interpreter instanceof NodeJsLocalInterpreter) {
          nodePath = ((NodeJsLocalInterpreter)interpreter).getInterpreterSystemDependentPath();
        }
        else {
          // A WSL interpreter is accepted silently, while any other non-local interpreter, or
          // none, logs an error. Both cases fall back to the bare executable name "node" or
          // "node.exe".
          if (!(interpreter instanceof WslNodeInterpreter)) {
            Logger.getInstance(FlowJSExecutable.class).error("Can't find node interpreter");
          }
          nodePath = SystemInfo.isWindows ? "node.exe" : "node";
        }

        NodePackage flowBinPackage = new NodePackage(myFile.getPath());
        File flowBin = flowBinPackage.findBinFile("flow", null);
        // If the package declares no "flow" bin entry, cli.js in the package root is used.
        if (flowBin == null) {
          Logger.getInstance(FlowJSExecutable.class).warn("Can't find bin file");
          flowBin = new File(myFile, "cli.js");
        }
        commandLine = new GeneralCommandLine(nodePath, flowBin.getAbsolutePath());
      }
      else {
        commandLine = new GeneralCommandLine(myFile.getAbsolutePath());
      }
      commandLine.setWorkDirectory(project.getBasePath());
      return commandLine;
    }

    @NotNull
    public String getPackageOrExePath() {
      return myFile.getAbsolutePath();
    }

    @NotNull
    public CompletableFuture<String> getVersionFuture() {
      return myVersion;
    }

    public void evaluateVersionAsync(@NotNull Project project) {
      // A missing path fails the future at once without starting a process.
      if (!FileUtil.exists(getPackageOrExePath())) {
        failedToEvaluateVersion(JSBundle.message("js.flow.enable.flow.service.error"));
        return;
      }
      GeneralCommandLine commandLine = createCommandLine(project);
      commandLine.addParameter("version");
      commandLine.addParameter("--json");
      commandLine.setWorkDirectory(project.getBasePath());
      try {
        OSProcessHandler osProcessHandler = new OSProcessHandler(commandLine);
        StringBuilder resultJson = new StringBuilder();
        osProcessHandler.addProcessListener(new ProcessAdapter() {
          @Override
          public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
            // Stdout may arrive in several chunks, so the whole buffer is re-parsed after each
            // one. The first time it parses as a JSON object the future completes. For example,
            // {"semver":"0.2"} gives "0.2", and an object without semver gives "UNKNOWN".
            if (outputType == ProcessOutputTypes.STDOUT) {
              String text = event.getText();
              resultJson.append(text);
              JsonElement jsonElement = FlowJSStandardOutputProtocol.parseJsonSafe(resultJson.toString());
              if (jsonElement instanceof JsonObject) {
                JsonObject json = (JsonObject)jsonElement;
                String result = "UNKNOWN";
                JsonElement version = json.get("semver");
                if (version instanceof JsonPrimitive) {
                  result = version.getAsString();
                }
                myVersion.complete(result);
              }
            }
            else if (outputType == ProcessOutputTypes.STDERR) {
              // Any stderr text fails the future. Because a CompletableFuture completes only once,
              // whichever of stdout, stderr or termination completes it first decides the result.
              failedToEvaluateVersion(event.getText());
            }
          }

          @Override
          public void processTerminated(@NotNull ProcessEvent event) {
            // The process exited without producing a JSON object or stderr text, so the failure
            // carries the raw buffered output, or "Empty process output" when nothing was read.
            if (!myVersion.isDone()) {
              failedToEvaluateVersion(JSBundle.message("js.flow.enable.flow.service.error.on.checking",
                                                       resultJson.length() > 0 ? resultJson.toString() : "Empty process output"));
            }
          }
        });
        // The listener is registered before this call so that no output is missed once reading
        // starts.
        osProcessHandler.startNotify();
      }
      catch (ExecutionException ee) {
        // The process could not be started, so the future fails with the launch error message.
        failedToEvaluateVersion(JSBundle.message("js.flow.enable.flow.service.error.on.checking", ee.getMessage()));
      }
    }

    /**
     * Callers observe this through the future, for example as an ExecutionException from get() or
     * via exceptionally.
     */
    private void failedToEvaluateVersion(String errorMessage) {
      myVersion.completeExceptionally(new Throwable(errorMessage));
    }
  }

  /**
   * Defaults are an empty path and all three flags enabled. Setters return this for chaining, and
   * each build() call produces a new, independent settings snapshot.
   */
  public static class Builder {
    private String myFlowPath = "";
    private boolean isTypeCheckingEnabled = true;
    private boolean isOtherServicesEnabled = true;
    private boolean isAutoSaveEnabled = true;

    @NotNull
    public Builder setFlowExecutablePath(@NotNull String flowPath) {
      myFlowPath = flowPath;
      return this;
    }

    @NotNull
    public Builder setTypeCheckingEnabled(boolean enabled) {
      isTypeCheckingEnabled = enabled;
      return this;
    }

    @NotNull
    public Builder setOtherServicesEnabled(boolean enabled) {
      isOtherServicesEnabled = enabled;
      return this;
    }

    @NotNull
    public Builder setAutoSaveEnabled(boolean enabled) {
      isAutoSaveEnabled = enabled;
      return this;
    }

    @NotNull
    public FlowJSSettings build() {
      FlowJSSettings settings = new FlowJSSettings(this);
      return settings;
    }
  }
}
