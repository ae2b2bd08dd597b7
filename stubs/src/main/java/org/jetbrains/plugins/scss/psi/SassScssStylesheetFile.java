// Stand-in for the host: a Sass or SCSS file.
package org.jetbrains.plugins.scss.psi;

import com.intellij.psi.css.StylesheetFile;

public interface SassScssStylesheetFile extends StylesheetFile {
}
