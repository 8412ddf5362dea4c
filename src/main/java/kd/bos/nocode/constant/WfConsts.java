/*
 * A non-instantiable holder of variable patterns, localised labels and the enums the no-code flow
 * designer uses. Patterns match `${...}` variable text: a `model.` prefix marks form fields and a
 * `proc.` prefix marks flow variables. Every label getter loads its text per call in the current
 * language. Enums with an explicit code expose it through `getCode` or `getName`, which is not
 * their constant name.
 */
package kd.bos.nocode.constant;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;

/**
 * 无代码流程常量：变量格式、枚举和提示文本
 */
public class WfConsts {

    /**
     * The resource project for every localised text in this class.
     */
    private static final String PROJECT = "bos-nocode-formplugin";

    /**
     * 任意变量，如 ${model.amount}、${proc.Proc1.QueryDataSet}
     */
    public static final Pattern varPattern = Pattern.compile("\\$\\{[^{}]+\\}");
    /**
     * 触发表单的字段变量
     */
    public static final Pattern varModelPattern = Pattern.compile("\\$\\{model\\.[^{}]+\\}");
    /**
     * Requires at least one character between `model.` and `.id`: `${model.customer.id}` matches,
     * `${model.id}` does not.
     */
    public static final Pattern varModelWithIdPattern = Pattern.compile("\\$\\{model\\.[^{}]+\\.id\\}");
    /**
     * 流程变量
     */
    public static final Pattern varProcPattern = Pattern.compile("\\$\\{proc\\.[^{}]+\\}");
    /**
     * A flow variable whose name ends in `_id`, e.g. `${proc.Proc1_id}`.
     */
    public static final Pattern varProcWithIdPattern = Pattern.compile("\\$\\{proc\\.[^{}]+_id\\}");
    /**
     * 节点处理人变量，如 ${proc.Proc1_assignee}、${proc.Proc1_assignee.name}
     */
    public static final Pattern varProcPattern_ASSIGNEE = Pattern.compile("\\$\\{proc\\.[^{}.]+_assignee(\\.name)?\\}");
    /**
     * 节点执行结果中的多条记录，如 ${proc.Proc1.QueryDataSet}
     */
    public static final Pattern VAR_PROC_PATTERN_OF_EXECUTERESULT_QUERYDATASET = Pattern.compile("\\$\\{proc\\.[^{}.]+\\.QueryDataSet\\}");
    /**
     * 显示值函数，如 disp(${model.customer})
     */
    public static final Pattern VAR_DISP_PATTERN = Pattern.compile("disp\\([^()]*\\)");
    /**
     * Matches `disp` calls whose argument text ends with the literal `'#useStrFormat'`, e.g.
     * `disp(${model.amount},'#useStrFormat')`; arguments cannot contain parentheses.
     */
    public static final Pattern VAR_DISP_PATTERN_WITH_USESTRFORMAT = Pattern.compile("disp\\([^()]*'#useStrFormat'\\)");

    private WfConsts() {
        // Throws even when invoked through reflection, so no instance can exist.
        throw new IllegalStateException("WfConsts class");
    }

    public static String getMustInput() {
        return ResManager.loadKDString("不能为空", "WfConsts_0", PROJECT);
    }

    /**
     * Form caption, "single", node name: e.g. "[客户(单条)]新增".
     */
    public static String getNodeBillIdTitleFormat() {
        // Not localised: the three `%s` are filled with form caption, the single/multi text and
        // the node name, in that order.
        return "[%s(%s)]%s";
    }

    public static String getFireFormName() {
        // Like the other label getters here, this loads the text each time it is called.
        return ResManager.loadKDString("触发表单", "WfConsts_1", PROJECT);
    }

    public static String getNodeStartQueryFormName() {
        return ResManager.loadKDString("查询表单", "WfConsts_2", PROJECT);
    }

