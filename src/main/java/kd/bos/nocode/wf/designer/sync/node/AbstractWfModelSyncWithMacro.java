/*
 * Validates the setting items of a workflow node during designer metadata sync and turns each
 * problem into a JSON error entry. genError2Settings runs genError2Setting on every item, which
 * checks the assignment target first, then the expression, then type compatibility between the
 * two, stopping at the first check that reports an error. Per-item errors are keyed by the item's
 * calc id and wrapped in one "setting" error object appended to the caller's array. Subclasses
 * shape the checks through overridable hooks such as getAssignmentFieldInfo,
 * isExpressionMustInput, isNeedCheckExpression, getAssignmentTitle and checkSettingsRepeat. Node
 * macros are read from the designer context once, at construction.
 */
package kd.bos.nocode.wf.designer.sync.node;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfGraphCell;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.info.SettingItem;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.AssignmentInfo;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.wf.designer.helper.ExpressDesignMetaHelper;
import kd.bos.nocode.wf.designer.helper.VariableHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.nocode.wf.designer.sync.AbstractWfModelSync;
import kd.bos.workflow.api.model.MacroItem;
import kd.bos.workflow.api.model.NodeMacro;

/**
 * 带变量和宏的节点同步抽象类
 *
 * @param <T> 节点类型
 */
public abstract class AbstractWfModelSyncWithMacro<T extends NoCodeWfGraphCell> extends AbstractWfModelSync<T> {

	protected final static Log logger = LogFactory.getLog(AbstractWfModelSyncWithMacro.class);
    /**
     * Written into the "type" key of every error entry this class builds.
     */
    public final static String ERROR = "error";


	/**
	 * Starts as an empty list, so getMacros still returns a list when loading from the context
	 * throws.
	 */
	private List<NodeMacro> macros = new ArrayList<>();

	/**
	 * Macros are loaded inside the constructor, so they are already populated, or left empty,
	 * before any validation method runs.
	 */
	public AbstractWfModelSyncWithMacro(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData, NoCodeWfMetaData oldNcMetaData) {
		super(ctx, syncArgs, ncMetaData);

		initNodeMacro(ncMetaData, oldNcMetaData);
	}

	private void initNodeMacro(NoCodeWfMetaData ncMetaData, NoCodeWfMetaData oldNcMetaData) {
		//获取所有节点宏定义
		try {
			// A failure here is logged as a warning and swallowed, which leaves macros at its
			// initial empty list.
			macros = ctx.getMacros();
		} catch (Exception e) {
			logger.warn(e);
		}
	}

	public List<NodeMacro> getMacros() {
		return this.macros;
	}


	public NodeMacro getMacroByNode(NoCodeWfNode node) {
		// Asks the context on every call rather than searching the list cached in macros.
		return ctx.getMacroByNode(node);
	}

	/**
	 * 新增的macro总有空行，识别这些空行
	 *
	 * @param nacroItem
	 * @return
	 */
	protected boolean isEmptyMacroItem(MacroItem nacroItem) {
		// An item counts as empty only when data type, name and number are all blank; any one
		// filled value makes it a real row.
		return StringUtils.isBlank(nacroItem.getDataType()) && StringUtils.isBlank(nacroItem.getName()) && StringUtils.isBlank(nacroItem.getNumber());
	}

    /**
     * Null or empty settings add nothing. Example: with two settings where only the second has a
     * blank assignment, msg gets a single key for the second calc id, and one entry {type:"error",
     * msg:{...}, prop:"setting"} is appended to errors.
     */
    protected <S extends SettingItem> void genError2Settings(List<S> settings, JSONArray errors, T node) {
        if (settings == null || settings.isEmpty()) {
            return;
        }

        JSONObject msg = new JSONObject();
        for (S setting : settings) {
            JSONArray errs = new JSONArray();
            genError2Setting(setting, errs, node);

            if (!errs.isEmpty()) {
                msg.put(setting.getCalcId(), errs);
            }
        }

        // Runs after the per-item checks and may add to msg, so a repeat-only problem still
        // produces an entry; the base version adds nothing.
        checkSettingsRepeat(settings, msg);
        if (msg.isEmpty()) {
            return;
        }

        JSONObject settingErr = new JSONObject();
        settingErr.put("type", ERROR);
        settingErr.put("msg", msg);
        settingErr.put("prop", "setting");
        errors.add(settingErr);
    }

