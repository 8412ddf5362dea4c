// Stand-in for the host's actions on a designer bar item.
package kd.bos.form.control.events;

public enum DesignerBarAction {
    Click
}
