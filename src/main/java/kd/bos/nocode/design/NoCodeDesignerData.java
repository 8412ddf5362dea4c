/*
 * Checks a designer content map, fills in derived values, turns it into form metadata, saves it,
 * and can create the matching database tables and columns. The content has a formmeta part and an
 * entitymeta part, each with an Items list of element maps. save runs these steps in order:
 * validate, fixupContent, convertTo, assignTableMetas when saveTableMetas is set, the metadata
 * save, and syncTables when syncTableMetas is set. It then compares the result with the previous
 * version to report deleted fields that still hold data and whether the form key changed. The two
 * flags are per-instance state, false until set, and apply to every later save on the instance.
 */
package kd.bos.nocode.design;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.dao.AlterTableUtil;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mservice.svc.attach.IAttachmentField;
import kd.bos.nocode.ext.metadata.entity.NoCodeRefBillTable;
import kd.bos.nocode.metadata.INoCodeRefBillField;

/**
 * 无代码表单设计器的数据：校验、补全并保存设计内容，把设计内容转为表单元数据
 */
public class NoCodeDesignerData {

    /**
     * Resource project name passed with every localized message loaded through
     * ResManager.loadKDString.
     */
    private static final String BOS_NOCODE_FORMPLUGIN = "bos-nocode-formplugin";
    /**
     * Keys of the content map: formmeta and entitymeta name the two parts, and each part holds its
     * element maps under Items, keyed by Key, Name, TableName and FieldName.
     */
    private static final String FORM_META = "formmeta";
    private static final String ENTITY_META = "entitymeta";
    private static final String ITEMS = "Items";
    private static final String KEY = "Key";
    private static final String NAME = "Name";
    private static final String TABLE_NAME = "TableName";
    private static final String FIELD_NAME = "FieldName";
    /**
     * Result key holding true or false for the whole save.
     */
    private static final String SUCCESS = "success";

    /**
     * 表格、字段没有库表名、字段名时按标识生成
     */
    private boolean saveTableMetas;

    /**
     * 保存后按表单的表格、字段建表、加字段
     */
    private boolean syncTableMetas;

    /**
     * Must be set before save to take effect; when false, elements keep whatever table and field
     * names they already carry.
     */
    public void setSaveTableMetas(boolean saveTableMetas) {
        this.saveTableMetas = saveTableMetas;
    }

    /**
     * When false, save only stores metadata and never touches the database schema.
     */
    public void setSyncTableMetas(boolean syncTableMetas) {
        this.syncTableMetas = syncTableMetas;
    }

    /**
     * 保存设计内容；新表单没有上一版本，否则以已保存的版本为上一版本
     */
    public Map<String, Object> save(Map<String, Object> content, boolean isNew, boolean fromPreview) {
        // A new form gets a null previous version, so nothing is carried over, no deleted-field
        // warning is given and refreshPage is always false; otherwise the previous version is
        // loaded by the content's id.
        Map<String, Object> oldContent = isNew ? null : MetadataDao.loadDesignerMetadata((String) content.get("id"));
        return save(content, oldContent, fromPreview);
    }

