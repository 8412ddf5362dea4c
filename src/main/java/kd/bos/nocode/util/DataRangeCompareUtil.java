package kd.bos.nocode.util;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.ext.constant.CompareTypeEnum;
import kd.bos.nocode.ext.metadata.wf.info.FilterItem;
import kd.bos.nocode.utils.WfUtils;

/**
 * 日期区间条件的校验
 */
public class DataRangeCompareUtil {

    private DataRangeCompareUtil() {
        throw new IllegalStateException("DataRangeCompareUtil class");
    }

    /**
     * For a "between" condition, whose value is the array [start, end]: both must be given and,
     * when both are dates (not variables), the start not after the end. Null when valid.
     *
     * @param title the name of the condition in the message
     */
    public static String isFilterValueValid2DateRange(FilterItem filter, String title) {
        if (!CompareTypeEnum.BETWEEN.getId().equalsIgnoreCase(filter.getCompareType())) {
            return null;
        }
        List<String> range;
        try {
            range = SerializationUtils.fromJsonStringToList(filter.getValue(), String.class);
        } catch (RuntimeException e) {
            range = null;
        }
        if (range == null || range.size() != 2 || StringUtils.isBlank(range.get(0)) || StringUtils.isBlank(range.get(1))) {
            return ResManager.loadKDString("%s的日期区间不完整", "DataRangeCompareUtil_0", "bos-nocode-formplugin", title);
        }
        if (!WfUtils.isVar(range.get(0)) && !WfUtils.isVar(range.get(1)) && range.get(0).compareTo(range.get(1)) > 0) {
            return ResManager.loadKDString("%s的开始日期不能晚于结束日期", "DataRangeCompareUtil_1", "bos-nocode-formplugin", title);
        }
        return null;
    }
}
