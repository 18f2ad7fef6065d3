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
import com.eviware.soapui.support.types.StringToStringsMap;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.welvitro.swagger.utils.OpenAPIUtils;
import com.welvitro.virtserver.virt.SwaggerVirtBuilderHelper;

import io.swagger.oas.inflector.examples.ExampleBuilder;
import io.swagger.oas.inflector.examples.XmlExampleSerializer;
import io.swagger.oas.inflector.examples.models.ObjectExample;
import io.swagger.util.Json;
import io.swagger.util.Yaml;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.examples.Example;
import io.swagger.v3.oas.models.headers.Header;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.responses.ApiResponses;
import io.swagger.v3.parser.OpenAPIV3Parser;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAS3VirtBuilderHelper implements SwaggerVirtBuilderHelper<OpenAPI> {
    private static final Logger logger = LoggerFactory.getLogger(OAS3VirtBuilderHelper.class);

    private static final String componentExamplesPrefix = "#/components/examples/";
    private static final String wildcardContentType = "*/*";
    /**
     * Name of the fallback response on each action; addDefaultResponse and addOperation both check
     * for it, so it is created at most once per action.
     */
    private static final String defaultResponseName = "Default response";
    /**
     * Appended to a media type to name its response, e.g. "application/xml response"; dispatcher
     * rules return names built the same way.
     */
    private static final String responseSuffix = " response";

    private final OpenAPI openApi;

    /**
     * Parses the spec text with no auth entries and no parse options; buildMock and both getters
     * read the resulting model.
     */
    OAS3VirtBuilderHelper(final String specContent) {
        openApi = new OpenAPIV3Parser()
                .readContents(specContent, null, null)
                .getOpenAPI();
    }

    /**
     * Adds one mock action per path and HTTP method, in the order the parsed model yields them; a
     * spec without paths adds nothing.
     */
    @Override
    public void buildMock(RestMockService mockService) throws IOException {
        if (openApi.getPaths() == null) return;

        for (String pathName : openApi.getPaths().keySet()) {
            PathItem pathEntry = openApi.getPaths().get(pathName);

            for (Map.Entry<PathItem.HttpMethod, Operation> operationEntry : pathEntry.readOperationsMap().entrySet()) {
                addOperation(mockService, pathName, operationEntry.getKey(), operationEntry.getValue());
            }
        }
    }

    private void addOperation(RestMockService mockService, String pathName, PathItem.HttpMethod httpMethod, Operation operation) {
        // The swagger method is mapped to SoapUI's enum by constant name, so valueOf throws
        // IllegalArgumentException for a name the SoapUI enum lacks.
        RestMockAction mockAction = mockService.addEmptyMockAction(RestRequestInterface.HttpMethod.valueOf(httpMethod.name()), pathName);
        ApiResponses responses = operation.getResponses();
        // Only an operation with at least one declared response gets media responses and an
        // Accept-header dispatcher; otherwise the action holds just the default response.
        if (MapUtils.isNotEmpty(responses)) {
            Set<String> mediaTypes = addResponses(mockAction, responses);
            mockAction.setDispatchStyle(MockOperationDispatchStyleConfig.PARAMETER.toString());
            mockAction.setDispatcher(buildDispatcher(mockAction, mediaTypes));
        }

        // If no content-less status already created a "Default response", a 404 JSON reply
        // carrying a message is added; either way it becomes the action's default response.
        if (mockAction.getMockResponseByName(defaultResponseName) == null) {
            RestMockResponse mockResponse = mockAction.addNewMockResponse(defaultResponseName);
            mockResponse.setResponseHttpStatus(404);
            mockResponse.setContentType("application/json");
            mockResponse.setResponseContent("{\"message\":\"Missing matching response for specified Accept header\"}");
        }
        mockAction.setDefaultResponse(defaultResponseName);
    }

    private RestParameterDispatcher buildDispatcher(RestMockAction mockAction, Set<String> mediaTypes) {
        RestParameterDispatcher dispatcher = (RestParameterDispatcher) new RestParameterDispatcher.Factory().build(mockAction);

        for (String mediaType : mediaTypes) {
            // The wildcard never gets a mock response of its own, so no exact rule may point at
            // one.
            if (mediaType.equals(wildcardContentType)) continue;

            addAcceptRule(dispatcher, mediaType, mediaType + " rule", mediaType + responseSuffix);
        }

        String defaultResponseType = null;
        if (openApi.getExtensions() != null) {
            defaultResponseType = (String) openApi.getExtensions().get("x-virt-defaultResponseType");
        }
        // An absent extension leaves defaultResponseType null; contains(null) is then false and
        // the else branch runs. A named type that no response declares also falls there.
        if (mediaTypes.contains(defaultResponseType)) {
            // Both the empty Accept value and the wildcard return the configured type's response.
            addAcceptRule(dispatcher, "", defaultResponseType + " default rule", defaultResponseType + responseSuffix);
            addAcceptRule(dispatcher, wildcardContentType, defaultResponseType + " wildcard rule", defaultResponseType + responseSuffix);
        } else if (!mediaTypes.isEmpty()) {
            // the wildcard has no response of its own; the types made from it stand in for it
            String anyType = mediaTypes.stream().filter(type -> !type.equals(wildcardContentType)).findFirst().get();
            addAcceptRule(dispatcher, wildcardContentType, anyType + " wildcard rule", anyType + responseSuffix);
        }
        return dispatcher;
    }

    /**
     * Adds a named rule whose single condition compares the whole Accept header with acceptValue
     * using EQUALS, and which returns the response of the given name.
     */
    private void addAcceptRule(RestParameterDispatcher dispatcher, String acceptValue, String contentTypeRule, String responseName) {
        ParameterRule rule = dispatcher.addRule(contentTypeRule);
        rule.addCondition(ParameterType.HEADER, "Accept", acceptValue, ParameterOperation.EQUALS);
        rule.setReturnResponseName(responseName);
    }

    /**
     * Walks the statuses in the map's order and returns every media type it handled. Each media
     * type is used once, for the first status that declares it. With 200 and 404 both declaring
     * application/json, only the 200 content becomes "application/json response". A status without
     * content becomes the "Default response", and only the first such status does.
     */
    private Set<String> addResponses(RestMockAction mockAction, ApiResponses responses) {
        // the first response with a wildcard (*/*) media type is kept and used afterwards
        // to add responses for the standard media types not declared explicitly
        Set<String> mediaTypes = new LinkedHashSet<>();
        Triple<ApiResponse, MediaType, String> wildcardMediaTypeSchema = null;

        for (Map.Entry<String, ApiResponse> entry : responses.entrySet()) {
            String status = entry.getKey();
            ApiResponse response = entry.getValue();

            if (response.getContent() != null) {
                Triple<ApiResponse, MediaType, String> wildcardType = addMediaResponses(mockAction, mediaTypes, status, response);
                if (wildcardMediaTypeSchema == null) {
                    wildcardMediaTypeSchema = wildcardType;
                }
            } else {
                if (mockAction.getMockResponseByName(defaultResponseName) == null) {
                    addDefaultResponse(mockAction, status);
                }
            }
        }

        // The extra types are added after the loop, so explicitly declared json, yaml or xml
        // content at any status takes priority over the wildcard's.
        if (wildcardMediaTypeSchema != null) {
            addDefaultMediaResponses(mockAction, wildcardMediaTypeSchema, mediaTypes);
        }

        return mediaTypes;
    }

    private void addDefaultMediaResponses(RestMockAction mockAction, Triple<ApiResponse, MediaType, String> wildcardMediaTypeSchema, Set<String> mediaTypes) {
        for (String mediaType : Arrays.asList("application/json", "application/yaml", "application/xml")) {
            if (mediaTypes.contains(mediaType)) continue;

            mediaTypes.add(mediaType);
            addMediaResponse(mockAction, wildcardMediaTypeSchema.getMiddle(), wildcardMediaTypeSchema.getRight(), mediaType, wildcardMediaTypeSchema.getLeft());
        }
    }

    private Triple<ApiResponse, MediaType, String> addMediaResponses(RestMockAction mockAction, Set<String> mediaTypeList, String status, ApiResponse response) {
        Triple<ApiResponse, MediaType, String> wildcardType = null;
        for (Map.Entry<String, MediaType> contentEntry : response.getContent().entrySet()) {
            String mediaType = contentEntry.getKey();
            MediaType mediaTypeSchema = contentEntry.getValue();

            // Set.add returns false for a type already handled, here or at an earlier status, so
            // the first declaration wins.
            if (!mediaTypeList.add(mediaType)) continue;

            // The wildcard is only recorded here; addDefaultMediaResponses later turns it into
            // concrete types.
            if (mediaType.equals(wildcardContentType)) {
                if (wildcardType == null) {
                    wildcardType = Triple.of(response, mediaTypeSchema, status);
                }
            } else {
                addMediaResponse(mockAction, mediaTypeSchema, status, mediaType, response);
            }
        }
        return wildcardType;
    }

    /**
     * The default response gets the spec status but no body; its content type comes from the
     * extension, or is application/json.
     */
    private void addDefaultResponse(RestMockAction mockAction, String status) {
        RestMockResponse mockResponse = mockAction.addNewMockResponse(defaultResponseName);
        // Range codes become numbers: "4XX" turns into "400". Only uppercase X is replaced, so
        // "4xx" reaches parseInt and throws NumberFormatException.
        mockResponse.setResponseHttpStatus(resolveStatusCode(mockAction, status.replaceAll("X", "0")));
        String defaultResponseType = null;
        if (openApi.getExtensions() != null) {
            defaultResponseType = (String) openApi.getExtensions().get("x-virt-defaultResponseType");
        }
        mockResponse.setContentType(StringUtils.defaultString(defaultResponseType, "application/json"));
    }

    /**
     * Names the response "<type> response", the same name that buildDispatcher's rules return for
     * that type.
     */
    private void addMediaResponse(RestMockAction mockAction, MediaType mediaTypeSchema, String status, String mediaType, ApiResponse response) {
        RestMockResponse mockResponse = mockAction.addNewMockResponse(mediaType + responseSuffix);
        mockResponse.setContentType(mediaType);
        mockResponse.setResponseHttpStatus(resolveStatusCode(mockAction, status.replaceAll("X", "0")));

        // Body source by precedence: the single example, then the named examples, then a sample
        // built from the schema. With none of these the response has no body.
        if (mediaTypeSchema.getExample() != null) {
            setResponseContentFromExample(mediaType, mockResponse, mediaTypeSchema.getExample());
        } else if (MapUtils.isNotEmpty(mediaTypeSchema.getExamples())) {
            setExampleFromExamples(mediaType, mockResponse, mediaTypeSchema, response);
        } else if (mediaTypeSchema.getSchema() != null) {
            setSchemaExample(mediaType, mockResponse, mediaTypeSchema, response);
        }
    }

    /**
     * Uses the first example, in map order, that yields a value. One with no inline value but a
     * "#/components/examples/" reference is looked up by the name after the prefix:
     * "#/components/examples/pet" reads component example "pet".
     */
    private void setExampleFromExamples(String mediaType, RestMockResponse mockResponse, MediaType mediaTypeSchema, ApiResponse response) {
        for (Example example : mediaTypeSchema.getExamples().values()) {
            if (example == null) {
                continue;
            }

            Object val = example.getValue();
            if (val == null && isComponentExampleRef(example) && openApi.getComponents() != null && openApi.getComponents().getExamples() != null) {
                Example componentExample = openApi.getComponents().getExamples().get(example.get$ref().substring(componentExamplesPrefix.length()));
                if (componentExample != null) {
                    val = componentExample.getValue();
                }
            }
            if (val != null) {
                setResponseContentFromExample(mediaType, mockResponse, val);
                return;
            }
        }
        // When no example yields a value, the schema-generated sample is the fallback.
        if (mediaTypeSchema.getSchema() != null) {
            setSchemaExample(mediaType, mockResponse, mediaTypeSchema, response);
        }
    }

    /**
     * Only references into the spec's own component examples are resolved; any other $ref form is
     * skipped.
     */
    private boolean isComponentExampleRef(Example example) {
        return StringUtils.isNotEmpty(example.get$ref()) && example.get$ref().startsWith(componentExamplesPrefix);
    }

    /**
     * "default" maps to 201 for methods whose name starts with P, such as POST, PUT and PATCH, and
     * to 200 otherwise, so a GET default gives 200. Any other key is parsed, "404" giving 404, and
     * non-numeric text throws NumberFormatException.
     */
    private int resolveStatusCode(RestMockAction mockAction, String status) {
        int statusCode;
        if (status.equals("default")) {
            if (mockAction.getMethod().toString().startsWith("P")) {
                statusCode = 201;
            } else {
                statusCode = 200;
            }
        } else {
            statusCode = Integer.parseInt(status);
        }
        return statusCode;
    }

    /**
     * Body text comes from OpenAPIUtils.extractStringFromExampleObject for the target media type.
     */
    private static void setResponseContentFromExample(String mediaType, RestMockResponse mockResponse, Object val) {
        mockResponse.setResponseContent(OpenAPIUtils.extractStringFromExampleObject(mediaType, val));
    }

    /**
     * Component schemas are passed to ExampleBuilder so that references in the media schema can be
     * followed. Response headers are set only on this path, so a body taken from an example leaves
     * the headers unset.
     */
    private void setSchemaExample(String mediaType, RestMockResponse mockResponse, MediaType mediaTypeSchema, ApiResponse response) {
        Map<String, Schema> schemas = openApi.getComponents() == null ? null : openApi.getComponents().getSchemas();

        setResponseHeaders(mockResponse, response, schemas);

        try {
            io.swagger.oas.inflector.examples.models.Example example = ExampleBuilder.fromSchema(mediaTypeSchema.getSchema(), schemas, ExampleBuilder.RequestType.READ);
            if (example != null) {
                mockResponse.setResponseContent(serializeExample(mediaType, example));
            }
        } catch (Exception e) {
            // A failed generation is logged and leaves the response without a body, so one bad
            // schema does not stop the rest of the mock from being built.
            logger.error("Failed to create example", e);
        }
    }

    /**
     * Each header value comes from its example, then its first named example, then a sample
     * generated from its schema. On any exception the error is logged and no headers are set,
     * because setResponseHeaders on the response is never reached.
     */
    private void setResponseHeaders(RestMockResponse mockResponse, ApiResponse response, Map<String, Schema> schemas) {
        try {
            if (response.getHeaders() == null || response.getHeaders().size() <= 0)
                return;

            StringToStringsMap headerMap = new StringToStringsMap();
            for (Map.Entry<String, Header> headerEntry : response.getHeaders().entrySet()) {
                String key = headerEntry.getKey();
                Header header = headerEntry.getValue();
                String exampleValue = headerExampleValue(header);
                if (exampleValue == null) {
                    io.swagger.oas.inflector.examples.models.Example example = ExampleBuilder.fromSchema(header.getSchema(), schemas, ExampleBuilder.RequestType.READ);
                    // Object samples are not turned into header text; the header is added with an
                    // empty value instead.
                    if (example instanceof ObjectExample) {
                        logger.debug("not serializing output example, only primitives or arrays of primitives are supported");
                        exampleValue = "";
                    } else if (example != null) {
                        exampleValue = example.asString();
                    }
                }
                // A header with neither an example nor a generated sample is still added, with a
                // null value.
                headerMap.add(key, exampleValue);
            }
            mockResponse.setResponseHeaders(headerMap);
        } catch (Exception e) {
            logger.error("Failed to create headers", e);
        }
    }

    private String headerExampleValue(Header header) {
        // An inline example wins over the named examples.
        if (header.getExample() != null) {
            return String.valueOf(header.getExample());
        }

        if (MapUtils.isNotEmpty(header.getExamples())) {
            // Takes the value of the first named example only; without one (a reference), the schema
            // gives the value.
            Object value = header.getExamples().values().iterator().next().getValue();
            return value == null ? null : String.valueOf(value);
        }

        return null;
    }

    /**
     * Chooses the writer by exact media type: application/yaml gives YAML and application/xml goes
     * through XmlExampleSerializer. Every other type, including text/plain and "application/xml;
     * charset=utf-8", gets pretty JSON.
     */
    private String serializeExample(String mediaType, io.swagger.oas.inflector.examples.models.Example example) throws JsonProcessingException {
        String responseContent;
        switch (mediaType) {
            case "application/yaml":
                responseContent = Yaml.pretty().writeValueAsString(example);
                break;
            case "application/xml":
                responseContent = new XmlExampleSerializer().serialize(example);
                break;
            default:
                responseContent = Json.pretty(example);
                break;
        }
        return responseContent;
    }

    @Override
    public OpenAPI getParsedSpec() {
        return openApi;
    }

    /**
     * May be null for a spec without root extensions, which is why buildDispatcher and
     * addDefaultResponse check for null.
     */
    @Override
    public Map<String, Object> getExtensions() {
        return openApi.getExtensions();
    }
}
