// Stand-in for the host's listener to short-cut keys pressed in a control.
package kd.bos.form.control.events;

public interface ShortCutKeyListener {

    void keyDown(KeyPressArgs e);
}
