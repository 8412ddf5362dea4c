/*
 * Turns a form's metadata into display columns, one per field of the root entity, optionally
 * nesting entry fields under group columns, attachment and image details under their field, and
 * referenced forms' fields under the reference. Callers configure it with the with* methods and
 * then call build. build walks the root items and hands each field to addColumn, which derives the
 * type and option map. expandRefBill runs a new builder on the referenced form with one level less
 * and the same features, exclusions, root form id and, optionally, callback. prefixId then puts
 * the reference key in front of every nested column id.
 */
package kd.bos.nocode.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.ext.ExtEntityItemTypes;
import kd.bos.nocode.metadata.INoCodeRefBillField;

/**
 * 构建表单的字段树：每个字段一列，按需要展开关联表单、分组和附件明细
 */
public class FieldTreeBuilder {

    /**
     * 构建特性
     */
    public enum Feature {
        /**
         * 分录作为分组列，其字段为子列
         */
        GroupContainer,
        /**
         * 附件字段带文件名、大小、地址等子列
         */
        AttachmentDetail,
        /**
         * 关联人员、组织的字段使用 user、org 类型，否则为 refbill
         */
        UseRealType,
        /**
         * 多选关联表单也展开子列
         */
        ExpMulRefBill
    }

    /**
     * 可排除的字段类型
     */
    public enum FieldType {
        /**
         * addColumn compares these names to field.getType(), so each must equal the field's type
         * string exactly; EntryField matches no type and is instead checked in build to skip
         * entries.
         */
        NoCodeRichTextField, NoCodeGraphicDisplayField, NoCodeAttachmentUploadField, NoCodeImageUploadField,
        NoCodeBillNoField,
        /**
         * 分录中的字段
         */
        EntryField
    }

    /**
     * 自定义列信息时的上下文
     */
    public static class CustomInfoContext {
        /**
         * The callback receives this after the column is fully built and may change info before it
         * is added to the list.
         */
        private final Field<?> field;
        private final FormMetadata formMeta;
        private final ShowColumnInfo info;

        /**
         * Package-private, so only code in this package creates contexts.
         */
        CustomInfoContext(Field<?> field, FormMetadata formMeta, ShowColumnInfo info) {
            this.field = field;
            this.formMeta = formMeta;
            this.info = info;
        }

        public Field<?> getField() {
            return field;
        }

        public FormMetadata getFormMeta() {
            return formMeta;
        }

        public ShowColumnInfo getInfo() {
            return info;
        }
    }

    private final FormMetadata formMeta;
    private final Set<Feature> features = EnumSet.noneOf(Feature.class);
    private final Set<FieldType> excludedTypes = EnumSet.noneOf(FieldType.class);
    /**
     * 1 means reference fields are not expanded.
     */
    private int level = 1;
    /**
     * Form where the tree started; expandRefBill never expands a reference pointing back to it.
     */
    private String rootFormId;
    private Consumer<CustomInfoContext> customInfo;
    private boolean customInfoOnChildren;

    /**
     * @param formId 表单id或编码；表单不存在时字段树为空
     */
    public FieldTreeBuilder(String formId) {
        // The given id or number is resolved to a form id first; if nothing is found, the value is
        // passed on unchanged.
        this((FormMetadata) MetadataDao.readMeta(NcEntityTypeUtil.getRealBillEntityId(formId), MetaCategory.Form));
        // Keeps the value as given by the caller, not the resolved id.
        this.rootFormId = formId;
    }

    public FieldTreeBuilder(FormMetadata formMeta) {
        this.formMeta = formMeta;
        // Null metadata leaves the root id null and makes build return an empty list.
        this.rootFormId = formMeta == null ? null : formMeta.getId();
    }

    public FieldTreeBuilder withFeature(Feature... features) {
        this.features.addAll(Arrays.asList(features));
        return this;
    }

    public FieldTreeBuilder withoutFieldTypes(FieldType... fieldTypes) {
        this.excludedTypes.addAll(Arrays.asList(fieldTypes));
        return this;
    }

