// Stand-in for the host's listener that sets up exchange-rate field groups created in a form
// designer. No-code forms have no such groups, so it leaves their elements as they are.
package kd.bos.designer;

import java.util.Map;

import kd.bos.form.control.events.CreateUIElemntListener;

public class ExchangeRateGroupCreateUIElemntListener implements CreateUIElemntListener {

    @Override
    public void createUIElemnt(Map<String, Object> element) {
    }
}
