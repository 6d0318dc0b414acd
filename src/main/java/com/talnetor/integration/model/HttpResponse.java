package com.talnetor.integration.model;

/**
 * The status and the entity of a response from the backend service.
 */
public class HttpResponse<T> {

    private int statusCode;

    private T entity;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public T getEntity() {
        return entity;
    }

    public void setEntity(T entity) {
        this.entity = entity;
    }
}
