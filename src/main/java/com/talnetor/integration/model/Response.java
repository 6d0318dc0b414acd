/*
 * Mutable bean with no logic: every field starts unset (status 0, null headers and body) until its
 * setter is called, and the getters return the stored references as they are.
 */
package com.talnetor.integration.model;

import java.util.Map;

/**
 * The API Gateway proxy response: statusCode, headers and body.
 */
public class Response {

    private int statusCode;

    private Map<String, String> headers;

    private String body;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
