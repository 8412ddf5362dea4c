// Stand-in for the host's item of a combo field: a value and its display name.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Holds one combo item's value and display name; items start visible until setItemVisible(false).
 */
public class ValueMapItem {

    private String value;
    private LocaleString name;
    private boolean itemVisible = true;

    public ValueMapItem() {
    }

    public ValueMapItem(String value, LocaleString name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public boolean isItemVisible() {
        return itemVisible;
    }

    public void setItemVisible(boolean itemVisible) {
        this.itemVisible = itemVisible;
    }
}