    /**
     * 对照上一版本保存设计内容（内容就地补全）。有错误时返回 success false 和 errors（ErrorInfo 列表，
     * 带出错元素的id）；成功时返回 success true，已删除的字段中有数据时 warning 为 true 并带 message，
     * 表单编码改变时 refreshPage 为 true（预览时不刷新）
     */
    public Map<String, Object> save(Map<String, Object> content, Map<String, Object> oldContent, boolean fromPreview) {
        Map<String, Object> result = new HashMap<>();
        // Validation runs first; on any error the content is neither modified nor saved, and the
        // result holds only success false and errors.
        List<ErrorInfo> errors = validate(content);
        if (!errors.isEmpty()) {
            result.put(SUCCESS, false);
            result.put("errors", errors);
            return result;
        }
        // Runs before conversion so the metadata sees the form key on the root element and the
        // names carried over from the previous version.
        fixupContent(content, oldContent);
        FormMetadata formMeta = (FormMetadata) convertTo(content, "NoCodeModel");
        // Names already present, including those copied from the previous version in fixupContent,
        // are kept because assignTableMetas only fills absent ones.
        if (saveTableMetas) {
            assignTableMetas(formMeta.getEntityMetadata());
        }
        // The metadata is saved before any table is created, so an exception here stops the save
        // before the schema is touched.
        MetadataDao.saveDesignerMetadata(content);
        if (syncTableMetas) {
            // The route comes from the first form item's dbRoute attribute, or from the entity
            // metadata's route key when that is missing.
            syncTables(formMeta.getEntityMetadata(), getDbRoute(formMeta));
        }
        result.put(SUCCESS, true);
        // A deleted field is reported only if its old column exists and holds at least one
        // non-null value.
        List<String> lostFields = oldContent == null ? new ArrayList<>() : getDeletedFieldsWithData(formMeta, oldContent);
        result.put("warning", !lostFields.isEmpty());
        if (!lostFields.isEmpty()) {
            // Field names are joined with 、, so lost fields A and B appear as A、B in the message.
            result.put("message", ResManager.loadKDString("发布成功，已删除的字段“%s”中的数据将不再显示", "NoCodeDesignerData_0",
                    BOS_NOCODE_FORMPLUGIN, String.join("、", lostFields)));
        }
        // Compares the formmeta Key of both versions; Objects.equals treats two null keys as
        // equal, and a preview save never asks for a refresh.
        boolean numberChanged = oldContent != null && !Objects.equals(getFormMeta(oldContent).get(KEY), getFormMeta(content).get(KEY));
        result.put("refreshPage", numberChanged && !fromPreview);
        return result;
    }

    /**
     * 补全设计内容使各部分一致：id、标题、实体的编码和名称随表单；元素缺少的库表名、字段名取上一版本中同id元素的。
     * 就地修改并返回该内容
     */
    public Map<String, Object> fixupContent(Map<String, Object> content, Map<String, Object> oldContent) {
        // Works on the live maps and lists of the content, so every change here is visible to the
        // caller.
        Map<String, Object> formMeta = getFormMeta(content);
        Map<String, Object> entityMeta = (Map<String, Object>) content.get(ENTITY_META);
        // The content id comes from formmeta Id only when the content has none, while caption is
        // always overwritten by the form name.
        content.putIfAbsent("id", formMeta.get("Id"));
        content.put("caption", formMeta.get(NAME));
        entityMeta.put(KEY, formMeta.get(KEY));
        List<Map<String, Object>> items = getItems(entityMeta);
        if (!items.isEmpty()) {
            // The first entitymeta element is taken as the root entity and always gets the form's
            // key and name.
            items.get(0).put(KEY, formMeta.get(KEY));
            items.get(0).put(NAME, formMeta.get(NAME));
        }
        // Old elements are indexed by String.valueOf of their Id; if two share an Id the first
        // wins, and an element without an Id is indexed under the string null.
        Map<String, Map<String, Object>> oldItems = oldContent == null ? new HashMap<>()
                : getItems((Map<String, Object>) oldContent.get(ENTITY_META)).stream()
                .collect(Collectors.toMap(i -> String.valueOf(i.get("Id")), i -> i, (a, b) -> a));
        for (Map<String, Object> item : items) {
            Map<String, Object> oldItem = oldItems.get(String.valueOf(item.get("Id")));
            for (String name : new String[]{TABLE_NAME, FIELD_NAME}) {
                // Only a blank name is filled, and only from a non-blank old one. Example: an
                // element with Id a1 and an empty TableName takes t_x from old element a1, while a
                // non-blank new value stays even if it differs.
                if (oldItem != null && StringUtils.isBlank(item.get(name)) && StringUtils.isNotBlank(oldItem.get(name))) {
                    item.put(name, oldItem.get(name));
                }
            }
        }
        return content;
    }

