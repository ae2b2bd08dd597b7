// Stand-in for the host: a virtual file listener that hears nothing unless a method is overridden.
package com.intellij.openapi.vfs;

public abstract class VirtualFileAdapter implements VirtualFileListener {
}
