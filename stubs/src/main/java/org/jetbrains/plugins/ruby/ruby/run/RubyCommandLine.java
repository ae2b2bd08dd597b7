// Stand-in for the host: the command line of a Ruby process (Ruby plug-in).
package org.jetbrains.plugins.ruby.ruby.run;

import com.intellij.execution.configurations.GeneralCommandLine;

public class RubyCommandLine extends GeneralCommandLine {
  public static final com.intellij.openapi.util.Key<org.jetbrains.plugins.ruby.ruby.run.configuration.RubyCommandLineData> COMMAND_LINE_DATA_KEY =
    com.intellij.openapi.util.Key.create("ruby.command.line.data");

  private boolean myAskForSudo;

  public boolean isAskForSudo() {
    return myAskForSudo;
  }

  public void setAskForSudo(boolean askForSudo) {
    myAskForSudo = askForSudo;
  }
}
