// Stand-in for the host's listener that sets up name-combination fields created in a form
// designer. No-code forms have no such fields, so it leaves their elements as they are.
package kd.bos.ext.form.control.events;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.CreateUIElemntListener;

public class NameCombineCreateUIElemntListener implements CreateUIElemntListener {

    /**
     * @param view the page of the designer
     */
    public NameCombineCreateUIElemntListener(IFormView view) {
    }

    @Override
    public void createUIElemnt(Map<String, Object> element) {
    }
}
