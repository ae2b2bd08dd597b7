// Stand-in for the host: the CSS plug-in's reference provider; only its image file types.
package com.intellij.psi.css.impl.util;

import com.intellij.openapi.fileTypes.FileType;

public class CssReferenceProvider {
  public static final FileType[] IMAGE_FILE_TYPES = new FileType[0];
}
