// Stand-in for the host's language enumeration; the current one is the request's.
package kd.bos.lang;

import java.util.Locale;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, en_US;

    public static Lang get() {
        return RequestContext.get().getLang();
    }

    public Locale getLocale() {
        return Locale.forLanguageTag(name().replace('_', '-'));
    }
}
