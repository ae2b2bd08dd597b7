// Stand-in for the host: the CDI versions.
package com.intellij.cdi.utils;

public enum CdiVersion {CDI_1_0, CDI_1_1}
