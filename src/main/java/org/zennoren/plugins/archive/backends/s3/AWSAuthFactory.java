/*
 * Chooses the AWS credentials an S3 backend uses and, when a role ARN is given, wraps them so that
 * requests run under that assumed role.
 */
package org.zennoren.plugins.archive.backends.s3;

import javax.annotation.Nullable;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider;

/**
 * The AWS credentials of an S3 backend: its static keys, or else the SDK's default chain; either
 * one assumes the role, when one is given.
 */
public class AWSAuthFactory {
    public static AwsCredentialsProvider create(@Nullable String region,
                                                @Nullable String accessKeyId,
                                                @Nullable String secretAccessKey,
                                                @Nullable String assumeRoleArn) {
        // Static keys are used only when both the key id and the secret are present; one without
        // the other falls back to the default provider chain.
        final AwsCredentialsProvider credentials = accessKeyId != null && secretAccessKey != null
                ? StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKeyId, secretAccessKey))
                : DefaultCredentialsProvider.create();
        if (assumeRoleArn == null) {
            return credentials;
        }
        final StsClient sts = StsClient.builder()
                .credentialsProvider(credentials)
                .region(region == null ? Region.US_EAST_1 : Region.of(region))
                .build();
        // The provider calls AssumeRole with session name "archive" whenever it needs fresh
        // credentials, so the temporary keys are renewed as they expire.
        return StsAssumeRoleCredentialsProvider.builder()
                .stsClient(sts)
                .refreshRequest(request -> request.roleArn(assumeRoleArn).roleSessionName("archive"))
                .build();
    }
}
