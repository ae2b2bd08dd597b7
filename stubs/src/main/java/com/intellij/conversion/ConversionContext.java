// Stand-in for the host: the project being converted.
package com.intellij.conversion;

public interface ConversionContext {
}
