// Stand-in for the host's listener to the bar (toolbar) of a designer control.
package kd.bos.form.control;

import kd.bos.form.control.events.DesignerBarEvent;

public interface DesignerBarListener {

    void designerBarClick(DesignerBarEvent e);
}
