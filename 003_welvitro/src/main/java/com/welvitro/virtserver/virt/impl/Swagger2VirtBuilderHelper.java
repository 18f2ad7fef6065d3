/*
 * Parses a Swagger 2 definition once at construction and turns every path and HTTP method in it
 * into a REST mock action on a given mock service. buildMock resolves references and then passes
 * each operation to addOperationMocks. That method picks the produced content types, installs a
 * dispatcher that routes on the Accept header, and adds one mock response per content type. Bodies
 * come from the spec's literal examples for that type when present, and otherwise from an example
 * generated from the response schema. Every action also gets a 404 JSON response set as its
 * default.
 */
package com.welvitro.virtserver.virt.impl;

import com.eviware.soapui.config.MockOperationDispatchStyleConfig;
import com.eviware.soapui.impl.rest.RestRequestInterface;
import com.eviware.soapui.impl.rest.mock.RestMockAction;
import com.eviware.soapui.impl.rest.mock.RestMockResponse;
import com.eviware.soapui.impl.rest.mock.RestMockService;
import com.eviware.soapui.impl.wsdl.mock.dispatch.ParameterOperation;
import com.eviware.soapui.impl.wsdl.mock.dispatch.ParameterRule;
import com.eviware.soapui.impl.wsdl.mock.dispatch.ParameterType;
import com.eviware.soapui.impl.wsdl.mock.dispatch.RestParameterDispatcher;
import com.eviware.soapui.support.StringUtils;
import com.eviware.soapui.support.types.StringToStringsMap;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.welvitro.virtserver.virt.SwaggerVirtBuilderHelper;

