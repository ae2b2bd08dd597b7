// Stand-in for the host: the Ruby plug-in's call types known by name.
package org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall;

public final class RubyCallTypes {
  private RubyCallTypes() {
  }

  public static final RubyCallType<?> ATTR_READER_CALL = new RubyCallType<>("attr_reader", true);
  public static final RubyCallType<?> ATTR_WRITER_CALL = new RubyCallType<>("attr_writer", true);
  public static final RubyCallType<?> ATTR_ACCESSOR_CALL = new RubyCallType<>("attr_accessor", true);
}
