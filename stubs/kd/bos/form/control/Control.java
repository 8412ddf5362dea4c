// Stand-in for the host's base control of a form page; it knows its key and its view.
package kd.bos.form.control;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

public class Control {

    private String key;
    private IFormView view;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    protected IClientViewProxy getClientViewProxy() {
        return view.getService(IClientViewProxy.class);
    }
}
