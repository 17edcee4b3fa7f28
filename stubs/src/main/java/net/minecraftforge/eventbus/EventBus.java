// Stand-in for Forge's EventBus: finds @SubscribeEvent methods by reflection and calls them in priority order.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private final List<Listener> listeners = new ArrayList<>();
    private final Map<Object, Boolean> registered = new IdentityHashMap<>();

    @Override
    public void register(Object target) {
        // This stub offers no unregister, unlike Forge's IEventBus, so a registered target stays
        // on the bus for its whole life.
        if (registered.put(target, Boolean.TRUE) != null) return;
        boolean isClass = target instanceof Class<?>;
        Class<?> clazz = isClass ? (Class<?>) target : target.getClass();
        for (Method method : clazz.getMethods()) {
            SubscribeEvent annotation = findAnnotation(clazz, method);
            if (annotation == null) continue;
            boolean isStatic = Modifier.isStatic(method.getModifiers());
            if (isClass && !isStatic) {
                throw new IllegalArgumentException("Expected @SubscribeEvent method " + method
                        + " to be static because register() was called with a class type");
            }
            if (!isClass && isStatic) {
                throw new IllegalArgumentException("Expected @SubscribeEvent method " + method
                        + " to NOT be static because register() was called with an instance");
            }
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                throw new IllegalArgumentException("Method " + method
                        + " has @SubscribeEvent annotation, but requires one argument that is an Event subtype");
            }
            method.setAccessible(true);
            Object receiver = isStatic ? null : target;
            Type paramType = method.getGenericParameterTypes()[0];
            Type genericFilter = paramType instanceof ParameterizedType pt ? pt.getActualTypeArguments()[0] : null;
            if (genericFilter instanceof ParameterizedType inner) genericFilter = inner.getRawType();
            addSorted(new Listener(annotation.priority(), annotation.receiveCanceled(), method.getParameterTypes()[0],
                    genericFilter, event -> invoke(method, receiver, event), null));
        }
    }

    /** The annotation may sit on an overridden method of a superclass (instance registration). */
    private static SubscribeEvent findAnnotation(Class<?> clazz, Method method) {
        // Only the superclass chain is searched for the annotation, whereas Forge also looks
        // through the interfaces a listener class implements.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                SubscribeEvent found = c.getDeclaredMethod(method.getName(), method.getParameterTypes())
                        .getAnnotation(SubscribeEvent.class);
                if (found != null) return found;
            } catch (NoSuchMethodException ignored) {
                // not declared at this level
            }
        }
        return null;
    }

    private static void invoke(Method method, Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException re) throw re;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        Class<?> type = declaredEventType(consumer);
        if (type != null) {
            addListener(EventPriority.NORMAL, false, castClass(type), consumer);
        } else {
            // A lambda or method reference hides its parameter type: the listener learns it by
            // trying each event class once (see invokeUntyped).
            addSorted(new Listener(EventPriority.NORMAL, false, Event.class, null, null, consumer));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> castClass(Class<?> type) {
        return (Class<T>) type;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType,
            Consumer<T> consumer) {
        addSorted(new Listener(priority, receiveCanceled, eventType, null, event -> consumer.accept((T) event), null));
    }

    /** The event type of a Consumer written as a named class; null for lambdas. */
    private static Class<?> declaredEventType(Consumer<?> consumer) {
        for (Class<?> c = consumer.getClass(); c != null; c = c.getSuperclass()) {
            for (Type t : c.getGenericInterfaces()) {
                if (t instanceof ParameterizedType pt && pt.getRawType() == Consumer.class
                        && pt.getActualTypeArguments()[0] instanceof Class<?> arg && Event.class.isAssignableFrom(arg)) {
                    return arg;
                }
            }
        }
        return null;
    }

    private void addSorted(Listener listener) {
        int i = listeners.size();
        while (i > 0 && listeners.get(i - 1).priority.ordinal() > listener.priority.ordinal()) i--;
        listeners.add(i, listener);
    }

    @Override
    public boolean post(Event event) {
        for (Listener listener : new ArrayList<>(listeners)) {
            if (!listener.eventType.isInstance(event)) continue;
            if (listener.genericFilter != null
                    && !(event instanceof GenericEvent<?> ge && listener.genericFilter.equals(ge.getGenericType()))) {
                continue;
            }
            if (event.isCanceled() && !listener.receiveCanceled) continue;
            if (listener.untyped != null) {
                invokeUntyped(listener, event);
            } else {
                listener.handler.accept(event);
            }
        }
        return event.isCancelable() && event.isCanceled();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void invokeUntyped(Listener listener, Event event) {
        Class<?> eventClass = event.getClass();
        if (listener.rejected.contains(eventClass)) return;
        try {
            ((Consumer) listener.untyped).accept(event);
        } catch (ClassCastException e) {
            // The lambda's own cast fails before its body runs: its frame is hidden, so the top
            // frame is this method (or the lambda class when hidden frames are shown).
            StackTraceElement[] trace = e.getStackTrace();
            String top = trace.length > 0 ? trace[0].getClassName() : "";
            boolean fromCast = (top.equals(EventBus.class.getName()) && trace[0].getMethodName().equals("invokeUntyped"))
                    || top.startsWith(listener.untyped.getClass().getName().split("/")[0]);
            // A ClassCastException raised inside the listener's own body is rethrown; only one
            // raised by the argument cast marks the event class as rejected, so that listener is
            // never called with that class again.
            if (!fromCast) throw e;
            listener.rejected.add(eventClass);
        }
    }

    private static final class Listener {
        final EventPriority priority;
        final boolean receiveCanceled;
        final Class<?> eventType;
        final Type genericFilter;
        final Consumer<Event> handler;
        final Consumer<?> untyped;
        final Set<Class<?>> rejected = Collections.synchronizedSet(new HashSet<>());

        Listener(EventPriority priority, boolean receiveCanceled, Class<?> eventType, Type genericFilter,
                Consumer<Event> handler, Consumer<?> untyped) {
            this.priority = priority;
            this.receiveCanceled = receiveCanceled;
            this.eventType = eventType;
            this.genericFilter = genericFilter;
            this.handler = handler;
            this.untyped = untyped;
        }
    }
}