    protected <S extends SettingItem> void checkSettingsRepeat(List<S> settings, JSONObject msg) {
    }

    /**
     * The order means an expression is checked only once the assignment is valid, and type
     * compatibility only after both pass, so each item reports at most one error.
     */
    protected <S extends SettingItem> void genError2Setting(S setting, JSONArray errors, T node) {
        boolean hasErr = false;
		hasErr = genAssignmentErrors(setting, errors, node);
		if (hasErr) {
			return;
		}

		hasErr = genExpressionErrors(setting, errors, node);
		if (hasErr) {
			return;
		}
		genAssignTypeCompatible(setting, errors, node);
	}


    /**
     * Returns true on the first failure after adding one error under "assignment"; the model and
     * process reference checks pass true to mark the text as an assignment target.
     */
    protected <S extends SettingItem> boolean genAssignmentErrors(S setting, JSONArray errors, T node) {
		//校验非空
		if (StringUtils.isBlank(setting.getAssignment())) {
			addRequiredErr("assignment", getAssignmentTitle(setting, node), errors);
			return true;
		}

		//多值查询
		if (WfConsts.VAR_PROC_PATTERN_OF_EXECUTERESULT_QUERYDATASET.matcher(setting.getAssignment()).matches()) {
			addErr(ERROR, ResManager.loadKDString("多条结果集不可更新", "AbstractWfModelSyncWithMacro_0", "bos-nocode-formplugin", new Object[0]), "assignment", errors);
			return true;
		}

		String sError = ExpressDesignMetaHelper.checkExpressionRefModel(setting.getAssignment(), node.getId(), variables, true, ncMetaData, ctx);
		if (StringUtils.isNotBlank(sError)) {
			addErr(ERROR, sError, "assignment", errors);
			return true;
		}

		String sErrorRefProc = ExpressDesignMetaHelper.checkExpressionRefProc(setting.getAssignment(), node.getId(), true, variables, ncMetaData, ctx);
		if (StringUtils.isNotBlank(sErrorRefProc)) {
			addErr(ERROR, sErrorRefProc, "assignment", errors);
			return true;
		}
		return false;
	}


                /**
                 * A blank expression is an error only when isExpressionMustInput says so;
                 * otherwise it goes on to the reference checks.
                 */
                protected <S extends SettingItem> boolean genExpressionErrors(S setting, JSONArray errors, T node){
        if (StringUtils.isBlank(setting.getExpression())
                && this.isExpressionMustInput(setting, node)) {
            addRequiredErr("expression", WfConsts.getPropsKeyCalcExpressionTitle(), errors);
            return true;
        }
        
        // False tells the helpers that the text is a value source, in contrast to the true passed
        // in genAssignmentErrors.
        boolean isAssignment = false;
        String sError = ExpressDesignMetaHelper.checkExpressionRefModel(setting.getExpression(), node.getId(), variables, isAssignment, ncMetaData, ctx);
        if (StringUtils.isNotBlank(sError)) {
            addErr(ERROR, sError, "expression", errors);
            return true;
        }
        String sErrorRefProc = ExpressDesignMetaHelper.checkExpressionRefProc(setting.getExpression(), node.getId(), isAssignment, variables, ncMetaData, ctx);
        if (StringUtils.isNotBlank(sErrorRefProc)) {
            addErr(ERROR, sErrorRefProc, "expression", errors);
            return true;
        }

        // The full expression check runs only after both reference checks pass, and only when
        // isNeedCheckExpression allows it.
        if (isNeedCheckExpression(setting, node)) {
            String sErrorCheckExp = ExpressDesignMetaHelper.checkExpression(setting, node, ctx, ncMetaData);
            if (StringUtils.isNotBlank(sErrorCheckExp)) {
                addErr(ERROR, sErrorCheckExp, "expression", errors);
                return true;
            }
        }
        
        return false;
    }


