// Stand-in for the host: a Ruby call with a do ... end block.
package org.jetbrains.plugins.ruby.ruby.lang.psi.iterators;

public interface RDoBlockCall extends RBlockCall {
}
