// Stand-in for the host: named string parameters sent to the server agent.
package com.intellij.javaee.oss.agent;

import java.util.LinkedHashMap;

public class ParametersMap extends LinkedHashMap<String, String> {
}
