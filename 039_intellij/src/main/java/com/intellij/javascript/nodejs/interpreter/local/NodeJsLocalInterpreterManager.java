package com.intellij.javascript.nodejs.interpreter.local;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Ref;
import com.intellij.util.NullableConsumer;
import com.intellij.util.text.SemVer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Versions of local Node.js interpreters, found by running 'node --version' once per interpreter. */
public final class NodeJsLocalInterpreterManager {
  private static final Logger LOG = Logger.getInstance(NodeJsLocalInterpreterManager.class);
  private static final NodeJsLocalInterpreterManager INSTANCE = new NodeJsLocalInterpreterManager();
  private static final int TIMEOUT_MILLIS = 10 * 1000;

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
        mySwitchesOutside++;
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

  /** 'v18.12.1' gives 18.12.1. */
  static @Nullable SemVer parseVersion(@NotNull String output) {
    String text = output.trim();
    return SemVer.parseFromText(text.startsWith("v") ? text.substring(1) : text);
  }
}
