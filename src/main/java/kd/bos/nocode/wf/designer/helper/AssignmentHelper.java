/*
 * Works out the data type and options of the target that a workflow setting assigns to, for
 * new-record, update and calculation settings. The target is found in one of three ways: by an out
 * param of the node matched by number, by a field of the triggering form looked up through the
 * start node's form columns, or by an out param of an auto micro-service node named by a
 * ${proc.node.item} variable. All matching ignores case, and null means no target was found.
 */
package kd.bos.nocode.wf.designer.helper;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaHelper;
import kd.bos.nocode.ext.metadata.wf.info.CalcSettingItem;
import kd.bos.nocode.ext.metadata.wf.info.NewSettingItem;
import kd.bos.nocode.ext.metadata.wf.info.UpdateSettingItem;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeNewBill;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeStart;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.AssignmentInfo;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.NoCodeWfNodeAutoMicroSrv;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.OutParam;
import kd.bos.nocode.utils.ShowColumnInfo;

/**
 * 赋值对象的数据类型和选项
 */
public class AssignmentHelper {

    /**
     * A field of the triggering form, e.g. ${model.amount}.
     */
    private static final Pattern MODEL_FIELD = Pattern.compile("^\\$\\{model\\.([^{}.]+)\\}$");
    /**
     * An item of a node's execution result, e.g. ${proc.Proc1.amount}.
     */
    private static final Pattern NODE_RESULT_ITEM = Pattern.compile("^\\$\\{proc\\.([^{}.]+)\\.([^{}.]+)\\}$");

    /**
     * Throws so that the class cannot be instantiated.
     */
    private AssignmentHelper() {
        throw new IllegalStateException("AssignmentHelper class");
    }

    /**
     * The field of the new record, by the out param of the same number; null when there is none.
     */
    public static AssignmentInfo getAssignmentFieldInfoByNewBill(NoCodeWfNodeNewBill node, NewSettingItem setting) {
        return getByOutParam(node.getOutParams(), setting.getAssignment());
    }

    public static AssignmentInfo getAssignmentFieldInfoByUpdateBill(UpdateSettingItem setting, NoCodeWfMetaData ncMetaData) {
        return getByVariable(setting.getAssignment(), ncMetaData);
    }

    /**
     * The variable assigned, or, when a custom variable is defined, its type.
     */
    public static AssignmentInfo getAssignmentFieldInfoByCalc(CalcSettingItem setting, NoCodeWfMetaData ncMetaData) {
        // A setting that updates the model assigns to an existing variable; otherwise the result
        // is built from the custom variable type code.
        if (setting.isUpdateModel()) {
            return getByVariable(setting.getAssignment(), ncMetaData);
        }
        WfConsts.CustomVarTypeEnum varType = WfConsts.CustomVarTypeEnum.getByCode(setting.getCustomVarType());
        // An unknown code gives null, and a known code gives its code with an empty option map.
        return varType == null ? null : new AssignmentInfo(varType.getCode(), new HashMap<>());
    }

    /**
     * The field of the triggering form or the item of a node's execution result the variable names;
     * null for another variable.
     */
    private static AssignmentInfo getByVariable(String var, NoCodeWfMetaData ncMetaData) {
        if (StringUtils.isBlank(var)) {
            return null;
        }
        // For ${model.amount}, group 1 is "amount". Dots or braces inside the name prevent a
        // match, so ${model.a.b} matches neither pattern and yields null.
        Matcher modelField = MODEL_FIELD.matcher(var);
        NoCodeWfNodeStart startNode = NoCodeWfMetaHelper.getStartNode(ncMetaData);
        // Without a start node, a model variable falls through to the result-item pattern, which
        // needs the "proc." prefix, so the result is null.
        if (modelField.matches() && startNode != null) {
            // The list includes the primary key column "id", so ${model.id} resolves to type "pk".
            for (ShowColumnInfo column : VariableHelper.getShowColumnsIncludePk(startNode.getTargetFormId())) {
                if (column.getId().equalsIgnoreCase(modelField.group(1))) {
                    return new AssignmentInfo(column.getType(), column.getOption());
                }
            }
            return null;
        }
        Matcher resultItem = NODE_RESULT_ITEM.matcher(var);
        if (!resultItem.matches()) {
            return null;
        }
        // For ${proc.Proc1.amount}, the first auto micro-service node whose id is Proc1 is
        // searched for the out param "amount". Nodes of any other type are never searched.
        return ncMetaData.getNodes().stream()
                .filter(n -> n instanceof NoCodeWfNodeAutoMicroSrv && resultItem.group(1).equalsIgnoreCase(n.getId()))
                .findFirst().map(n -> getByOutParam(((NoCodeWfNodeAutoMicroSrv) n).getOutParams(), resultItem.group(2)))
                .orElse(null);
    }

    private static AssignmentInfo getByOutParam(List<OutParam> outParams, String number) {
        // Out params without a number are skipped, and a null number matches nothing, giving null.
        return outParams.stream().filter(p -> p.getNumber() != null && p.getNumber().equalsIgnoreCase(number)).findFirst()
                .map(p -> new AssignmentInfo(p.getType(), p.getOption())).orElse(null);
    }
}
