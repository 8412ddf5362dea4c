// Stand-in for the host's cache of runtime entity types: it builds them from the stored
// metadata of the form.
package kd.bos.entity;

import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String number) {
        String id = MetadataDao.getIdByNumber(number, MetaCategory.Form);
        if (id == null) {
            throw new KDBizException(String.format("entity %s does not exist", number));
        }
        return getDataEntityTypeById(id);
    }

    public static MainEntityType getDataEntityTypeById(String id) {
        EntityMetadata meta = (EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);
        if (meta == null) {
            throw new KDBizException(String.format("entity %s does not exist", id));
        }
        return meta.getRootEntity().buildDataEntityType();
    }
}
