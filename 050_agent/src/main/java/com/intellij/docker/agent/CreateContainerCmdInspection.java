/*
 * Lets a container that Docker has already inspected be read through the CreateContainerCmdConfig
 * getters. Each getter reads live from the wrapped InspectContainerResponse. Image, command,
 * environment, terminal and attach settings come from its container config. Binds, ports, limits
 * and networking come from its host config. The name comes from the response itself. Four getters
 * defer to the base class instead, and the volumes and the CPU period are converted on the way
 * out. Nothing is cached, so each call reflects the response object as it is at that moment.
 */
package com.intellij.docker.agent;

import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.model.Bind;
import com.github.dockerjava.api.model.Capability;
import com.github.dockerjava.api.model.ContainerConfig;
import com.github.dockerjava.api.model.Device;
import com.github.dockerjava.api.model.ExposedPort;
import com.github.dockerjava.api.model.HostConfig;
import com.github.dockerjava.api.model.Link;
import com.github.dockerjava.api.model.LogConfig;
import com.github.dockerjava.api.model.LxcConf;
import com.github.dockerjava.api.model.Ports;
import com.github.dockerjava.api.model.RestartPolicy;
import com.github.dockerjava.api.model.Ulimit;
import com.github.dockerjava.api.model.Volume;
import com.github.dockerjava.api.model.VolumesFrom;

import java.util.Map;

/**
 * A small adapter class which adapts "docker inspect" response to {@link CreateContainerCmdConfig}.
 */
public class CreateContainerCmdInspection extends CreateContainerCmdConfig {

  /**
   * Held for the object's whole life and read on every call; arrays and objects from its getters
   * are handed on as they come, with no copy made in this class.
   */
  private final InspectContainerResponse myInspectContainerResponse;

  /**
   * Constructor of the adapter.
   *
   * @param inspectContainerResponse an instance of the {@link InspectContainerResponse} to wrap
   */
  public CreateContainerCmdInspection(InspectContainerResponse inspectContainerResponse) {
    // There is no null check. With a null response, every getter here throws NullPointerException,
    // except the four that defer to super and getExposedPorts, which catches the exception.
    myInspectContainerResponse = inspectContainerResponse;
  }

  /**
   * Shared by all container-level getters; if the response carries no config, their dereference
   * throws NullPointerException.
   */
  private ContainerConfig getContainerConfig() {
    return myInspectContainerResponse.getConfig();
  }

  @Override
  public HostConfig getHostConfig() {
    // Hands out the response's own HostConfig; CreateContainerCmdTransfer copies it into a fresh
    // HostConfig rather than passing this instance to the command.
    return myInspectContainerResponse.getHostConfig();
  }

  @Override
  public Bind[] getBinds() {
    return getHostConfig().getBinds();
  }

  public Capability[] getCapAdd() {
    return getHostConfig().getCapAdd();
  }

  public Capability[] getCapDrop() {
    return getHostConfig().getCapDrop();
  }

  @Override
  public String[] getCmd() {
    return getContainerConfig().getCmd();
  }

  @Override
  public String getCpusetCpus() {
    // Returns whatever the base class holds, not a value from the inspect response; getCpusetMems,
    // getBlkioWeight and getOomKillDisable below do the same.
    return super.getCpusetCpus();
  }

  public Integer getCpuShares() {
    return getHostConfig().getCpuShares();
  }

  public Integer getCpuPeriod() {
    // The host config stores the period as Long while this getter returns Integer. Null passes
    // through as null, and intValue keeps only the low 32 bits, so 100000 stays 100000 but
    // 4294967396 (2^32 + 100) comes back as 100.
    Long cpuPeriod = getHostConfig().getCpuPeriod();
    return cpuPeriod == null ? null : cpuPeriod.intValue();
  }

  @Override
  public String getCpusetMems() {
    return super.getCpusetMems();
  }

  @Override
  public Integer getBlkioWeight() {
    return super.getBlkioWeight();
  }

  @Override
  public Boolean getOomKillDisable() {
    return super.getOomKillDisable();
  }

  public Device[] getDevices() {
    return getHostConfig().getDevices();
  }

  public String[] getDns() {
    return getHostConfig().getDns();
  }

  public String[] getDnsSearch() {
    return getHostConfig().getDnsSearch();
  }

