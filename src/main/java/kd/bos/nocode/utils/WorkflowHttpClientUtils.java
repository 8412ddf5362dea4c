/*
 * Sends the HTTP calls of a workflow interface node through java.net.http. Each public method
 * builds a request with newRequest, which applies the URL, the caller's headers and the read
 * timeout, then adds a body and hands the request to send. send builds a new HTTP/1.1 client for
 * each call, with the connect timeout and, when sslAuth is false, the context from
 * trustAllContext. The status, headers and body text are copied into a WorkflowHttpResponse;
 * non-2xx statuses are returned, not thrown.
 */
package kd.bos.nocode.utils;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.entity.WorkflowHttpResponse;

/**
 * 流程接口节点的http请求工具
 */
public class WorkflowHttpClientUtils {

    private static final String CONTENT_TYPE = "Content-Type";

    private WorkflowHttpClientUtils() {
        throw new IllegalStateException("WorkflowHttpClientUtils class");
    }

    /**
     * 表单数据项
     */
    public static class FormDataEntity {

        /**
         * The part's field name; a blank name makes postFormData skip the part.
         */
        private final String name;

        private final String value;

        public FormDataEntity(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 发送GET请求
     *
     * @param url            地址
     * @param headers        请求头
     * @param connectTimeout 连接超时（毫秒），不大于0时不限
     * @param readTimeout    等待响应的超时（毫秒），不大于0时不限
     * @param sslAuth        是否校验服务端证书
     * @return 响应
     */
    public static WorkflowHttpResponse get(String url, Map<String, String> headers, int connectTimeout, int readTimeout, boolean sslAuth)
            throws IOException, InterruptedException {
        HttpRequest.Builder builder = newRequest(url, headers, readTimeout).GET();
        return send(builder.build(), connectTimeout, sslAuth);
    }

    /**
     * 以json请求体发送POST请求，未指定Content-Type时为application/json
     */
    public static WorkflowHttpResponse postJson(String url, Map<String, String> headers, String json, int connectTimeout, int readTimeout, boolean sslAuth)
            throws IOException, InterruptedException {
        // A null json sends an empty body instead of failing.
        HttpRequest.Builder builder = newRequest(url, headers, readTimeout)
                .POST(HttpRequest.BodyPublishers.ofString(json == null ? "" : json, StandardCharsets.UTF_8));
        // The header name match ignores case, so a caller's content-type suppresses the default
        // instead of producing a second header.
        if (headers == null || headers.keySet().stream().noneMatch(CONTENT_TYPE::equalsIgnoreCase)) {
            builder.header(CONTENT_TYPE, "application/json;charset=UTF-8");
        }
        return send(builder.build(), connectTimeout, sslAuth);
    }

    /**
     * 以multipart/form-data表单发送POST请求
     */
    public static WorkflowHttpResponse postFormData(String url, Map<String, String> headers, List<FormDataEntity> formData, int connectTimeout, int readTimeout, boolean sslAuth)
            throws IOException, InterruptedException {
        // A new random boundary for each request, with hyphens removed, makes a clash with field
        // values unlikely.
        String boundary = "----NoCodeWfBoundary" + UUID.randomUUID().toString().replace("-", "");
        StringBuilder body = new StringBuilder();
        for (FormDataEntity item : formData) {
            if (StringUtils.isBlank(item.getName())) {
                continue;
            }
            // Each part is a boundary line, a disposition header, a blank line and the value. A
            // double quote in the name becomes %22 so it cannot close the quoted name, and a null
            // value is sent as empty text. For name a and value 1 the part is --boundary,
            // Content-Disposition: form-data; name="a", an empty line, then 1.
            body.append("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(item.getName().replace("\"", "%22")).append("\"\r\n\r\n")
                    .append(item.getValue() == null ? "" : item.getValue()).append("\r\n");
        }
        // The trailing -- marks the final boundary; it is written even when no part was, which
        // gives an empty form.
        body.append("--").append(boundary).append("--\r\n");
        // The caller's Content-Type is dropped because the builder's header method adds instead of
        // replacing, and the multipart type must carry this boundary.
        Map<String, String> formHeaders = new LinkedHashMap<>();
        if (headers != null) {
            headers.forEach((name, value) -> {
                if (!CONTENT_TYPE.equalsIgnoreCase(name)) {
                    formHeaders.put(name, value);
                }
            });
        }
        HttpRequest request = newRequest(url, formHeaders, readTimeout)
                .header(CONTENT_TYPE, "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
        return send(request, connectTimeout, sslAuth);
    }

    private static HttpRequest.Builder newRequest(String url, Map<String, String> headers, int readTimeout) {
        // URI.create throws IllegalArgumentException on a malformed URL, before any connection is
        // made.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url));
        // The read timeout becomes the request timeout, which limits the wait for the response;
        // zero or a negative value leaves it unbounded.
        if (readTimeout > 0) {
            builder.timeout(Duration.ofMillis(readTimeout));
        }
        if (headers != null) {
            // Headers are added as given; names the JDK restricts, such as Host, make header throw
            // IllegalArgumentException.
            headers.forEach(builder::header);
        }
        return builder;
    }

    private static WorkflowHttpResponse send(HttpRequest request, int connectTimeout, boolean sslAuth)
            throws IOException, InterruptedException {
        // Redirect.NORMAL follows redirects except from HTTPS to HTTP.
        HttpClient.Builder clientBuilder = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .followRedirects(HttpClient.Redirect.NORMAL);
        if (connectTimeout > 0) {
            clientBuilder.connectTimeout(Duration.ofMillis(connectTimeout));
        }
        if (!sslAuth) {
            clientBuilder.sslContext(trustAllContext());
        }
        // The body is decoded with the charset from the response Content-Type, or UTF-8 when none
        // is given.
        HttpResponse<String> response = clientBuilder.build().send(request, HttpResponse.BodyHandlers.ofString());

        WorkflowHttpResponse workflowHttpResponse = new WorkflowHttpResponse();
        workflowHttpResponse.setStatusCode(response.statusCode());
        Map<String, String> originHeaders = new LinkedHashMap<>();
        // Values of a repeated header are joined with commas, so two Set-Cookie headers a=1 and
        // b=2 become a=1,b=2.
        response.headers().map().forEach((name, values) -> originHeaders.put(name, String.join(",", values)));
        workflowHttpResponse.setOriginHeaders(originHeaders);
        workflowHttpResponse.setResponseBody(response.body());
        return workflowHttpResponse;
    }

    /**
     * 不校验服务端证书和主机名的SSL上下文
     */
    private static SSLContext trustAllContext() throws IOException {
        TrustManager trustAll = new X509ExtendedTrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers and a null random source let the installed providers supply their
            // defaults.
            context.init(null, new TrustManager[]{trustAll}, null);
            return context;
        } catch (GeneralSecurityException e) {
            // Wrapped so callers only handle the IOException the methods already declare.
            throw new IOException(e);
        }
    }
}
