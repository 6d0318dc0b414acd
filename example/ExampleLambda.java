/*
 * Example: an API Gateway Lambda written with this library, and a main that plays the Lambda host.
 * No arguments: reads an API Gateway proxy event from standard input and writes the response to standard output.
 * With arguments: hands them, one record each, to KinesisStreamFlushService as a KinesisEvent.
 */
package example;

import com.amazonaws.services.lambda.runtime.ClientContext;
import com.amazonaws.services.lambda.runtime.CognitoIdentity;
import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.LambdaLogger;
import com.amazonaws.services.lambda.runtime.events.KinesisEvent;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talnetor.common.KinesisStreamFlushService;
import com.talnetor.integration.model.HttpResponse;
import com.talnetor.integration.tms.model.v1.ErrorType;
import com.talnetor.lambda.ContentTypeHandler;
import com.talnetor.lambda.LambdaBase;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Each handleRequest call runs the base class's handling of the input, forwards the request body
 * with post, writes the backend's answer or an error to output, then sends a notification.
 */
public class ExampleLambda extends LambdaBase {

    private final ObjectMapper mapper = ContentTypeHandler.createSimpleMapper();

    private String requestId;

    @Override
    public void handleRequest(InputStream input, OutputStream output, Context context) throws Exception {
        // Set first because fail and createAPIErrorResponse read it, and the base-class step below
        // can already throw.
        requestId = context.getAwsRequestId();
        try {
            super.handleRequest(input, output, context);
        } catch (Exception e) {
            // Input the base class rejects gives a 400 and ends the call, so post is never called.
            fail(400, e, output);
            return;
        }
        try {
            HttpResponse<String> response = post(getRequestBody());
            // The backend status passes through unchanged; the entity is parsed into a Map, so a
            // JSON array or plain text throws before anything is written and becomes a 500.
            sendFinalResponse(response.getStatusCode(), mapper.readValue(response.getEntity(), Map.class), mapper, output, false);
            notifySuccess("Request " + requestId + " done");
        } catch (Exception e) {
            fail(500, e, output);
        }
    }

    /**
     * Writes the error response before notifying; a null message shows as null in the
     * notification.
     */
    private void fail(int status, Exception e, OutputStream output) throws Exception {
        sendFinalErrorResponse(status, e.getMessage(), mapper, output);
        notifyFailure("Request " + requestId + " failed: " + e.getMessage());
    }

    @Override
    public String createAPIResponse(Map<String, Object> responseFromOH, boolean isUpdate) throws Exception {
        return mapper.writeValueAsString(responseFromOH);
    }

    @Override
    public String createAPIErrorResponse(String responseFromOH, ObjectMapper responseMapper) throws Exception {
        // Drops media-type parameters: application/xml; charset=UTF-8 gives application/xml. With
        // no Accept header, JSON is used.
        String type = getAccept() == null ? "application/json" : getAccept().split(";")[0].trim();
        // The text is wrapped in an Exception so error can pair it with the request id; the result
        // is marshalled in the chosen type.
        return new ContentTypeHandler<ErrorType>().marshal(type, error(requestId, new Exception(responseFromOH)), ErrorType.class);
    }

    /** A KinesisEvent with one record for each piece of data. */
    public static KinesisEvent kinesisEvent(String... data) {
        KinesisEvent event = new KinesisEvent();
        // Set before the loop, which adds through getRecords; with no data the event holds an
        // empty list.
        event.setRecords(new ArrayList<>());
        for (String each : data) {
            KinesisEvent.Record kinesis = new KinesisEvent.Record();
            // Each string becomes its UTF-8 bytes, so hi gives a two-byte buffer; the partition
            // key and other record fields stay unset.
            kinesis.setData(ByteBuffer.wrap(each.getBytes(StandardCharsets.UTF_8)));
            KinesisEvent.KinesisEventRecord record = new KinesisEvent.KinesisEventRecord();
            record.setKinesis(kinesis);
            event.getRecords().add(record);
        }
        return event;
    }

    /** The host's part: a Context whose LambdaLogger hands each line to a sink. */
    public static class HostContext implements Context, LambdaLogger {

        private final Consumer<String> sink;

        /**
         * Drawn once per context, so every call made with the same context gets the same id.
         */
        private final String requestId = UUID.randomUUID().toString();

        public HostContext(Consumer<String> sink) {
            this.sink = sink;
        }

        public void log(String message) { sink.accept(message); }
        public void log(byte[] message) { sink.accept(new String(message, StandardCharsets.UTF_8)); }
        public LambdaLogger getLogger() { return this; }
        public String getAwsRequestId() { return requestId; }
        public String getLogGroupName() { return "example"; }
        public String getLogStreamName() { return "example"; }
        public String getFunctionName() { return "ExampleLambda"; }
        public String getFunctionVersion() { return "$LATEST"; }
        public String getInvokedFunctionArn() { return null; }
        public CognitoIdentity getIdentity() { return null; }
        public ClientContext getClientContext() { return null; }
        public int getRemainingTimeInMillis() { return 30000; }
        public int getMemoryLimitInMB() { return 512; }
    }

    public static void main(String[] args) throws Exception {
        // Log lines go to standard error so standard output carries only the Lambda's response.
        Context context = new HostContext(System.err::println);
        if (args.length == 0) {
            new ExampleLambda().handleRequest(System.in, System.out, context);
        } else {
            new KinesisStreamFlushService().recordHandler(kinesisEvent(args), context);
        }
    }
}
