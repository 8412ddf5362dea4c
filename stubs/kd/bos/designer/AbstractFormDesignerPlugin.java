// Stand-in for the host's base plug-in of a form designer page: it registers itself as the
// listener to the designer's property panel, shows the forms that edit properties and sets the
// language the designer previews in.
package kd.bos.designer;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.IDesigner;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.control.events.PropertyListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractFormDesignerPlugin extends AbstractFormPlugin implements PropertyListener {

    /**
     * The key of the designer control on the page.
     */
    protected abstract String getDesignerKey();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        IDesigner designer = (IDesigner) this.getControl(getDesignerKey());
        designer.addPropertyButtonClickListener(this);
    }

    @Override
    public void getPropertyAlias(PropertyEvent e) {
    }

    /**
     * Shows the edit form of the property (the event's meta type) as a modal page, with the
     * property name and the client's parameters as custom parameters.
     */
    @Override
    public void showPropertyEdit(PropertyEvent e) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(e.getMetaType());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("propertyName", e.getPropertName());
        if (e.getParam() != null) {
            e.getParam().forEach(showParameter::setCustomParam);
        }
        beforeShowPropertyEdit(e, showParameter);
        this.getView().showForm(showParameter);
    }

    /**
     * Tells the designer in which language to preview the form.
     */
    protected void switchPreviewLang(String lang) {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(getDesignerKey(), "switchPreviewLang", lang);
    }

    /**
     * Lets the designer plug-in change the parameters before a property's edit form is shown.
     */
    protected void beforeShowPropertyEdit(PropertyEvent e, FormShowParameter showParameter) {
    }
}
