// Stand-in for the host: the registry that knows how each element type builds its stub.
package com.intellij.psi.stubs;

public interface StubElementRegistryService {
}
