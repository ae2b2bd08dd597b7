// Stand-in for the host: the server settings of a JSR-45 run configuration.
package com.intellij.j2ee.web.jsr45;

import com.intellij.javaee.run.configuration.ServerModel;

public class JSR45Model implements ServerModel {
}
