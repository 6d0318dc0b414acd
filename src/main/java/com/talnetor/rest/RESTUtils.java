/*
 * Makes JSON HTTP calls with the JAX-RS client to the single URL given at construction. Each
 * public method picks a verb and a createBuilder overload. The overloads chain down to the
 * four-argument form, which adds query parameters, accepted types and every header entry. The verb
 * call then returns the raw Response without checking its status. One static Client is shared by
 * all instances.
 */
package com.talnetor.rest;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation.Builder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class RESTUtils {
  /**
   * Static, so every instance and request reuses one Client instead of building a new one each
   * time.
   */
  private static final Client client = ClientBuilder.newClient();
  private String url;
  
  public RESTUtils(String url) {
    this.url = url;    
  }
  
  public Response postJSON(String jsonString, String contentType, String accept, Map<String, String> headers) {              
    Builder builder = createBuilder(contentType, accept, headers);    
    
    return builder.post(Entity.json(jsonString),Response.class);
  }
  
  /**
   * Unlike postJSON, the body's content type comes from the given contentType through
   * Entity.entity, rather than being fixed to application/json.
   */
  public Response post(String body, String contentType, String accept, Map<String, String> headers) {              
    Builder builder = createBuilder(contentType, accept, headers);    
    
    return builder.post(Entity.entity(body,contentType),Response.class);
  }
  
  /**
   * Builds its request directly instead of through createBuilder and asks only for JSON back. A
   * null header map adds no headers.
   */
  public Response postJSON(String jsonString, Map<String, String> headers) {              
    WebTarget target = client.target(url);    
    
    Builder builder = target.request(MediaType.APPLICATION_JSON);
    
    if(headers != null) {
      Iterator<String> iter = headers.keySet().iterator();
      while(iter.hasNext()) {
        String key = iter.next();
        builder.header(key, headers.get(key));
      }
    }
        
    return builder.post(Entity.json(jsonString),Response.class);
  }
  
  public Response putJSON(String jsonString, String contentType, String accept, Map<String, String> headers) {              
    Builder builder = createBuilder(contentType, accept, headers);    
    
    return builder.put(Entity.json(jsonString),Response.class);
  }
  
  public Response putJSON(String accept, Map<String, String> headers) {              
    Builder builder = createBuilder(accept, headers);  
    
    // Send in an empty string, as this put carries no body.
    return builder.put(Entity.json(""),Response.class);
  }
  
  public Response putJSON(String jsonString, String contentType, String accept, Map<String, String> headers, Map<String, String> queryParams) {              
    Builder builder = createBuilder(contentType, accept, headers, queryParams);    
    return builder.put(Entity.json(jsonString),Response.class);
  }
  
  public Response getJSON(String accept, Map<String, String> headers) {      
    Builder builder = createBuilder(accept, headers);    
    return builder.get(Response.class);	
  }
  
  public Response getJSON(String accept, Map<String, String> headers, Map<String, String> queryParams) {      
    Builder builder = createBuilder(accept, headers, queryParams);    
    return builder.get(Response.class);	
  }
  
  public Response getJSON(Map<String, String> headers) {     
    Builder builder = createBuilder(headers);    
    return builder.get(Response.class);    
  }
  
  /**
   * Used only by the header-only getJSON: it takes no media type arguments and requests JSON.
   */
  private Builder createBuilder(Map<String, String> headers) {
    WebTarget target = client.target(url);    
    
    Builder builder = target.request()
        .accept(MediaType.APPLICATION_JSON);    

    // Add headers, if any
    if(headers != null) {
      Iterator<String> iter = headers.keySet().iterator();
      while(iter.hasNext()) {
        String key = iter.next();
        builder.header(key, headers.get(key));
      }
    }  
    
    return builder;
  }   
  
  /**
   * The shorter overloads fill in defaults. A missing content type becomes application/json, and a
   * missing query map becomes null, which the four-argument form skips.
   */
  private Builder createBuilder(String accept, Map<String, String> headers) {
    return createBuilder(accept, headers, null);
  }
  
  private Builder createBuilder(String accept, Map<String, String> headers, Map<String, String> queryParams) {
    return createBuilder(MediaType.APPLICATION_JSON, accept, headers, queryParams);
  }
  
  private Builder createBuilder(String contentType, String accept, Map<String, String> headers) {
    return createBuilder(contentType, accept, headers, null);
  }
  
  private Builder createBuilder(String contentType, String accept, Map<String, String> headers, Map<String, String> queryParams) {
    WebTarget target = client.target(url);
    
    if(queryParams != null) {
      for(Entry<String, String> params: queryParams.entrySet()) {
        // WebTarget is immutable, so each queryParam returns a new target that must be reassigned
        // or the parameter is lost. For example, {a=1, b=2} gives url?a=1&b=2, in the map's
        // iteration order.
        target = target.queryParam(params.getKey(), params.getValue());
      }
    }
        
    Builder builder = target.request(contentType)
        .accept(accept);    

    // Add headers, if any
    if(headers != null) {
      // Each map entry becomes one request header, added in iteration order, with the value passed
      // through unchanged.
      Iterator<String> iter = headers.keySet().iterator();
      while(iter.hasNext()) {
        String key = iter.next();
        builder.header(key, headers.get(key));
      }
    }  
    
    return builder;
  }
}
