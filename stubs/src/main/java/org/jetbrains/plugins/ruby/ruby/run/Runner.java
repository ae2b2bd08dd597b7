// Stand-in for the host: the Ruby plug-in's runner of an SDK's processes.
package org.jetbrains.plugins.ruby.ruby.run;

public interface Runner extends RubyRunner {
}