    /**
     * Applies the same two reference checks as genExpressionErrors, without the required or
     * full-expression checks, and reports under the property name the caller chooses.
     */
    protected boolean checkExpressionErrors(String expression, JSONArray errors, T node, String prop) {
        String sError = ExpressDesignMetaHelper.checkExpressionRefModel(expression, node.getId(), variables, false, ncMetaData, ctx);
        if (StringUtils.isNotBlank(sError)) {
            addErr(ERROR, sError, prop, errors);
            return true;
        }
        String sErrorRefProc = ExpressDesignMetaHelper.checkExpressionRefProc(expression, node.getId(), false, variables, ncMetaData, ctx);
        if (StringUtils.isNotBlank(sErrorRefProc)) {
            addErr(ERROR, sErrorRefProc, prop, errors);
            return true;
        }

        return false;
    }

	/**
	 * 校验赋值对象与表达式的类型是否兼容
	 *
	 * @param setting
	 * @param errors
	 * @param node
	 */

	protected <S extends SettingItem> void genAssignTypeCompatible(S setting, JSONArray errors, T node) {

		// The base getAssignmentFieldInfo returns null, so this check does nothing unless a
		// subclass supplies field info.
		AssignmentInfo assignmentFieldInfo = getAssignmentFieldInfo(setting, node);
		if (assignmentFieldInfo == null) {
			return;
		}		
		if(setting.getExpression() == null)
			return;
		// Only an expression that matches varPattern as a whole gets the type check; any other
		// expression is only tested for a stale bill reference.
		if (!WfConsts.varPattern.matcher(setting.getExpression()).matches()) {
			// ${xxx} 直接变量引用，才支持类型检查，其他都不支持
            //引用单据和分录时，检查引用是否失效
            if(NcEntityTypeUtil.isRefBill(assignmentFieldInfo.getType()) && NcEntityTypeUtil.isRecPk(setting.getExpression()) 
                && !NcEntityTypeUtil.isFormRecExist((String)assignmentFieldInfo.getOption().get("billEntityId"), setting.getExpression()))
            {
                // Reached when the target field references a bill, the expression is a record key,
                // and no record with that key exists in the form named by the option billEntityId.
                addErr(ERROR, ResManager.loadKDString("引用失效", "AbstractWfModelSyncWithMacro_1", "bos-nocode-formplugin", new Object[0]), "expression", errors);
            }
            return;
		}
		// A null result, meaning no single variable could be found, ends the check without an
		// error.
		JSONObject varExpression = findVarFromExpression(setting.getExpression(), node.getId());
		if (varExpression == null) {
			return;
		}

		String typeExpression = (String) varExpression.get("type");
		if (!isTypeCompatible(assignmentFieldInfo, varExpression, typeExpression)) {
			addErr(ERROR, ResManager.loadKDString("赋值数据类型不兼容", "AbstractWfModelSyncWithMacro_2", "bos-nocode-formplugin", new Object[0]), "expression", errors);
			return;
		}		
	}

	/**
	 * 具体获得个赋值对象对应的字段信息
	 *
	 * @param setting
	 * @param node
	 * @param <S>
	 * @return
	 */
	protected <S extends SettingItem> AssignmentInfo getAssignmentFieldInfo(S setting, T node) {
		return null;
	}

	private boolean isTypeCompatible(final AssignmentInfo assignmentFieldInfo, JSONObject varExpression, final String typeExpression) {
		//任一类型缺失时视为不兼容
		String typeAssignment = assignmentFieldInfo.getType();
		// If either type is missing, the pair is treated as incompatible.
		if (StringUtils.isBlank(typeExpression) || StringUtils.isBlank(typeAssignment)) {
			return false;
		}

		// The option map may be absent from the variable JSON and is passed on unchanged with the
		// target's options.
		Map srcOption = (Map) varExpression.get("option");
		Map<String, Object> targetOption = assignmentFieldInfo.getOption();

		return NcEntityTypeUtil.isTypeCanAssign(typeExpression, typeAssignment, srcOption, targetOption);
	}


