/*
 * Reads one actuator endpoint's data from a running application over JMX and hands it to the
 * subclass's parseData. doCompute first consults the optional module descriptor, returning null
 * when actuators are off. It then uses the application connector to read the properties that
 * decide whether the endpoint is exposed and enabled, and which JMX domain it lives in. Next it
 * optionally checks that the endpoint bean exists in the live beans model. Finally it reads
 * through the actuator connector regardless, using any recorded disabled reason only to explain a
 * failed read.
 */
package com.intellij.spring.boot.run.lifecycle;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.spring.boot.run.SpringBootRunBundle;
import com.intellij.spring.boot.run.lifecycle.beans.LiveBean;
import com.intellij.spring.boot.run.lifecycle.beans.LiveBeansModel;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class EndpointLiveProperty<T> extends AsyncApplicationLiveProperty<T> {
	private static final String ENDPOINT_BEAN_NAME_SUFFIX = "Endpoint";
	private static final String ENDPOINT_WILDCARD = "*";
	private final String myEndpointId;
	private final String myEndpointName;
	/**
	 * Both optional sources are set through the with methods before computing; when left null, the
	 * descriptor and bean checks are skipped.
	 */
	private LiveProperty<SpringBootModuleDescriptor> myModuleDescriptor;
	private LiveProperty<LiveBeansModel> myLiveBeansModel;

	EndpointLiveProperty(String endpointId,
						 String endpointName,
						 LiveProperty<String> applicationAdminJmxName,
						 int jmxPort,
						 LifecycleErrorHandler errorHandler,
						 Disposable parent) {
		super(applicationAdminJmxName, jmxPort, errorHandler, parent);
		myEndpointId = endpointId;
		myEndpointName = endpointName;
	}

	/**
	 * Returns this so the optional sources can be chained after construction.
	 */
	EndpointLiveProperty<T> withModuleDescriptor(LiveProperty<SpringBootModuleDescriptor> moduleDescriptor) {
		myModuleDescriptor = moduleDescriptor;
		return this;
	}

	EndpointLiveProperty<T> withLiveBeansModel(LiveProperty<LiveBeansModel> liveBeansModel) {
		myLiveBeansModel = liveBeansModel;
		return this;
	}

	@Override
	public T doCompute() throws LifecycleException {
		// Stays false when no descriptor value is available, so the older property names and MBean
		// naming are used.
		boolean isSB20 = false;
		if (myModuleDescriptor != null) {
			SpringBootModuleDescriptor moduleDescriptor = myModuleDescriptor.getValue();
			if (moduleDescriptor != null) {
				if (!moduleDescriptor.isActuatorsEnabled()) {
					return null;
				}
				isSB20 = moduleDescriptor.isSB20();
			}
		}

		// Default JMX domain, replaced only in the enabled branch when a domain property holds a
		// String.
		String endpointDomain = "org.springframework.boot";
		// A non-null reason does not stop the data read below; it only replaces the error reported
		// if that read fails.
		String endpointDisabledMessage = null;
		try (SpringBootApplicationConnector connector = getApplicationConnector()) {
			String endpointsJmxEnabledProperty = isSB20 ?
										  "management.endpoints.jmx.enabled" :
										  "endpoints.jmx.enabled";
			boolean endpointsJmxEnabled = connector.getBooleanProperty(endpointsJmxEnabledProperty, true);
			if (!endpointsJmxEnabled) {
				endpointDisabledMessage = SpringBootRunBundle.message(
					"spring.boot.application.endpoints.error.property.is.set.to.false",
					endpointsJmxEnabledProperty
				);
			}
			else if (isSB20) {
				Set<String> exposed = parseEndpointsList(connector.getProperty("management.endpoints.jmx.expose"));
				// An empty expose list means no restriction; with expose set to "health, info" and
				// id "beans", the entries trim to {health, info} and the endpoint is marked not
				// exposed.
				if (!exposed.isEmpty() && !exposed.contains(ENDPOINT_WILDCARD) && !exposed.contains(myEndpointId)) {
					endpointsJmxEnabled = false;
					endpointDisabledMessage = SpringBootRunBundle.message(
						"spring.boot.application.endpoints.error.not.exposed",
						"management.endpoints.jmx.expose"
					);
				}
				else {
					// The exclude list is consulted only when the expose check passed.
					Set<String> excluded = parseEndpointsList(connector.getProperty("management.endpoints.jmx.exclude"));
					if (!excluded.isEmpty() && (excluded.contains(ENDPOINT_WILDCARD) || excluded.contains(myEndpointId))) {
						endpointsJmxEnabled = false;
						endpointDisabledMessage = SpringBootRunBundle.message(
							"spring.boot.application.endpoints.error.excluded",
							"management.endpoints.jmx.exclude"
						);
					}
				}
			}
			if (endpointsJmxEnabled) {
				String endpointsEnabledByDefaultProperty = isSB20 ?
										    "management.endpoints.enabled-by-default" :
										    "endpoints.enabled";
				boolean endpointsEnabledByDefault =
					connector.getBooleanProperty(endpointsEnabledByDefaultProperty, true);

				String endpointEnabledProperty = String.format(
					isSB20 ?
					"management.endpoints.%s.enabled" :
					"endpoints.%s.enabled",
					myEndpointId
				);
				boolean endpointEnabled = connector.getBooleanProperty(
					endpointEnabledProperty,
					endpointsEnabledByDefault
				);
				if (!endpointEnabled) {
					// Blames the global default property when it is false, since that default
					// caused the false value; otherwise the endpoint-specific property was set
					// false.
					String propertyName = endpointsEnabledByDefault ? endpointEnabledProperty : endpointsEnabledByDefaultProperty;
					endpointDisabledMessage = SpringBootRunBundle.message(
						"spring.boot.application.endpoints.error.property.is.set.to.false",
						propertyName
					);
				}
				else {
					// Domain lookup order is the endpoint domain property, then
					// spring.jmx.default-domain, else the default; non-String values are skipped.
					Object o = connector.getProperty(isSB20
														? "management.endpoints.jmx.domain"
														: "endpoints.jmx.domain");
					if (o instanceof String) {
						endpointDomain = (String)o;
					}
					else {
						o = connector.getProperty("spring.jmx.default-domain");
						if (o instanceof String) {
							endpointDomain = (String)o;
						}
					}
				}
			}
		}
		catch (Exception e) {
			// Any failure while reading properties, including opening the connector, is wrapped
			// with the endpoint id.
			throw new LifecycleException(
				SpringBootRunBundle.message(
					"spring.boot.application.endpoints.error.failed.to.retrieve.endpoint.data",
					myEndpointId,
					e.getLocalizedMessage()
				),
				e
			);
		}
		// The bean check runs only when no earlier reason was found, so the first reason wins.
		if (endpointDisabledMessage == null && myLiveBeansModel != null) {
			LiveBeansModel model = myLiveBeansModel.getValue();
			if (model != null) {
				List<LiveBean> beans = model.getBeans();
				// For endpoint name "health" this looks for a bean with id "healthEndpoint".
				String endpointBeanName = myEndpointName + ENDPOINT_BEAN_NAME_SUFFIX;
				if (beans.stream().noneMatch(bean -> endpointBeanName.equals(bean.getId()))) {
					endpointDisabledMessage = SpringBootRunBundle.message(
						"spring.boot.application.endpoints.error.bean.not.initialized",
						endpointBeanName
					);
				}
			}
		}
		// For id "health", the newer layout uses MBean "Health"; the older one uses the name plus
		// "Endpoint".
		String mbeanName = isSB20 ? StringUtil.capitalize(myEndpointId) : myEndpointName + ENDPOINT_BEAN_NAME_SUFFIX;
		try (SpringBootActuatorConnector connector = new SpringBootActuatorConnector(
			getJmxPort(),
			endpointDomain,
			mbeanName
		)) {
			try {
				return parseData(connector.getData(isSB20 ? myEndpointId : null));
			}
			catch (Exception e) {
				if (endpointDisabledMessage != null) {
					// The disabled reason is nested as the cause under a null outer message,
					// replacing the generic failure text.
					throw new LifecycleException(null, new LifecycleException(endpointDisabledMessage, null));
				}
				throw new LifecycleException(
					SpringBootRunBundle.message(
						"spring.boot.application.endpoints.error.failed.to.retrieve.endpoint.data",
						myEndpointId,
						e.getLocalizedMessage()
					),
					e
				);
			}
		}
	}

	/**
	 * Receives the raw value from the actuator connector, which may be null.
	 */
	protected abstract T parseData(@Nullable Object data);

	@NotNull
	private static Set<String> parseEndpointsList(@Nullable Object value) {
		if (value == null) {
			return Collections.emptySet();
		}
		List<String> endpoints = StringUtil.split(value.toString(), ",");
		return endpoints.stream().map(endpoint -> endpoint.trim()).collect(Collectors.toSet());
	}
}
