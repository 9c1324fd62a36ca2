/*
 * Fabric language adapter that builds a ModMenuApi implementation as a dynamic proxy, finding the
 * interface by name so this class compiles without Mod Menu. create accepts only that interface
 * type and returns a proxy whose handler answers getModConfigScreenFactory with a second proxy of
 * the method's return type. That factory's one-argument create opens the ForceBlend settings
 * dialog through ForceBlendConfigController.openEditor and hands back the object it was given.
 * Both handlers run default interface methods through their own bodies. Object methods get
 * identity semantics, and any other abstract method returns an empty or zero value.
 */
package com.velnenix.forceblend.client.config;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.LanguageAdapter;
import net.fabricmc.loader.api.LanguageAdapterException;
import net.fabricmc.loader.api.ModContainer;

/**
 * Creates a Mod Menu API without compiling against that optional dependency.
 *
 * <p>The adapter proxies only the ModMenuApi contract provided at runtime.
 * Other non-default methods return empty values.
 */
public final class ReflectiveModMenuLanguageAdapter implements LanguageAdapter {
    /**
     * The type is matched by its name against the Class that Fabric passes in, because no class
     * literal for it is available at compile time.
     */
    private static final String MOD_MENU_API = "com.terraformersmc.modmenu.api.ModMenuApi";

    @Override
    public <T> T create(ModContainer mod, String value, Class<T> type) throws LanguageAdapterException {
        if (!type.getName().equals(MOD_MENU_API)) {
            throw new LanguageAdapterException("Unsupported ForceBlend entrypoint type: " + type.getName());
        }

        // The interface's own class loader is used so the proxy implements exactly the ModMenuApi
        // class Fabric handed to create.
        Object proxy = Proxy.newProxyInstance(
                type.getClassLoader(),
                new Class<?>[] { type },
                ReflectiveModMenuLanguageAdapter::invokeModMenuApi);
        return type.cast(proxy);
    }

    private static Object invokeModMenuApi(Object proxy, Method method, Object[] arguments) throws Throwable {
        // The method is matched by name only, and the factory interface is taken from its declared
        // return type, so that type needs no compile-time reference either.
        if (method.getName().equals("getModConfigScreenFactory")) {
            Class<?> factoryType = method.getReturnType();
            return Proxy.newProxyInstance(
                    factoryType.getClassLoader(),
                    new Class<?>[] { factoryType },
                    ReflectiveModMenuLanguageAdapter::invokeConfigScreenFactory);
        }

        // invokeDefault runs the interface's default body on this proxy. Arguments are normalized
        // because a proxy receives null for a no-argument call.
        if (method.isDefault()) {
            return InvocationHandler.invokeDefault(proxy, method, normalizedArguments(arguments));
        }
        return objectOrEmptyValue(proxy, method, arguments);
    }

    private static Object invokeConfigScreenFactory(
            Object proxy,
            Method method,
            Object[] arguments) throws Throwable {
        // openEditor blocks until the settings dialog closes, since the UI waits on the event
        // thread. Afterwards the caller gets back the same object it passed in, not a new screen.
        if (method.getName().equals("create")
                && arguments != null
                && arguments.length == 1) {
            ForceBlendConfigController.openEditor();
            return arguments[0];
        }
        if (method.isDefault()) {
            return InvocationHandler.invokeDefault(proxy, method, normalizedArguments(arguments));
        }
        return objectOrEmptyValue(proxy, method, arguments);
    }

    /**
     * equals is true only when its argument is this proxy. hashCode uses identityHashCode so that
     * it stays consistent with that identity equality.
     */
    private static Object objectOrEmptyValue(Object proxy, Method method, Object[] arguments) {
        return switch (method.getName()) {
            case "toString" -> "ForceBlend optional Mod Menu entrypoint";
            case "hashCode" -> System.identityHashCode(proxy);
            case "equals" -> arguments != null && arguments.length == 1 && proxy == arguments[0];
            default -> emptyValue(method.getReturnType());
        };
    }

    /**
     * Returns a value the proxy can hand back without failing. A method declared as List gets
     * List.of(), one returning String gets null, and one returning int gets a boxed 0. Primitives
     * need a wrapper of the exact type because a proxy throws when it unboxes null or a mismatched
     * wrapper.
     */
    private static Object emptyValue(Class<?> returnType) {
        if (!returnType.isPrimitive()) {
            if (Map.class.isAssignableFrom(returnType)) {
                return Map.of();
            }
            if (Collection.class.isAssignableFrom(returnType)) {
                return List.of();
            }
            if (Optional.class.isAssignableFrom(returnType)) {
                return Optional.empty();
            }
            return null;
        }
        if (returnType == boolean.class) {
            return false;
        }
        if (returnType == char.class) {
            return '\0';
        }
        if (returnType == byte.class) {
            return (byte) 0;
        }
        if (returnType == short.class) {
            return (short) 0;
        }
        if (returnType == int.class) {
            return 0;
        }
        if (returnType == long.class) {
            return 0L;
        }
        if (returnType == float.class) {
            return 0F;
        }
        // This is reached for double and also for void, which counts as primitive and whose return
        // value the proxy discards.
        return 0D;
    }

    private static Object[] normalizedArguments(Object[] arguments) {
        return arguments == null ? new Object[0] : arguments;
    }
}
