// Stand-in for the host: the parameter list of a Ruby method definition.
package org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods;

public interface RFunctionArgumentList extends RArgumentList {
}
