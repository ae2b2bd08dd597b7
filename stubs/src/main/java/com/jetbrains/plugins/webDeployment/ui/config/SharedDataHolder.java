// Stand-in for the host: data a settings tab provider shares between the forms of all servers.
package com.jetbrains.plugins.webDeployment.ui.config;

public class SharedDataHolder {
}
