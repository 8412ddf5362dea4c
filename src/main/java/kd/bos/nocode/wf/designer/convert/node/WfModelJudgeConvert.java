/*
 * Converts condition nodes. On save, the filter items are copied and each variable in them is
 * tagged with its field type. Reference-type variables and values compared with pk fields get an
 * id suffix, and the result is serialized into the node's expression; an empty filter clears the
 * expression. A new version must be published when the filter JSON changes or either node is
 * missing. Variable types come from VariableHelper lookups against the context variables and the
 * metadata.
 */
package kd.bos.nocode.wf.designer.convert.node;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.info.FilterItem;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeJudge;
import kd.bos.nocode.ext.util.WfFieldTypeUtils;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.WfUtils;
import kd.bos.nocode.wf.designer.helper.VariableHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 条件转换
 */
public class WfModelJudgeConvert extends AbstractWfModelNodeConvert<NoCodeWfNodeJudge> {
    private static final Log log = LogFactory.getLog(WfModelJudgeConvert.class);


    public WfModelJudgeConvert(WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        super(ctx, ncMetaData);
    }

    @Override
    protected NoCodeWfNodeJudge convertTo_CreateNode() {
        return new NoCodeWfNodeJudge();
    }

    @Override
    protected boolean convertTo_disp(NoCodeWfNodeJudge node, NoCodeWfNodeJudge disp) {
        List<FilterItem> filter = node.getFilter();
        if (!filter.isEmpty()) {}
        return true;
    }

    @Override
    protected boolean isNeedPublishNewVersion(NoCodeWfNodeJudge node, NoCodeWfNodeJudge oldNode) {
        if (oldNode == null || node == null) {
            return true;
        }
        String newFilter = SerializationUtils.toJsonString(node.getFilter());
        String oldFilter = SerializationUtils.toJsonString(oldNode.getFilter());
        return !StringUtils.equals(newFilter, oldFilter);
    }

    @Override
    public void onBeforeSave(NoCodeWfNodeJudge node, NoCodeWfNodeJudge oldNode) {
        super.onBeforeSave(node, oldNode);
        List<FilterItem> filter = node.getFilter();
        if (CollectionUtils.isNotEmpty(filter)) {
            // Works on copies so that the type and id changes reach only the expression, not the
            // node's stored filter.
            List<FilterItem> filterCopy = filter.stream().map(e -> new FilterItem(e)).collect(Collectors.toList());
            attachFieldType(filterCopy, node);
            String filterStr = SerializationUtils.toJsonString(filterCopy);
            // 不是紧跟在$后的左花括号替换为%%(
            filterStr = filterStr.replaceAll("(?<!\\$)\\{", "%%(");
            node.setExpression(filterStr);
        } else {
            node.setExpression("");
        }
    }

    /**
     * 添加fieldType属性
     * 如果有basis，拼接相应字段，值中有${proc....}这类变量的，也要拼id
     */
    private void attachFieldType(List<FilterItem> filter, NoCodeWfNodeJudge node) {
        if (filter.isEmpty()) return;
        for (FilterItem filterItem : filter) {

            String fieldName = filterItem.getFieldName();
            if (StringUtils.isEmpty(fieldName)) {
                continue;
            }

            Matcher fieldNameMatcher = WfConsts.varPattern.matcher(fieldName);
            // If the field name holds several variables, the last one's type is kept. appendId
            // runs on the whole field name once for each reference-type variable.
            while (fieldNameMatcher.find()) {
                String varStr = fieldNameMatcher.group();
                String varType = getVarType(varStr, node.getId());
                filterItem.setFieldType(varType);
                if (NcEntityTypeUtil.isRefBill(varType)) {
                    filterItem.setFieldName(WfUtils.appendId(filterItem.getFieldName()));
                }
            }
            // The value is handled after the field type is set, so a pk field type found in the
            // field name decides whether the value's variables get an id.
            String rightValue = filterItem.getValue();
            if (StringUtils.isEmpty(rightValue)) {
                continue;
            }
            Matcher rightValueMatcher = WfConsts.varPattern.matcher(rightValue);
            while (rightValueMatcher.find()) {
                String varStr = rightValueMatcher.group();
                String varType = getVarType(varStr, node.getId());
                if (NcEntityTypeUtil.isRefBill(varType) || WfFieldTypeUtils.isPk(filterItem.getFieldType())) {
                    String appendedId = WfUtils.appendId(varStr);
                    // replace rewrites every occurrence of that variable text in the value.
                    rightValue = rightValue.replace(varStr, appendedId);
                }
            }
            filterItem.setValue(rightValue);
        }
    }

    private String getVarType(String varStr, String nodeId) {
        JSONObject variable = VariableHelper.findVariable(nodeId, varStr, ctx.getVariables(), ncMetaData, ctx);
        // If no variable is found, "" is returned and logged at info level.
        if (null == variable || variable.isEmpty()) {
            log.info("variable is empty");
            return "";
        }
        return VariableHelper.getVarType(variable);
    }
}