    /**
     * 关联表单展开的层数，1 为不展开
     */
    public FieldTreeBuilder withLevel(int level) {
        // With level 2, references are expanded one step and the child builder runs at level 1, so
        // its own references stay unexpanded.
        this.level = level;
        return this;
    }

    public FieldTreeBuilder withRootFormId(String rootFormId) {
        this.rootFormId = rootFormId;
        return this;
    }

    /**
     * @param customInfo     每列构建后的回调
     * @param onChildren     展开的子列是否也回调
     * @param parentKey      列所在的父路径
     */
    public FieldTreeBuilder withCustomInfo(Consumer<CustomInfoContext> customInfo, boolean onChildren, String parentKey) {
        this.customInfo = customInfo;
        // When true, expandRefBill hands the callback to child builders, so expanded columns are
        // passed to it as well.
        this.customInfoOnChildren = onChildren;
        return this;
    }

    public List<ShowColumnInfo> build() {
        List<ShowColumnInfo> columns = new ArrayList<>();
        if (formMeta == null) {
            return columns;
        }
        // Only the root entity's items are read; entries show up among them as Entity items.
        Entity<?, ?> root = formMeta.getEntityMetadata().getRootEntity();
        for (EntityItem<?> item : root.getItems()) {
            if (item instanceof Field) {
                addColumn((Field<?>) item, columns);
            } else if (item instanceof Entity && !excludedTypes.contains(FieldType.EntryField)) {
                // Entry fields pass through the same addColumn rules, exclusions included.
                List<ShowColumnInfo> entryColumns = new ArrayList<>();
                ((Entity<?, ?>) item).getItems().stream().filter(i -> i instanceof Field)
                        .forEach(i -> addColumn((Field<?>) i, entryColumns));
                if (features.contains(Feature.GroupContainer)) {
                    // The group column's id is the entry key and its children keep their own ids;
                    // without GroupContainer, entry columns join the top level directly,
                    // unprefixed.
                    ShowColumnInfo group = newColumn(item.getKey(), item.getName(), "group");
                    group.getOption().put("children", entryColumns);
                    group.setTypeCaption(NcEntityTypeUtil.getDataTypeCaption("group", group.getOption()));
                    columns.add(group);
                } else {
                    columns.addAll(entryColumns);
                }
            }
        }
        return columns;
    }

    private void addColumn(Field<?> field, List<ShowColumnInfo> columns) {
        // Excluded when any excluded enum name equals the field's type string.
        if (excludedTypes.stream().anyMatch(t -> t.name().equals(field.getType()))) {
            return;
        }
        String type = ExtEntityItemTypes.getFieldType(field);
        // An empty type from ExtEntityItemTypes falls back to text.
        if (type.isEmpty()) {
            type = "text";
        }
        if (!features.contains(Feature.UseRealType) && ("user".equals(type) || "org".equals(type))) {
            type = "refbill";
        }
        ShowColumnInfo info = newColumn(field.getKey(), field.getName(), type);
        Map<String, Object> option = info.getOption();
        // Reference fields record the target form, display properties and multi-select flag before
        // expansion; the combo and attachment branches do not run for them.
        if (field instanceof INoCodeRefBillField) {
            INoCodeRefBillField refField = (INoCodeRefBillField) field;
            option.put("billEntityId", refField.getBillEntityId());
            option.put("displayProp", refField.getPropsDisplay());
            option.put("isMulti", refField.isMultiSelect());
            expandRefBill(refField, info);
        } else if ("combo".equals(type)) {
            option.put("valueItems", getValueItems(field));
        } else if (("attachment".equals(type) || "image".equals(type)) && features.contains(Feature.AttachmentDetail)) {
            option.put("children", getAttachmentDetails(field));
        }
        // Computed after option is filled, so a refbill caption can include the referenced form's
        // name taken from billEntityId.
        info.setTypeCaption(NcEntityTypeUtil.getDataTypeCaption(type, option));
        // Child builders have already run their own callbacks, and they did so before prefixId, so
        // those callbacks saw child ids without the reference prefix.
        if (customInfo != null) {
            customInfo.accept(new CustomInfoContext(field, formMeta, info));
        }
        columns.add(info);
    }

