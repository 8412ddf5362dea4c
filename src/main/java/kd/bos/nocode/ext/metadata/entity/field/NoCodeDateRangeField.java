/*
 * Range field whose two dates are stored under keys derived from this field's own key by fixed
 * suffixes.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.Field;

/**
 * 日期范围字段：开始、结束两个日期
 */
public class NoCodeDateRangeField extends Field<Object> {

    /**
     * E.g. key "period" gives "period_startdate", and the end key below gives "period_enddate".
     */
    public String getStartDateFieldKey() {
        return getKey() + "_startdate";
    }

    public String getEndDateFieldKey() {
        return getKey() + "_enddate";
    }

    /**
     * 开始日期的列名
     */
    public String getStartDateFieldName() {
        return getString("StartDateFieldName");
    }
}