    public static String getNodeStartStartTimeName() {
        return ResManager.loadKDString("开始时间", "WfConsts_3", PROJECT);
    }

    public static String getNodeStartEndTimeName() {
        return ResManager.loadKDString("结束时间", "WfConsts_4", PROJECT);
    }

    public static String getNodeStartLoopTypeName() {
        return ResManager.loadKDString("重复周期", "WfConsts_5", PROJECT);
    }

    public static String getNodeStartTriggerTimeName() {
        return ResManager.loadKDString("触发时间", "WfConsts_6", PROJECT);
    }

    public static String getPropsKeyCalcAssignmentTitle() {
        return ResManager.loadKDString("赋值对象", "WfConsts_7", PROJECT);
    }

    public static String getPropsKeyCalcExpressionTitle() {
        return ResManager.loadKDString("值", "WfConsts_8", PROJECT);
    }

    public static String getCustomJsonName() {
        return ResManager.loadKDString("自定义JSON", "WfConsts_9", PROJECT);
    }

    /**
     * 设计器同步的内容
     */
    public enum SyncTypeEnum {
        /**
         * Each sync scope has a lowercase code used as its external value.
         */
        VARIABLES("variables"),
        ERRORS("errors"),
        ALL("all");

        private final String code;

        SyncTypeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * API调用返回单条或多条记录
     */
    public enum ApiQueryNumberEnum {
        single, multi
    }

    /**
     * 查询节点的查询方式：按筛选条件、按API、按关联字段
     */
    public enum QueryModeEnum {
        byfilter, byapi, byrela
    }

    /**
     * 新增节点新增单条或多条记录
     */
    public enum NewModeEnum {
        single, multi
    }

    /**
     * 查询节点的查询结果
     */
    public enum QueryResultEnum {
        /**
         * Each result pairs a fixed value with a localised name resolved only when `getItems`
         * runs.
         */
        HAS_DATA("hasData", new MultiLangEnumBridge("有数据", "WfConsts_10", PROJECT)),
        NO_DATA("noData", new MultiLangEnumBridge("无数据", "WfConsts_11", PROJECT));

        private final String value;
        private final MultiLangEnumBridge name;

        QueryResultEnum(String value, MultiLangEnumBridge name) {
            this.value = value;
            this.name = name;
        }

        /**
         * Builds a new list on each call, in declaration order (hasData, then noData), with names
         * in the current language.
         */
        public static List<ValueMapItem> getItems() {
            List<ValueMapItem> items = new ArrayList<>();
            for (QueryResultEnum result : values()) {
                ValueMapItem item = new ValueMapItem();
                item.setName(new LocaleString(result.name.loadKDString()));
                item.setValue(result.value);
                items.add(item);
            }
            return items;
        }
    }

    /**
     * 运算节点自定义变量的类型，编码即变量的数据类型
     */
    public enum CustomVarTypeEnum {
        TEXT("text"),
        NUMBER("number"),
        DATE("date"),
        BOOL("bool");

        private final String code;

        CustomVarTypeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        /**
         * Codes match ignoring case; an unknown or null code returns null.
         */
        public static CustomVarTypeEnum getByCode(String code) {
            for (CustomVarTypeEnum value : values()) {
                if (value.code.equalsIgnoreCase(code)) {
                    return value;
                }
            }
            return null;
        }
    }

    /**
     * 表达式的使用场景
     */
    public enum ExpressionCtxType {
        CONDITION("condition"),
        NOTIFY("notify");

        private final String code;

        ExpressionCtxType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * 自动微服务节点调用的方法
     */
    public enum AutoServiceMethod {
        invokeApi, parseCustomJson
    }

    /**
     * API调用的响应状态；名称即变量的值
     */
    public enum RequestStatus {
        /**
         * `getName` returns the lowercase "success" or "fail", not the uppercase constant name.
         */
        SUCCESS("success"),
        FAIL("fail");

        private final String name;

        RequestStatus(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
