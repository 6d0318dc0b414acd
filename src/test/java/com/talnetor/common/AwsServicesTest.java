package com.talnetor.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.kinesis.model.PutRecordResult;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpsServer;
import com.talnetor.lambda.LambdaBase;

import example.ExampleLambda;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.AwsStandIn;

class AwsServicesTest {

    private static final String SUCCESS_TOPIC = System.getenv("SUCCESS_TOPIC_SNS_ARN");

    private static final String FAILURE_TOPIC = System.getenv("FAILURE_TOPIC_SNS_ARN");

    private static HttpsServer aws;

    private final S3Service s3 = new S3Service("AKIATESTACCESSKEY", "test-secret-key");

    static class NotifyingLambda extends LambdaBase {
        public String createAPIResponse(Map<String, Object> responseFromOH, boolean isUpdate) {
            return null;
        }

        public String createAPIErrorResponse(String responseFromOH, ObjectMapper responseMapper) {
            return null;
        }

        void finish(String success, String failure) {
            notifySuccess(success);
            notifyFailure(failure);
        }
    }

    @BeforeAll
    static void startAws() throws Exception {
        aws = AwsStandIn.start();
    }

    @AfterAll
    static void stopAws() {
        aws.stop(0);
    }

    private void assertMissing(String bucket, String key, String filename) {
        AmazonS3Exception missing = assertThrows(AmazonS3Exception.class, () -> s3.getObject(bucket, key, filename));
        assertEquals(404, missing.getStatusCode());
    }

    @Test
    void putsAndGetsAnObject() throws Exception {
        s3.putObject("orders-in", "incoming", "a.json", "{\"id\":1}".getBytes());
        assertTrue(AwsStandIn.OBJECTS.containsKey("orders-in/incoming/a.json"));
        assertArrayEquals("{\"id\":1}".getBytes(), s3.getObject("orders-in", "incoming", "a.json"));
    }

    @Test
    void movesAnObjectBothWays() throws Exception {
        s3.putObject("orders-in", "incoming", "b.json", "B".getBytes());
        s3.move("orders-in", "incoming", "b.json", "orders-archive", "done", "b-1.json");
        assertArrayEquals("B".getBytes(), s3.getObject("orders-archive", "done", "b-1.json"));
        assertMissing("orders-in", "incoming", "b.json");

        s3.putObject("orders-in", "incoming", "c.json", "C".getBytes());
        s3.move("orders-in", "incoming/c.json", "orders-archive", "done", "c.json");
        assertArrayEquals("C".getBytes(), s3.getObject("orders-archive", "done", "c.json"));
        assertFalse(AwsStandIn.OBJECTS.containsKey("orders-in/incoming/c.json"));
    }

    @Test
    void deletesAnObject() throws Exception {
        s3.putObject("orders-in", "incoming", "d.json", "D".getBytes());
        s3.deleteObject("orders-in", "incoming", "d.json");
        assertMissing("orders-in", "incoming", "d.json");
    }

    @Test
    void publishesSuccessAndFailureToTheirTopics() {
        SNSNotificationService sns = new SNSNotificationService("test-secret-key", "AKIATESTACCESSKEY", SUCCESS_TOPIC, FAILURE_TOPIC);
        sns.notifySuccess("order A7 stored");
        sns.notifyFailure("order A8 refused");
        new NotifyingLambda().finish("request 1 done", "request 2 failed");
        List<String> published = new ArrayList<>();
        AwsStandIn.PUBLISHED.forEach(message -> published.add(message[0] + " " + message[1]));
        assertEquals(List.of(SUCCESS_TOPIC + " order A7 stored", FAILURE_TOPIC + " order A8 refused",
                SUCCESS_TOPIC + " request 1 done", FAILURE_TOPIC + " request 2 failed"), published);
    }

    @Test
    void writesARecordToAStream() {
        KinesisService kinesis = new KinesisService("us-east-1", "AKIATESTACCESSKEY", "test-secret-key");
        PutRecordResult first = kinesis.writeRecordToStream("orders-stream", "{\"id\":7}".getBytes(), "order-7");
        PutRecordResult second = kinesis.writeRecordToStream("orders-stream", "{\"id\":8}".getBytes(), "order-8");
        assertArrayEquals(new String[] {"orders-stream", "order-7", "{\"id\":7}"}, AwsStandIn.RECORDS.get(0));
        assertEquals("shardId-000000000000", first.getShardId());
        assertTrue(Long.parseLong(second.getSequenceNumber()) > Long.parseLong(first.getSequenceNumber()));
    }

    @Test
    void flushServiceLogsEachRecord() throws Exception {
        List<String> lines = new ArrayList<>();
        new KinesisStreamFlushService().recordHandler(ExampleLambda.kinesisEvent("first", "second"),
                new ExampleLambda.HostContext(lines::add));
        assertEquals(List.of("Just flushing data", "Received: first", "Just flushing data", "Received: second"), lines);
    }
}
