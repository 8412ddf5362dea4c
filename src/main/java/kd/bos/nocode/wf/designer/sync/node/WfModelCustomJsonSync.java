/*
 * Validates a custom JSON construction node and publishes its output variables. genErrors requires
 * a name, then walks the row tree depth-first, checking the value of every var or expression row
 * for variable references that no longer resolve. The error arrays of all failing rows are
 * collected into one msg map keyed by row id and reported as a single sourceData entry. genVars
 * adds one variable per non-empty macro item, with the option taken from the matching out param.
 */
package kd.bos.nocode.wf.designer.sync.node;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.info.CustomJsonRow;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeCustomJson;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.OutParam;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.wf.designer.helper.VariableHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.workflow.api.model.MacroItem;
import kd.bos.workflow.api.model.NodeMacro;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * @Description 自定义JSON构造
 */
public class WfModelCustomJsonSync extends AbstractWfModelSyncWithMacro<NoCodeWfNodeCustomJson> {
    public WfModelCustomJsonSync(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData,
                                 NoCodeWfMetaData oldNcMetaData) {
        super(ctx, syncArgs, ncMetaData, oldNcMetaData);
    }

    @Override
    protected void genErrors(NoCodeWfNodeCustomJson node, JSONArray errors) {
        //1.节点名称为必填属性
        if (StringUtils.isBlank(node.getName())) {
            addRequiredErr("name", ResManager.loadKDString("名称", "WfModelCustomJsonSync_0", "bos-nocode-formplugin"), errors);
        }
        //2.进行jsonData的表达式校验
        addSourceDataErr(node.getCustomJsonRowList(), errors, node);
    }

    private void addSourceDataErr(List<CustomJsonRow> customJsonRowList, JSONArray errors, NoCodeWfNodeCustomJson node) {
        // One msg map is shared through the whole recursive walk, so errors from all nesting
        // levels end up side by side.
        JSONObject msg = new JSONObject();
        genSourceDataErrorList(customJsonRowList, node, msg);

        // When no row failed, no sourceData entry is added at all.
        if (MapUtils.isEmpty(msg)) {
            return;
        }
        JSONObject sourceDataError = new JSONObject();
        sourceDataError.put("type", "error");
        sourceDataError.put("msg", msg);
        sourceDataError.put("prop", "sourceData");
        errors.add(sourceDataError);
    }

    private void genSourceDataErrorList(List<CustomJsonRow> customJsonRowList, NoCodeWfNodeCustomJson node, JSONObject msg) {
        // Each row is checked before its children, and rows are keyed by id, so a later row with
        // the same id replaces an earlier entry.
        for (CustomJsonRow customJsonRow : customJsonRowList) {
            JSONArray errs = new JSONArray();
            genSourceDataErrorSingle(customJsonRow, errs, node);

            // Only rows with at least one error appear in msg.
            if (CollectionUtils.isNotEmpty(errs)) {
                msg.put(customJsonRow.getId(), errs);
            }

            if (CollectionUtils.isNotEmpty(customJsonRow.getChildren())) {
                genSourceDataErrorList(customJsonRow.getChildren(), node, msg);
            }
        }
    }

    private void genSourceDataErrorSingle(CustomJsonRow customJsonRow, JSONArray errs, NoCodeWfNodeCustomJson node) {
        String valueType = customJsonRow.getValue().getType();
        // Rows of other value types are not checked.
        if (CustomJsonRow.ValueTypeEnum.var.toString().equals(valueType) ||
            CustomJsonRow.ValueTypeEnum.expression.toString().equals(valueType)) {
            String value = customJsonRow.getValue().getValue();
            // 检测失效的变量引用
            Matcher mField = WfConsts.varPattern.matcher(value);
            // Every match of varPattern is looked up separately, so a value with two broken
            // references gets two errors for that row.
            while (mField.find()) {
                String varStr = mField.group();
                JSONObject variable = VariableHelper.findVariable(node.getId(), varStr, ctx.getVariables(), ncMetaData, ctx);
                // A null or empty lookup result means the reference no longer resolves to a
                // variable visible to this node.
                if (variable == null || variable.isEmpty()) {
                    JSONObject err = new JSONObject();
                    err.put("type", "error");
                    err.put("msg", ResManager.loadKDString("字段引用失效", "WfModelCustomJsonSync_1", "bos-nocode-formplugin"));
                    err.put("prop", "value");
                    errs.add(err);
                }
            }
        }
    }

    @Override
    protected void genVars(NoCodeWfNodeCustomJson node, JSONArray fieldVars) {
        super.genVars(node, fieldVars);
        NodeMacro macro = getMacroByNode(node);
        // With no macro, only the variables from the base call are added.
        if (Objects.isNull(macro)) {
            return;
        }
        List<MacroItem> items = macro.getItems();

        for (MacroItem item : items) {
            if (isEmptyMacroItem(item)) {
                continue;
            }

            // The out param is matched by number, ignoring case, and the first one with a non-null
            // option wins; with no match the option is an empty map.
            Map<String, Object> option = node.getOutParams().stream()
                .filter(p -> p.getNumber().equalsIgnoreCase(item.getNumber()))
                .map(OutParam::getOption)
                .filter(Objects::nonNull)
                .findFirst()
                .orElseGet(HashMap::new);
            String value = String.format("${proc.%s.%s}", macro.getNumber(), item.getNumber());
            String dataTypeCaption = NcEntityTypeUtil.getDataTypeCaption(item.getDataType(), option);
            // Unlike the calculation node, no child fields are expanded here; each item yields
            // exactly one variable.
            addVar(NcEntityTypeUtil.getDataTitle(dataTypeCaption, item.getName()), value, item.getDataType(), option, fieldVars, node);
        }
    }

}