    /**
     * 设计内容转为表单元数据（与内容共用各元素的 Map）
     *
     * @param modelType 设计内容所属的领域模型，无代码表单为 NoCodeModel
     */
    public AbstractElement convertTo(Map<String, Object> content, String modelType) {
        // Reads the content as form-category metadata through MetadataDao.readMeta; callers cast
        // the result to FormMetadata.
        return MetadataDao.readMeta(content, MetaCategory.Form);
    }

    /**
     * 以已保存的表单生成模板的元数据：新的表单id，无代码表单的编码即id，表单自身各元素的id、编码随之改变
     */
    public FormMetadata generateTemplateMeta(Map<String, Object> metadata, String id) {
        // A JSON round trip makes a deep copy, so the source metadata map is left unchanged.
        Map<String, Object> copy = JSON.parseObject(JSON.toJSONString(metadata));
        // Only elements whose Id equals the source form id are renamed, and only their children
        // have ParentId moved. Example: source abc and new id xyz turn element abc into Id and Key
        // xyz, and ParentId abc into xyz, while element e1 stays e1.
        Object sourceId = copy.get("id");
        copy.put("id", id);
        for (String part : new String[]{FORM_META, ENTITY_META}) {
            Map<String, Object> meta = (Map<String, Object>) copy.get(part);
            meta.put("Id", id);
            meta.put(KEY, id);
            // EntityId is replaced only when that key is present with a non-null value; it is
            // never added.
            meta.computeIfPresent("EntityId", (k, v) -> id);
            for (Map<String, Object> item : getItems(meta)) {
                if (Objects.equals(sourceId, item.get("Id"))) {
                    item.put("Id", id);
                    item.put(KEY, id);
                }
                if (Objects.equals(sourceId, item.get("ParentId"))) {
                    item.put("ParentId", id);
                }
            }
        }
        return (FormMetadata) convertTo(copy, "NoCodeModel");
    }

    /**
     * Unchecked cast; returns null when the content has no formmeta part.
     */
    private static Map<String, Object> getFormMeta(Map<String, Object> content) {
        return (Map<String, Object>) content.get(FORM_META);
    }

    /**
     * With a null part or no Items, a fresh empty list is returned that is not attached to the
     * part; otherwise the live list is returned, so changes to its elements change the content.
     */
    private static List<Map<String, Object>> getItems(Map<String, Object> meta) {
        Object items = meta == null ? null : meta.get(ITEMS);
        return items == null ? new ArrayList<>() : (List<Map<String, Object>>) items;
    }

    /**
     * 表单名称不能为空；实体的元素要有标识和名称，标识（不区分大小写）不能重复
     */
    private List<ErrorInfo> validate(Map<String, Object> content) {
        List<ErrorInfo> errors = new ArrayList<>();
        Map<String, Object> formMeta = getFormMeta(content);
        // The error carries the formmeta Id so the client can point at the form itself.
        if (StringUtils.isBlank(formMeta.get(NAME))) {
            errors.add(error(ResManager.loadKDString("表单名称不能为空", "NoCodeDesignerData_1", BOS_NOCODE_FORMPLUGIN),
                    formMeta.get("Id")));
        }
        List<Map<String, Object>> items = getItems((Map<String, Object>) content.get(ENTITY_META));
        Set<String> keys = new HashSet<>();
        // Skips the first element, the root entity, whose key and name fixupContent copies from
        // the form; an empty list gives subList(0, 0), and three elements give elements 1 and 2.
        for (Map<String, Object> item : items.subList(Math.min(1, items.size()), items.size())) {
            Object key = item.get(KEY);
            Object name = item.get(NAME);
            if (StringUtils.isBlank(key)) {
                errors.add(error(ResManager.loadKDString("“%s”的标识不能为空", "NoCodeDesignerData_2", BOS_NOCODE_FORMPLUGIN,
                        String.valueOf(name)), item.get("Id")));
            } else if (!keys.add(key.toString().toLowerCase())) {
                errors.add(error(ResManager.loadKDString("标识“%s”重复", "NoCodeDesignerData_3", BOS_NOCODE_FORMPLUGIN,
                        key), item.get("Id")));
            }
            // Checked separately from the key, so one element can add two errors.
            if (StringUtils.isBlank(name)) {
                errors.add(error(ResManager.loadKDString("标识为“%s”的元素名称不能为空", "NoCodeDesignerData_4",
                        BOS_NOCODE_FORMPLUGIN, String.valueOf(key)), item.get("Id")));
            }
        }
        return errors;
    }

