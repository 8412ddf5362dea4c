/*
 * Plain holder of the request summary shown after an API test; requestTime and cost are stored as
 * already formatted strings, and statusCode stays 0 until set.
 */
package kd.bos.nocode.entity;

/**
 * 测试接口时的请求信息：请求时间、耗时（秒）、状态码
 */
public class WorkflowTestApiRequestInfo {

    private String requestTime;

    private String cost;

    private int statusCode;

    public String getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(String requestTime) {
        this.requestTime = requestTime;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
