// Stand-in for the host: a call the Ruby debugger can step into.
package org.rubyforge.debugcommons.model;

public class RubyStepVariant {
}
