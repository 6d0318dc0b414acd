package com.talnetor.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.talnetor.integration.model.HttpResponse;
import com.talnetor.integration.tms.model.v1.ErrorType;

import example.ExampleLambda;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.BackendStandIn;

class LambdaBaseTest {

    private static final ObjectMapper MAPPER = ContentTypeHandler.createSimpleMapper();

    private static HttpServer backend;

    static class OrderLambda extends LambdaBase {
        public String createAPIResponse(Map<String, Object> responseFromOH, boolean isUpdate) throws Exception {
            return MAPPER.writeValueAsString(responseFromOH);
        }

        public String createAPIErrorResponse(String responseFromOH, ObjectMapper responseMapper) {
            return "{\"error\":\"" + responseFromOH + "\"}";
        }
    }

    @BeforeAll
    static void startBackend() throws Exception {
        backend = BackendStandIn.start(URI.create(System.getenv("OH_URL")).getPort());
    }

    @AfterAll
    static void stopBackend() {
        backend.stop(0);
    }

    private static OrderLambda handle(Map<String, Object> event) throws Exception {
        OrderLambda lambda = new OrderLambda();
        lambda.handleRequest(new ByteArrayInputStream(MAPPER.writeValueAsBytes(event)), new ByteArrayOutputStream(),
                new ExampleLambda.HostContext(line -> { }));
        return lambda;
    }

    private static Map<String, Object> event(String body, String... headers) {
        Map<String, Object> event = new HashMap<>();
        Map<String, String> headerMap = new HashMap<>();
        for (int i = 0; i < headers.length; i += 2) {
            headerMap.put(headers[i], headers[i + 1]);
        }
        event.put("headers", headerMap);
        event.put("body", body);
        return event;
    }

    private static Map<String, Object> echo(HttpResponse<String> response) throws Exception {
        assertEquals(200, response.getStatusCode());
        return MAPPER.readValue(response.getEntity(), Map.class);
    }

    @Test
    void readsTheProxyEvent() throws Exception {
        Map<String, Object> event = event("{\"id\":1}", "Content-Type", "application/json", "Accept", "application/json",
                "x-api-key", "key-1", "x-created-time", "t1");
        event.put("pathParameters", Map.of("orderId", "A7"));
        event.put("queryStringParameters", Map.of("view", "full"));
        event.put("requestContext", Map.of("requestId", "req-9"));
        OrderLambda lambda = handle(event);
        assertEquals("application/json", lambda.getContentType());
        assertEquals("application/json", lambda.getAccept());
        assertEquals("{\"id\":1}", lambda.getRequestBody());
        assertEquals("A7", lambda.getPathParam("orderId"));
        assertEquals("full", lambda.getQueryParam("view"));
        assertEquals("req-9", lambda.getRequestContext("requestId"));
        assertNull(lambda.getQueryParam("page"));
        assertEquals("key-1", lambda.getAPIKey());
        assertEquals("t1", lambda.getCreatedTime());
    }

    @Test
    void defaultsAndAcceptsContentTypes() throws Exception {
        OrderLambda lambda = handle(event("{}", "Accept", "*/*"));
        assertEquals("application/json", lambda.getContentType());
        assertEquals("application/json", lambda.getAccept());
        lambda = handle(event("<a/>", "content-type", "application/xml; charset=UTF-8", "Accept", "application/xml"));
        assertEquals("application/xml; charset=UTF-8", lambda.getContentType());
        assertEquals("application/xml", lambda.getAccept());
        assertEquals("application/xml;q=0.9", handle(event("{}", "Accept", "text/html, application/xml;q=0.9")).getAccept());
        assertEquals("application/json", handle(event("{}", "Accept", "text/html, */*;q=0.8")).getAccept());
    }

    @Test
    void rejectsBadRequests() {
        assertEquals("Invalid Content-Type header. text/plain",
                assertThrows(Exception.class, () -> handle(event("{}", "Content-Type", "text/plain"))).getMessage());
        assertEquals("Invalid Accept header. text/html",
                assertThrows(Exception.class, () -> handle(event("{}", "Accept", "text/html"))).getMessage());
        assertEquals("Request body is empty",
                assertThrows(Exception.class, () -> handle(event("", "Accept", "application/json"))).getMessage());
    }

