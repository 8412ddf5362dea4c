/*
 * Builds the function and operator catalogue that a no-code workflow designer's expression editor
 * shows, and checks and trial-evaluates workflow expressions at design time. getExpressDesignMeta
 * turns the platform's function types into JSON groups through parseToJsonObject and
 * getRealFuncId, and adds the static operator table. The two checkExpressionRef methods resolve
 * each variable reference through VariableHelper and gather one localized message per failing
 * reference. checkExpression and tryMockAndParseExpression first replace model, process and
 * display variables with sample values, in that order. They then pass the result to
 * NoCodeRuntimeService, which validates it or computes a value.
 */
package kd.bos.nocode.wf.designer.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.FunctionGroup;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.function.FunctionType;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.NoCodeRuntimeService;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.express.NoCodeExpCtx;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfGraphCell;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.info.SettingItem;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.NoCodeWfNodeAutoMicroSrv;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.OutParam;
import kd.bos.nocode.utils.DateTimeUtils;
import kd.bos.nocode.utils.FuncUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.service.ServiceFactory;

/**
 * 获取表达式FunctionTypes设计期元数据
 */
public class ExpressDesignMetaHelper {

    /**
     * Shared by all static methods; the expression checks log unresolved references at debug level
     * and caught exceptions at warn level.
     */
    private static Log log = LogFactory.getLog(ExpressDesignMetaHelper.class);

    public static final String KEY_SET_DESIGN_META = "setDesignMeta";
    /**
     * Keys of the map returned by getExpressDesignMeta: one holds the JSON array of function
     * groups, the other the operator table.
     */
    private static final String RULES_DESIGN_META_FUNCTION_TYPES = "functionTypes";
    private static final String RULES_DESIGN_META_FUNCTION_OPERATIONS = "functionOperations";

    /**
     * Throwing here also blocks instantiation through reflection, so the class is used only
     * through its static members.
     */
    private ExpressDesignMetaHelper() {
        throw new IllegalStateException("ExpressDesignMetaHelper class");
    }

    /**
     * 设计期获取表达式配置元数据
     */
    public static synchronized Map<String, Object> getExpressDesignMeta(String metaType, String xmlFuncs, boolean isWf) {
        // Each call rebuilds the function JSON from the current FunctionTypes. The shared static
        // operator map is put into the result as the same object, not as a copy. The xmlFuncs
        // argument plays no part in the result.
        Map<String, Object> ret = new HashMap<>();
        ret.put("metaType", metaType);
        FunctionTypes functionTypes = FuncUtil.getNoCodeFunctionType();
        ret.put(RULES_DESIGN_META_FUNCTION_TYPES, parseToJsonObject(functionTypes, isWf));
        ret.put(RULES_DESIGN_META_FUNCTION_OPERATIONS, operationCharacter);
        return ret;
    }

    /**
     * Uses the FunctionTypes named by xmlFuncs when it is non-blank and the default set otherwise.
     * The id is matched without regard to case, and the first match wins; for example "DateAdd"
     * finds a type with id "dateadd".
     */
    public static FunctionType getFunctionType(String functionId, String xmlFuncs) {
        FunctionTypes functionTypes = null;
        if (StringUtils.isNotBlank(xmlFuncs)) {
            functionTypes = FunctionTypes.get(xmlFuncs);
        } else {
            functionTypes = FunctionTypes.get();
        }
        // A null functionId never equals any id under equalsIgnoreCase, so the method then returns
        // null, the same as when no id matches.
        final Optional<FunctionType> first = functionTypes.getFunctionTypes().stream()
                .filter(f -> f.getId().equalsIgnoreCase(functionId)).findFirst();
        if (first.isPresent()) {
            return first.get();
        }
        return null;
    }

    /**
     * The map is a LinkedHashMap, so the front end receives the 21 operators in the order they are
     * inserted below. Each key names a button and each value is the text inserted into the
     * expression.
     */
    private static final Map<String, String> operationCharacter = new LinkedHashMap<>(21);

