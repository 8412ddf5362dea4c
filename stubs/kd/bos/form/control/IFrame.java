// Stand-in for the host's iframe control: setting the source goes to the client.
package kd.bos.form.control;

public class IFrame extends Control {

    public void setSrc(String src) {
        getClientViewProxy().invokeControlMethod(getKey(), "setSrc", src);
    }
}
