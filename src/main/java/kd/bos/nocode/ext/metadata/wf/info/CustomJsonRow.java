/*
 * One row of a tree that describes a custom JSON document: each row has an id, a key, a value and
 * child rows, and nesting rows builds the nested structure. The nested Value and Config classes
 * hold the row's value, its type and the variables that value refers to.
 */
package kd.bos.nocode.ext.metadata.wf.info;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义JSON的一行：键、值和下级行
 */
public class CustomJsonRow {

    private String id;
    private String key;
    /**
     * Starts as an empty Value with its own Config, so a freshly built row can be read without
     * null checks until a setter replaces it.
     */
    private Value value = new Value();
    /**
     * Child rows; an empty list means the row has no nested content.
     */
    private List<CustomJsonRow> children = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Value getValue() {
        return value;
    }

    public void setValue(Value value) {
        this.value = value;
    }

    public List<CustomJsonRow> getChildren() {
        return children;
    }

    public void setChildren(List<CustomJsonRow> children) {
        this.children = children;
    }

    /**
     * 值的类型：常量、变量或表达式
     */
    public enum ValueTypeEnum {
        /**
         * Lower-case constant names; Value.type is a plain String and is not checked against them.
         */
        text, var, expression
    }

    /**
     * 行的值
     */
    public static class Value {

        private String type;
        private String value;
        private Config config = new Config();

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public Config getConfig() {
            return config;
        }

        public void setConfig(Config config) {
            this.config = config;
        }
    }

    /**
     * 变量值的运行时配置：上级变量和值变量
     */
    public static class Config {

        private String parentKey;
        private String valueVarKey;

        public String getParentKey() {
            return parentKey;
        }

        public void setParentKey(String parentKey) {
            this.parentKey = parentKey;
        }

        public String getValueVarKey() {
            return valueVarKey;
        }

        public void setValueVarKey(String valueVarKey) {
            this.valueVarKey = valueVarKey;
        }
    }
}
