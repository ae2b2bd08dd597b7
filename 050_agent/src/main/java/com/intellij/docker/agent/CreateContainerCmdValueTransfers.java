/*
 * Builds the value transfers that fill a docker-java CreateContainerCmd from two sources: the
 * agent's DockerAgentContainerConfigImpl and a CreateContainerCmdConfig, such as one adapted from
 * an inspect result. createMerge puts one transfer per source into a ValueTransfer.ValuesMerge.
 * Each transfer is a CompositeTransfer whose constructor registers getter–setter pairs through
 * mapIfNotNull. On the configuration side, the host config goes through a separate
 * HostConfigValueTransfer into a fresh HostConfig, and a caller-supplied function can rewrite the
 * bind mounts along the way.
 */
package com.intellij.docker.agent;

import com.github.dockerjava.api.command.CreateContainerCmd;
import com.github.dockerjava.api.model.Bind;
import com.github.dockerjava.api.model.HostConfig;
import com.github.dockerjava.core.command.CreateContainerCmdImpl;

import java.util.function.Function;

public class CreateContainerCmdValueTransfers {
  /**
   * Each call builds a new merge with new transfers; bindsAdjuster may be null, which
   * HostConfigValueTransfer turns into leaving binds unchanged.
   */
  public static ValueTransfer.ValuesMerge<DockerAgentContainerConfigImpl, CreateContainerCmdConfig, CreateContainerCmd> createMerge(
    Function<Bind[], Bind[]> bindsAdjuster) {
    return new ValueTransfer.ValuesMerge<>(new FromUiValuesTransfer(), new CreateContainerCmdTransfer(bindsAdjuster));
  }

  static class HostConfigValueTransfer extends ValueTransfer.CompositeTransfer<HostConfig, HostConfig> {
    public HostConfigValueTransfer(Function<Bind[], Bind[]> bindsAdjuster) {
      // Falling back to identity keeps the composition below valid without an adjuster, so binds
      // are copied as they are.
      if (bindsAdjuster == null) {
        bindsAdjuster = Function.identity();
      }
      // A bare method reference has no type to call andThen on until it is assigned to a Function,
      // hence this local. The composed getter passes the source's binds, which may be null, to the
      // adjuster, and setBinds receives the adjusted array.
      Function<HostConfig, Bind[]> getBinds = HostConfig::getBinds;
      mapIfNotNull(getBinds.andThen(bindsAdjuster), HostConfig::setBinds);
      // Each remaining pair copies one host setting from source to target unchanged; a HostConfig
      // field not listed in this constructor is not carried by this transfer.
      mapIfNotNull(HostConfig::getBlkioWeight, HostConfig::withBlkioWeight);
      mapIfNotNull(HostConfig::getBlkioWeightDevice, HostConfig::withBlkioWeightDevice);
      mapIfNotNull(HostConfig::getBlkioDeviceReadBps, HostConfig::withBlkioDeviceReadBps);
      mapIfNotNull(HostConfig::getBlkioDeviceReadIOps, HostConfig::withBlkioDeviceReadIOps);
      mapIfNotNull(HostConfig::getBlkioDeviceWriteBps, HostConfig::withBlkioDeviceWriteBps);
      mapIfNotNull(HostConfig::getBlkioDeviceWriteIOps, HostConfig::withBlkioDeviceWriteIOps);
      mapIfNotNull(HostConfig::getMemorySwappiness, HostConfig::withMemorySwappiness);
      mapIfNotNull(HostConfig::getCapAdd, HostConfig::withCapAdd);
      mapIfNotNull(HostConfig::getCapDrop, HostConfig::withCapDrop);
      mapIfNotNull(HostConfig::getContainerIDFile, HostConfig::withContainerIDFile);
      mapIfNotNull(HostConfig::getCpuPeriod, HostConfig::withCpuPeriod);
      mapIfNotNull(HostConfig::getCpuShares, HostConfig::withCpuShares);
      mapIfNotNull(HostConfig::getCpuQuota, HostConfig::withCpuQuota);
      mapIfNotNull(HostConfig::getCpusetCpus, HostConfig::withCpusetCpus);
      mapIfNotNull(HostConfig::getCpusetMems, HostConfig::withCpusetMems);
      mapIfNotNull(HostConfig::getDevices, HostConfig::withDevices);
      mapIfNotNull(HostConfig::getDns, HostConfig::withDns);
      mapIfNotNull(HostConfig::getDnsSearch, HostConfig::withDnsSearch);
      mapIfNotNull(HostConfig::getExtraHosts, HostConfig::withExtraHosts);
      mapIfNotNull(HostConfig::getLinks, HostConfig::setLinks);
      mapIfNotNull(HostConfig::getLogConfig, HostConfig::withLogConfig);
      mapIfNotNull(HostConfig::getLxcConf, HostConfig::withLxcConf);
      mapIfNotNull(HostConfig::getMemory, HostConfig::withMemory);
      mapIfNotNull(HostConfig::getMemorySwap, HostConfig::withMemorySwap);
      mapIfNotNull(HostConfig::getMemoryReservation, HostConfig::withMemoryReservation);
      mapIfNotNull(HostConfig::getKernelMemory, HostConfig::withKernelMemory);
      mapIfNotNull(HostConfig::getNetworkMode, HostConfig::withNetworkMode);
      mapIfNotNull(HostConfig::getOomKillDisable, HostConfig::withOomKillDisable);
      mapIfNotNull(HostConfig::getOomScoreAdj, HostConfig::withOomScoreAdj);
      mapIfNotNull(HostConfig::getPortBindings, HostConfig::withPortBindings);
      mapIfNotNull(HostConfig::getPrivileged, HostConfig::withPrivileged);
      mapIfNotNull(HostConfig::getPublishAllPorts, HostConfig::withPublishAllPorts);
      mapIfNotNull(HostConfig::getReadonlyRootfs, HostConfig::withReadonlyRootfs);
      mapIfNotNull(HostConfig::getRestartPolicy, HostConfig::withRestartPolicy);
      mapIfNotNull(HostConfig::getUlimits, HostConfig::withUlimits);
      mapIfNotNull(HostConfig::getVolumesFrom, HostConfig::withVolumesFrom);
      mapIfNotNull(HostConfig::getPidMode, HostConfig::withPidMode);
      mapIfNotNull(HostConfig::getSecurityOpts, HostConfig::withSecurityOpts);
      mapIfNotNull(HostConfig::getCgroupParent, HostConfig::withCgroupParent);
      mapIfNotNull(HostConfig::getVolumeDriver, HostConfig::withVolumeDriver);
      mapIfNotNull(HostConfig::getShmSize, HostConfig::withShmSize);
      mapIfNotNull(HostConfig::getPidsLimit, HostConfig::withPidsLimit);
    }
  }

