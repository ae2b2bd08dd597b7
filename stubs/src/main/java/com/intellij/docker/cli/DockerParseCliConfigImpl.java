// Stand-in for the host: "docker run" options to turn into container settings, and where to save them.
package com.intellij.docker.cli;

public class DockerParseCliConfigImpl implements com.intellij.docker.agent.DockerParseCliConfig {
  private String myCliOptionsLine;
  private String myJsonPath;

  public String getCliOptionsLine() {
    return myCliOptionsLine;
  }

  public void setCliOptionsLine(String cliOptionsLine) {
    myCliOptionsLine = cliOptionsLine;
  }

  public String getJsonPath() {
    return myJsonPath;
  }

  public void setJsonPath(String jsonPath) {
    myJsonPath = jsonPath;
  }
}
