/*
 * Sends single records to AWS Kinesis streams through one client that the constructor builds from
 * a region and a fixed access key pair. The constructor must run before writeRecordToStream, which
 * puts the stream name, the raw bytes and the partition key into one PutRecordRequest and returns
 * the service's PutRecordResult.
 */
package com.talnetor.common;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.kinesis.AmazonKinesisClientBuilder;
import com.amazonaws.services.kinesis.model.PutRecordRequest;
import com.amazonaws.services.kinesis.model.PutRecordResult;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KinesisService {

    private static final Logger LOG = LoggerFactory.getLogger(KinesisService.class);

    private AmazonKinesis kinesisClient;

    public KinesisService(String region, String accessKey, String secretKey) {
        kinesisClient = AmazonKinesisClientBuilder.standard()
                .withRegion(region)
                .withCredentials(new AWSCredentialsProvider() {

                    @Override
                    public AWSCredentials getCredentials() {
                        return new BasicAWSCredentials(accessKey, secretKey);
                    }

                    @Override
                    public void refresh() {
                    }
                })
                .build();
    }

    public PutRecordResult writeRecordToStream(String streamName, byte[] record, String partitionKey) {
        PutRecordRequest putRecordRequest = new PutRecordRequest();
        putRecordRequest.setStreamName(streamName);
        // ByteBuffer.wrap shares the caller's array without copying it, so changing the array
        // before putRecord returns changes what is sent.
        putRecordRequest.setData(ByteBuffer.wrap(record));
        // Kinesis hashes the partition key to pick a shard, so records with the same key go to the
        // same shard.
        putRecordRequest.setPartitionKey(partitionKey);

        return kinesisClient.putRecord(putRecordRequest);
    }
}
