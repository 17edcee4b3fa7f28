// Stand-in for Forge's NonNullFunction: maps a present value.
package net.minecraftforge.common.util;

@FunctionalInterface
public interface NonNullFunction<T, R> {
    R apply(T t);
}
