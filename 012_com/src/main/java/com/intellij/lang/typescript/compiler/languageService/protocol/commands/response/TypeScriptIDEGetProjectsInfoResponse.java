package com.intellij.lang.typescript.compiler.languageService.protocol.commands.response;

/** The service's answer to the projects-info request, read from its JSON as it is: each project the server holds, with its files. */
public class TypeScriptIDEGetProjectsInfoResponse {
  public IDEGetProjectsInfo[] body;

  /** One project of the server: its name (the config path) and the files it holds. */
  public static class IDEGetProjectsInfo {
    public String projectName;
    public IDEGetProjectsFileInfo[] fileInfos;
  }

  /** One file of a project: its path, whether an editor has it open and whether it lies outside the project. */
  public static class IDEGetProjectsFileInfo {
    public String fileName;
    public boolean isOpen;
    public boolean isExternal;
  }
}