  /**
   * Feeds the command from the agent's container config, partly through its createCmd* getters and
   * partly through plain getters. Of the two transfers, only this one sets the container name, and
   * it never sets the image.
   */
  static class FromUiValuesTransfer
    extends ValueTransfer.CompositeTransfer<DockerAgentContainerConfigImpl, CreateContainerCmd> {
    public FromUiValuesTransfer() {
      mapIfNotNull(DockerAgentContainerConfigImpl::createCmdVolumeBindings, CreateContainerCmd::withBinds);
      mapIfNotNull(DockerAgentContainerConfigImpl::getUser, CreateContainerCmd::withUser);
      mapIfNotNull(DockerAgentContainerConfigImpl::getCommand, CreateContainerCmd::withCmd);
      mapIfNotNull(DockerAgentContainerConfigImpl::getEntrypoint, CreateContainerCmd::withEntrypoint);
      mapIfNotNull(DockerAgentContainerConfigImpl::createCmdEnvVars, CreateContainerCmd::withEnv);
      mapIfNotNull(DockerAgentContainerConfigImpl::getExtraHosts, CreateContainerCmd::withExtraHosts);
      mapIfNotNull(DockerAgentContainerConfigImpl::createCmdLinks, CreateContainerCmd::withLinks);
      mapIfNotNull(DockerAgentContainerConfigImpl::getNetworkDisabled, CreateContainerCmd::withNetworkDisabled);
      mapIfNotNull(DockerAgentContainerConfigImpl::getNetworkMode, CreateContainerCmd::withNetworkMode);
      mapIfNotNull(DockerAgentContainerConfigImpl::createCmdPortBindings, CreateContainerCmd::withPortBindings);
      mapIfNotNull(DockerAgentContainerConfigImpl::createCmdExposedPorts, CreateContainerCmd::withExposedPorts);
      mapIfNotNull(DockerAgentContainerConfigImpl::getPublishAllPorts, CreateContainerCmd::withPublishAllPorts);
      mapIfNotNull(DockerAgentContainerConfigImpl::createCmdVolumes, CreateContainerCmd::withVolumes);
      mapIfNotNull(DockerAgentContainerConfigImpl::createCmdVolumesFrom, CreateContainerCmd::withVolumesFrom);
      mapIfNotNull(DockerAgentContainerConfigImpl::getWorkingDir, CreateContainerCmd::withWorkingDir);
      // withName is mapped only here; CreateContainerCmdTransfer has no name pair, so a name read
      // from an inspect response does not reach the command.
      mapIfNotNull(DockerAgentContainerConfigImpl::getContainerName, CreateContainerCmd::withName);
    }
  }

