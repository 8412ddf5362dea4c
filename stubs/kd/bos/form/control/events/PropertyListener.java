// Stand-in for the host's listener to the property panel of a designer: a property's button
// clicked, the alias of a property value asked for, and a property's edit form to be shown.
package kd.bos.form.control.events;

public interface PropertyListener {

    void click(PropertyEvent e);

    void getPropertyAlias(PropertyEvent e);

    /**
     * Shows the form that edits the property; listeners without edit forms ignore it.
     */
    default void showPropertyEdit(PropertyEvent e) {
    }
}
