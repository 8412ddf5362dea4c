/*
 * Holds the settings of an API call node, read from and written to the designer's map as bean
 * properties: request method, URL, headers and body, timeouts, how the response maps to
 * parameters, and the credentials and token URL used by the authentication mode. Apart from
 * accessors, the only logic is getResponseParamsBase62, which copies the response parameters and
 * turns each name into a Base62 string so it fits inside a variable reference.
 */
package kd.bos.nocode.ext.metadata.wf.nodes;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.nocode.ext.metadata.wf.info.ParameterSetting;
import kd.bos.nocode.ext.metadata.wf.info.RequestBody;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.NoCodeWfNodeAutoMicroSrv;

/**
 * API调用节点：调用外部API(apiMode "api")，或取得认证凭证(apiMode "auth"，authMode "basic" 或 "oauth2")
 */
public class NoCodeWfNodeApiInvoke extends NoCodeWfNodeAutoMicroSrv {

    private String apiMode;
    private String authMode;
    private String method;
    private String url;
    private boolean sslAuth;
    /**
     * Headers and response params start as empty lists and the body as an empty RequestBody, so a
     * node read without them needs no null checks.
     */
    private List<ParameterSetting> requestHeader = new ArrayList<>();
    private RequestBody requestBody = new RequestBody();
    private String queryNumber;
    private int topNumber;
    private String multiArgName;
    /**
     * Both timeouts are ints that default to 0 when the designer sends none.
     */
    private int timeout;
    private int tokenTimeout;
    private boolean terminateFlow;
    private List<ParameterSetting> responseParams = new ArrayList<>();
    private String username;
    private String password;
    private String accessTokenUrl;

    /**
     * The digit alphabet: a character's index is its value, digits first, then upper-case, then
     * lower-case letters, 62 in all.
     */
    private static final String BASE62 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    public String getApiMode() {
        return apiMode;
    }

    public void setApiMode(String apiMode) {
        this.apiMode = apiMode;
    }

    public String getAuthMode() {
        return authMode;
    }

    public void setAuthMode(String authMode) {
        this.authMode = authMode;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isSslAuth() {
        return sslAuth;
    }

    public void setSslAuth(boolean sslAuth) {
        this.sslAuth = sslAuth;
    }

    public List<ParameterSetting> getRequestHeader() {
        return requestHeader;
    }

    public void setRequestHeader(List<ParameterSetting> requestHeader) {
        this.requestHeader = requestHeader;
    }

    public RequestBody getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(RequestBody requestBody) {
        this.requestBody = requestBody;
    }

    public String getQueryNumber() {
        return queryNumber;
    }

    public void setQueryNumber(String queryNumber) {
        this.queryNumber = queryNumber;
    }

    public int getTopNumber() {
        return topNumber;
    }

    public void setTopNumber(int topNumber) {
        this.topNumber = topNumber;
    }

    public String getMultiArgName() {
        return multiArgName;
    }

    public void setMultiArgName(String multiArgName) {
        this.multiArgName = multiArgName;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTokenTimeout() {
        return tokenTimeout;
    }

    public void setTokenTimeout(int tokenTimeout) {
        this.tokenTimeout = tokenTimeout;
    }

    public boolean isTerminateFlow() {
        return terminateFlow;
    }

    public void setTerminateFlow(boolean terminateFlow) {
        this.terminateFlow = terminateFlow;
    }

    public List<ParameterSetting> getResponseParams() {
        return responseParams;
    }

    public void setResponseParams(List<ParameterSetting> responseParams) {
        this.responseParams = responseParams;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAccessTokenUrl() {
        return accessTokenUrl;
    }

    public void setAccessTokenUrl(String accessTokenUrl) {
        this.accessTokenUrl = accessTokenUrl;
    }

    /**
     * Copies of the response params whose names are Base62-encoded (of their UTF-8 bytes), so that a
     * name of any characters can be a variable item, e.g. ${proc.Proc1.&lt;encoded name&gt;}.
     */
    @JSONField(serialize = false)
    public List<ParameterSetting> getResponseParamsBase62() {
        // Round-trips the list through a JSON string to get independent copies, so renaming them
        // leaves responseParams, and the designer's data, unchanged.
        List<ParameterSetting> params = SerializationUtils.fromJsonStringToList(SerializationUtils.toJsonString(responseParams), ParameterSetting.class);
        // A null or empty name stays as it is.
        params.forEach(p -> p.setName(base62(p.getName())));
        return params;
    }

    /**
     * Writes the UTF-8 bytes, read as one unsigned big-endian number, in base 62 with the most
     * significant digit first. E.g. "A" is byte 65, and 65 = 1*62 + 3, so the result is "13".
     */
    private static String base62(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        // Signum 1 makes the bytes a non-negative magnitude even when the first byte has its high
        // bit set, as the UTF-8 bytes of non-ASCII characters do.
        BigInteger value = new BigInteger(1, text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        BigInteger radix = BigInteger.valueOf(BASE62.length());
        // Each pass appends the lowest digit and divides by 62, so the digits come out least
        // significant first.
        while (value.signum() > 0) {
            BigInteger[] qr = value.divideAndRemainder(radix);
            sb.append(BASE62.charAt(qr[1].intValue()));
            value = qr[0];
        }
        // Reversing puts the most significant digit first.
        return sb.reverse().toString();
    }

}
