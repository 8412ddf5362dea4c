/*
 * Base converter for automatic micro-service workflow nodes. Before save it fills the node's
 * AutoService target, then clears and regenerates the in-params and out-params through two
 * abstract generators that subclasses implement. After load, and when a fixup is requested, it
 * rebuilds the out-params if some of them have combo, refbill, user or org types. Shared helpers
 * build a multi-row query result param, primary-key and hidden id params, and rewrite variable
 * expressions so that reference-type variables resolve to their id.
 */
package kd.bos.nocode.wf.designer.convert.node;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.nodes.IHasFormId;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.AutoService;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.InParam;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.NoCodeWfNodeAutoMicroSrv;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.OutParam;
import kd.bos.nocode.ext.util.WfFieldTypeUtils;
import kd.bos.nocode.utils.FieldTreeBuilder;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.ShowColumnInfo;
import kd.bos.nocode.wf.NoCodeWfService;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;

import org.jetbrains.annotations.NotNull;

/**
 * 自动微服务节点转换的基类，负责生成AutoService及输入、输出参数
 */
public abstract class WfModelAutoMicroServiceConvert<T extends NoCodeWfNodeAutoMicroSrv> extends AbstractWfModelNodeConvert<T> {
    private static final Log log = LogFactory.getLog(WfModelAutoMicroServiceConvert.class);

    public WfModelAutoMicroServiceConvert(WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        super(ctx, ncMetaData);
    }

    /**
     * 执行修复输出参数
     */
    @Override
    public void onFixupOutParams(T node) {
        // The rebuild passes the node as both the current and the old node, so the generator reads
        // only the node's current state.
        if (needFixupOutParams(node)) {
            node.getOutParams().clear();
            genOutParams(node, node);
        }
    }

    /**
     * 检查是否需要修复输出参数
     * 判断规则：
     * 1. 存在下拉框、基础资料、人员、组织等数据类型
     * 2. 没有显示属性
     */
    protected boolean needFixupOutParams(T node) {
        // An empty out-param list is never rebuilt, so nothing is regenerated for a node that has
        // no out-params.
        if (node.getOutParams().isEmpty()) {
            return false;
        }
        // A param counts only if it has a type and an empty option map, meaning no display
        // settings such as displayProp. Any type beginning with "combo" matches, while refbill,
        // user and org must match exactly, ignoring case.
        final boolean isSomeParamType = node.getOutParams().stream().anyMatch(o -> o.getType() != null
                && o.getOption().isEmpty()
                && (o.getType().startsWith("combo")
                || o.getType().equalsIgnoreCase("refbill")
                || o.getType().equalsIgnoreCase("user")
                || o.getType().equalsIgnoreCase("org")
        ));
        if (!isSomeParamType) {
            return false;
        }
        return true;
    }

    /**
     * 加载后要重置参数
     */
    @Override
    public void onAfterLoad(T node) {
        super.onAfterLoad(node);
        // 处理输出参数，某些类型下拉、基础、....
        fixupOutParams(node);
    }


    protected void fixupOutParams(T node) {
        // This check is looser than needFixupOutParams: it ignores the option map and the user and
        // org types. Any combo-prefixed or refbill param triggers a full rebuild even when it
        // already has options, and null entries are skipped.
        if (!node.getOutParams().isEmpty()) {
            final boolean needFixup = node.getOutParams().stream().anyMatch(p -> {
                // anyMatch stops at the first matching param, so params after it are not logged.
                log.debug("p: {}", SerializationUtils.toJsonString(p));
                return Objects.nonNull(p) && Objects.nonNull(p.getType()) && (p.getType().startsWith("combo") || "refbill".equalsIgnoreCase(p.getType()));
            });
            if (needFixup) {
                node.getOutParams().clear();
                genOutParams(node, node);
            }
        }
    }

    @Override
    public void onBeforeSave(T node, T oldNode) {
        super.onBeforeSave(node, oldNode);
        // AutoService信息
        genAutoService(node, oldNode);
        // 生成inParams
        node.getInParams().clear();
        genInParams(node, oldNode);
        // 生成outParams
        node.getOutParams().clear();
        genOutParams(node, oldNode);
    }

