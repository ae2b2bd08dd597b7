// Stand-in for the host: a variable of a suspended Ruby frame.
package org.rubyforge.debugcommons.model;

public class RubyVariable {
  public static final RubyVariable[] EMPTY_ARRAY = new RubyVariable[0];
}
