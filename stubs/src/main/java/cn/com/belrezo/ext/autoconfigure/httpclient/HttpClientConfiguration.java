package cn.com.belrezo.ext.autoconfigure.httpclient;

import cn.com.belrezo.ext.autoconfigure.httpclient.ssre.CanAccessInsideNetwork;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Stand-in for the configuration of an outside library that no registry serves: the two pooled
 * HTTP clients that HttpClientUtil injects by name, closed with the context. Here both reach the
 * same networks.
 */
@Configuration
public class HttpClientConfiguration {

    @Bean(destroyMethod = "close")
    public CloseableHttpClient httpClient() {
        return HttpClients.createDefault();
    }

    @Bean(destroyMethod = "close")
    @CanAccessInsideNetwork
    public CloseableHttpClient insideNetWorkHttpClient() {
        return HttpClients.createDefault();
    }
}
