// Stand-in for the host's designer control as the designer plug-in base sees it: where the base
// registers its listener to the buttons of the property panel.
package kd.bos.form.control;

import kd.bos.form.control.events.PropertyListener;

public interface IDesigner {

    void addPropertyButtonClickListener(PropertyListener listener);
}
