// Stand-in for the host: the blocks of a file together with the text they are laid over.
package com.intellij.formatting;

public interface FormattingModel {
}
