/*
 * Converts custom JSON nodes into micro-service calls to the parseCustomJson method. On save, the
 * base class sets the service target and this class adds the method name. It builds one in-param
 * group holding the serialized row tree with proc variables rewritten, the extracted JSON
 * variables, and the entity number and business key placeholders. It also builds a single text
 * out-param, CustomJson. A new version is needed whenever the node's source data serializes
 * differently from the old node's.
 */
package kd.bos.nocode.wf.designer.convert.node;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.info.CustomJsonRow;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeCustomJson;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.AutoService;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.InParam;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.InParams;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.OutParam;
import kd.bos.nocode.utils.JsonVarHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class WfModelCustomJsonConvert extends WfModelAutoMicroServiceConvert<NoCodeWfNodeCustomJson> {

    public WfModelCustomJsonConvert(WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        super(ctx, ncMetaData);
    }

    @Override
    protected boolean convertTo_disp(NoCodeWfNodeCustomJson node, NoCodeWfNodeCustomJson disp) {
        return true;
    }

    @Override
    protected boolean isNeedPublishNewVersion(NoCodeWfNodeCustomJson node, NoCodeWfNodeCustomJson oldNode) {
        // If either node is missing, a publish is always forced.
        if (oldNode == null || node == null) {
            return true;
        }
        // Nodes are compared by their JSON strings, so any serialized difference counts as a
        // change.
        String s1 = SerializationUtils.toJsonString(node.getSourceData());
        String s2 = SerializationUtils.toJsonString(oldNode.getSourceData());
        return !Objects.equals(s1, s2);
    }

    @Override
    protected NoCodeWfNodeCustomJson convertTo_CreateNode() {
        return new NoCodeWfNodeCustomJson();
    }

    @Override
    protected void genInParams(NoCodeWfNodeCustomJson node, NoCodeWfNodeCustomJson oldNode) {
        List<InParams> result = node.getInParams();
        InParams inParams = new InParams();
        List<InParam> params = new ArrayList<>(10);
        inParams.setParams(params);
        // The group is added to the node before it is filled; the params list added below is the
        // same object the group holds.
        result.add(inParams);
        // sourceData
        InParam sourceDataParam = new InParam();
        sourceDataParam.setNumber("sourceData");

        List<CustomJsonRow> rowList = node.getCustomJsonRowList();
        // 转jsonStr前替换值类型为变量的key
        this.saveValueVarKeyToConfig(rowList);
        String sourceDataStr = SerializationUtils.toJsonString(rowList);
        // Both params come from the same string: this one holds it with proc variables turned into
        // JSON variables, the next holds the variables extracted from it.
        sourceDataParam.setValue(JsonVarHelper.replaceProcVar2JsonVar(sourceDataStr));
        params.add(sourceDataParam);
        InParam sourceDataJsonVarParam = new InParam();
        sourceDataJsonVarParam.setNumber("sourceDataJsonVar");
        sourceDataJsonVarParam.setValue(JsonVarHelper.extractJsonVar(sourceDataStr));
        params.add(sourceDataJsonVarParam);
        // entityNumber & businessKey
        this.addEntityNumberAndBusinessKeyParam(params);
    }

    // 替换掉花括号里的proc为varKey
    private void saveValueVarKeyToConfig(List<CustomJsonRow> rowList) {
        // Walks the tree depth-first. Only rows whose value type is "var" get their parentKey and
        // valueVarKey rewritten; valueVarKey is taken from the value itself.
        for (CustomJsonRow customJsonRow : rowList) {
            if (CustomJsonRow.ValueTypeEnum.var.toString().equals(customJsonRow.getValue().getType())) {
                String parentKey = customJsonRow.getValue().getConfig().getParentKey();
                customJsonRow.getValue().getConfig().setParentKey(replaceProcVariableIdentifier(parentKey));
                String valueVarKey = customJsonRow.getValue().getValue();
                customJsonRow.getValue().getConfig().setValueVarKey(replaceProcVariableIdentifier(valueVarKey));
            }
            // 遍历子集
            if (CollectionUtils.isNotEmpty(customJsonRow.getChildren())) {
                this.saveValueVarKeyToConfig(customJsonRow.getChildren());
            }
        }
    }

    private static String replaceProcVariableIdentifier(String varKey) {
        // A blank key becomes "", never null. Every "${proc." occurrence is replaced, so
        // "${proc.a}" becomes "${varKey.a}".
        return StringUtils.isBlank(varKey) ? "" : varKey.replace("${proc.", "${varKey.");
    }

    @Override
    protected void genOutParams(NoCodeWfNodeCustomJson node, NoCodeWfNodeCustomJson oldNode) {
        List<OutParam> outParams = node.getOutParams();
        // result
        OutParam customJsonParam = new OutParam();
        customJsonParam.setName(WfConsts.getCustomJsonName());
        customJsonParam.setNumber("CustomJson");
        customJsonParam.setType("text");
        outParams.add(customJsonParam);
    }

    @Override
    public void onBeforeSave(NoCodeWfNodeCustomJson node, NoCodeWfNodeCustomJson oldNode) {
        super.onBeforeSave(node, oldNode);
    }

    @Override
    protected void genAutoService(NoCodeWfNodeCustomJson node, NoCodeWfNodeCustomJson oldNode) {
        super.genAutoService(node, oldNode);
        // methodName
        AutoService autoService = node.getAutoService();
        autoService.setMethodName(WfConsts.AutoServiceMethod.parseCustomJson.toString());
    }
}