	/**
	 * 从表达式中找变量
	 *
	 * @param expression
	 * @param currentNodeId
	 * @return
	 */
	private JSONObject findVarFromExpression(final String expression, String currentNodeId) {
		if (StringUtils.isBlank(expression)) {
			return null;
		}

		JSONObject varObj = null;
		// Matching runs on the runtime form of the expression, not on its display text.
		String assignmentExpression = NcEntityTypeUtil.getRuntimeExpression(expression);
		//处理变量显示
		Matcher varDispPattern = WfConsts.VAR_DISP_PATTERN.matcher(assignmentExpression);
		// The three pattern passes share varObj, so a second match in any pass returns null. For
		// example, two variables found, one by the display pattern and one by the model pattern,
		// yield null.
		while (varDispPattern.find()) {
			String dispVar = varDispPattern.group();
			//不支持多个变量
			if (varObj != null) {
				return null;
			}
			varObj = VariableHelper.findVariable(currentNodeId, dispVar, variables, ncMetaData, ctx);
		}

		//处理变量实体
		Matcher varModelPattern = WfConsts.varModelPattern.matcher(assignmentExpression);
		while (varModelPattern.find()) {
			String modelVar = varModelPattern.group();
			//不支持多个变量
			if (varObj != null) {
				return null;
			}
			varObj = VariableHelper.findVariable(currentNodeId, modelVar, variables, ncMetaData, ctx);
		}

		//流程相关变量
		Matcher varProcPattern = WfConsts.varProcPattern.matcher(assignmentExpression);
		while (varProcPattern.find()) {
			String procVar = varProcPattern.group();
			//不支持多个变量
			if (varObj != null) {
				return null;
			}

			//流程名称无法赋值给其他任何地方
			if ("${proc.procName}".equalsIgnoreCase(procVar)) {
				continue;
			}
			varObj = VariableHelper.findVariable(currentNodeId, procVar, variables, ncMetaData, ctx);
		}

		// Null when no pattern matched any variable.
		return varObj;
	}


	private boolean isMultiRefBill(final JSONObject varObj) {
		if (!varObj.containsKey("option")) {
			return false;
		}

		Map option = (Map) varObj.get("option");
		if (option == null) {
			return false;
		}

		//校验是否多选引用单据变量
		return option.containsKey("isMulti") && (Boolean) option.get("isMulti");
	}


	private boolean isMultiRefBill(final AssignmentInfo assignmentFieldInfo) {
		//校验是否多选引用
		if (assignmentFieldInfo == null || !NcEntityTypeUtil.isRefBill(assignmentFieldInfo.getType())) {
			return false;
		}

		Map option = assignmentFieldInfo.getOption();
		if (option == null) {
			return false;
		}

		//校验是否多选引用单据变量
		return option.containsKey("isMulti") && (Boolean) option.get("isMulti");
	}

	/**
	 * 计算必须填写的参数，标准规则每个都需要填写
	 *
	 * @param setting
	 * @param node
	 * @param <S>
	 * @return
	 */
	protected <S extends SettingItem> boolean isExpressionMustInput(S setting, T node) {
		// By default every setting item must have an expression.
		return true;
	}
	
	/**
	 * 某些情况不需要校验，在这里提前判断
	 *		
	 * @param setting
	 * @param node
	 * @return
	 */
	protected <S extends SettingItem> boolean isNeedCheckExpression(S setting, T node) {
        String expression = setting.getExpression();
        // A check is needed only for a non-blank expression that contains "@@" or matches
        // varPattern as a whole.
        if(StringUtils.isBlank(expression))
            return false;
        //包含模型函数，或者变量才进行校验
        if(expression.indexOf("@@") == -1
            && !WfConsts.varPattern.matcher(expression).matches()){
            return false;
        }
		
		return true;
	}

	/**
	 * 每个节点的提示语可能不同，在这里提前填好
	 *
	 * @param node
	 * @param <S>
	 * @return
	 */
	protected <S extends SettingItem> String getAssignmentTitle(S setting, T node) {

		// The default title comes from the constants; subclasses can return a node-specific title.
		return WfConsts.getPropsKeyCalcAssignmentTitle();
	}

	@Override
	protected boolean hasVar(T node) {
		// Every node handled here exposes variables; by default genVars contributes only the node
		// name variable.
		return true;
	}

	@Override
	protected void genVars(T node, JSONArray fieldVars) {
		addNodeNameVar(node, fieldVars);
	}



}