import io.swagger.inflector.examples.ExampleBuilder;
import io.swagger.inflector.examples.XmlExampleSerializer;
import io.swagger.inflector.examples.models.Example;
import io.swagger.inflector.examples.models.ObjectExample;
import io.swagger.inflector.utils.ResolverUtil;
import io.swagger.models.HttpMethod;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.Response;
import io.swagger.models.Swagger;
import io.swagger.parser.SwaggerParser;
import io.swagger.util.Json;
import io.swagger.util.Yaml;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Swagger2VirtBuilderHelper implements SwaggerVirtBuilderHelper<Swagger> {

	private static final Logger logger = LoggerFactory.getLogger(Swagger2VirtBuilderHelper.class);
	/**
	 * Suffix that joins a content type to a response name, e.g. "application/json response";
	 * createDispatcher and addResponse both build names this way, so rule targets and response
	 * names must stay in step.
	 */
	protected static final String RESPONSE_STRING = " response";
	protected static final String DEFAULT_RESPONSE = "Default response";

	/**
	 * Holds the parse result; SwaggerVirtBuilder.createHelper treats a null value here, read
	 * through getParsedSpec, as a failed parse.
	 */
	private Swagger swagger;

	Swagger2VirtBuilderHelper(String swaggerDefinition) {
		this.swagger = new SwaggerParser().parse(swaggerDefinition);
	}

	@Override
	public void buildMock(RestMockService mockService) throws IOException {
		// A spec without paths leaves the mock service with no actions at all.
		if (swagger.getPaths() == null) {
			return;
		}

		// Replaces references inside the held spec with their definitions before any example is
		// built from its schemas.
		new ResolverUtil().resolveFully(swagger);

		for (String pathKey : swagger.getPaths().keySet()) {
			Path path = swagger.getPaths().get(pathKey);
			Map<HttpMethod, Operation> operationMap = path.getOperationMap();
			for (HttpMethod httpMethod : operationMap.keySet()) {
				addOperationMocks(mockService, pathKey, operationMap, httpMethod);
			}
		}
	}

	private void addOperationMocks(RestMockService mockService, String pathKey, Map<HttpMethod, Operation> operationMap, HttpMethod httpMethod) throws IOException {
		Operation operation = operationMap.get(httpMethod);
		// The Swagger method name is mapped by name onto the SoapUI enum; valueOf throws if a name
		// has no counterpart there.
		RestMockAction mockAction = mockService.addEmptyMockAction(RestRequestInterface.HttpMethod.valueOf(httpMethod.name()), pathKey);

		// Check for default response type and create responses
		String defaultResponseType = null;
		if (swagger.getVendorExtensions() != null) {
			defaultResponseType = (String) swagger.getVendorExtensions().get(SwaggerVirtBuilder.DEFAULT_RESPONSE_TYPE_KEY);
		}
		Map<String, Response> responses = operation.getResponses();
		// An operation without responses gets no dispatcher and only the 404 default response
		// added below.
		if (responses != null && !responses.isEmpty()) {

			List<String> producedContentTypes = operation.getProduces();

			if (producedContentTypes == null || producedContentTypes.isEmpty()) {
				producedContentTypes = swagger.getProduces();

				if (producedContentTypes == null || producedContentTypes.isEmpty()) {
					// Fallback order is operation produces, then spec-wide produces, then the
					// default-response-type extension, then JSON; e.g. no produces anywhere with
					// the extension set to "application/xml" gives just the XML type.
					producedContentTypes = Collections.singletonList(defaultResponseType != null ? defaultResponseType : SwaggerVirtBuilder.JSON_CONTENT_TYPE);
				}
			}

			mockAction.setDispatchStyle(MockOperationDispatchStyleConfig.PARAMETER.toString());
			mockAction.setDispatcher(createDispatcher(mockAction, producedContentTypes));

			// Only one status is mocked: the first key the responses map yields. Every content
			// type shares it.
			String defaultStatus = responses.keySet().iterator().next();
			for (String contentType : producedContentTypes) {
				addResponse(swagger, mockAction, responses, defaultStatus, contentType);
			}
		}

		// Added after the per-type responses, so it exists even for operations that have no
		// responses.
		RestMockResponse defaultResponse = mockAction.addNewMockResponse(DEFAULT_RESPONSE);
		defaultResponse.setResponseHttpStatus(404);
		defaultResponse.setContentType(SwaggerVirtBuilder.JSON_CONTENT_TYPE);
		defaultResponse.setResponseContent("{\"message\":\"Missing matching response for specified Accept header\"}");
		mockAction.setDefaultResponse(DEFAULT_RESPONSE);
	}

	/**
	 * Adds one rule per content type, each requiring the Accept header to equal that type and
	 * returning the response of the same name. When the default-response-type extension is among
	 * the types, a further rule maps an empty Accept value to that type's response. For example,
	 * produces [application/json, application/xml] with the extension set to application/xml gives
	 * three rules, the last returning "application/xml response".
	 */
	private RestParameterDispatcher createDispatcher(RestMockAction mockAction, Collection<String> producedContentTypes) {
		RestParameterDispatcher dispatcher = (RestParameterDispatcher) new RestParameterDispatcher.Factory().build(mockAction);

		for (String contentType : producedContentTypes) {
			addAcceptRule(dispatcher, contentType, contentType + " rule", contentType + RESPONSE_STRING);
		}

		String defaultResponseType = null;
		if (swagger.getVendorExtensions() != null) {
			defaultResponseType = (String) swagger.getVendorExtensions().get(SwaggerVirtBuilder.DEFAULT_RESPONSE_TYPE_KEY);
		}
		if (producedContentTypes.contains(defaultResponseType)) {
			addAcceptRule(dispatcher, "", defaultResponseType + " default rule", defaultResponseType + RESPONSE_STRING);
		}

		return dispatcher;
	}

	private void addAcceptRule(RestParameterDispatcher dispatcher, String contentType, String ruleName, String responseName) {
		// Each rule holds a single EQUALS condition, so a header listing several types equals none
		// of the single types.
		ParameterRule rule = dispatcher.addRule(ruleName);
		rule.addCondition(ParameterType.HEADER, "Accept", contentType, ParameterOperation.EQUALS);
		rule.setReturnResponseName(responseName);
	}

	private static RestMockResponse addResponse(Swagger swagger, RestMockAction mockAction, Map<String, Response> responses, String defaultStatus, String contentType) {
		// The name must match the name the dispatcher rule returns, or the rule points at nothing.
		RestMockResponse mockResponse = mockAction.addNewMockResponse(contentType + RESPONSE_STRING);
		mockResponse.setContentType(contentType);
		// A "default" status becomes 201 for methods whose name starts with P (POST, PUT, PATCH)
		// and 200 otherwise. Any other key is parsed as a number, so a non-numeric key other than
		// "default" throws NumberFormatException.
		if (defaultStatus.equals("default")) {
			if (mockAction.getMethod().toString().startsWith("P")) // POST, PUT, PATCH
			{
				mockResponse.setResponseHttpStatus(201);
			} else {
				mockResponse.setResponseHttpStatus(200);
			}
		} else {
			mockResponse.setResponseHttpStatus(Integer.parseInt(defaultStatus));
		}

		Response swaggerResponse = responses.get(defaultStatus);
		if (swaggerResponse != null) {
			Map<String, Object> examples = swaggerResponse.getExamples();
			// A literal example keyed by this exact content type takes precedence over one
			// generated from the schema.
			if (examples != null && examples.containsKey(contentType)) {
				setSerializedExample(contentType, mockResponse, examples);
			} else {
				if (swaggerResponse.getSchema() != null) {
					fillResponseExample(swagger, contentType, mockResponse, swaggerResponse);
				}
			}
		}
		return mockResponse;
	}

	/**
	 * Builds example header values first, then the body from the schema. Any exception is logged,
	 * so the response may keep headers that were already set but have no body.
	 */
	private static void fillResponseExample(Swagger swagger, String contentType, RestMockResponse mockResponse, Response swaggerResponse) {
		try {
			if (swaggerResponse.getHeaders() != null && swaggerResponse.getHeaders().size() > 0) {
				StringToStringsMap headers = new StringToStringsMap();
				for (String headerName : swaggerResponse.getHeaders().keySet()) {
					Example exampleObject = ExampleBuilder.fromProperty(swaggerResponse.getHeaders().get(headerName), swagger.getDefinitions());
					String headerValue;
					// Only primitives or arrays of primitives can be header values; object
					// examples become an empty string.
					if (exampleObject instanceof ObjectExample) {
						logger.debug("not serializing output example, only primitives or arrays of primitives are supported");
						headerValue = "";
					} else {
						headerValue = exampleObject.asString();
					}
					headers.add(headerName, String.valueOf(headerValue));
				}
				mockResponse.setResponseHeaders(headers);
			}
			Example object = ExampleBuilder.fromProperty(swaggerResponse.getSchema(), swagger.getDefinitions());
			if (object != null) {
				mockResponse.setResponseContent(serializeExample(contentType, object));
			}
		} catch (Exception e) {
			logger.error("Failed to create example", e);
		}
	}

	/**
	 * YAML and XML content types get their own serializers. If the content is still null or empty
	 * afterwards, the JSON rendering is used; that covers every other content type as well as a
	 * failed YAML or XML serialization.
	 */
	private static void setSerializedExample(String contentType, RestMockResponse mockResponse, Map<String, Object> examples) {
		if (contentType.equals(SwaggerVirtBuilder.YAML_CONTENT_TYPE)) {
			try {
				mockResponse.setResponseContent(Yaml.pretty().writeValueAsString(examples.get(contentType)));
			} catch (JsonProcessingException e) {
				logger.warn("Failed to serialize example to YAML", e);
			}
		} else if (contentType.equals(SwaggerVirtBuilder.XML_CONTENT_TYPE)) {
			try {
				mockResponse.setResponseContent(new XmlMapper().writeValueAsString(examples.get(contentType)));
			} catch (JsonProcessingException e) {
				logger.warn("Failed to serialize example to XML", e);
			}
		}
		if (StringUtils.isNullOrEmpty(mockResponse.getResponseContent())) {
			mockResponse.setResponseContent(Json.pretty(examples.get(contentType)));
		}
	}

	/**
	 * Matches on exact content-type strings; any other type falls back to the example's toString.
	 */
	private static String serializeExample(String contentType, Example object) throws Exception {
		switch (contentType) {
			case SwaggerVirtBuilder.YAML_CONTENT_TYPE:
				return Yaml.pretty().writeValueAsString(object);
			case SwaggerVirtBuilder.JSON_CONTENT_TYPE:
				return Json.pretty(object);
			case SwaggerVirtBuilder.XML_CONTENT_TYPE:
				return new XmlExampleSerializer().serialize(object);
		}
		return object.toString();
	}

	@Override
	public Swagger getParsedSpec() {
		return swagger;
	}

	@Override
	public Map<String, Object> getExtensions() {
		return swagger.getVendorExtensions();
	}
}
