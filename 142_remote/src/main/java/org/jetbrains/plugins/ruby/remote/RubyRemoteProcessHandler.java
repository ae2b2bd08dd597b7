/*
 * Runs a remote process over a JSch connection with colored output, and manages SSH port tunnels
 * whose lifetime is tied to that process. addTunnel opens a tunnel for the given direction and
 * records it. A listener added in the constructor removes the recorded remote-to-local tunnels
 * both when the process is about to terminate and after it has terminated. The record is emptied
 * on the first pass, so the second event usually finds nothing left to remove.
 */
package org.jetbrains.plugins.ruby.remote;

import com.google.common.collect.Lists;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.remote.ColoredRemoteProcessHandler;
import com.intellij.remote.RemoteSdkException;
import com.intellij.util.net.NetUtils;
import com.jetbrains.plugins.remotesdk.transport.JschProcess;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.run.PortForwarding;
import org.jetbrains.plugins.ruby.ruby.run.RubyProcessHandlerEx;

public class RubyRemoteProcessHandler extends ColoredRemoteProcessHandler<JschProcess> implements RubyProcessHandlerEx {
    private static final Logger LOG = Logger.getInstance(RubyRemoteProcessHandler.class);
    /**
     * Copy-on-write, so iterating a snapshot while tunnels are being added cannot throw
     * ConcurrentModificationException.
     */
    private final List<PortForwarding> myRegisteredForwardings = Lists.newCopyOnWriteArrayList();

    public RubyRemoteProcessHandler(@NotNull JschProcess process, @NotNull String cmdline) {
        super(process, cmdline, null);
        addProcessListener(new ProcessAdapter() {
            @Override
            public void processTerminated(ProcessEvent event) {
                removeTunnels((JschProcess)getProcess(), "processTerminated");
            }

            @Override
            public void processWillTerminate(ProcessEvent event, boolean willBeDestroyed) {
                removeTunnels((JschProcess)getProcess(), "processWillTerminate");
            }
        });
    }

    private void removeTunnels(@Nullable JschProcess process, @NotNull String eventName) {
        if (process == null) return;
        // The list is copied and then cleared, so a later termination event does not remove the
        // same tunnels again.
        List<PortForwarding> localForwardings = Lists.newArrayList(myRegisteredForwardings);
        myRegisteredForwardings.clear();
        for (PortForwarding forwarding : localForwardings) {
            // LOCAL_TO_REMOTE tunnels are dropped from the record without any removal call.
            if (forwarding.getDirection() == PortForwarding.Direction.REMOTE_TO_LOCAL) {
                try {
                    LOG.info(eventName + ": removing port forwarding - " + forwarding);
                    process.removeLocalTunnel(forwarding.getLocalPort());
                }
                catch (RemoteSdkException e) {
                    // A failed removal is only logged, and the loop goes on to the remaining
                    // tunnels.
                    LOG.info("Unable to remove port forwarding", e);
                }
            }
        }
    }

    @Override
    public void addTunnel(@NotNull PortForwarding portForwarding) throws ExecutionException {
        LOG.info("Adding new tunnel - " + portForwarding);
        switch (portForwarding.getDirection()) {
            case REMOTE_TO_LOCAL:
                ((JschProcess)getProcess()).addLocalTunnel(portForwarding.getLocalPort(), portForwarding.getRemotePort());
                break;
            case LOCAL_TO_REMOTE:
                ((JschProcess)getProcess()).addRemoteTunnel(portForwarding.getRemotePort(), portForwarding.getLocalHostName(), portForwarding.getLocalPort());
                break;
            default:
                // With assertions disabled, an unknown direction opens no tunnel but is still
                // recorded.
                assert false : "Unexpected port forwarding direction " + portForwarding.getDirection();
        }
        // A tunnel is recorded only after the open call succeeds. If that call throws, it is never
        // recorded or removed.
        myRegisteredForwardings.add(portForwarding);
    }

    @Override
    public int addTunnelForRemoteServer(int remoteServerPort) throws ExecutionException {
        try {
            int localPort = NetUtils.findAvailableSocketPort();
            addTunnel(PortForwarding.remoteToLocal("127.0.0.1", remoteServerPort, localPort));
            return localPort;
        }
        catch (IOException e) {
            throw new ExecutionException("Unable to find local free socket.", e);
        }
    }

    @Nullable
    @Override
    public String getCommandLine() {
        return myCommandLine;
    }
}
