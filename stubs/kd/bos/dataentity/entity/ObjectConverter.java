// Stand-in for the host's value converter; numbers are read as BigDecimal, other types are handed
// on to fastjson.
package kd.bos.dataentity.entity;

import com.alibaba.fastjson.util.TypeUtils;

import java.math.BigDecimal;

public class ObjectConverter {

    public static Object convert(Object value, Class<?> type) {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(value.toString().trim());
        }
        return TypeUtils.castToJavaBean(value, type);
    }
}
