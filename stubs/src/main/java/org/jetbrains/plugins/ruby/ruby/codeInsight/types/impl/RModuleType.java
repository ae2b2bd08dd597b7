// Stand-in for the host: the Ruby type of a module object.
package org.jetbrains.plugins.ruby.ruby.codeInsight.types.impl;

import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RType;

public interface RModuleType extends RType {
}
