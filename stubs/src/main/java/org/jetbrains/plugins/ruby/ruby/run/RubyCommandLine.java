// Stand-in for the host: the command line of a Ruby process (Ruby plug-in).
package org.jetbrains.plugins.ruby.ruby.run;

import com.intellij.execution.configurations.GeneralCommandLine;

public class RubyCommandLine extends GeneralCommandLine {
  private boolean myAskForSudo;

  public boolean isAskForSudo() {
    return myAskForSudo;
  }

  public void setAskForSudo(boolean askForSudo) {
    myAskForSudo = askForSudo;
  }
}
