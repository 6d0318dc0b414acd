/*
 * Stores, fetches, moves and deletes S3 objects through one client built from a static access key
 * pair. Object keys are formed by getFQNKey, which joins a key prefix and a file name with a
 * slash, or uses the key alone when the file name is null. The one exception is the source of the
 * second move, which is used as a full key. Each move is a copy followed by a delete of the
 * source. The two steps are separate calls, so if the delete throws, the object exists at both
 * locations.
 */
package com.talnetor.common;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class S3Service {

	AmazonS3 s3Client = null;

	public S3Service(String s3UserAccessKey, String s3UserSecretKey) {

		AWSCredentials awsCreds = new BasicAWSCredentials(s3UserAccessKey, s3UserSecretKey);
		s3Client = new AmazonS3Client(awsCreds);
	}

    public void putObject(String bucketName, String key, String filename, byte[] data) throws AmazonClientException  {
        ObjectMetadata metadata = new ObjectMetadata();
        // Setting the length from the array tells the upload the stream size in advance.
        metadata.setContentLength(data.length);
        s3Client.putObject(bucketName,
                getFQNKey(key, filename),
                new ByteArrayInputStream(data),
                metadata);
    }

    public byte[] getObject(String bucketName, String key, String filename) throws IOException, AmazonClientException {
        S3ObjectInputStream objis = null;
        try {

            S3Object object = s3Client.getObject(bucketName, getFQNKey(key, filename));
            objis = object.getObjectContent();
            // The whole object is read into one array, so its full size is held in memory.
            return IOUtils.toByteArray(objis);
        } finally {
            // objis stays null when getObject itself throws, so only a stream that was actually
            // opened is closed.
            if(objis != null)
                objis.close();
        }
    }

    public void move(String srcBucket, String srcKey, String srcFileName,
                     String destnBucket, String destnKey, String destnFileName) throws AmazonClientException {
        s3Client.copyObject(srcBucket, getFQNKey(srcKey, srcFileName),
                destnBucket, getFQNKey(destnKey, destnFileName));

        deleteObject(srcBucket, srcKey, srcFileName);
    }

    /**
     * Here srcKey is already the complete source key, and filename names only the destination
     * object.
     */
    public void move(String srcBucket, String srcKey,
                     String destnBucket, String destnKey, String filename) throws AmazonClientException {
        s3Client.copyObject(srcBucket, srcKey,
                destnBucket, getFQNKey(destnKey, filename));

        // A null file name makes getFQNKey return srcKey unchanged, which deletes the same object
        // that was copied.
        deleteObject(srcBucket, srcKey, null);
    }

    public void deleteObject(String bucketName, String key, String filename) throws AmazonClientException {
        s3Client.deleteObject(bucketName, getFQNKey(key, filename));
    }

    private final String getFQNKey(String key, String filename) {
        // For example, key "in" with filename "a.csv" gives "in/a.csv", and key "in" with a null
        // filename gives "in".
        return (filename != null) ? key + "/" + filename : key;
    }
}
