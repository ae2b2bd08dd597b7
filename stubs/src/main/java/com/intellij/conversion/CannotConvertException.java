// Stand-in for the host: a conversion that failed.
package com.intellij.conversion;

public class CannotConvertException extends Exception {
}
