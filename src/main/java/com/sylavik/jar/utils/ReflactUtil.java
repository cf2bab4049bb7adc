/*
 * Calls a public method, found by class and method name, on a new instance made by the no-argument
 * constructor. It returns null on any exception and also for void methods.
 */
package com.sylavik.jar.utils;

import java.lang.reflect.Method;

/**
 * 反射调用类
 */
public class ReflactUtil {

    public  Object call(String clzName, String methodName, Class[] pTypes, Object[] args) {
        try {
            Class clz = Class.forName(clzName);
            Method method = clz.getMethod(methodName, pTypes);

            return method.invoke(clz.newInstance(), args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
