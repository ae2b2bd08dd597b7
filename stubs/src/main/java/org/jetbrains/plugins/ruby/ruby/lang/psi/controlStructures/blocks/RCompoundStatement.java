// Stand-in for the host: a sequence of Ruby statements.
package org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.blocks;

import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;

public interface RCompoundStatement extends RPsiElement {
}
