// Stand-in for the host: a Ruby qualified reference (receiver.name, Scope::Name).
package org.jetbrains.plugins.ruby.ruby.lang.psi.references;

import org.jetbrains.plugins.ruby.ruby.lang.psi.RPossibleCall;

public interface RReference extends RPossibleCall {
}
