// Stand-in for the host: a thread of the debugged Ruby process.
package org.rubyforge.debugcommons.model;

public class RubyThread {
}
