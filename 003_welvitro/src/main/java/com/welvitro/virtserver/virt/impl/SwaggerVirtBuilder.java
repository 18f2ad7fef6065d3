/*
 * Builds a Virt from an uploaded Swagger 2 or OpenAPI 3 definition. build reads the stream into a
 * string and lets createHelper choose the parser. The spec's x-virt vendor extensions then set the
 * base path, port and API token of a fresh REST mock service inside a new project. The
 * configuration records title, port and path, and the factory wraps the service in a Virt,
 * enabling CORS for HTTP virts. Only after that does the helper add the actions and responses.
 */
package com.welvitro.virtserver.virt.impl;

import com.eviware.soapui.impl.rest.mock.RestMockService;
import com.eviware.soapui.model.project.Project;
import com.eviware.soapui.model.project.ProjectFactory;
import com.eviware.soapui.ready.virt.SvpMockService;
import com.eviware.soapui.support.SoapUIException;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.inject.Inject;
import com.welvitro.ready.core.event.ReadyApiEventHandler;
import com.welvitro.servicev.core.engine.impl.soapui.SoapUIHttpVirt;
import com.welvitro.servicev.core.engine.impl.soapui.SoapUIVirtFactory;
import com.welvitro.servicev.core.model.RemoteVirtState;
import com.welvitro.servicev.core.model.Virt;
import com.welvitro.virtserver.virt.SwaggerVirtBuilderHelper;
import com.welvitro.virtserver.virt.VirtBuilder;

import io.swagger.inflector.processors.JsonNodeExampleSerializer;
import io.swagger.util.Json;
import io.swagger.util.Yaml;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.xmlbeans.XmlException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ReadyApiEventHandler
public class SwaggerVirtBuilder implements VirtBuilder {
	private static final String BASE_PATH_KEY = "x-virt-basepath";
	private static final String LAZY_INITIALIZE_KEY = "x-virt-lazy-initialize";
	private static final String PORT_KEY = "x-virt-port";
	private static final String API_TOKEN_KEY = "x-virt-apitoken";
	/**
	 * Package-visible because Swagger2VirtBuilderHelper reads the same key.
	 */
	static final String DEFAULT_RESPONSE_TYPE_KEY = "x-virt-defaultResponseType";

	private static final Logger LOG = LoggerFactory.getLogger(SwaggerVirtBuilder.class);

	/**
	 * Swagger2VirtBuilderHelper compares against these by exact string equality.
	 */
	static final String JSON_CONTENT_TYPE = "application/json";
	static final String YAML_CONTENT_TYPE = "application/yaml";
	static final String XML_CONTENT_TYPE = "application/xml";

	private final ProjectFactory projectFactory;
	private final SoapUIVirtFactory soapUIVirtFactory;

	static {
		// Runs once at class load. It registers the example serializers from both inflector
		// packages on the shared Json and Yaml mappers, so every later Json.pretty or Yaml.pretty
		// call, including those in the helpers, goes through them.
		SimpleModule simpleModule = new SimpleModule();
		simpleModule.addSerializer(new JsonNodeExampleSerializer());
		simpleModule.addSerializer(new io.swagger.oas.inflector.processors.JsonNodeExampleSerializer());
		Json.mapper().registerModule(simpleModule);
		Yaml.mapper().registerModule(simpleModule);
	}

	@Inject
	public SwaggerVirtBuilder(ProjectFactory projectFactory, SoapUIVirtFactory soapUIVirtFactory) {
		this.projectFactory = projectFactory;
		this.soapUIVirtFactory = soapUIVirtFactory;
	}

