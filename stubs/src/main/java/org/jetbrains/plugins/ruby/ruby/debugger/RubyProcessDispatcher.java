// Stand-in for the host: the Ruby debugger engine's dispatcher that hands debugged subprocesses to the IDE.
package org.jetbrains.plugins.ruby.ruby.debugger;

public class RubyProcessDispatcher {
}
