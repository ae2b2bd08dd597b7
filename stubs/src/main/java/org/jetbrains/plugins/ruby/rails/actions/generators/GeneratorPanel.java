// Stand-in for the host: the content of a Rails generator dialog (Ruby plug-in).
package org.jetbrains.plugins.ruby.rails.actions.generators;

public interface GeneratorPanel {
}