  @Override
  public String[] getEntrypoint() {
    return getContainerConfig().getEntrypoint();
  }

  @Override
  public String[] getEnv() {
    return getContainerConfig().getEnv();
  }

  @Override
  public ExposedPort[] getExposedPorts() {
    try {
      // A null container config also ends up in the catch below, because the dereference on this
      // line throws NullPointerException.
      ExposedPort[] result = getContainerConfig().getExposedPorts();
      return result;
    } catch (NullPointerException e) {
      // Reading the exposed ports may fail with NullPointerException; treat it as no exposed ports.
      return null;
    }
  }

  @Override
  public String[] getExtraHosts() {
    return getHostConfig().getExtraHosts();
  }

  @Override
  public String getHostName() {
    return getContainerConfig().getHostName();
  }

  @Override
  public String getDomainName() {
    return getContainerConfig().getDomainName();
  }

  @Override
  public String getImage() {
    return getContainerConfig().getImage();
  }

  @Override
  public Link[] getLinks() {
    return getHostConfig().getLinks();
  }

  public LxcConf[] getLxcConf() {
    return getHostConfig().getLxcConf();
  }

  @Override
  public LogConfig getLogConfig() {
    return getHostConfig().getLogConfig();
  }

  @Override
  public String getMacAddress() {
    return getContainerConfig().getMacAddress();
  }

  public Long getMemory() {
    return getHostConfig().getMemory();
  }

  public Long getMemorySwap() {
    return getHostConfig().getMemorySwap();
  }

  @Override
  public String getName() {
    // The name is taken from the response itself, not from its container config.
    return myInspectContainerResponse.getName();
  }

  @Override
  public String getNetworkMode() {
    return getHostConfig().getNetworkMode();
  }

  @Override
  public Ports getPortBindings() {
    return getHostConfig().getPortBindings();
  }

  @Override
  public String[] getPortSpecs() {
    return getContainerConfig().getPortSpecs();
  }

  public RestartPolicy getRestartPolicy() {
    return getHostConfig().getRestartPolicy();
  }

  @Override
  public String getUser() {
    return getContainerConfig().getUser();
  }

  @Override
  public Volume[] getVolumes() {
    // Only the map's keys are used, each becoming one Volume; the values are never read, and a
    // null map gives null rather than an empty array.
    Map<String, ?> volumes = getContainerConfig().getVolumes();
    if (volumes == null) {
      return null;
    }
    // mapElement turns one key into one Volume, so a key "/data" becomes new Volume("/data"); the
    // keys are taken in the map's iteration order.
    return new ArrayMapping<String, Volume>() {
      @Override
      protected Volume mapElement(String source) {
        return new Volume(source);
      }
    }.map(volumes.keySet().toArray(new String[volumes.size()]), Volume.class);
  }

  @Override
  public VolumesFrom[] getVolumesFrom() {
    return getHostConfig().getVolumesFrom();
  }

  @Override
  public String getWorkingDir() {
    return getContainerConfig().getWorkingDir();
  }

  public Ulimit[] getUlimits() {
    return getHostConfig().getUlimits();
  }

  @Override
  public Boolean isAttachStderr() {
    // The is* getters of this class read the get* accessors of the container config, so a flag
    // absent from the inspect result comes back as null rather than false.
    return getContainerConfig().getAttachStderr();
  }

  @Override
  public Boolean isAttachStdin() {
    return getContainerConfig().getAttachStdin();
  }

  @Override
  public Boolean isAttachStdout() {
    return getContainerConfig().getAttachStdout();
  }

  @Override
  public Boolean isNetworkDisabled() {
    return getContainerConfig().getNetworkDisabled();
  }

  public Boolean getPrivileged() {
    return getHostConfig().getPrivileged();
  }

  @Override
  public Boolean getPublishAllPorts() {
    return getHostConfig().getPublishAllPorts();
  }

  @Override
  public Boolean isStdInOnce() {
    return getContainerConfig().getStdInOnce();
  }

  @Override
  public Boolean isStdinOpen() {
    return getContainerConfig().getStdinOpen();
  }

  @Override
  public Boolean isTty() {
    return getContainerConfig().getTty();
  }

  public String getPidMode() {
    return getHostConfig().getPidMode();
  }

  @Override
  public Map<String, String> getLabels() {
    return getContainerConfig().getLabels();
  }
}
