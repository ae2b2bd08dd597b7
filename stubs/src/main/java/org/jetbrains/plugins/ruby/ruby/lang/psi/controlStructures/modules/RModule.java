// Stand-in for the host: the Ruby PSI of a module definition.
package org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.modules;

import org.jetbrains.plugins.ruby.ruby.lang.psi.holders.RConstantHolder;
import org.jetbrains.plugins.ruby.ruby.lang.psi.holders.RContainer;

public interface RModule extends RContainer, RConstantHolder {
}
