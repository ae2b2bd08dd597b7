// Stand-in for the host: the parameter list of a LESS mixin.
package org.jetbrains.plugins.less.psi.impl;

import com.intellij.psi.css.CssElement;

public abstract class LessParameterList implements CssElement {
}
