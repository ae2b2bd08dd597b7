// Stand-in for the host: the Ruby plug-in's base of run configurations that run a script with arguments.
package org.jetbrains.plugins.ruby.ruby.run.configuration;

public abstract class AbstractRubyRunConfigurationWithScriptPath<T> extends AbstractRubyRunConfiguration<T> {
  private String myScriptPath;
  private String myScriptArgs;

  public String getScriptPath() {
    return myScriptPath;
  }

  public void setScriptPath(String scriptPath) {
    myScriptPath = scriptPath;
  }

  public String getScriptArgs() {
    return myScriptArgs;
  }

  public void setScriptArgs(String scriptArgs) {
    myScriptArgs = scriptArgs;
  }
}