    /**
     * Only the cloud, app and service name are set here, and they are overwritten on every save;
     * the method name is left to subclasses.
     */
    protected void genAutoService(T node, T oldNode) {
        AutoService autoService = node.getAutoService();
        autoService.setCloudId("bos");
        autoService.setAppId("nocode");
        autoService.setServiceName(NoCodeWfService.class.getSimpleName());
    }

    /**
     * Implementations append to node.getInParams(), which onBeforeSave has already cleared.
     */
    protected abstract void genInParams(T node, T oldNode);

    protected abstract void genOutParams(T node, T oldNode);

    /**
     * Params are added only when the target form id is non-empty. In that case two go in: the
     * dataset param "QueryDataSet", then a hidden id param "QueryDataSet_id" with multiPk true. If
     * the form id is empty, the list is left untouched.
     */
    protected void genMultiQueryDataOutParam(List<OutParam> outParams, String title, IHasFormId hasFormIdNode) {
        OutParam outParamQueryDataSet = new OutParam();
        outParamQueryDataSet.setName(title);
        outParamQueryDataSet.setNumber("QueryDataSet");
        outParamQueryDataSet.setType(getMultiQueryDataVarType(hasFormIdNode));
        String formId = hasFormIdNode.getTargetFormId();
        if (StringUtils.isNotEmpty(formId)) {
            // 添加显示字段
            FieldTreeBuilder fieldTreeBuilder = new FieldTreeBuilder(formId);
            List<ShowColumnInfo> showColumnInfos = fieldTreeBuilder.withoutFieldTypes(FieldTreeBuilder.FieldType.NoCodeRichTextField
                    , FieldTreeBuilder.FieldType.NoCodeGraphicDisplayField
                    , FieldTreeBuilder.FieldType.NoCodeAttachmentUploadField
                    , FieldTreeBuilder.FieldType.NoCodeImageUploadField
                    , FieldTreeBuilder.FieldType.NoCodeBillNoField
                    , FieldTreeBuilder.FieldType.EntryField).build();
            // displayProp keeps the first five ids left after rich text, graphic, attachment,
            // image, bill number and entry fields are excluded. For example, fields a,b,c,d,e,f
            // give "a,b,c,d,e".
            String displayProps = showColumnInfos.stream().limit(5).map(ShowColumnInfo::getId).collect(Collectors.joining(","));
            outParamQueryDataSet.getOption().put("displayProp", displayProps);
            outParams.add(outParamQueryDataSet);

            outParams.add(addRefBillIdOutParam(outParamQueryDataSet, Boolean.TRUE));
        }
    }

    @NotNull
    private static String getMultiQueryDataVarType(IHasFormId hasFormIdNode) {
        String resultVarType = "refbill";
        if (Objects.equals(hasFormIdNode.getTargetFormId(), "bos_user")) {
            resultVarType = "user";
        } else if (Objects.equals(hasFormIdNode.getTargetFormId(), "bos_adminorg")) {
            resultVarType = "org";
        }
        return resultVarType;
    }

    /**
     * Returns null, and adds nothing, when the form id is blank or has no main entity type.
     * Otherwise it appends a "pk" param named after the primary key, with ownerFormId recorded in
     * its options, and returns it.
     */
    protected OutParam addPkIdOutParam(List<OutParam> outParams, String formId) {
        if (StringUtils.isBlank(formId)) {
            return null;
        }
        BillEntityType dt = NcEntityTypeUtil.getMainEntityType(formId);
        if (dt != null) {
            OutParam pkIdOutParam = new OutParam();
            ISimpleProperty primaryKey = dt.getPrimaryKey();
            pkIdOutParam.setNumber(primaryKey.getName());
            // If the key has no display name, a localized fallback label is used.
            pkIdOutParam.setName(primaryKey.getDisplayName() == null ? ResManager.loadKDString("内码", "WfModelAutoMicroServiceConvert_0", "bos-nocode-formplugin", new Object[0]) : primaryKey.getDisplayName().toString());
            pkIdOutParam.setType("pk");
            pkIdOutParam.getOption().put("ownerFormId", formId);
            outParams.add(pkIdOutParam);
            return pkIdOutParam;
        }
        return null;
    }

    protected boolean isRefBill(String dataType) {
        return WfFieldTypeUtils.isRefBill(dataType);
    }

