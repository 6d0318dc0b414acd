/*
 * Base for Lambda handlers that read requests as raw input streams. handleRequest stores the
 * logger, wraps the input in a LambdaInputHandler, and then validates Content-Type, Accept and the
 * body, in that order, keeping each value in a field for subclasses. These fields and inputHandler
 * are filled only by handleRequest, so the getters and header helpers return null or fail before
 * it runs. Responses are Response objects whose body comes from the subclass's createAPIResponse
 * or createAPIErrorResponse, whose Content-Type repeats the negotiated Accept value, and which are
 * written to the output with the caller's ObjectMapper. SNS notifications are sent only when keys
 * are present in the environment.
 */
package com.talnetor.lambda;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.LambdaLogger;
import com.amazonaws.util.StringUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talnetor.common.SNSNotificationService;
import com.talnetor.integration.model.Response;
import com.talnetor.integration.tms.model.v1.ErrorType;
import com.talnetor.integration.tms.model.v1.ObjectFactory;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

public abstract class LambdaBase extends LambdaHttpBase {

    public static final String PARAMS = "params";

    public static final String HEADER = "header";

    public static final String CONTENT_TYPE_LOWERCASE = "content-type";

    public static final String STATUS = "status";

    public static final String MESSAGE = "message";

    public static final String ERROR = "error";

    public static final String ERRORS = "errors";
    
    public static final String UNKNOWN_ERROR = "Unknown error from server";

    protected LambdaInputHandler inputHandler;

    protected LambdaLogger logger;

    protected String contentType;

    protected String accept;

    protected String requestBody;

    /**
     * Builds a response with the given status and a null body.
     */
    protected Response finalResponse(int status, String accept) {
        return respond(null, status, accept);
    }
    
    protected SNSNotificationService snsService = null;

    public LambdaBase() {
        
        // Only the secret key variable is checked; the access key and the two topic ARNs are
        // passed on even when they are unset.
        if(System.getenv("SNSWRITER_SECRET_KEY") != null) {
            
            snsService = new SNSNotificationService(System.getenv("SNSWRITER_SECRET_KEY"),
                    System.getenv("SNSWRITER_ACCESS_KEY"),
                    System.getenv("SUCCESS_TOPIC_SNS_ARN"),
                    System.getenv("FAILURE_TOPIC_SNS_ARN"));
        }
    }

    public Response  finalResponse(String body, int status, String accept) {
        return respond(body, status, accept);
    }

    public Response serverError(String errorBody, String accept) {
        return respond(errorBody, 500, accept);
    }


    public Response respond(String body, int status, String accept) {
        Response response = new Response();
        response.setStatusCode(status);
        response.setBody(body);
        Map<String, String> headers = new HashMap<String, String>(1);
        // The response Content-Type is the accept value passed in, normally the one chosen by
        // validateAccept.
        headers.put("Content-Type", accept);
        response.setHeaders(headers);
        return response;
    }

    public Schema getValidateSchema(String schemaFileName) throws Exception {

        // The W3C XML Schema language identifier; schemaFileName is a local file path resolved
        // against the working directory.
        SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
        File file = new File(schemaFileName);
        return sf.newSchema(file.toURI().toURL());
    }

    public boolean isValidContentType(String contentType) {
        // Parameters are dropped before the check, so "application/json; charset=utf-8" is tested
        // as "application/json" and accepted.
        contentType = contentType.split(";")[0].trim();
        if(!"application/json".equalsIgnoreCase(contentType) && 
            !"application/xml".equalsIgnoreCase(contentType)) {
            return false;
        }
        return true;
    }


    public ErrorType error(String referenceNum, Throwable ex) {

        ObjectFactory factory = new ObjectFactory();

        ErrorType error = factory.createErrorType();
        error.setReferenceNumber(referenceNum);
        // The throwable's message may be null, and it is copied as is.
        error.setMessage(ex.getMessage());
        error.setCreated(Calendar.getInstance());

        return error;
    }

    public void handleRequest(InputStream input, OutputStream output, Context context) throws Exception {
        
        logger = context.getLogger();
        inputHandler = new LambdaInputHandler(input, logger);
        // Each check throws on the first problem, so a bad Content-Type stops Accept and the body
        // from being read.
        validateBasicParams();
    }

    public void validateBasicParams() throws Exception {
        validateContentType();
        validateAccept();
        validateRequestBody();
    }

    public void validateContentType() throws Exception {
        //Get the header
        contentType = inputHandler.getHeader("Content-Type");
        // The header lookup is tried with the exact name first and then with the lowercase name.
        if (StringUtils.isNullOrEmpty(contentType)) {
            contentType = inputHandler.getHeader(CONTENT_TYPE_LOWERCASE);
        }
        // When the header passes the check, the stored value keeps its parameters, e.g.
        // "application/xml; charset=UTF-8" is stored whole.
        if (StringUtils.isNullOrEmpty(contentType) || "*/*".equals(contentType)) {
            //set default content type
            contentType = "application/json";
        } else {
            if (!isValidContentType(contentType)) {
                throw new Exception("Invalid Content-Type header. " + contentType);
            }
        }
    }

    public String getContentType() {
        return contentType;
    }