    static {
        operationCharacter.put("plus", "+");
        operationCharacter.put("subtract", "-");
        operationCharacter.put("multiple", "*");
        operationCharacter.put("divide", "/");
        operationCharacter.put("equal", "=");
        operationCharacter.put("squarebrackets", "<>");
        operationCharacter.put("less", "<");
        operationCharacter.put("lessequal", "<=");
        operationCharacter.put("greater", ">");
        operationCharacter.put("greaterequal", ">=");
        operationCharacter.put("leftparentheses", "(");
        operationCharacter.put("rightparentheses", ")");
        operationCharacter.put("and", "and");
        operationCharacter.put("or", "or");
        operationCharacter.put("not", "NOT");
        operationCharacter.put("in", "IN");
        operationCharacter.put("notin", "NOT IN");
        operationCharacter.put("like", "LIKE");
        operationCharacter.put("notlike", "NOT LIKE");
        operationCharacter.put("clr", "CLR");
        operationCharacter.put("backspace", "Backspace");
    }

    /**
     * Builds one JSON object per visible group that keeps at least one function, with its
     * functions sorted by seq. The groups themselves follow group seq order.
     */
    private static synchronized JSONArray parseToJsonObject(FunctionTypes functionTypes, boolean isWf) {
        JSONArray data = new JSONArray();
        // 排序
        List<FunctionGroup> functionGroups = functionTypes.getFunctionGroups();
        // Sorts the list returned by getFunctionGroups in place, so the FunctionTypes instance
        // keeps the new order after this call.
        Collections.sort(functionGroups, Comparator.comparingInt(FunctionGroup::getSeq));
        // 获取所有自定义函数
        Map<String, BOSUDFunction> funcMap = FunctionManage.get().getFuncMap();
        for (final FunctionGroup functionGroup : functionGroups) {
            if (!functionGroup.isVisible()) {
                continue;
            }
            final JSONObject group = new JSONObject();
            group.put("id", functionGroup.getId());
            group.put("name", functionGroup.getName().toString());
            group.put("seq", functionGroup.getSeq());
            group.put("expend", functionGroup.isExpend());
            // A type belongs to a group when its groupId equals the group id, ignoring case; a
            // type whose groupId matches no group never appears in the output.
            List<FunctionType> types = functionTypes.getFunctionTypes().stream()
                    .filter(t -> functionGroup.getId().equalsIgnoreCase(t.getGroupId())).collect(Collectors.toList());
            Collections.sort(types, Comparator.comparingInt(FunctionType::getSeq));
            JSONArray typesData = new JSONArray();
            // The skip test binds as (has settingFormId AND group is not "DateTime") OR id is
            // "disp". A DateTime function with a setting form is kept; a function in any other
            // group with a setting form is dropped; "disp" is dropped in every group.
            for (final FunctionType functionType : types) {
                // 去掉需要配置参数的函数（日期时间组除外）和disp函数，便于设计期解析
                if (StringUtils.isNotBlank(functionType.getSettingFormId())
                        && !"DateTime".equals(functionType.getGroupId())
                        || "disp".equalsIgnoreCase(functionType.getId())) {
                    continue;
                }
                final JSONObject type = new JSONObject();
                String id = getRealFuncId(funcMap, functionType);
                type.put("id", id);
                type.put("name", functionType.getName().toString());
                type.put("def", functionType.getDef());
                type.put("returnType", functionType.getReturnType());
                // Replaces the two-character text backslash-n in the description with a real line
                // break, so a description stored as "a\nb" shows on two lines.
                type.put("desc", functionType.getDesc().toString().replace("\\n", "\n"));
                type.put("runClass", functionType.getRunClass());
                type.put("settingFormId", functionType.getSettingFormId());
                type.put("seq", functionType.getSeq());
                typesData.add(type);
            }
            // Groups left with no functions after filtering are omitted entirely, rather than sent
            // as empty groups.
            if (typesData.isEmpty()) {
                continue;
            }
            group.put("types", typesData);
            data.add(group);
        }
        return data;
    }

    // 为支持函数程序化配置，funcMap中的函数id和FunctionType中不一致，需要重新处理下，前端函数表达式插入时需要是正确函数id
    private static String getRealFuncId(Map<String, BOSUDFunction> funcMap, FunctionType functionType) {
        // Resolves the id the editor should insert. The FunctionType id is used when the
        // registered function map knows it. Otherwise the name of a freshly created instance of
        // runClass is used. If creation fails, the FunctionType id is used after all.
        if(funcMap.containsKey(functionType.getId())){
            return functionType.getId();
        }
        BOSUDFunction funcInstance = createFuncInstance(functionType.getRunClass());
        if (funcInstance != null) {
            return funcInstance.getName();
        }
        return functionType.getId();
    }

