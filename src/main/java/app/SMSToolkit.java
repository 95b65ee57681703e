package app;

import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.DefaultAwsRegionProviderChain;
import com.amazonaws.services.sns.AmazonSNSClientBuilder;
import com.amazonaws.services.sns.model.PublishRequest;

// Setting (system property): sns.endpoint, unset for the SDK's own; credentials and region come the SDK's usual way
public class SMSToolkit {

    public static void sendSMS(String phoneNumber, String text) {
        AmazonSNSClientBuilder builder = AmazonSNSClientBuilder.standard();
        String endpoint = System.getProperty("sns.endpoint");
        if(endpoint != null)
            builder.setEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint,
                    new DefaultAwsRegionProviderChain().getRegion()));

        builder.build().publish(new PublishRequest().withPhoneNumber(phoneNumber).withMessage(text));
    }
}
