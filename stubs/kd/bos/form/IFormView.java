// Stand-in for the host's form view: what a form plug-in asks of the page it runs in. The host
// program (example/) implements it and sends each client-bound action on.
package kd.bos.form;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    String getPageId();

    IPageCache getPageCache();

    IDataModel getModel();

    <T> T getService(Class<T> serviceClass);

    void close();

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showTipNotification(String message);

    void showMessage(String message);

    void setVisible(Boolean visible, String... keys);

    void setStatus(OperationStatus status);

    void executeClientCommand(String command, Object... args);

    void openUrl(String url);

    void showForm(FormShowParameter parameter);
}