    /**
     * 检查表达式中的字段引用路径是否被使用，如果字段被移除，返回错误信息
     */
    public static String checkExpressionRefModel(String expression, final String currentNodeId, JSONObject variables,
                                                boolean isAssignment, NoCodeWfMetaData noCodeWfMetaData, WfDesignerCtx ctx) {
        // Returns null for a blank expression and otherwise a newline-joined list of messages. An
        // expression with no problems yields an empty string, not null.
        if (StringUtils.isBlank(expression)) {
            return null;
        }
        // Checks run on the runtime form of the expression, because the variable patterns are
        // matched against that form.
        String rtExpression = NcEntityTypeUtil.getRuntimeExpression(expression);
        StringBuilder sb = new StringBuilder();
        Matcher matcherDisp = WfConsts.VAR_DISP_PATTERN.matcher(rtExpression);
        // Each occurrence is checked on its own, so a broken reference used twice produces two
        // identical messages.
        while (matcherDisp.find()) {
            String dispVar = matcherDisp.group();
            JSONObject varItem = VariableHelper.findVariable(currentNodeId, dispVar, variables, noCodeWfMetaData, ctx);
            if (varItem == null) {
                log.debug("nocode:字段引用失效,dispVar:" + dispVar);
                sb.append(ResManager.loadKDString("字段引用失效", "ExpressDesignMetaHelper_0", "bos-nocode-formplugin", new Object[0]))
                        .append("\n");
                continue;
            }
            // In assignment mode, a resolved variable whose option marks it isRec is reported as a
            // target that cannot be assigned.
            if (isAssignment && isRec(varItem)) {
                sb.append(ResManager.loadKDString("不可修改的赋值对象", "ExpressDesignMetaHelper_1", "bos-nocode-formplugin", new Object[0]))
                        .append("\n");
                continue;
            }
        }

        // Model-field references get the same two checks as the display references above, but
        // against the model variable pattern.
        Matcher m = WfConsts.varModelPattern.matcher(rtExpression);
        while (m.find()) {
            String modelVar = m.group();
            JSONObject varItem = VariableHelper.findVariable(currentNodeId, modelVar, variables, noCodeWfMetaData, ctx);
            if (varItem == null) {
                log.debug("nocode:字段引用失效,modelVar:" + modelVar);
                sb.append(ResManager.loadKDString("字段引用失效", "ExpressDesignMetaHelper_0", "bos-nocode-formplugin", new Object[0]))
                        .append("\n");
                continue;
            }
            if (isAssignment && isRec(varItem)) {
                sb.append(ResManager.loadKDString("不可修改的赋值对象", "ExpressDesignMetaHelper_1", "bos-nocode-formplugin", new Object[0]))
                        .append("\n");
                continue;
            }

        }
        // Messages keep the order in which they were found: all display-reference problems come
        // first, then model-field problems.
        return sb.toString();
    }

