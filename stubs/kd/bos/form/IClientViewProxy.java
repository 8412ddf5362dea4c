// Stand-in for the host's proxy of the client page: the actions a plug-in sends to the browser.
package kd.bos.form;

public interface IClientViewProxy {

    void invokeControlMethod(String key, String methodName, Object... args);

    void addAction(String actionName, Object param);

    void removeAction(String actionName);
}
