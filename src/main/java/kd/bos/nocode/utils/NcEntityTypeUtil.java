package kd.bos.nocode.utils;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;

/**
 * 无代码实体类型工具类
 */
public class NcEntityTypeUtil {

    private NcEntityTypeUtil() {
        throw new IllegalStateException("NcEntityTypeUtil class");
    }

    /**
     * 根据表单编码取表单id
     */
    public static String getRealBillEntityIdByNumber(String entityNumber) {
        return MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form);
    }
}