    /**
     * 检查表达式中的过程引用路径是否被使用，如果过程被移除，返回错误信息
     */
    public static String checkExpressionRefProc(String expression, final String currentNodeId, boolean checkIsResult,
                                                JSONObject variables, NoCodeWfMetaData noCodeWfMetaData, WfDesignerCtx ctx) {
        // Same contract as checkExpressionRefModel: null for blank input, otherwise an empty
        // string or newline-joined messages.
        if (StringUtils.isBlank(expression)) {
            return null;
        }
        String rtExpression = NcEntityTypeUtil.getRuntimeExpression(expression);
        StringBuilder sb = new StringBuilder();
        Matcher matcherDisp = WfConsts.VAR_DISP_PATTERN.matcher(rtExpression);
        while (matcherDisp.find()) {
            String dispVar = matcherDisp.group();
            JSONObject varItem = VariableHelper.findVariable(currentNodeId, dispVar, variables, noCodeWfMetaData, ctx);
            // There is no continue after an unresolved display variable, but isRec returns false
            // for null, so such a reference still adds only one message.
            if (varItem == null) {
                log.debug("nocode:字段引用失效,dispVar:" + dispVar);
                sb.append(ResManager.loadKDString("字段引用失效", "ExpressDesignMetaHelper_0", "bos-nocode-formplugin", new Object[0]))
                        .append("\n");
            }
            // Unlike the model check, the isRec test here is gated by checkIsResult, not by an
            // assignment flag.
            if (checkIsResult && isRec(varItem)) {
                sb.append(ResManager.loadKDString("不可修改的赋值对象", "ExpressDesignMetaHelper_1", "bos-nocode-formplugin", new Object[0]))
                        .append("\n");
            }
        }

        Matcher m = WfConsts.varProcPattern.matcher(rtExpression);
        while (m.find()) {
            String procVar = m.group();
            // The process-name variable is skipped, ignoring case, so it is never looked up and
            // never reported.
            if ("${proc.procName}".equalsIgnoreCase(procVar)) {
                continue;
            }

            JSONObject varItem = VariableHelper.findVariable(currentNodeId, procVar, variables, noCodeWfMetaData, ctx);
            if (varItem == null) {
                log.debug("nocode:字段引用失效,procVar:" + procVar);
                sb.append(ResManager.loadKDString("字段引用失效", "ExpressDesignMetaHelper_0", "bos-nocode-formplugin", new Object[0])).append("\n");
                continue;
            }

            // With checkIsResult set, a variable is rejected if its isResult flag is true, if
            // VariableHelper counts it as an assignee variable, or if it is isRec. At most one
            // message is added per occurrence, because each earlier rejection continues to the
            // next match.
            if (checkIsResult && varItem.containsKey("isResult")) {
                // proc_xx.isResult
                boolean isResult = (boolean) varItem.get("isResult");
                if (isResult) {
                    sb.append(ResManager.loadKDString("不可修改的赋值对象", "ExpressDesignMetaHelper_1", "bos-nocode-formplugin", new Object[0])).append("\n");
                    continue;
                }
            }
            if (checkIsResult && VariableHelper.isAssigneeVar(procVar)) {
                sb.append(ResManager.loadKDString("不可修改的赋值对象", "ExpressDesignMetaHelper_1", "bos-nocode-formplugin", new Object[0])).append("\n");
                continue;
            }
            if (checkIsResult && isRec(varItem)) {
                sb.append(ResManager.loadKDString("不可修改的赋值对象", "ExpressDesignMetaHelper_1", "bos-nocode-formplugin", new Object[0])).append("\n");
            }
        }
        // Display-reference messages precede process-reference messages in the returned text.
        return sb.toString();
    }
    
    @SuppressWarnings("unchecked")
	private static boolean isRec(JSONObject fieldVar) {
        // True only when the variable carries an option map whose isRec entry exists and is true.
        // A missing variable, a missing option or a missing entry all give false.
        if (fieldVar == null) {
            return false;
        }
        Map<String, Object> option = (Map<String, Object>) fieldVar.get("option");
        if (option == null) {
            return false;
        }
        return option.containsKey("isRec") && (boolean) option.get("isRec");
    }

    /**
     * Any exception, including a runClass that is not a BOSUDFunction, yields null, so
     * getRealFuncId can fall back to the declared id.
     */
    private static BOSUDFunction createFuncInstance(String funcRunClass){
        try {
            return (BOSUDFunction) TypesContainer.createInstance(funcRunClass);
        } catch (Exception exp) {
            return null;
        }
    }

