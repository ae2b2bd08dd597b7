/*
 * Describes a Node.js interpreter by its executable path and derives related locations from it: a
 * guessed npm executable beside it, the global node_modules directory and a few legacy global
 * library folders. The global modules directory is first guessed synchronously. A pooled-thread
 * task running "npm config get prefix" may then replace it, so getGlobalNodeModulesVirtualDir can
 * return different results over time. The npm path must be computed before that task starts
 * because the task reads it. Equality and hashing depend only on the interpreter path.
 */
package com.intellij.javascript.nodejs;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.EnvironmentUtil;
import com.intellij.util.SystemProperties;
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeSettings {
  private static final Logger LOG = Logger.getInstance(NodeSettings.class);

  private final String myInterpreterPath;
  private final String myGuessedNpmExePath;
  /**
   * Atomic because the background npm query writes it while other threads read it.
   */
  private final AtomicReference<File> myGlobalNodeModulesDirRef = new AtomicReference<File>();
  /**
   * Computed once in the constructor; it holds only directories that exist in the VFS at that
   * moment.
   */
  private final List<VirtualFile> myGlobalFolders;

  public NodeSettings(@NotNull String intepreterPath) {
    myInterpreterPath = intepreterPath;
    // Assigned before initGlobalNodeModulesDir, whose background task reads this field.
    myGuessedNpmExePath = guessNpmExeFileByInterpreterPath(intepreterPath);
    initGlobalNodeModulesDir();
    myGlobalFolders = toVirtualFiles(getGlobalFolderPaths());
  }

  @NotNull
  private List<File> getGlobalFolderPaths() {
    // Up to three candidates: two under the user's home and one next to the interpreter.
    List<File> globalFolders = new ArrayList<File>(3);
    String userHomePath = SystemProperties.getUserHome();
    if (StringUtil.isNotEmpty(userHomePath)) {
      File userHome = new File(userHomePath);
      // A relative home path is ignored rather than resolved against the working directory.
      if (userHome.isAbsolute()) {
        globalFolders.add(new File(userHome, ".node_modules"));
        globalFolders.add(new File(userHome, ".node_libraries"));
      }
    }
    File interpreterDir = getInterpreterDir();
    if (interpreterDir != null) {
      // For /usr/local/bin/node this yields /usr/local/bin/lib/node.
      globalFolders.add(new File(interpreterDir, "lib/node"));
    }
    return globalFolders;
  }

  @NotNull
  public static List<VirtualFile> toVirtualFiles(@NotNull List<File> dirs) {
    if (dirs.isEmpty()) {
      return Collections.emptyList();
    }
    List<VirtualFile> vDirs = ContainerUtil.newArrayList();

    // The lookup runs without refreshing the VFS, so a directory the VFS does not yet know about
    // is dropped.
    final boolean refresh = false;
    for (File dir : dirs) {
      VirtualFile vDir = VfsUtil.findFileByIoFile(dir, refresh);
      if (vDir != null && vDir.isValid() && vDir.isDirectory()) {
        vDirs.add(vDir);
      }
    }
    return vDirs;
  }

  @Nullable
  private static String guessNpmExeFileByInterpreterPath(@NotNull String intepreterPath) {
    File interpteterFile = new File(intepreterPath);
    if (interpteterFile.isFile()) {
      File parentDir = interpteterFile.getParentFile();
      if (parentDir.isDirectory()) {
        // Looks for npm.cmd on Windows and npm elsewhere, in the interpreter's directory; it must
        // be an executable file.
        File npmFile = new File(parentDir, SystemInfo.isWindows ? "npm.cmd" : "npm");
        if (npmFile.isFile() && npmFile.canExecute()) {
          return npmFile.getAbsolutePath();
        }
      }
    }
    return null;
  }

  @NotNull
  public String getInterpreterPath() {
    return myInterpreterPath;
  }

  @Nullable
  public String getGuessedNpmExePath() {
    return myGuessedNpmExePath;
  }

  @Nullable
  public VirtualFile getGlobalNodeModulesVirtualDir() {
    // Reads the current value, which the npm query may have replaced, and rechecks that it exists
    // on every call.
    File dir = myGlobalNodeModulesDirRef.get();
    if (dir != null && dir.isDirectory()) {
      VirtualFile virtualDir = VfsUtil.findFileByIoFile(dir, false);
      if (virtualDir != null && virtualDir.isValid()) {
        return virtualDir;
      }
    }
    return null;
  }

  @NotNull
  public List<VirtualFile> getGlobalFolders() {
    return myGlobalFolders;
  }

  @Nullable
  private File getInterpreterDir() {
    File file = new File(myInterpreterPath);
    // Null when the path is not an executable file, which disables the interpreter-relative
    // guesses.
    return file.isFile() && file.canExecute() ? file.getParentFile() : null;
  }

  /**
   * Public, so it can be rerun: it resets to the synchronous guess and starts a new npm query.
   */
  public void initGlobalNodeModulesDir() {
    File dir = guessGlobalModulesDirByInterpreterPath();
    myGlobalNodeModulesDirRef.set(dir);
    calcCorrectGlobalModulesDir();
  }

  @Nullable
  private File guessGlobalModulesDirByInterpreterPath() {
    // On Windows, %APPDATA%\npm\node_modules is preferred when it exists.
    if (SystemInfo.isWindows) {
      String appDataDirPath = EnvironmentUtil.getValue("APPDATA");
      if (appDataDirPath != null) {
        File appDataDir = new File(appDataDirPath);
        if (appDataDirPath.trim().length() > 0 && appDataDir.isAbsolute() && appDataDir.isDirectory()) {
          File dir = new File(appDataDir, "npm" + File.separatorChar + "node_modules");
          if (dir.isDirectory()) {
            return dir;
          }
        }
      }
    }

    File interpreterDir = getInterpreterDir();
    if (interpreterDir == null) {
      return null;
    }
    File libDir;
    // On Windows node_modules sits beside node.exe. Elsewhere /usr/local/bin/node gives
    // /usr/local/lib/node_modules.
    if (SystemInfo.isWindows) {
      libDir = interpreterDir;
    }
    else {
      File root = interpreterDir.getParentFile();
      if (root == null) {
        return null;
      }
      libDir = new File(root, "lib");
    }
    File dir = new File(libDir, "node_modules");
    return dir.isDirectory() ? dir : null;
  }

  // Asks npm for its prefix in the background and uses <prefix>/lib/node_modules if it exists
  private void calcCorrectGlobalModulesDir() {
    // Runs off the calling thread so construction does not wait for npm. Every failure path only
    // logs and keeps the guessed directory.
    ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
      @Override
      public void run() {
        if (myGuessedNpmExePath == null) {
          LOG.warn("Can't guess npm exe file.");
          return;
        }
        GeneralCommandLine commandLine = new GeneralCommandLine(myGuessedNpmExePath, "config", "get", "prefix");
        Process process = null;
        try {
          process = commandLine.createProcess();
        }
        catch (ExecutionException e) {
          LOG.warn("Can't create process for '" + commandLine.getCommandLineString() + "'", e);
          return;
        }
        final CapturingProcessHandler processHandler = new CapturingProcessHandler(process);
        // Waits at most 2000 ms; on timeout the guess stays in place.
        ProcessOutput output = processHandler.runProcess(2000);
        if (!output.isTimeout()) {
          // Trimming drops the trailing newline: "/usr/local\n" gives /usr/local/lib/node_modules.
          String dirName = output.getStdout().trim();
          File dir = new File(dirName);
          if (dir.isDirectory()) {
            File libNodeDir = new File(dir, "lib" + File.separator + "node_modules");
            if (libNodeDir.isDirectory()) {
              // Replaces the guess only when the npm-derived directory actually exists.
              myGlobalNodeModulesDirRef.getAndSet(libNodeDir);
            }
          }
        }
        else {
          LOG.warn("Can't find correct value for global node modules dir: '" + commandLine.getCommandLineString() + "' is timed out.");
        }
      }
    });
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    NodeSettings settings = (NodeSettings)o;

    // Two settings for the same interpreter path are equal even if their background queries
    // produced different directories.
    return myInterpreterPath.equals(settings.myInterpreterPath);
  }

  @Override
  public int hashCode() {
    return myInterpreterPath.hashCode();
  }
}
