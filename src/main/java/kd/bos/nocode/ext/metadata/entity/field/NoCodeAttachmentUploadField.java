/*
 * Attachment field whose table name is read from its TableName attribute; NoCodeDesignerData gives
 * such fields their own tables.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.mservice.svc.attach.IAttachmentField;

/**
 * 附件字段，附件存放在自己的表中
 */
public class NoCodeAttachmentUploadField extends Field<Object> implements IAttachmentField {

    @Override
    public String getTableName() {
        return getString("TableName");
    }
}