  /**
   * The getters are named through CreateContainerCmdImpl, so CreateContainerCmdConfig must be a
   * subtype of it. The calls still dispatch to overrides, which is how a
   * CreateContainerCmdInspection source supplies values read from its inspect response.
   */
  static class CreateContainerCmdTransfer extends ValueTransfer.CompositeTransfer<CreateContainerCmdConfig, CreateContainerCmd> {
    /**
     * Built once per transfer from the adjuster, and read by the host-config lambda below each
     * time this transfer runs.
     */
    private final ValueTransfer<HostConfig, HostConfig> myHostConfigTransfer;

    public CreateContainerCmdTransfer(Function<Bind[], Bind[]> bindsAdjuster) {
      myHostConfigTransfer = new HostConfigValueTransfer(bindsAdjuster);

      // This list carries the image, labels, stop signal, host and domain names, and the terminal
      // and attach flags, none of which FromUiValuesTransfer sets.
      mapIfNotNull(CreateContainerCmdImpl::getHostName, CreateContainerCmd::withHostName);
      mapIfNotNull(CreateContainerCmdImpl::getDomainName, CreateContainerCmd::withDomainName);
      mapIfNotNull(CreateContainerCmdImpl::getUser, CreateContainerCmd::withUser);
      mapIfNotNull(CreateContainerCmdImpl::isAttachStdin, CreateContainerCmd::withAttachStdin);
      mapIfNotNull(CreateContainerCmdImpl::isAttachStdout, CreateContainerCmd::withAttachStdout);
      mapIfNotNull(CreateContainerCmdImpl::isAttachStderr, CreateContainerCmd::withAttachStderr);
      mapIfNotNull(CreateContainerCmdImpl::getPortSpecs, CreateContainerCmd::withPortSpecs);
      mapIfNotNull(CreateContainerCmdImpl::isTty, CreateContainerCmd::withTty);
      mapIfNotNull(CreateContainerCmdImpl::isStdinOpen, CreateContainerCmd::withStdinOpen);
      mapIfNotNull(CreateContainerCmdImpl::isStdInOnce, CreateContainerCmd::withStdInOnce);
      // User, environment, command, entrypoint, volumes, working directory, network-disabled and
      // exposed ports are also written by FromUiValuesTransfer, so which value the command keeps
      // depends on how ValuesMerge orders the two transfers.
      mapIfNotNull(CreateContainerCmdImpl::getEnv, CreateContainerCmd::withEnv);
      mapIfNotNull(CreateContainerCmdImpl::getCmd, CreateContainerCmd::withCmd);
      mapIfNotNull(CreateContainerCmdImpl::getEntrypoint, CreateContainerCmd::withEntrypoint);
      mapIfNotNull(CreateContainerCmdImpl::getImage, CreateContainerCmd::withImage);
      mapIfNotNull(CreateContainerCmdImpl::getVolumes, CreateContainerCmd::withVolumes);
      mapIfNotNull(CreateContainerCmdImpl::getWorkingDir, CreateContainerCmd::withWorkingDir);
      mapIfNotNull(CreateContainerCmdImpl::getMacAddress, CreateContainerCmd::withMacAddress);
      mapIfNotNull(CreateContainerCmdImpl::isNetworkDisabled, CreateContainerCmd::withNetworkDisabled);
      mapIfNotNull(CreateContainerCmdImpl::getExposedPorts, CreateContainerCmd::withExposedPorts);
      mapIfNotNull(CreateContainerCmdImpl::getStopSignal, CreateContainerCmd::withStopSignal);
      // The source's HostConfig object is not handed to the command. A new HostConfig is filled by
      // myHostConfigTransfer, so the bind adjuster runs and only the fields registered in
      // HostConfigValueTransfer reach the command.
      mapIfNotNull(CreateContainerCmdImpl::getHostConfig, (cmd, hostConfig) -> {
        if (hostConfig != null) {
          // The copy starts from a default HostConfig, so any setting the transfer does not write
          // keeps the library's default.
          HostConfig copy = new HostConfig();
          myHostConfigTransfer.transferFromTo(hostConfig, copy);
          cmd.withHostConfig(copy);
        }
      });
      // Labels are registered last, after the host-config pair, and are passed to withLabels as
      // the source's own map.
      mapIfNotNull(CreateContainerCmdImpl::getLabels, CreateContainerCmd::withLabels);
    }
  }
}
