// Stand-in for the host: the settings every Ruby run configuration has (Ruby plug-in).
package org.jetbrains.plugins.ruby.ruby.run.configuration;

public interface AbstractRubyRunConfigurationParams {
  String getWorkingDirectory();

  void setWorkingDirectory(String workingDirectory);
}
