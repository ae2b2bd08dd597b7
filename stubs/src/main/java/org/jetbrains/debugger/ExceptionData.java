// Stand-in for the host: the exception a script VM stopped on.
package org.jetbrains.debugger;

public interface ExceptionData {
}
