// Stand-in for the host: the remote SDK plug-in's helper upload (its log category is used here).
package com.jetbrains.plugins.remotesdk;

public class RemoteUpload {
}
