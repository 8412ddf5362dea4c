/*
 * Validates a workflow notification node; its variables are exactly those the base class
 * generates. genErrors requires a name, receiver and content. It resolves the receiver through
 * ParticipantHelper and writes the result back onto the node, then reports invalid participants,
 * or variable-referenced recipients whose type is not user. The content is checked by two
 * ExpressDesignMetaHelper calls, one for model references and one for process references, and each
 * non-blank result becomes an error on the content field.
 */
package kd.bos.nocode.wf.designer.sync.node;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.info.ParticipantInfo;
import kd.bos.nocode.ext.metadata.wf.info.ParticipantItem;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeNotify;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.wf.designer.helper.ExpressDesignMetaHelper;
import kd.bos.nocode.wf.designer.helper.ParticipantHelper;
import kd.bos.nocode.wf.designer.helper.VariableHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.orm.util.CollectionUtils;

public class WfModelNotifySync extends AbstractWfModelSyncWithMacro<NoCodeWfNodeNotify> {
    public static final String ERROR = "error";
    /**
     * Field key under which content errors are reported.
     */
    public static final String CONTENT = "content";

    public WfModelNotifySync(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData, NoCodeWfMetaData oldNcMetaData) {
        super(ctx, syncArgs, ncMetaData, oldNcMetaData);
    }


    @Override
    protected void genVars(NoCodeWfNodeNotify node, JSONArray fieldVars) {
        // No node-specific variables are added beyond the base class ones.
        super.genVars(node, fieldVars);
    }

    @Override
    protected void genErrors(NoCodeWfNodeNotify node, JSONArray errors) {
        if (StringUtils.isBlank(node.getName())) {
            addRequiredErr("name", ResManager.loadKDString("名称", "WfModelNotifySync_0", "bos-nocode-formplugin"), errors);
        }
        // The resolution below still runs when the receiver is blank.
        if (StringUtils.isBlank(node.getReceiver())) {
            addRequiredErr("receiver", ResManager.loadKDString("通知对象", "WfModelNotifySync_1", "bos-nocode-formplugin"), errors);
        }
        ParticipantInfo participantInfo = ParticipantHelper.getParticipantInfo(node, node.getReceiver(), ctx, ncMetaData);
        // Validation has the side effect of storing the resolved participant info on the node.
        node.setReceiver(participantInfo);
        if (CollectionUtils.isEmpty(participantInfo.getSourceData())) {
            addRequiredErr("receiver", ResManager.loadKDString("通知对象", "WfModelNotifySync_1", "bos-nocode-formplugin"), errors);
        } else {
            List<ParticipantItem> sourceData = participantInfo.getSourceData();
            // A single invalid item adds one error and skips the type check of referenced
            // variables.
            if (sourceData.stream().anyMatch(e -> !e.isValid())) {
                addErr(ERROR, ResManager.loadKDString("存在失效的通知对象", "WfModelNotifySync_2", "bos-nocode-formplugin"), "receiver", errors);
            } else {
                //通过变量引用的通知对象，只能是人员类型
                String[] person = participantInfo.getPerson();
                // Only entries starting with ${ are checked. An entry whose variable cannot be
                // found adds nothing, while each one whose type is not user adds its own error, so
                // several errors can be added.
                Arrays.stream(person).forEach(userId -> {
                    if (StringUtils.isNotBlank(userId) && userId.startsWith("${")) {
                        JSONObject variable = VariableHelper.findVariable(node.getId(), userId, ctx.getVariables(), ncMetaData, ctx);
                        if (null != variable) {
                            String varType = VariableHelper.getVarType(variable);
                            if (!"user".equalsIgnoreCase(varType)) {
                                addErr(ERROR, ResManager.loadKDString("通知对象只能关联人员类型", "WfModelNotifySync_3", "bos-nocode-formplugin"), "receiver", errors);
                            }
                        }
                    }
                });

            }
        }

        if (StringUtils.isBlank(node.getContent())) {
            addRequiredErr(CONTENT, ResManager.loadKDString("消息内容", "WfModelNotifySync_4", "bos-nocode-formplugin"), errors);
        } else {
            // The model and process checks run independently, so blank content is the only case
            // where neither runs.
            String sErrorRefMode = checkContextRefModel(node);
            if (StringUtils.isNotBlank(sErrorRefMode)){
                addErr(ERROR, sErrorRefMode, CONTENT, errors);
            }
            String sErrorRefProc = checkContextRefProc(node);
            if (StringUtils.isNotBlank(sErrorRefProc)){
                addErr(ERROR, sErrorRefProc, CONTENT, errors);
            }
        }
    }

    protected String checkContextRefModel(NoCodeWfNodeNotify node) {
        // Returns an error message, or a blank string when the content's model references pass;
        // the inherited variables field supplies the known variables.
        return ExpressDesignMetaHelper.checkExpressionRefModel(node.getContent(), node.getId(), variables, false, ncMetaData, ctx);
    }

    protected String checkContextRefProc(NoCodeWfNodeNotify node) {
        return ExpressDesignMetaHelper.checkExpressionRefProc(node.getContent(), node.getId(), false, variables, ncMetaData, ctx);
    }
}
