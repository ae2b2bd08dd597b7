// Stand-in for the host: an @include of a Sass mixin.
package org.jetbrains.plugins.scss.psi;

import com.intellij.psi.css.CssElement;

public interface SassScssInclude extends CssElement {
}