    @Test
    void callsTheBackendWithTheCallersHeaders() throws Exception {
        OrderLambda lambda = handle(event("{}", "X-Api-Key", "key-2", "Authorization", "Bearer tk", "X-Created-Time", "t2"));
        Map<String, Object> posted = echo(lambda.post("{\"id\":2}"));
        assertEquals("POST", posted.get("method"));
        assertEquals("/orders", posted.get("path"));
        assertEquals("key-2", posted.get("x-api-key"));
        assertEquals("Bearer tk", posted.get("Authorization"));
        assertEquals("t2", posted.get("x-created-time"));
        assertEquals(Map.of("id", 2), posted.get("body"));
        Map<String, Object> put = echo(lambda.put("{\"id\":3}"));
        assertEquals("PUT", put.get("method"));
        assertEquals(Map.of("id", 3), put.get("body"));
        Map<String, Object> emptyPut = echo(lambda.put());
        assertEquals("PUT", emptyPut.get("method"));
        assertEquals("", emptyPut.get("body"));
        assertEquals("key-2", emptyPut.get("x-api-key"));
        Map<String, Object> got = echo(lambda.get());
        assertEquals("GET", got.get("method"));
        assertEquals("Bearer tk", got.get("Authorization"));
    }

    @Test
    void redirectedCallsUseTheirOwnUrlAndHeaders() throws Exception {
        OrderLambda lambda = handle(event("{}", "x-api-key", "key-3"));
        String url = System.getenv("OH_URL").replace("/orders", "/elsewhere");
        Map<String, String> headers = Map.of("x-api-key", "other-key");
        Map<String, Object> posted = echo(lambda.redirectedPost("{\"id\":4}", url, headers));
        assertEquals("POST", posted.get("method"));
        assertEquals("/elsewhere", posted.get("path"));
        assertEquals("other-key", posted.get("x-api-key"));
        assertEquals(Map.of("id", 4), posted.get("body"));
        Map<String, Object> put = echo(lambda.redirectedPut("{}", url, headers));
        assertEquals("PUT", put.get("method"));
        assertEquals("other-key", put.get("x-api-key"));
        Map<String, Object> putWithQuery = echo(lambda.redirectedPut("{}", url, headers, Map.of("status", "done")));
        assertEquals("status=done", putWithQuery.get("query"));
        Map<String, Object> got = echo(lambda.redirectedGet(url, headers));
        assertEquals("GET", got.get("method"));
        assertEquals("/elsewhere", got.get("path"));
    }

    @Test
    void writesFinalResponses() throws Exception {
        OrderLambda lambda = handle(event("{}", "Accept", "application/json"));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        lambda.sendFinalResponse(201, Map.of("orderId", "A7"), MAPPER, output, false);
        assertEquals("{\"statusCode\":201,\"headers\":{\"Content-Type\":\"application/json\"},\"body\":\"{\\\"orderId\\\":\\\"A7\\\"}\"}",
                output.toString());
        output = new ByteArrayOutputStream();
        lambda.sendFinalErrorResponse(502, "backend down", MAPPER, output);
        assertEquals("{\"error\":\"backend down\"}", MAPPER.readValue(output.toByteArray(), Map.class).get("body"));
        output = new ByteArrayOutputStream();
        lambda.sendFinalResponse(204, MAPPER, output, false);
        assertEquals("{\"statusCode\":204,\"headers\":{\"Content-Type\":\"application/json\"}}", output.toString());
        long before = System.currentTimeMillis();
        ErrorType error = lambda.error("REF-2", new Exception("Order not found"));
        assertEquals("REF-2", error.getReferenceNumber());
        assertEquals("Order not found", error.getMessage());
        assertTrue(error.getCreated().getTimeInMillis() >= before);
    }
}
