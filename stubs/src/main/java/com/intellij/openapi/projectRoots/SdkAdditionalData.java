// Stand-in for the host: data an SDK type keeps with each SDK.
package com.intellij.openapi.projectRoots;

public interface SdkAdditionalData {
}
