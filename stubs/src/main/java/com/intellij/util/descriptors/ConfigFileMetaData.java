// Stand-in for the host: the kind of a descriptor file (its name and versions).
package com.intellij.util.descriptors;

public class ConfigFileMetaData {
}
