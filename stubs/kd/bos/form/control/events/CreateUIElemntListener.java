// Stand-in for the host's listener to elements created in a form designer; it may complete the
// element's map before the designer shows it.
package kd.bos.form.control.events;

import java.util.Map;

public interface CreateUIElemntListener {

    void createUIElemnt(Map<String, Object> element);
}
