// Stand-in for the host's listener to the calls a designer control's client makes on the server.
package kd.bos.form.control;

import kd.bos.form.control.events.DesignerCallEvent;

public interface DesignerCallListener {

    void doCall(DesignerCallEvent e);
}
