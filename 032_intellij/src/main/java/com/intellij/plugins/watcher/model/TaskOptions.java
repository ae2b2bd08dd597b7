/*
 * Holds the settings of one watched task: the program to run with its arguments, working directory
 * and environment, the scope and file type it applies to, the output path, and the flags that
 * steer syntax checks, syncing, root-only tracking and stdout output. equals, hashCode and
 * createCopy cover every field, so instances can be compared and duplicated as values. getFileType
 * turns the stored extension text into a registered file type. getFileScope and getOutputSettings
 * both build on that file type: one narrows a named scope to files of that type, the other takes
 * output settings from a consumer registered for it.
 */
package com.intellij.plugins.watcher.model;

import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.ide.util.scopeChooser.ScopeChooserUtils;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.fileTypes.UnknownFileType;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.plugins.watcher.config.BackgroundTaskConsumer;
import com.intellij.plugins.watcher.config.FileTypeBackgroundTaskConsumer;
import com.intellij.plugins.watcher.problems.FwOutputSettings;
import com.intellij.plugins.watcher.util.TaskUtils;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.tools.FilterInfo;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.Arrays;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TaskOptions {
  private String name;
  private String description;
  private String myProgram;
  private String myArguments;
  private String myWorkingDir;
  private boolean myCheckSyntaxErrors = true;
  private boolean myImmediateSync = true;
  private boolean myTrackOnlyRoot = true;
  private boolean myOutputFromStdout = false;
  private String myScopeName;
  private String myFileExtension;
  private String myOutput;
  /**
   * A fresh task starts with ERROR, one of the three values of the nested enum below.
   */
  private ExitCodeBehavior myExitCodeBehavior = ExitCodeBehavior.ERROR;
  /**
   * Starts at the shared default instance rather than null, so equals and hashCode can call
   * methods on it without a null check.
   */
  private EnvironmentVariablesData myEnvData = EnvironmentVariablesData.DEFAULT;
  /**
   * Starts as an empty array, so createCopy's per-filter loop runs zero times until filters are
   * set.
   */
  private FilterInfo[] myOutputFilters = new FilterInfo[0];

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }


  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }



  public String getProgram() {
    return myProgram;
  }

  public void setProgram(String program) {
    // Null becomes an empty string, then separators are made system independent, so
    // "C:\tools\run.bat" is stored as "C:/tools/run.bat".
    myProgram = FileUtil.toSystemIndependentName(StringUtil.notNullize(program));
  }

  public void setArguments(String arguments) {
    myArguments = arguments;
  }

  public String getArguments() {
    return myArguments;
  }

  public void setWorkingDir(String workingDir) {
    myWorkingDir = workingDir;
  }

  public String getWorkingDir() {
    return myWorkingDir;
  }

  public void setTrackOnlyRoot(boolean trackOnlyRoot) {
    myTrackOnlyRoot = trackOnlyRoot;
  }

  public boolean isTrackOnlyRoot() {
    return myTrackOnlyRoot;
  }

  public void setScopeName(String scopeName) {
    myScopeName = scopeName;
  }

  public String getScopeName() {
    return myScopeName;
  }

  /**
   * getFileType reads the stored text in three ways: as a single extension, as a ';'-separated
   * list of which only the first entry is used, or as a registered file type name.
   */
  public void setFileExtension(String fileMask) {
    myFileExtension = fileMask;
  }

  @Nullable
  public String getFileExtension() {
    return myFileExtension;
  }

  public void setOutput(String output) {
    myOutput = output;
  }

  public String getOutput() {
    return myOutput;
  }

  public boolean isOutputFromStdout() {
    return myOutputFromStdout;
  }

  public void setOutputFromStdout(boolean outputFromStdout) {
    myOutputFromStdout = outputFromStdout;
  }

  public void setEnvData(@NotNull EnvironmentVariablesData envData) {
    myEnvData = envData;
  }



  @NotNull
  public EnvironmentVariablesData getEnvData() {
    //noinspection ConstantConditions
    return myEnvData;
  }

  public FilterInfo[] getOutputFilters() {
    return myOutputFilters;
  }

  public void setOutputFilters(FilterInfo[] outputFilters) {
    myOutputFilters = outputFilters;
  }

  @NotNull
  public ExitCodeBehavior getExitCodeBehavior() {
    //noinspection ConstantConditions
    return myExitCodeBehavior;
  }

  public void setExitCodeBehavior(@NotNull ExitCodeBehavior exitCodeBehavior) {
    myExitCodeBehavior = exitCodeBehavior;
  }

  public boolean isCheckSyntaxErrors() {
    return myCheckSyntaxErrors;
  }

  public void setCheckSyntaxErrors(boolean checkSyntaxErrors) {
    myCheckSyntaxErrors = checkSyntaxErrors;
  }

  public boolean isImmediateSync() {
    return myImmediateSync;
  }

  public void setImmediateSync(boolean immediateSync) {
    myImmediateSync = immediateSync;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    TaskOptions options = (TaskOptions)o;

    // Every field takes part, the four flags first. The name is compared case-sensitively, while
    // findTaskByName in the persistent component ignores case.
    if (myOutputFromStdout != options.myOutputFromStdout) return false;
    if (myTrackOnlyRoot != options.myTrackOnlyRoot) return false;
    if (myCheckSyntaxErrors != options.myCheckSyntaxErrors) return false;
    if (myImmediateSync != options.myImmediateSync) return false;
    if (!Objects.equals(description, options.description)) return false;
    if (!Objects.equals(myArguments, options.myArguments)) return false;
    if (!myEnvData.equals(options.myEnvData)) return false;
    if (myExitCodeBehavior != options.myExitCodeBehavior) return false;
    if (!Objects.equals(myFileExtension, options.myFileExtension)) return false;
    if (!Objects.equals(myOutput, options.myOutput)) return false;
    if (!Arrays.equals(myOutputFilters, options.myOutputFilters)) return false;
    if (!Objects.equals(myProgram, options.myProgram)) return false;
    if (!Objects.equals(myScopeName, options.myScopeName)) return false;
    if (!Objects.equals(myWorkingDir, options.myWorkingDir)) return false;
    if (name != null ? !name.equals(options.name) : options.name != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Folds each field in with the usual 31 multiplier, using 0 for a null reference and 1 or 0
    // for a flag. It covers the same fields as equals, so equal options always hash alike.
    int result = name != null ? name.hashCode() : 0;
    result = 31 * result + (description != null ? description.hashCode() : 0);
    result = 31 * result + (myProgram != null ? myProgram.hashCode() : 0);
    result = 31 * result + (myArguments != null ? myArguments.hashCode() : 0);
    result = 31 * result + (myWorkingDir != null ? myWorkingDir.hashCode() : 0);
    result = 31 * result + (myCheckSyntaxErrors ? 1 : 0);
    result = 31 * result + (myImmediateSync ? 1 : 0);
    result = 31 * result + (myTrackOnlyRoot ? 1 : 0);
    result = 31 * result + (myOutputFromStdout ? 1 : 0);
    result = 31 * result + (myScopeName != null ? myScopeName.hashCode() : 0);
    result = 31 * result + (myFileExtension != null ? myFileExtension.hashCode() : 0);
    result = 31 * result + (myOutput != null ? myOutput.hashCode() : 0);
    result = 31 * result + (myExitCodeBehavior != null ? myExitCodeBehavior.hashCode() : 0);
    result = 31 * result + (myEnvData.hashCode());
    //noinspection ConstantConditions
    result = 31 * result + (myOutputFilters != null ? Arrays.hashCode(myOutputFilters) : 0);
    return result;
  }

  public TaskOptions createCopy() {
    TaskOptions result = new TaskOptions();

    result.setName(name);
    result.setDescription(description);
    // Copied directly, so a program that was never set (null) stays null
    // in the copy.
    result.myProgram = myProgram;
    result.setArguments(myArguments);
    result.setWorkingDir(myWorkingDir);
    result.setCheckSyntaxErrors(myCheckSyntaxErrors);
    result.setImmediateSync(myImmediateSync);
    result.setTrackOnlyRoot(myTrackOnlyRoot);
    result.setOutputFromStdout(myOutputFromStdout);
    result.setScopeName(myScopeName);
    result.setFileExtension(myFileExtension);
    result.setOutput(myOutput);
    result.setExitCodeBehavior(myExitCodeBehavior);
    // The environment data reference is handed over as it is; no copy is made here.
    result.setEnvData(myEnvData);
    // A new array is filled with each filter's own createCopy result, so the copy never shares the
    // filter array with this instance.
    FilterInfo[] filterInfos = new FilterInfo[myOutputFilters.length];
    for (int i = 0; i < myOutputFilters.length; i++) {
      filterInfos[i] = myOutputFilters[i].createCopy();
    }
    result.setOutputFilters(filterInfos);
    return result;
  }


  @Override
  public String toString() {
    // Environment data and output filters are left out of this text.
    return "TaskOptions{" +
           "name='" + name + '\'' +
           ", description='" + description + '\'' +
           ", myProgram='" + myProgram + '\'' +
           ", myArguments='" + myArguments + '\'' +
           ", myWorkingDir='" + myWorkingDir + '\'' +
           ", myCheckSyntaxErrors=" + myCheckSyntaxErrors +
           ", myImmediateSync=" + myImmediateSync +
           ", myTrackOnlyRoot=" + myTrackOnlyRoot +
           ", myOutputFromStdout=" + myOutputFromStdout +
           ", myScopeName='" + myScopeName + '\'' +
           ", myFileExtension='" + myFileExtension + '\'' +
           ", myOutput='" + myOutput + '\'' +
           ", myExitCodeBehavior=" + myExitCodeBehavior +
           '}';
  }

  /**
   * A non-static inner class, so each contains call reads the enclosing task's current extension
   * through getFileType. Changing the extension therefore changes what an existing scope accepts.
   */
  private class FileTypeScope extends GlobalSearchScope {
    @Override
    public boolean contains(@NotNull VirtualFile file) {
      FileType fileType = getFileType();
      // The catch-all file type accepts every file. Otherwise a file matches only if its type is
      // the very same resolved instance.
      if (fileType == TaskUtils.FAKE_ANY_FILE_TYPE) return true;
      return file.getFileType() == fileType;
    }

    @Override
    public int compare(@NotNull VirtualFile file1, @NotNull VirtualFile file2) {
      // Returning 0 gives no preference between any two files.
      return 0;
    }

    @Override
    public boolean isSearchInModuleContent(@NotNull Module aModule) {
      return true;
    }

    @Override
    public boolean isSearchInLibraries() {
      // Library files never match, so the intersected scope in getFileScope excludes them.
      return false;
    }
  }

  @NotNull
  public GlobalSearchScope getFileScope(@NotNull Project project) {
    // The named project scope is intersected with the file type filter, so a file must both lie in
    // that scope and have the task's file type.
    GlobalSearchScope scope = ScopeChooserUtils.findScopeByName(project, myScopeName);
    //noinspection ConstantConditions
    return scope.intersectWith(new FileTypeScope());
  }

  @NotNull
  public FileType getFileType() {
    // A null or empty extension resolves to the unknown type, not to a lookup.
    if (StringUtil.isEmpty(myFileExtension)) return UnknownFileType.INSTANCE;
    // The catch-all type is chosen when the stored text equals its default extension, ignoring
    // case.
    if (TaskUtils.FAKE_ANY_FILE_TYPE.getDefaultExtension().equalsIgnoreCase(myFileExtension)) return TaskUtils.FAKE_ANY_FILE_TYPE;

    String extension = myFileExtension;
    int index = extension.indexOf(';');
    // Only the first entry of a list is used, so "ts;tsx" is looked up as "ts". A leading ';'
    // gives index 0, and then the whole text is kept.
    if (index > 0) extension = extension.substring(0, index);
    FileType ft = FileTypeManager.getInstance().getFileTypeByExtension(extension);

    // The name fallback below runs only when the extension lookup finds no registered type.
    if (ft != UnknownFileType.INSTANCE) return ft;

    // Fall back to matching the configured value against file type names
    ft = ContainerUtil.find(FileTypeManager.getInstance().getRegisteredFileTypes(), new Condition<FileType>() {
      @Override
      public boolean value(FileType fileType) {
        // Compares the full stored text, not the part before ';', against each type's name,
        // ignoring case. The first registered type that matches wins.
        return myFileExtension.equalsIgnoreCase(fileType.getName());
      }
    });
    return ft == null ? UnknownFileType.INSTANCE : ft;
  }

  @NotNull
  public FwOutputSettings getOutputSettings() {
    // The file type is resolved again on each call, so the result follows later changes to the
    // extension.
    FileType fileType = getFileType();
    FileTypeBackgroundTaskConsumer taskConsumer = BackgroundTaskConsumer.findConsumerByFileType(fileType);
    FwOutputSettings outputSettings = null;
    // Two cases fall back to the DEFAULT settings: no consumer is registered for the type, or the
    // consumer returns null.
    if (taskConsumer != null) {
      outputSettings = taskConsumer.getOutputSettings();
    }
    //noinspection ConstantConditions
    return ObjectUtils.notNull(outputSettings, FwOutputSettings.DEFAULT);
  }

  /**
   * Each constant carries a fixed label for display, apart from its enum name.
   */
  public enum ExitCodeBehavior {
    ALWAYS("Always"), ERROR("Error"), NEVER("Never");

    private final String myDisplayName;

    ExitCodeBehavior(String name) {
      myDisplayName = name;
    }

    public String getDisplayName() {
      return myDisplayName;
    }
  }
}