    /**
     * Element ids are stored as strings; a null id stays null.
     */
    private static ErrorInfo error(String message, Object itemId) {
        ErrorInfo error = new ErrorInfo(message);
        error.setItemId(itemId == null ? null : itemId.toString());
        return error;
    }

    /**
     * 主实体的库表名为 "t_nc_" 加小写的元素id，分录和附件字段的为 "t_nc_" 加小写的主实体id、"_" 和元素id
     * （模板副本保留元素id，也有自己的表）；字段的字段名为 "f" 加小写的标识；
     * 关联表单表格没有自己的表，其中的字段也没有字段名
     */
    private static void assignTableMetas(EntityMetadata entityMetadata) {
        // Example: root id ABC gives t_nc_abc, entry E1 under it gives t_nc_abc_e1, and field key
        // Amount gives famount. putIfAbsent keeps an existing name, and an element that neither
        // owns a table nor is a Field gets neither attribute.
        String rootId = entityMetadata.getRootEntity().getId();
        for (EntityItem<?> item : entityMetadata.getItems()) {
            Map<String, Object> attributes = item.getAttributes();
            // The table check comes first, so an attachment field, which is also a Field, gets a
            // TableName and no FieldName.
            if (hasOwnTable(item)) {
                String tableId = item.getId().equals(rootId) ? rootId : rootId + "_" + item.getId();
                attributes.putIfAbsent(TABLE_NAME, "t_nc_" + tableId.toLowerCase());
            } else if (item instanceof Field && !isInRefBillTable(entityMetadata, item)) {
                attributes.putIfAbsent(FIELD_NAME, "f" + item.getKey().toLowerCase());
            }
        }
    }

    private static boolean hasOwnTable(EntityItem<?> item) {
        // Every entity except a reference-bill table owns a table, and so does every attachment
        // field.
        return (item instanceof Entity && !(item instanceof NoCodeRefBillTable)) || item instanceof IAttachmentField;
    }

    private static boolean isInRefBillTable(EntityMetadata entityMetadata, EntityItem<?> item) {
        // Only the direct parent is checked: a field counts as inside a reference-bill table when
        // its ParentId equals that table's id.
        return entityMetadata.getEntitys().stream()
                .anyMatch(e -> e instanceof NoCodeRefBillTable && e.getId().equals(item.getParentId()));
    }

    private static String getDbRoute(FormMetadata formMeta) {
        // An empty item list or a missing dbRoute attribute falls back to the entity metadata's
        // route key.
        Object dbRoute = formMeta.getItems().isEmpty() ? null : formMeta.getItems().get(0).getAttributes().get("dbRoute");
        return dbRoute == null ? formMeta.getEntityMetadata().getDBRouteKey() : dbRoute.toString();
    }