    /**
     * 检查表达式是否正确
     */
    public static String checkExpression(SettingItem settingItem, NoCodeWfGraphCell node, WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        // Any exception during mocking or validation is logged and turned into null, the same
        // value returned for a blank expression.
        try {
            String expression = settingItem.getExpression();
            if (StringUtils.isBlank(expression)) {
                return null;
            }
            String rtExpression = NcEntityTypeUtil.getRuntimeExpression(expression);
            String newRtExpression;
            // A null runtime expression is checked as an empty string. Otherwise model, process
            // and display variables are replaced in that order, each step working on the output of
            // the previous one.
            if (rtExpression == null) {
                newRtExpression = "";
            } else {
                newRtExpression = mockModelFieldVar(rtExpression, node, ctx, ncMetaData);
                newRtExpression = mockProcVar(newRtExpression, node, ctx, ncMetaData);
                newRtExpression = mockDispVar(newRtExpression, node, ctx, ncMetaData);
            }
            NoCodeRuntimeService service = ServiceFactory.getService(NoCodeRuntimeService.class);
            String finalExpression = newRtExpression;
            // Minimal context for the runtime service: it supplies the mocked expression, and any
            // further variable lookup returns the variable key itself as its value.
            NoCodeExpCtx expCtx = new NoCodeExpCtx() {
                @Override
                public String getExpression() {
                    return finalExpression;
                }

                @Override
                public Object getVarValue(String key) {
                    return key;
                }

                @Override
                public Map<String, Object> getCustomParam() {
                    Map customParam = new HashMap<>();
                    // Marks the expression as a condition, under the class name of
                    // ExpressionCtxType, so the service validates it in that context.
                    customParam.put(WfConsts.ExpressionCtxType.class.getName(), WfConsts.ExpressionCtxType.CONDITION.getCode());
                    return customParam;
                }
            };
            return service.checkExpression(expCtx);
        } catch (Exception ex) {
            log.warn(ex);
            return null;
        }
    }

    /**
     * 用模拟数据替换变量后解析表达式，返回表达式的值；出错时返回原表达式
     */
    public static String tryMockAndParseExpression(String expression, NoCodeWfGraphCell node, WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        try {
            if (StringUtils.isBlank(expression)) {
                return null;
            }
            String rtExpression = NcEntityTypeUtil.getRuntimeExpression(expression);
            String newRtExpression;
            // Uses the same mocking steps as checkExpression, but evaluates the result instead of
            // validating it.
            if (rtExpression == null) {
                newRtExpression = "";
            } else {
                newRtExpression = mockModelFieldVar(rtExpression, node, ctx, ncMetaData);
                newRtExpression = mockProcVar(newRtExpression, node, ctx, ncMetaData);
                newRtExpression = mockDispVar(newRtExpression, node, ctx, ncMetaData);
            }
            NoCodeRuntimeService service = ServiceFactory.getService(NoCodeRuntimeService.class);
            String finalExpression = newRtExpression;
            NoCodeExpCtx expCtx = new NoCodeExpCtx() {
                @Override
                public String getExpression() {
                    return finalExpression;
                }

                @Override
                public Object getVarValue(String key) {
                    return key;
                }

                @Override
                public Map<String, Object> getCustomParam() {
                    Map customParam = new HashMap<>();
                    // Marks the expression as a notification, unlike checkExpression, which uses
                    // the condition context.
                    customParam.put(WfConsts.ExpressionCtxType.class.getName(), WfConsts.ExpressionCtxType.NOTIFY.getCode());
                    return customParam;
                }
            };
            // The value is cast to String. A non-String result throws ClassCastException, which
            // the catch below handles like any other failure.
            return (String) service.getExpressionValue(expCtx);
        } catch (Exception ex) {
            // On any failure, the caller gets back the original expression it passed in, not the
            // runtime form.
            log.warn(ex);
            return expression;
        }
    }

    /**
     * Returns the type of the first out parameter of the node whose number equals the item's
     * assignment, ignoring case. It returns null when the assignment is blank or no parameter
     * matches.
     */
    private static String getAssignmentDataType(SettingItem settingItem, NoCodeWfNodeAutoMicroSrv node) {
        if(StringUtils.isBlank(settingItem.getAssignment())){
            return null;
        }
        final Optional<OutParam> first = node.getOutParams().stream()
                .filter(p -> settingItem.getAssignment().equalsIgnoreCase(p.getNumber())).findFirst();
        if (first.isPresent()) {
            return first.get().getType();
        }
        return null;
    }

