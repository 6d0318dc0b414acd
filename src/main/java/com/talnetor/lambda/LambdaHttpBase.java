/*
 * Sends JSON requests for subclasses and turns each reply into an HttpResponse holding the status
 * code and body text. Subclasses supply the default target through getURL and the headers through
 * createHttpHeaders. The plain post, put and get methods build a RESTUtils for that URL and make
 * the call. The redirected variants take the URL and headers from the caller instead. error wraps
 * a Throwable's message in an ErrorType stamped with the current time.
 */
package com.talnetor.lambda;

import com.talnetor.integration.model.HttpResponse;
import com.talnetor.integration.tms.model.v1.ErrorType;
import com.talnetor.integration.tms.model.v1.ObjectFactory;
import com.talnetor.rest.RESTUtils;

import java.util.Calendar;
import java.util.Map;

import javax.ws.rs.core.Response;

public abstract class LambdaHttpBase {
  /**
   * Each header name is kept in lower case and proper case so either spelling can be used as a
   * key, since Java maps compare keys exactly even though HTTP header names ignore case.
   */
  public static final String X_API_KEY = "x-api-key";
  public static final String X_API_KEY_PROPERCASE = "X-Api-Key";
  public static final String X_CREATED_TIME = "x-created-time";
  public static final String X_CREATED_TIME_PROPERCASE = "X-Created-Time";

  /**
   * Creates the headers for the API, such as
   * X-Api-Key.
   */
  public abstract Map<String, String> createHttpHeaders() throws Exception;
  public abstract String getURL();
  
  /**
   * Headers are rebuilt on every call, so a createHttpHeaders failure is thrown here before any
   * request is sent.
   */
  public HttpResponse<String>post(String json) throws Exception {
    return post(json, createHttpHeaders());
  }
  
  public HttpResponse<String>post(String json, Map<String, String> headers) {
    return post(json, getURL(), headers);
  }

  public HttpResponse<String>post(String json, String URL, Map<String, String> headers) {
    RESTUtils restUtils = new RESTUtils(URL);
    Response httpResponse = restUtils.postJSON(json, "application/json", "application/json", headers);
    
    return createHttpResponse(httpResponse);
  }
  
  /**
   * Unlike post, this uses the two-argument postJSON, which takes no content-type or accept
   * arguments and only asks for JSON back.
   */
  public HttpResponse<String>redirectedPost(String json, String URL, Map<String, String> headers) {
    RESTUtils restUtils = new RESTUtils(URL);
    Response httpResponse = restUtils.postJSON(json, headers);
    return createHttpResponse(httpResponse);
  }
  
  public HttpResponse<String>put(String json) throws Exception {
    String URL = getURL();
    RESTUtils restUtils = new RESTUtils(URL);
    Response httpResponse = restUtils.putJSON(json, "application/json", "application/json", createHttpHeaders());
    return createHttpResponse(httpResponse);
  }
  
  public HttpResponse<String>redirectedPut(String json, String URL, Map<String, String> headers) throws Exception {
    RESTUtils restUtils = new RESTUtils(URL);
    Response httpResponse = restUtils.putJSON(json, "application/json", "application/json", headers);
    return createHttpResponse(httpResponse);
  }
  
  public HttpResponse<String>redirectedPut(String json, String URL, Map<String, String> headers, Map<String, String> queryParams) throws Exception {
    RESTUtils restUtils = new RESTUtils(URL);
    Response httpResponse = restUtils.putJSON(json, "application/json", "application/json", headers, queryParams);
    return createHttpResponse(httpResponse);
  }
  
  public HttpResponse<String>put(String URL, String json) throws Exception {
    RESTUtils restUtils = new RESTUtils(URL);
    Response httpResponse = restUtils.putJSON(json, "application/json", "application/json", createHttpHeaders());
    return createHttpResponse(httpResponse);
  }
  
  /**
   * Sends an empty JSON body to getURL, for endpoints where the URL and headers carry everything.
   */
  public HttpResponse<String>put() throws Exception {
    RESTUtils restUtils = new RESTUtils(getURL());
    Response httpResponse = restUtils.putJSON("application/json", createHttpHeaders());
    return createHttpResponse(httpResponse);
  }

  public HttpResponse<String>get() throws Exception {
    return get(getURL(), createHttpHeaders());
  }
  
  public HttpResponse<String>get(String URL, Map<String, String> headers) throws Exception {
    RESTUtils restUtils = new RESTUtils(URL);
    Response httpResponse = restUtils.getJSON("application/json", headers);    
    return createHttpResponse(httpResponse);
  }
  
  public HttpResponse<String>redirectedGet(String URL, Map<String, String> headers) throws Exception {
    RESTUtils restUtils = new RESTUtils(URL);
    Response httpResponse = restUtils.getJSON(headers);    
    return createHttpResponse(httpResponse);
  }
  
  /**
   * Reads the whole body as one String, so the Response entity is used up here. Error statuses
   * come back as values rather than exceptions, because the calls ask for Response.class. For
   * example, a 404 with body {"e":1} gives statusCode 404 and entity {"e":1}.
   */
  public HttpResponse<String> createHttpResponse(Response httpResponse) {
    HttpResponse<String> response = new HttpResponse<String>();
    response.setStatusCode(httpResponse.getStatus());
    response.setEntity(httpResponse.readEntity(String.class));    
    return response;
  }
  
  /**
   * A Throwable without a message yields an ErrorType whose message is null, and the time is the
   * local Calendar at the moment of the call.
   */
  public ErrorType error(Throwable ex) {
    ObjectFactory factory = new ObjectFactory();
    ErrorType error = factory.createErrorType();
    error.setMessage(ex.getMessage());
    error.setCreated(Calendar.getInstance());
    return error;
  }
}
