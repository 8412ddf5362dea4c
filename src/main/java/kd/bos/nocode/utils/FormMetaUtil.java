/*
 * Looks up form metadata: the owning app id from designer metadata, by form id or by number, and
 * the form number by id. It also generates compact ids for new forms.
 */
package kd.bos.nocode.utils;

import java.util.Map;

import kd.bos.db.DB;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;

/**
 * 表单元数据工具类
 */
public class FormMetaUtil {

    private FormMetaUtil() {
        throw new IllegalStateException("FormMetaUtil class");
    }

    /**
     * 表单所属应用id，表单不存在时返回null
     */
    public static String getAppIdByFormId(String formId) {
        Map<String, Object> meta = MetadataDao.loadDesignerMetadata(formId);
        // Null when the form has no designer metadata.
        return meta == null ? null : (String) meta.get("bizappid");
    }

    public static String getAppIdByFormNumber(String formNumber) {
        // The number is turned into a form id first, then looked up like an id.
        return getAppIdByFormId(MetadataDao.getIdByNumber(formNumber, MetaCategory.Form));
    }

    /**
     * 表单编码，表单不存在时返回null
     */
    public static String getFormNumberById(String formId) {
        return MetadataDao.getNumberById(formId);
    }

    /**
     * 新的表单id：全局唯一的整数转为大写字母和数字，可直接用在URL中
     */
    public static String genIdUrlFriendly() {
        // Base 36 uses digits and letters, so 1295 becomes "zz" and upper-casing gives "ZZ".
        return Long.toString(DB.genGlobalLongId(), Character.MAX_RADIX).toUpperCase();
    }
}
