// Stand-in for the host's button control; a click reaches the plug-ins listening to it.
package kd.bos.form.control;

public class Button extends Control {
}
