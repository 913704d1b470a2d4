/*
 * Reads the principal's attributes from the CAS assertion held for the current thread and
 * URL-decodes string values as UTF-8. The three getters pass a fixed key to getValue and return
 * null or the value's toString.
 */
package net.garvolor.soa.framework.service.sso.client.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.jasig.cas.client.util.AssertionHolder;
import org.jasig.cas.client.validation.Assertion;

public class OrgModelHelper {

    public static final String ORG_ATTR_NAME_PREFIX = "sso.org.model.attr.";

    private OrgModelHelper() {
    }

    /**
     * Returns null when no assertion is bound or the key is absent, and returns non-String values
     * unchanged.
     */
    public static Object getValue(String field) {
        Assertion assertion = AssertionHolder.getAssertion();
        Object attrValue = null;
        if (assertion != null) {
            attrValue = assertion.getPrincipal().getAttributes().get(field);
            if (attrValue != null && attrValue instanceof String) {
                String attrValStr = (String) attrValue;
                try {
                    // Decoding turns "+" into a space and "%20" into a space.
                    attrValStr = URLDecoder.decode(attrValStr, "UTF-8");
                    return attrValStr;
                } catch (UnsupportedEncodingException e) {
                    // Falls back to the undecoded value.
                    return attrValue;
                }
            }
        }
        return attrValue;
    }

    public static String getLoginUID() {
        Object obj = getValue("UID");
        return obj != null ? obj.toString() : null;
    }

    public static String getLoginName() {
        Object obj = getValue("LOGINNAME");
        return obj != null ? obj.toString() : null;
    }

    public static String getUserName() {
        Object obj = getValue("NAME");
        return obj != null ? obj.toString() : null;
    }
}
