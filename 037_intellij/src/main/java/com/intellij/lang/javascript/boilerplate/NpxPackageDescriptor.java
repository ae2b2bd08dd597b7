/*
 * Lets a Node package descriptor offer pseudo-packages that run a command through npx, the runner
 * bundled with the interpreter's npm, alongside ordinary packages. Each NpxCommand becomes an
 * NpxNodePackage whose path is "npx " followed by its joined arguments. createPackage recognizes
 * that prefix to rebuild such a package from a stored path. Whether npx entries are available
 * depends on finding bin/npx-cli.js under the local interpreter's npm package directory.
 * getArguments looks that script up again at run time and fails if it is gone.
 */
package com.intellij.lang.javascript.boilerplate;

import com.google.common.collect.ImmutableList;
import com.intellij.execution.ExecutionException;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.nodejs.util.NodePackageDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.execution.ParametersListUtil;
import com.intellij.util.text.SemVer;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NpxPackageDescriptor extends NodePackageDescriptor {

  private static final String NPX = "npx";
  private static final String NPX_SPACE = "npx ";

  private final List<NpxCommand> myCommands;

  public static class NpxCommand {

    private final String myPackageName;
    private final String myCommand;

    public NpxCommand(@NotNull String packageName, @NotNull String command) {
      myPackageName = packageName;
      myCommand = command;
    }

    @NotNull
    private NpxNodePackage createPackage() {
      // When the package and command names match, only the command is passed: ("foo","foo") gives
      // "foo", while ("pkg","bin") gives "--package pkg bin".
      if (myPackageName.equals(myCommand)) {
        return new NpxNodePackage(Collections.singletonList(myCommand));
      }
      return new NpxNodePackage(Arrays.asList("--package", myPackageName, myCommand));
    }
  }

  public NpxPackageDescriptor(@NotNull List<String> packageNames, @NotNull List<NpxCommand> commands) {
    super(packageNames);
    myCommands = commands;
  }

  @NotNull
  @Override
  public List<NodePackage> listAvailable(@NotNull Project project,
                                         @Nullable NodeJsInterpreter interpreter,
                                         @Nullable VirtualFile contextFileOrDirectory,
                                         boolean directDependenciesInsideProject) {
    final List<NodePackage> results = ContainerUtil.newArrayList();
    NodeJsInterpreter forSearchingGlobalPackages = interpreter;
    // npx entries are listed only when the interpreter is local and its npm contains npx-cli.js,
    // so a remote or null interpreter yields none.
    final File bin = getNpxBinFile(NodeJsLocalInterpreter.tryCast(interpreter));
    if (bin != null) {
      for (NpxCommand command : myCommands) {
        results.add(command.createPackage());
      }
    }
    // When only direct project dependencies are wanted, the base lookup gets a null interpreter so
    // global packages are not searched; npx entries still come first in the result.
    if (directDependenciesInsideProject) {
      forSearchingGlobalPackages = null;
    }
    results.addAll(super.listAvailable(project, forSearchingGlobalPackages, contextFileOrDirectory, directDependenciesInsideProject));
    return results;
  }

  @NotNull
  @Override
  public NodePackage createPackage(@NotNull String path) {
    // Reverses NpxNodePackage's path: "npx --package pkg bin" becomes arguments [--package, pkg,
    // bin], and any other path goes to the base descriptor.
    if (path.startsWith(NPX_SPACE)) {
      return new NpxNodePackage(path.substring(NPX_SPACE.length()));
    }
    return super.createPackage(path);
  }

  @Nullable
  public static NpxNodePackage createIfAvailable(@Nullable NodeJsInterpreter interpreter, @NotNull NpxCommand command) {
    final NodeJsLocalInterpreter localInterpreter = NodeJsLocalInterpreter.tryCast(interpreter);
    // A non-local or null interpreter cannot be checked on disk, so the package is returned
    // without a check; a local one must have npx-cli.js or null is returned.
    if (localInterpreter == null) {
      return command.createPackage();
    }
    File bin = getNpxBinFile(localInterpreter);
    return bin != null ? command.createPackage() : null;
  }

  @Nullable
  private static File getNpxBinFile(@Nullable NodeJsLocalInterpreter interpreter) {
    // Null is returned for a null interpreter, for an npm directory that is null, empty or only
    // spaces, and when bin/npx-cli.js is not a regular file.
    String bundledNpmPackagePath = interpreter != null ? interpreter.getNpmPackageDir() : null;
    if (!StringUtil.isEmptyOrSpaces(bundledNpmPackagePath)) {
      File bin = new File(bundledNpmPackagePath, "bin" + File.separator + "npx-cli.js");
      if (bin.isFile()) {
        return bin;
      }
    }
    return null;
  }

  public static class NpxNodePackage extends NodePackage {

    private final List<String> myArguments;

    public NpxNodePackage(@NotNull List<String> arguments) {
      this(ParametersListUtil.join(arguments));
    }

    public NpxNodePackage(@NotNull String npxArguments) {
      // The list constructor joins arguments with quoting and this one parses them back, so quoted
      // arguments round-trip unchanged.
      super(NPX_SPACE + npxArguments);
      myArguments = ParametersListUtil.parse(npxArguments);
    }

    @Override
    public boolean isValid() {
      // An empty or blank argument string parses to no arguments, which makes the package invalid.
      return !myArguments.isEmpty();
    }

    @Nullable
    @Override
    public SemVer getVersion() {
      return null;
    }

    @Nullable
    @Override
    public String getErrorMessage(@NotNull String packageName) {
      return isValid() ? null : "Invalid npx command";
    }

    @NotNull
    public List<String> getArguments(@NotNull NodeJsLocalInterpreter interpreter) throws ExecutionException {
      final File bin = getNpxBinFile(interpreter);
      // The script is resolved again because it may have disappeared since listing; the returned
      // list is its absolute path followed by the parsed arguments.
      if (bin == null) {
        throw new ExecutionException("Cannot find npx bundled with " + interpreter.getInterpreterSystemDependentPath());
      }
      return ImmutableList.<String>builder()
        .add(bin.getAbsolutePath())
        .addAll(myArguments)
        .build();
    }
  }

}
