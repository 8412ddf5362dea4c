// Stand-in for the host's base form plug-in: the host sets the view, then calls the lifecycle
// methods and the events of the page.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;

public abstract class AbstractFormPlugin {

    private IFormView view;
    private String[] clickKeys = new String[0];

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    /**
     * The keys whose clicks reach {@link #click(EventObject)}.
     */
    public void addClickListeners(String... keys) {
        this.clickKeys = keys;
    }

    public String[] getClickKeys() {
        return clickKeys;
    }

    public void registerListener(EventObject e) {
    }

    public void initialize() {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void customEvent(CustomEventArgs e) {
    }

    public void click(EventObject evt) {
    }
}
