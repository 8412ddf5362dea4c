// Stand-in for the host's property of an element type, with the settings of its editor.
package kd.bos.metadata.domainmodel;

import java.util.Map;

import kd.bos.metadata.AbstractElement;

public class Property extends AbstractElement {

    public String getPropertyName() {
        return getString("PropertyName");
    }

    public Map<String, Object> getEditor() {
        return (Map<String, Object>) getAttributes().get("Editor");
    }
}
