// Stand-in for the host: a position manager has nothing to say about this position.
package com.intellij.debugger;

public class NoDataException extends Exception {
}