    /**
     * 替换模板变量为”数据类型“对应的真实数据格式
     */
    private static String mockModelFieldVar(String rtExpression, NoCodeWfGraphCell node, WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        // The matcher keeps scanning the original string even after rtExpression is reassigned.
        // With "${m.a}+${m.a}", the first match replaces both occurrences; the second match finds
        // nothing left to replace.
        Matcher m = WfConsts.varModelPattern.matcher(rtExpression);
        while (m.find()) {
            String modelVar = m.group();
            JSONObject varItem = VariableHelper.findVariable(node.getId(), modelVar, ctx.getVariables(), ncMetaData, ctx);
            Object mockData;
            // A text field gets the current date-time as a quoted string when the expression
            // counts as using a date function, so date functions receive parseable input. Other
            // fields get the sample value for their type. The date test runs on the partly
            // replaced text, and an unresolved variable throws here; the public callers catch
            // this.
            if ("text".equalsIgnoreCase((String) varItem.get("type")) && isIncludeDateFunc(rtExpression)) {
                mockData = "\"" + DateTimeUtils.formatDateTime(new Date()) + "\"";
            } else {
                mockData = NcEntityTypeUtil.getMockDataByType(varItem);
            }
            String sMockData = mockData == null ? "" : mockData.toString();
            // String.replace swaps every literal occurrence of this reference, not only the
            // matched one. A null sample value becomes empty text.
            rtExpression = rtExpression.replace(modelVar, sMockData);
        }
        return rtExpression;
    }

    // 是否包含日期函数，包含时需要特殊处理
    private static boolean isIncludeDateFunc(String rtExpression) {
        // A blank expression never counts as using a date function.
        if (StringUtils.isBlank(rtExpression)) {
            return false;
        }
        // matches() requires the whole expression to fit HAS_DATE_FUNC_PATTERN; a pattern that
        // only fits a substring is not enough.
        if (FuncUtil.HAS_DATE_FUNC_PATTERN.matcher(rtExpression).matches()) {
            return true;
        }
        return false;
    }

    /**
     * 替换模板变量为”数据类型“对应的真实数据格式
     */
    private static String mockProcVar(String rtExpression, NoCodeWfGraphCell node, WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        Matcher m = WfConsts.varProcPattern.matcher(rtExpression);
        while (m.find()) {
            String procVar = m.group();
            // The process-name variable is replaced with a localized, quoted sample name instead
            // of being looked up. The comparison ignores case, but replace is case-sensitive, so a
            // differently cased reference is left in place.
            if ("${proc.procName}".equalsIgnoreCase(procVar)) {
                rtExpression = rtExpression.replace(procVar, ResManager.loadKDString("\"流程名称\"", "ExpressDesignMetaHelper_3", "bos-nocode-formplugin", new Object[0]));
                continue;
            }
            JSONObject varItem = VariableHelper.findVariable(node.getId(), procVar, ctx.getVariables(), ncMetaData, ctx);
            Object mockData;
            // Other process variables get the same sample-value rules as model fields, including
            // the date-time case for text fields.
            if ("text".equalsIgnoreCase((String) varItem.get("type")) && isIncludeDateFunc(rtExpression)) {
                mockData = "\"" + DateTimeUtils.formatDateTime(new Date()) + "\"";
            } else {
                mockData = NcEntityTypeUtil.getMockDataByType(varItem);
            }
            String sMockData = mockData == null ? "" : mockData.toString();
            rtExpression = rtExpression.replace(procVar, sMockData);
        }
        return rtExpression;
    }

    /**
     * 替换模板变量为”数据类型“对应的真实数据格式
     */
    private static String mockDispVar(String rtExpression, NoCodeWfGraphCell node, WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        Matcher m = WfConsts.VAR_DISP_PATTERN.matcher(rtExpression);
        while (m.find()) {
            String dispVar = m.group();
            // Every display reference becomes the string literal "1", regardless of its type.
            rtExpression = rtExpression.replace(dispVar, "\"1\"");
        }
        return rtExpression;
    }

    public static boolean isNeedCallExpressParse(String expression) {
        // Blank input needs no parsing. Otherwise parsing is needed when the text contains "@@",
        // or when the whole expression matches varPattern; matches() does not accept a pattern
        // that only fits a substring.
        if (StringUtils.isBlank(expression)) {
            return false;
        }
        // 有变量，或高级函数可能要解析
        if (expression.indexOf("@@") != -1 || WfConsts.varPattern.matcher(expression).matches()) {
            return true;
        }
        return false;
    }

}