    /**
     * The param is returned but not added to any list, so the caller adds it. For example, number
     * "QueryDataSet" gives "QueryDataSet_id", hidden through the visible=false option.
     */
    protected OutParam addRefBillIdOutParam(OutParam outParam, boolean isMulti) {
        OutParam refId = new OutParam();
        refId.setNumber(outParam.getNumber() + "_id");
        refId.setName("visible");
        refId.setType("pk");
        refId.getOption().put("visible", false);
        refId.getOption().put("multiPk", isMulti);
        return refId;
    }

    /**
     * Only the part before the first "@@" is rewritten; the rest is joined back unchanged. A blank
     * expression or data type, or any type other than a reference type or text, returns the input
     * as is.
     */
    protected String prepareExrpess(String expression, String dataType) {
        if (StringUtils.isBlank(expression) || StringUtils.isBlank(dataType)) {
            return expression;
        }
        String[] split = expression.split("@@");
        String realExpression = split[0].trim();
        if (isRefBill(dataType)) {
            if (WfConsts.varModelPattern.matcher(realExpression).find() && !WfConsts.varModelWithIdPattern.matcher(realExpression).find()) {
                // The lazy match ends at the first closing brace, so each variable is handled on
                // its own. For example, "${model.customer}" becomes "${model.customer.id}".
                realExpression = realExpression.replaceAll("(\\$\\{model\\..+?)(\\})", "$1.id$2");
            }
            // Proc variables are skipped if they match the assignee pattern or already carry an
            // id. Otherwise "_id" goes before the brace, so "${proc.x}" becomes "${proc.x_id}".
            if (WfConsts.varProcPattern.matcher(realExpression).find()
                    && !WfConsts.varProcPattern_ASSIGNEE.matcher(realExpression).find()
                    && !WfConsts.varProcWithIdPattern.matcher(realExpression).find()) {
                realExpression = realExpression.replaceAll("(\\$\\{proc\\..+?)(\\})", "$1_id$2");
            }
            split[0] = realExpression;
            expression = String.join("@@", split);
        } else if ("text".equalsIgnoreCase(dataType)) {
            if (WfConsts.VAR_DISP_PATTERN.matcher(realExpression).find() && !WfConsts.VAR_DISP_PATTERN_WITH_USESTRFORMAT.matcher(realExpression).find()) {
                // Adds the format flag before the first closing parenthesis. For example,
                // "disp(v)" becomes "disp(v,'#useStrFormat')".
                realExpression = realExpression.replaceAll("(disp\\(.+?)(\\))", "$1,'#useStrFormat'$2");
                split[0] = realExpression;
            }
            // 处理字符串拼接{proc.customerauto.bos_procuser.number}+"__"+{proc.customerauto.bos_procuser.nomber}
            if (realExpression.indexOf("+") != -1 && realExpression.indexOf("\"") != -1 && WfConsts.varProcPattern.matcher(realExpression).find()) {
                // Pieces split on "+" that are not quoted and contain a proc variable get wrapped
                // in double quotes. A piece P becomes "P", so the concatenation joins literal
                // strings.
                String[] split1 = realExpression.split("\\+");
                for (int i = 0; i < split1.length; i++) {
                    String proc = split1[i];
                    if (!proc.trim().startsWith("\"") && !proc.trim().startsWith("'") && WfConsts.varProcPattern.matcher(split1[i]).find()) {
                        split1[i] = "\"" + proc + "\"";
                    }
                }
                split[0] = String.join("+", split1);
            }
            expression = String.join("@@", split);
        }
        return expression;
    }

    /**
     * Both values are placeholder expressions on execution fields, "${execution.entityNumber}" and
     * "${execution.businessKey}", not literal values.
     */
    protected void addEntityNumberAndBusinessKeyParam(List<InParam> params) {
        // entityNumber & businessKey
        InParam entityNumberParam = new InParam();
        entityNumberParam.setNumber("entityNumber");
        entityNumberParam.setValue(String.format("${execution.%s}", "entityNumber"));
        params.add(entityNumberParam);
        InParam businessKeyParam = new InParam();
        businessKeyParam.setNumber("businessKey");
        businessKeyParam.setValue(String.format("${execution.%s}", "businessKey"));
        params.add(businessKeyParam);
    }
}
