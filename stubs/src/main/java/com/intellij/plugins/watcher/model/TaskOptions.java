// Stand-in for the host: the settings of one File Watcher task.
package com.intellij.plugins.watcher.model;

public class TaskOptions {
  private String myName;
  private String myDescription;
  private String myFileExtension;
  private String myScopeName;
  private String myProgram;
  private String myArguments;
  private String myOutput;
  private String myWorkingDir;

  public String getName() { return myName; }
  public void setName(String name) { myName = name; }
  public String getDescription() { return myDescription; }
  public void setDescription(String description) { myDescription = description; }
  public String getFileExtension() { return myFileExtension; }
  public void setFileExtension(String fileExtension) { myFileExtension = fileExtension; }
  public String getScopeName() { return myScopeName; }
  public void setScopeName(String scopeName) { myScopeName = scopeName; }
  public String getProgram() { return myProgram; }
  public void setProgram(String program) { myProgram = program; }
  public String getArguments() { return myArguments; }
  public void setArguments(String arguments) { myArguments = arguments; }
  public String getOutput() { return myOutput; }
  public void setOutput(String output) { myOutput = output; }
  public String getWorkingDir() { return myWorkingDir; }
  public void setWorkingDir(String workingDir) { myWorkingDir = workingDir; }
}
