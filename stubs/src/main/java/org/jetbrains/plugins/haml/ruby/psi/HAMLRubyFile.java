// Stand-in for the host: the Ruby view of a Haml file.
package org.jetbrains.plugins.haml.ruby.psi;

import org.jetbrains.plugins.ruby.ruby.lang.psi.RFile;

public interface HAMLRubyFile extends RFile {
}