    public String getPathParam(String param) {
        return inputHandler.getPathParameter(param);
    }

    public String getQueryParam(String param) {
        return inputHandler.getQueryParameter(param);
    }

    public String getRequestContext(String param) {
        return inputHandler.getRequestContext(param);
    }

    public void validateAccept() throws Exception {
        //Get the header
        accept = inputHandler.getHeader("Accept");
        if (StringUtils.isNullOrEmpty(accept) || "*/*".equals(accept)) {
            //set default content type
            accept = "application/json";
        } else {
            // Entries are checked in the order given and the first supported one wins. For
            // example, "text/html, application/xml;q=0.9" rejects text/html and sets accept to
            // "application/xml;q=0.9".
            for (String type : accept.split(",")) {
                if ("*/*".equals(type.split(";")[0].trim())) {
                    type = "application/json";
                }
                if (isValidContentType(type)) {
                    accept = type.trim();
                    return;
                }
            }
            // Reached only when no entry in the list was supported.
            throw new Exception("Invalid Accept header. " + accept);
        }

    }

    public String getAccept() {
        return accept;
    }

    public void validateRequestBody() throws Exception {
        //Get request body
        requestBody = inputHandler.getBody();

        if (StringUtils.isNullOrEmpty(requestBody)) {
            throw new Exception("Request body is empty");
        }
    }

    public void sendFinalResponse(int httpStatus, Map<String, Object> responseFromOH, ObjectMapper responseMapper, OutputStream output, boolean isUpdate) throws Exception {
        createFinalResponse(httpStatus, responseFromOH, responseMapper, output, isUpdate);
    }

    public void sendFinalResponse(int httpStatus, ObjectMapper responseMapper, OutputStream output, boolean isUpdate) throws Exception {
        createFinalResponse(httpStatus, responseMapper, output, isUpdate);
    }


    public void sendFinalPostResponse(int httpStatus, Map<String, Object> responseFromOH, ObjectMapper responseMapper, OutputStream output, boolean isUpdate) throws Exception {
        createFinalResponse(httpStatus, responseFromOH, responseMapper, output, isUpdate);
    }

    public void sendFinalErrorResponse(int httpStatus, String responseFromOH, ObjectMapper responseMapper, OutputStream output) throws Exception {
        createFinalErrorResponse(httpStatus, responseFromOH, responseMapper, output);
    }

    private void createFinalResponse(int httpStatus, Map<String, Object> responseFromOH, ObjectMapper responseMapper, OutputStream output, boolean isUpdate) throws Exception {
        String apiResponse = createAPIResponse(responseFromOH, isUpdate);
        // The accept field chosen during validation becomes the response Content-Type.
        responseMapper.writeValue(output, finalResponse(apiResponse, httpStatus, accept));
    }

    private void createFinalErrorResponse(int httpStatus, String responseFromOH, ObjectMapper responseMapper, OutputStream output) throws Exception {
        String apiResponse = createAPIErrorResponse(responseFromOH, responseMapper);
        // Needs the logger set by handleRequest, or this line throws a NullPointerException.
        logger.log("createFinalErrorResponse():API Response: " + apiResponse);
        responseMapper.writeValue(output, finalResponse(apiResponse, httpStatus, accept));
    }

    private void createFinalResponse(int httpStatus, ObjectMapper responseMapper, OutputStream output, boolean isUpdate) throws Exception {
        // Sends only the status, with a null body.
        responseMapper.writeValue(output, finalResponse(httpStatus, accept));
    }

    public abstract String createAPIResponse(Map<String, Object> responseFromOH, boolean isUpdate) throws Exception;

    public abstract String createAPIErrorResponse(String responseFromOH, ObjectMapper responseMapper) throws Exception;


    public String getRequestBody() {
        return requestBody;
    }

    public String getCreatedTime(){
        // Tries the X_CREATED_TIME header name first and falls back to the proper-case name when
        // it is absent; getAPIKey below follows the same order.
        if(inputHandler.getHeader(X_CREATED_TIME)==null)
            return inputHandler.getHeader(X_CREATED_TIME_PROPERCASE);
        else
            return inputHandler.getHeader(X_CREATED_TIME);
    }

    public String getAPIKey(){
        if(inputHandler.getHeader(X_API_KEY)==null)
            return inputHandler.getHeader(X_API_KEY_PROPERCASE);
        else
            return inputHandler.getHeader(X_API_KEY);
    }


    @Override
    public String getURL(){
        // Returns null when OH_URL is not set.
        return System.getenv("OH_URL");
    }

    @Override
    public Map<String,String> createHttpHeaders() throws Exception{
        Map<String,String> headers=new HashMap<String,String>();
        headers.put(X_API_KEY,getAPIKey());
        headers.put("Content-Type","application/json");
        headers.put("Authorization",inputHandler.getHeader("Authorization"));
        headers.put(X_CREATED_TIME,getCreatedTime());

        return headers;
    }

    protected void notifySuccess(String message) {
        
        // When no SNS service was configured, the notification is skipped without an error.
        if(snsService != null)
            snsService.notifySuccess(message);
    }
    
    protected void notifyFailure(String message) {
        
        if(snsService != null)
            snsService.notifyFailure(message);
    }
}
