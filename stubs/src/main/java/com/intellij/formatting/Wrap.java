// Stand-in for the host: where the formatter may break a line before a block.
package com.intellij.formatting;

public abstract class Wrap {
}
