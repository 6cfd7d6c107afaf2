/*
 * Part of the support-library stand-in: presents a platform Menu / MenuItem as the support interfaces (a proxy that
 * hands every call to the platform object and wraps returned items), and unwraps them again.
 */
package android.support.v4.view;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class MenuWrapper implements InvocationHandler {
    private final Object target;

    private MenuWrapper(Object target) {
        this.target = target;
    }

    public static Menu wrap(android.view.Menu menu) {
        if (menu == null || menu instanceof Menu) {
            return (Menu) menu;
        }
        return (Menu) Proxy.newProxyInstance(Menu.class.getClassLoader(), new Class<?>[] { Menu.class }, new MenuWrapper(menu));
    }

    public static MenuItem wrap(android.view.MenuItem item) {
        if (item == null || item instanceof MenuItem) {
            return (MenuItem) item;
        }
        return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[] { MenuItem.class }, new MenuWrapper(item));
    }

    public static android.view.Menu unwrap(android.view.Menu menu) {
        return (android.view.Menu) unwrapObject(menu);
    }

    public static android.view.MenuItem unwrap(android.view.MenuItem item) {
        return (android.view.MenuItem) unwrapObject(item);
    }

    private static Object unwrapObject(Object o) {
        if (o != null && Proxy.isProxyClass(o.getClass()) && Proxy.getInvocationHandler(o) instanceof MenuWrapper) {
            return ((MenuWrapper) Proxy.getInvocationHandler(o)).target;
        }
        return o;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            if (method.getName().equals("equals")) {
                return proxy == args[0] || target.equals(unwrapObject(args[0]));
            }
            return method.invoke(target, args);
        }
        Method real = target.getClass().getMethod(method.getName(), method.getParameterTypes());
        real.setAccessible(true);
        Object result;
        try {
            result = real.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        if (result == target) {
            return proxy;
        }
        if (result instanceof android.view.MenuItem) {
            return wrap((android.view.MenuItem) result);
        }
        return result;
    }
}
