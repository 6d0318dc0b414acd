/*
 * Publishes text messages to one of two SNS topics fixed at construction. notifySuccess targets
 * the success topic and notifyFailure targets the failure topic, and both go through the shared
 * publish helper.
 */
package com.talnetor.common;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.PublishRequest;
import com.amazonaws.services.sns.model.PublishResult;

public class SNSNotificationService {

    private AmazonSNSClient snsClient = null;
    private String successTopicARN;
    private String failureTopicARN;

    /**
     * The secret key comes before the access key in this parameter list, and the next statement
     * swaps them into the order BasicAWSCredentials expects.
     */
    public SNSNotificationService(String snsUserSecretKey, String snsUserAccessKey, String successTopicARN, String failureTopicARN) {

        AWSCredentials awsCreds = new BasicAWSCredentials(snsUserAccessKey, snsUserSecretKey);
        snsClient = new AmazonSNSClient(awsCreds);

        this.successTopicARN = successTopicARN;
        this.failureTopicARN = failureTopicARN;
    }

    public void notifySuccess(String message) {
        publish(successTopicARN, message);
    }

    public void notifyFailure(String message) {
        publish(failureTopicARN, message);
    }

    private PublishResult publish(String topicARN, String message) {

        PublishRequest request = new PublishRequest();
        request.setTopicArn(topicARN);
        request.setMessage(message);

        // The PublishResult is returned, but notifySuccess and notifyFailure both discard it.
        return snsClient.publish(request);
    }
}
