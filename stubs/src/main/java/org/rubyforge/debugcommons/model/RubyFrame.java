// Stand-in for the host: one frame of a suspended Ruby thread, as the debugger client reports it.
package org.rubyforge.debugcommons.model;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps the four constructor values for its getters; in this stub the receiver and return value
 * are always null and the variable list always empty.
 */
public class RubyFrame {
  private final RubyThread myThread;
  private final String myName;
  private final String myLabel;
  private final RubySuspensionLocation myLocation;

  public RubyFrame(@Nullable RubyThread thread, @Nullable String name, @Nullable String label, @Nullable RubySuspensionLocation location) {
    myThread = thread;
    myName = name;
    myLabel = label;
    myLocation = location;
  }

  public @Nullable RubySuspensionLocation getLocation() {
    return myLocation;
  }

  public @Nullable RubyVariable getReceiver() {
    return null;
  }

  public @Nullable RubyVariable getReturnValue() {
    return null;
  }

  public RubyVariable[] getVariables() {
    return RubyVariable.EMPTY_ARRAY;
  }

  public @Nullable String getLabel() {
    return myLabel;
  }

  public @Nullable RubyThread getThread() {
    return myThread;
  }

  public @Nullable String getName() {
    return myName;
  }
}
