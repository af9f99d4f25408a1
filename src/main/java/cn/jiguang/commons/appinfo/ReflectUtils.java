package cn.jiguang.commons.appinfo;

import java.lang.reflect.Method;

public abstract class ReflectUtils {

    /**
     * Finds the method on the target's class or a superclass, makes it accessible and invokes it.
     * Null args or types mean no arguments. Failures propagate to the caller.
     */
    public static Object invokeMethod(Object target, String name, Object[] args, Class[] types) throws Exception {
        Class[] paramTypes = types != null ? types : new Class[0];
        Class clazz = target.getClass();
        Method method = null;
        while (clazz != null && method == null) {
            try {
                method = clazz.getDeclaredMethod(name, paramTypes);
            } catch (NoSuchMethodException e) {
                clazz = clazz.getSuperclass();
            }
        }
        if (method == null) {
            throw new NoSuchMethodException(name);
        }
        method.setAccessible(true);
        return method.invoke(target, args != null ? args : new Object[0]);
    }
}
