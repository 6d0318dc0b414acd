/*
 * Handles Lambda Kinesis events by logging each record's data and a fixed line, without storing or
 * forwarding anything.
 */
package com.talnetor.common;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.LambdaLogger;
import com.amazonaws.services.lambda.runtime.events.KinesisEvent;

import java.io.IOException;

public class KinesisStreamFlushService {

    private LambdaLogger logger = null;

    public void recordHandler(KinesisEvent event, Context context) throws IOException {
        event.getRecords().forEach(
                rec -> process(rec.getKinesis().getData().array(), context)
        );
    }

    public void process(byte[] data, Context context) {
        // The logger field is replaced from the context for every record.
        logger = context.getLogger();
        logger.log("Just flushing data");
        if(data != null) {
            // The bytes are decoded with the platform default charset.
            logger.log("Received: " + new String(data));
        }
    }

}
