package com.talnetor.lambda;

import com.amazonaws.services.lambda.runtime.LambdaLogger;
import com.amazonaws.util.IOUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * The LambdaInputHandler can process input and
 * known headers and parameters that were provided.
 * 
 * All are <String, String>
 *
 */
public class LambdaInputHandler {
  private Map<String, Object> inputMap;
  private Map<String, String> headersMap;
  private Map<String, String> pathParamMap;
  private Map<String, String> queryParamMap;
  private Map<String, String> requestContext;
  
  private static final String HEADERS = "headers";
  private static final String BODY = "body";
  private static final String PATH_PARAMETERS = "pathParameters";
  private static final String QUERY_PARAMETERS = "queryStringParameters";
  private static final String REQUEST_CONTEXT="requestContext";
  
  /**
   * The whole event is read into one string and parsed as a JSON object. Headers, path and query
   * parameters and the request context become nested maps. Each is null when the event omits it.
   */
  public LambdaInputHandler(InputStream input, LambdaLogger logger) throws IOException {
    // Process the input
    String inputFromAPIGateway = IOUtils.toString(input);
 
    // Convert to the known Java Map that can hold additional types like
    // headers, etc.
    ObjectMapper readMapper = ContentTypeHandler.createSimpleMapper();
    
    inputMap = readMapper.readValue(inputFromAPIGateway, Map.class);
    // These casts are unchecked, so values are not verified to be strings at this point.
    headersMap =  (Map<String, String>)inputMap.get(HEADERS);
    pathParamMap =  (Map<String, String>)inputMap.get(PATH_PARAMETERS);
    queryParamMap =  (Map<String, String>)inputMap.get(QUERY_PARAMETERS);
    requestContext=  (Map<String, String>)inputMap.get(REQUEST_CONTEXT);

    // Log only the body; the headers carry credentials such as the API key.
    logger.log(" Data from API Gateway: " + getBody());
   
  }
  
  /**
   * There is no null check here. If the event had no headers object, this call throws
   * NullPointerException.
   */
  public String getHeader(String key) {
    return headersMap.get(key);
  }
  
  public String getPathParameter(String param) {
    if(pathParamMap != null)
      return pathParamMap.get(param);
    else return null;
  }
  
  public String getQueryParameter(String param) {
    if(queryParamMap != null)
      return queryParamMap.get(param);
    else return null;
  }
  
  public String getRequestContext(String param) {
    if(requestContext != null)
      return requestContext.get(param);
    else return null;
  }
  
  /**
   * Returns null when the event has no body. Throws ClassCastException if the body is not a JSON
   * string.
   */
  public String getBody() {
    return (String)inputMap.get(BODY);
  }
  
}