	@Override
	public Virt build(InputStream swaggerDefinition, RemoteVirtState configuration, String projectPassword) throws Exception {
		// This IOUtils overload decodes the stream with the platform default charset.
		String jsonStr = IOUtils.toString(swaggerDefinition);
		SwaggerVirtBuilderHelper helper = createHelper(jsonStr);
		Map<String, Object> extensions = helper.getExtensions();
		String basePath = getBasePath(extensions);
		RestMockService mockService = createMockService(basePath, extensions);

		configuration.setTitle(basePath);
		configuration.setProperty("autoStart", String.valueOf(false));
		// The port is recorded before the actions are built; it is 0 unless the x-virt-port
		// extension set it.
		configuration.setProperty("Port", String.valueOf(mockService.getPort()));
		configuration.setProperty("Path", mockService.getPath());

		// The cast throws ClassCastException if the mock service is not an SvpMockService.
		Virt virt = soapUIVirtFactory.getVirt(SvpMockService.class.cast(mockService));
		if (virt instanceof SoapUIHttpVirt) {
			((SoapUIHttpVirt) virt).setCorsEnabled(true);
		}

		helper.buildMock(mockService);
		return virt;
	}

	/**
	 * Chooses the parser by substring test. "openapi" is tried first, so any text containing that
	 * word is parsed as OpenAPI 3 and falls through to the Swagger 2 parser only if parsing yields
	 * null. Throws if neither helper produces a spec.
	 */
	static SwaggerVirtBuilderHelper<?> createHelper(String jsonStr) {
		if (jsonStr.contains("openapi")) {
			SwaggerVirtBuilderHelper<?> helper = new OAS3VirtBuilderHelper(jsonStr);
			if (helper.getParsedSpec() != null) {
				return helper;
			}
		}

		if (jsonStr.contains("swagger")) {
			SwaggerVirtBuilderHelper<?> helper = new Swagger2VirtBuilderHelper(jsonStr);
			if (helper.getParsedSpec() != null) {
				return helper;
			}
		}

		throw new RuntimeException("Failed to parse Swagger definition");
	}

	private RestMockService createMockService(String basePath, Map<String, Object> extensions) throws XmlException, IOException, SoapUIException {
		LOG.info("Creating a new virtual service for the path [" + basePath + "]");
		Project restProject = projectFactory.createNew();
		restProject.setName("Swagger Virt Project - " + basePath);
		RestMockService mockService = restProject.addNewRestMockService(basePath);
		// Port 0 is the default, replaced only when x-virt-port is present.
		mockService.setPort(0);
		mockService.setPath(basePath);
		mockService.setAutoOptionsEnabled(true);
		mockService.setResponsePropertyExpansion(false);
		if (extensions != null && extensions.containsKey(API_TOKEN_KEY)) {
			mockService.getSettings().setString("apiToken", String.valueOf(extensions.get(API_TOKEN_KEY)));
		}
		if (extensions != null && extensions.containsKey(PORT_KEY)) {
			mockService.setPort(toPort(extensions.get(PORT_KEY)));
		}
		return mockService;
	}

	/**
	 * Normalizes the x-virt-basepath extension to one leading slash and no trailing slash, e.g.
	 * "api/v1/" becomes "/api/v1". A value of "/" becomes the empty string, and a missing
	 * extension gives "/".
	 */
	private String getBasePath(Map<String, Object> extensions) {
		String basePath = "/";

		if (extensions != null && extensions.containsKey(BASE_PATH_KEY)) {
			basePath = String.valueOf(extensions.get(BASE_PATH_KEY));
			if (!basePath.startsWith("/")) {
				basePath = "/" + basePath;
			}
			if (basePath.endsWith("/")) {
				basePath = basePath.substring(0, basePath.length() - 1);
			}
		}
		return basePath;
	}

	/**
	 * A Number is truncated by intValue, so 8080.0 gives 8080. Other values are parsed from their
	 * text, so "abc" throws NumberFormatException. A key present with a null value gives 0.
	 */
	private int toPort(Object port) {
		if (port instanceof Number) {
			return ((Number) port).intValue();
		}

		if (port != null) {
			return Integer.valueOf(port.toString());
		}

		return 0;
	}

	@Override
	public List<String> getContentTypes() {
		return Arrays.asList("application/swagger+json", "application/swagger+yaml");
	}
}