    private ShowColumnInfo newColumn(String id, LocaleString caption, String type) {
        ShowColumnInfo info = new ShowColumnInfo();
        info.setId(id);
        // A null caption becomes an empty string.
        info.setCaption(caption == null ? "" : caption.toString());
        info.setType(type);
        return info;
    }

    /**
     * 关联表单的字段作为子列，标识前加上本字段标识；不展开本表单自身
     */
    private void expandRefBill(INoCodeRefBillField refField, ShowColumnInfo info) {
        String billEntityId = refField.getBillEntityId();
        // Expansion stops when levels run out, for multi-select references without ExpMulRefBill,
        // for missing forms, and for references back to the root form (compared ignoring case);
        // level bounds any other cycle.
        if (level <= 1 || (refField.isMultiSelect() && !features.contains(Feature.ExpMulRefBill))
                || !NcEntityTypeUtil.isFormExist(billEntityId) || billEntityId.equalsIgnoreCase(rootFormId)) {
            return;
        }
        // The child loads the referenced form but keeps the original root id, so every depth stops
        // at the starting form.
        FieldTreeBuilder builder = new FieldTreeBuilder(billEntityId).withLevel(level - 1).withRootFormId(rootFormId);
        // Copies rather than shares the sets, so the child's sets are separate objects.
        builder.features.addAll(features);
        builder.excludedTypes.addAll(excludedTypes);
        if (customInfoOnChildren) {
            builder.customInfo = customInfo;
            builder.customInfoOnChildren = true;
        }
        List<ShowColumnInfo> children = builder.build();
        // A reference "customer" with child "name" gives "customer.name"; a deeper "contact.phone"
        // becomes "customer.contact.phone".
        children.forEach(c -> prefixId(c, refField.getKey()));
        info.getOption().put("children", children);
    }

    private static void prefixId(ShowColumnInfo column, String parentKey) {
        // Recurses through every descendant found under "children": group members, attachment
        // details and nested references.
        column.setId(parentKey + "." + column.getId());
        Object children = column.getOption().get("children");
        if (children instanceof List) {
            ((List<ShowColumnInfo>) children).forEach(c -> prefixId(c, parentKey));
        }
    }

    /**
     * 下拉字段的选项，来自字段的 Items：[{"value":..,"name":..}]
     */
    private static List<ValueMapItem> getValueItems(Field<?> field) {
        // Items is read as a list of maps; when absent, the combo has no values.
        List<Map<String, Object>> items = (List<Map<String, Object>>) field.getAttributes().get("Items");
        if (items == null) {
            return new ArrayList<>();
        }
        // String.valueOf turns a missing value or name into the text "null".
        return items.stream().map(i -> new ValueMapItem(String.valueOf(i.get("value")), new LocaleString(String.valueOf(i.get("name")))))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    private static List<ShowColumnInfo> getAttachmentDetails(Field<?> field) {
        // Ids are the field key plus the property, for example "file.name", "file.size" and
        // "file.url"; size is the only number column.
        List<ShowColumnInfo> details = new ArrayList<>(3);
        details.add(detail(field, "name", ResManager.loadKDString("文件名", "FieldTreeBuilder_0", "bos-nocode-formplugin"), "text"));
        details.add(detail(field, "size", ResManager.loadKDString("大小", "FieldTreeBuilder_1", "bos-nocode-formplugin"), "number"));
        details.add(detail(field, "url", ResManager.loadKDString("地址", "FieldTreeBuilder_2", "bos-nocode-formplugin"), "text"));
        return details;
    }

    private static ShowColumnInfo detail(Field<?> field, String prop, String caption, String type) {
        ShowColumnInfo info = new ShowColumnInfo();
        info.setId(field.getKey() + "." + prop);
        info.setCaption(caption);
        info.setType(type);
        // Caption comes from the type alone, for example "[数字]" for number.
        info.setTypeCaption(NcEntityTypeUtil.getDataTypeCaption(type, info.getOption()));
        return info;
    }
}
