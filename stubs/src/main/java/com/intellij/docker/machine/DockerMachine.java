// Stand-in for the host: runs the docker-machine tool (not run here: every call fails).
package com.intellij.docker.machine;

public class DockerMachine {
  private final String myExecutable;

  private DockerMachine(String executable) {
    myExecutable = executable;
  }

  public static DockerMachine getDockerMachine(String executable) {
    return new DockerMachine(executable);
  }

  public static DockerMachine currentDockerMachine() {
    return new DockerMachine("docker-machine");
  }

  /** The output of "docker-machine version". */
  public String version() {
    // version and start throw a plain RuntimeException, unlike the other calls, which throw
    // DockerMachineException.
    throw new RuntimeException("Cannot run " + myExecutable + " here");
  }

  public void start(String machineName) {
    throw new RuntimeException("Cannot run " + myExecutable + " here");
  }

  public DockerConnectionInfo getDockerConnectionInfo(String machineName) {
    throw new DockerMachineException("Cannot run " + myExecutable + " here");
  }

  public java.util.List<String> ls() {
    throw new DockerMachineException("Cannot run " + myExecutable + " here");
  }

  public String statusFor(String machineName) {
    throw new DockerMachineException("Cannot run " + myExecutable + " here");
  }
}
