// Stand-in for the host's metadata of a form control; a control type the platform does not know
// is bound to this class.
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractElement;

public class ControlAp<T> extends AbstractElement {
}
