/*
 * Bundles an API test result: the request summary, the response headers and the response body
 * fields as name, value and type entries.
 */
package kd.bos.nocode.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.nocode.restapi.common.util.NameValueTypePair;

/**
 * 测试接口的结果：请求信息、响应头和响应体字段
 */
public class WorkflowTestApiResponse {

    /**
     * Null until set.
     */
    private WorkflowTestApiRequestInfo requestInfo;

    /**
     * Both lists start empty, so their getters return null only if a setter was given null; the
     * getters return the live lists.
     */
    private List<NameValueTypePair> header = new ArrayList<>();

    private List<NameValueTypePair> body = new ArrayList<>();

    public WorkflowTestApiRequestInfo getRequestInfo() {
        return requestInfo;
    }

    public void setRequestInfo(WorkflowTestApiRequestInfo requestInfo) {
        this.requestInfo = requestInfo;
    }

    public List<NameValueTypePair> getHeader() {
        return header;
    }

    public void setHeader(List<NameValueTypePair> header) {
        this.header = header;
    }

    public List<NameValueTypePair> getBody() {
        return body;
    }

    public void setBody(List<NameValueTypePair> body) {
        this.body = body;
    }
}