    /**
     * 建表并补上字段列：主表以 fid 为主键，分录表、附件表另有 fentryid、fpkid 主键
     */
    private static void syncTables(EntityMetadata entityMetadata, String dbRoute) {
        DBRoute route = new DBRoute(dbRoute);
        for (EntityItem<?> item : entityMetadata.getItems()) {
            String tableName = (String) item.getAttributes().get(TABLE_NAME);
            // Elements without a table, or whose table name is still blank (for example when
            // saveTableMetas was off), are skipped.
            if (!hasOwnTable(item) || StringUtils.isBlank(tableName)) {
                continue;
            }
            if (item instanceof IAttachmentField) {
                // An attachment table gets only its fpkid key and fid column; no field columns are
                // added to it.
                DB.execute(route, String.format("create table if not exists %s (fpkid bigint primary key, fid bigint)", tableName));
                continue;
            }
            // Entry entities get fentryid as key plus fid; any other entity that reaches this
            // line, which means the root entity, is keyed by fid. The cast below holds because
            // hasOwnTable passed and the element is not an attachment field.
            String pk = item instanceof EntryEntity ? "fentryid bigint primary key, fid bigint" : "fid bigint primary key";
            DB.execute(route, String.format("create table if not exists %s (%s)", tableName, pk));
            for (EntityItem<?> field : ((Entity<?, ?>) item).getItems()) {
                String fieldName = field instanceof Field ? ((Field<?>) field).getFieldName() : null;
                // Fields without a field name get no column, and attachment fields are skipped
                // because their data lives in their own table.
                if (StringUtils.isNotBlank(fieldName) && !(field instanceof IAttachmentField)) {
                    // The "if not exists" clauses let repeated saves rerun without error, but an
                    // existing column keeps its type.
                    DB.execute(route, String.format("alter table %s add column if not exists %s %s", tableName, fieldName,
                            getColumnType((Field<?>) field)));
                }
            }
        }
    }

    private static String getColumnType(Field<?> field) {
        // The checks run in order: a multi-select reference field is not matched by the bigint
        // rule and ends up as nvarchar(2000), as does any type not listed here.
        if (field instanceof DecimalField) {
            return "decimal(23,10)";
        }
        if (field instanceof INoCodeRefBillField && !((INoCodeRefBillField) field).isMultiSelect()) {
            return "bigint";
        }
        if ("NoCodeDateField".equals(field.getType())) {
            return "datetime";
        }
        return "nvarchar(2000)";
    }

    /**
     * 上一版本中有、本次已删除且库中有值的字段名称
     */
    private static List<String> getDeletedFieldsWithData(FormMetadata formMeta, Map<String, Object> oldContent) {
        // New element ids are collected first; each old Field whose id is absent from them is a
        // deleted field.
        Set<String> ids = formMeta.getEntityMetadata().getItems().stream().map(EntityItem::getId).collect(Collectors.toSet());
        // The previous version is parsed again, and its own route and entity table names are used,
        // because a deleted field's column lives in the old table.
        FormMetadata oldMeta = (FormMetadata) MetadataDao.readMeta(oldContent, MetaCategory.Form);
        String dbRoute = getDbRoute(oldMeta);
        List<String> names = new ArrayList<>();
        for (Entity<?, ?> entity : oldMeta.getEntityMetadata().getEntitys()) {
            for (EntityItem<?> item : entity.getItems()) {
                if (item instanceof Field && !ids.contains(item.getId())
                        && hasData(dbRoute, entity.getTableName(), ((Field<?>) item).getFieldName())) {
                    // String.valueOf turns a missing name into the text null.
                    names.add(String.valueOf(item.getName()));
                }
            }
        }
        return names;
    }

    private static boolean hasData(String dbRoute, String tableName, String fieldName) {
        // A blank table or field name means there is no column to check, so it counts as having no
        // data.
        if (StringUtils.isBlank(tableName) || StringUtils.isBlank(fieldName)) {
            return false;
        }
        // The schema is read first so a table or column that was never created returns false
        // instead of running a query against it.
        DbMetadataTable table = AlterTableUtil.getTableSchema(dbRoute, tableName, false);
        if (table == null || table.getColumns().get(fieldName) == null) {
            return false;
        }
        String sql = String.format("select top 1 %s from %s where %s is not null", fieldName, tableName, fieldName);
        // True when at least one row has a non-null value in the column.
        return DB.query(new DBRoute(dbRoute), sql, null, rs -> rs.next());
    }
}
