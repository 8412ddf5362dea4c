/*
 * Mutable bean describing how one field is shown: its id, caption, data type and readable type
 * caption, a visibility flag and a map of extra options.
 */
package kd.bos.nocode.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 表单字段在设计器中的展示信息
 */
public class ShowColumnInfo {

    private String id;
    private String caption;
    private String type;
    private String typeCaption;
    /**
     * Defaults to visible; only an explicit setVisible(false) hides the field.
     */
    private boolean visible = true;
    /**
     * Keeps insertion order, and getOption returns this same map, so callers can fill it in place.
     */
    private Map<String, Object> option = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * 数据类型，如 text、number、date、combo、refbill、user、org、pk
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTypeCaption() {
        return typeCaption;
    }

    public void setTypeCaption(String typeCaption) {
        this.typeCaption = typeCaption;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * 附加信息，如 billEntityId、displayProp、isMulti、valueItems、children
     */
    public Map<String, Object> getOption() {
        return option;
    }

    /**
     * Replaces the map outright; the caller's map becomes the live one.
     */
    public void setOption(Map<String, Object> option) {
        this.option = option;
    }
}
