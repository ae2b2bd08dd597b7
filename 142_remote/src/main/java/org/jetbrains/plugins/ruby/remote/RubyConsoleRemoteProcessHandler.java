package org.jetbrains.plugins.ruby.remote;

import com.jetbrains.plugins.remotesdk.transport.JschProcess;

import org.jetbrains.annotations.NotNull;

/**
 * The handler of a Ruby console (IRB, Rails console) that runs on a remote interpreter.
 */
public class RubyConsoleRemoteProcessHandler extends RubyRemoteProcessHandler {
  public RubyConsoleRemoteProcessHandler(@NotNull JschProcess process, @NotNull String cmdline) {
    super(process, cmdline);
  }
}
