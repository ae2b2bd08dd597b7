// Stand-in for the host: thrown when indexes are asked while they are being built.
package com.intellij.openapi.project;

public class IndexNotReadyException extends RuntimeException {
}
