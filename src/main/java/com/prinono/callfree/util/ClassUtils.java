/*
 * Reflection helpers: a breadth-first walk up a class's superclasses and interfaces to test
 * ancestry, a Class.forName wrapper that returns null on failure, and a method lookup that falls
 * back to a loose name-and-type search. getMethodByClassName chains forName into getMethodSafe,
 * which tries an exact public lookup before findMethodFuzzy. findMethodFuzzy uses isSubclassOf to
 * accept parameter types that are ancestors of the requested argument types.
 */
package com.prinono.callfree.util;

import app.util.LinkLogger;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Queue;

public class ClassUtils {

    private static final String TAG = "c";

    /**
     * Identical classes give false, so callers that also accept equality test it themselves, as
     * findMethodFuzzy does with param == arg. Example: baseClass CharSequence, childClass String;
     * String's interfaces include CharSequence, so the first class taken from the queue yields
     * true.
     */
    public static boolean isSubclassOf(Class<?> baseClass, Class<?> childClass) {
        if (baseClass == null || childClass == null || baseClass == childClass)
            return false;

        boolean isChild = false;

        // No visited set is kept, so an interface reachable along two paths is inspected twice;
        // this only repeats work.
        Queue<Class<?>> childQueue = new ArrayDeque<Class<?>>();
        // Enqueue the child class
        childQueue.offer(childClass);

        while (childQueue.size() > 0) {
            Class<?> child = childQueue.poll();

            Class<?> superClass = child.getSuperclass();
            // Process super class
            if (superClass != null) {
                if (superClass == baseClass) {
                    isChild = true;
                    break;
                } else {
                    childQueue.offer(superClass);
                }
            }

            Class<?>[] faces = child.getInterfaces();
            // Process interfaces
            for (Class<?> face : faces) {
                if (face == baseClass) {
                    isChild = true;
                    // This break leaves only the interface loop; the isChild check below then ends
                    // the outer loop.
                    break;
                } else {
                    childQueue.offer(face);
                }
            }

            if (isChild)
                break;
        }

        childQueue.clear();

        return isChild;
    }

    /**
     * Only ClassNotFoundException is caught and turned into null; errors thrown while loading or
     * initializing the class still propagate.
     */
    public static Class<?> forName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * getMethod sees only public methods, inherited ones included. When it fails, the miss is
     * logged and fuzzy matching runs, so the result may have a different name or parameter types
     * than requested. A null class or name gives null.
     */
    public static Method getMethodSafe(Class<?> runtimeClass, String methodName, Class<?>... argTypes) {

        Method method = null;
        if (runtimeClass != null && methodName != null) {
            // Find method by reflection directly
            try {
                method = runtimeClass.getMethod(methodName, argTypes);
            } catch (NoSuchMethodException e) {
                LinkLogger.warn(TAG, "NoSuchMethodException className: "+runtimeClass.getSimpleName()+" methodName: "+methodName);
                e.printStackTrace();
            }
            // If cannot found, find by fuzzy matching method name and params
            if (method == null) {
                method = findMethodFuzzy(runtimeClass, methodName, argTypes);
            }
        }

        return method;
    }

    public static Method getMethodByClassName(String className, String methodName,
                                              Class<?>... argTypes) {
        Class<?> runtimeClass = forName(className);

        return getMethodSafe(runtimeClass, methodName, argTypes);
    }

    /**
     * Returns the first passing method in the order getMethods gives them, and that order is not
     * specified, so with several candidates the choice can differ.
     */
    public static Method findMethodFuzzy(Class<?> runtimeClass, String methodName,
                                         Class<?>... argTypes) {

        if (runtimeClass == null || methodName == null)
            return null;

        Method[] methods = runtimeClass.getMethods();
        for (Method method : methods) {
            // Case-insensitive substring match on the name
            if (method.getName().toLowerCase().contains(methodName.toLowerCase())) {
                // Counts every argument-to-parameter pair where param equals arg or
                // isSubclassOf(param, arg) holds, across all pairs rather than by position. The
                // method is returned when the count equals the argument count.
                int matchNum = 0;

                // Same parameter count
                if (method.getParameterTypes() != null && argTypes != null
                        && method.getParameterTypes().length == argTypes.length) {
                    // Match parameter type
                    for (Class<?> arg : argTypes) {
                        for (Class<?> param : method.getParameterTypes()) {
                            // Example: name "settext" with argTypes {String} accepts
                            // setText(CharSequence), because isSubclassOf(CharSequence, String)
                            // holds and matchNum reaches 1.
                            if (param == arg || ClassUtils.isSubclassOf(param, arg))
                                matchNum++;
                        }
                    }

                    // All parameters match
                    if (matchNum == argTypes.length)
                        return method;
                }
                // There is no parameter
                else if (argTypes == null && (method.getParameterTypes() == null
                        || method.getParameterTypes().length == 0)) {
                    // Reached only for a null argTypes; a call with no varargs passes an empty
                    // array instead, and zero-parameter methods then match in the count branch,
                    // where 0 equals 0.
                    return method;
                }
            }
        }

        return null;
    }

}
