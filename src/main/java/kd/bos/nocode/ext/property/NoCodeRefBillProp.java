/*
 * Runtime property of a relation field; it reads the target form id and the table key from the
 * custom properties it is built with.
 */
package kd.bos.nocode.ext.property;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.nocode.property.INoCodeRefBillProp;

/**
 * 关联表单字段的运行时属性
 */
public class NoCodeRefBillProp extends FieldProp implements INoCodeRefBillProp {

    public NoCodeRefBillProp(String name, LocaleString displayName, IDataEntityType parent, Map<String, Object> customProperties) {
        super(name, displayName, parent, customProperties);
    }

    @Override
    public String getBillEntityId() {
        // Null when the "BillEntityId" property is absent.
        return (String) getCustomProperty("BillEntityId");
    }

    /**
     * 关联表单的编码；平台表单（如 bos_user）的id即编码
     */
    @Override
    public String getBillEntityNumber() {
        // Maps the stored id to a form number through the metadata store; when the store gives
        // null, the id itself is returned.
        String number = MetadataDao.getNumberById(getBillEntityId());
        return number == null ? getBillEntityId() : number;
    }

    @Override
    public String getRefTableKey() {
        return (String) getCustomProperty("RefTableKey");
    }
}
