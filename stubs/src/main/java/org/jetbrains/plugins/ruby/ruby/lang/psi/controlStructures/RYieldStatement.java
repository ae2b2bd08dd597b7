// Stand-in for the host: a Ruby yield statement.
package org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures;

import org.jetbrains.plugins.ruby.ruby.lang.psi.RPossibleCall;

public interface RYieldStatement extends RPossibleCall {
}
