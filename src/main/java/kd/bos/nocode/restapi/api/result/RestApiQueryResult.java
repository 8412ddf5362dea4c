/*
 * Mutable result of a paged query. It holds the current page's rows, the page number and size, the
 * total number of matching rows, and whether this page is the last.
 */
package kd.bos.nocode.restapi.api.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 分页查询的结果：当前页的数据行、页码、每页条数、总条数和是否最后一页
 */
public class RestApiQueryResult {

    /**
     * Starts as an empty list, so getRows returns null only after setRows(null).
     */
    private List<Map<String, Object>> rows = new ArrayList<>();

    /**
     * Boxed, so pageNo and pageSize are null until set, while totalCount starts at 0.
     */
    private Integer pageNo;

    private Integer pageSize;

    /**
     * Counts the matching rows across all pages, not only those in rows.
     */
    private int totalCount;

    private boolean lastPage;

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public void setRows(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public Integer getPageNo() {
        return pageNo;
    }

    public void setPageNo(Integer pageNo) {
        this.pageNo = pageNo;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public boolean isLastPage() {
        return lastPage;
    }

    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
    }
}
